package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.ibm.casemgmt.api.admin.Page;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.logging.ICMPerformanceLogger;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;
import com.ibm.xmlns.prod.ecm.acm.sdf.RolePageNameType;
import com.ibm.xmlns.prod.ecm.acm.sdf.RolePageNamesType;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This handler performs the chunk of Solution deployment operation, where it saves the page
 * references of the deployed Case Type into the Case Configuration object.
 */
public final class CasePagesHandler extends SolutionDeploymentHandler {
	
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	
	private static final String EMPTY_STRING = "";
	
	/** the case type that is being deployed as a part of the Solution */
	private final CaseTypeType sdfCaseType; 	
	

	private String caseCreationPageName;
	private String caseSplitPageName; 
	private String casePageName;
	private RolePageNamesType rolePageNamesType;
	private String  dynamicTaskStepPageName;
	
	/**
	 * Constructs the handler and passes it the context to work within, as well as the SD/F
	 * Case Type type representing all the Case Type details needed to perform the actual work. 
	 * @param handlerCtx 	the context within which the handler work is performed
	 * @param ctt			the Case Type to work with during deployment
	 */
	public CasePagesHandler(CaseDeploymentHandlerContext handlerCtx, CaseTypeType ctt) {
		super(handlerCtx);
		this.sdfCaseType = ctt;
	}
	
	/**
	 * Reads the page names from the SD/F Case Type; missing names become empty strings.
	 */
	public void preProcessSDFCaseType()
	{
		// The name is normalized only for the trace and detail log output. It is not stored.
		final String ctName = nullToEmptyString(sdfCaseType.getName());
		CaseMgmtLogger.trace(logger, "Case Type name: " + ctName);
		
		caseCreationPageName = nullToEmptyString(sdfCaseType.getCaseCreationPageName());
		DepLog.detail(logger, handlerCtx, "A0119I.DEPLOY_CHK_PAGES", ctName, caseCreationPageName);
		caseSplitPageName = nullToEmptyString(sdfCaseType.getCaseSplitPageName());
		casePageName = nullToEmptyString(sdfCaseType.getCasePageName());
		rolePageNamesType = sdfCaseType.getRolePageNames();
		dynamicTaskStepPageName = nullToEmptyString(sdfCaseType.getDynamicStepPageName());
	}
	
	/**
	 * Copies data from the Case Type into the Case Configuration object. Note that we are not
	 * doing any actual validation against the deployed Case Pages here.
	 */
	public void saveToCaseConfiguration() {
		final ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
		// This cast requires the context given to the constructor to be a
		// CaseDeploymentHandlerContext. A plain DeploymentHandlerContext would throw
		// ClassCastException.
		final CaseConfiguration caseConfig = ((CaseDeploymentHandlerContext)handlerCtx).getCaseConfiguration();
		
		String solutionPrefix = handlerCtx.getSolutionConfiguration().getSolutionPrefix();

		// Case Creation page
		// Page names carry the solution prefix plus a separator character, which are
		// stripped before the page is looked up.
		if (caseCreationPageName.length() != 0) {
			// Stripping assumes the name starts with the prefix plus exactly one separator. For
			// example, prefix "ABC" and name "ABC_Start" give "Start". A name shorter than the
			// prefix length plus one throws StringIndexOutOfBoundsException.
			String updatedName = caseCreationPageName.substring(solutionPrefix.length() + 1);

			Page caseCreationPage = Page.fetchPage(handlerCtx.getSourceObjectStore(),
					handlerCtx.getUnmodifiableConnectionDefinition()
							.getName(),
					handlerCtx.getSolutionName(), updatedName);
			// The page id, not the name, is what the configuration stores as the page reference.
			String caseCreationPageReferenceName = caseCreationPage.getPageId();

			caseConfig.setCaseCreationPage(caseCreationPageReferenceName);
		}

		if (caseSplitPageName.length() != 0) {
			String updatedName = caseSplitPageName.substring(solutionPrefix.length() + 1);

			Page caseSplitPage = Page.fetchPage(handlerCtx.getSourceObjectStore(),
					handlerCtx.getUnmodifiableConnectionDefinition()
							.getName(),
					handlerCtx.getSolutionName(), updatedName);
			String caseSplitPageReferenceName = caseSplitPage.getPageId();

			caseConfig.setCaseSplitPage(caseSplitPageReferenceName);
		}

		if (casePageName.length() != 0) {
			String updatedName = casePageName.substring(solutionPrefix.length() + 1);
			
			Page casePage = Page.fetchPage(handlerCtx.getSourceObjectStore(),
					handlerCtx.getUnmodifiableConnectionDefinition()
							.getName(),
					handlerCtx.getSolutionName(), updatedName);
			String casePageReferenceName = casePage.getPageId();

			caseConfig.setCasePage(casePageReferenceName);
		}

		// Role PageNames
		if (rolePageNamesType != null) {

			List<RolePageNameType> list = rolePageNamesType
					.getRolePageName();
			Iterator<RolePageNameType> i = list.iterator();

			while (i.hasNext()) {
				RolePageNameType rpnt = i.next();
				String role = rpnt.getRoleName();

				String roleCasePageName = nullToEmptyString(rpnt.getCasePageName());
				if (roleCasePageName.length() == 0) {
					continue;
				}
				String updatedName = roleCasePageName
						.substring(solutionPrefix.length() + 1);
				
				Page casePage = Page.fetchPage(handlerCtx.getSourceObjectStore(),
						handlerCtx.getUnmodifiableConnectionDefinition()
								.getName(),
						handlerCtx.getSolutionName(), updatedName);
				String casePageReferenceName = casePage.getPageId();

				caseConfig.setCasePage(role,
						casePageReferenceName);
			}

		}

		if (dynamicTaskStepPageName.length() != 0) {
			String updatedName = dynamicTaskStepPageName.substring(solutionPrefix.length() + 1);
			
			Page dynamicTaskStepPage = Page.fetchPage(handlerCtx.getSourceObjectStore(),
					handlerCtx.getUnmodifiableConnectionDefinition()
							.getName(),
					handlerCtx.getSolutionName(), updatedName);
			String dynamicTaskStepPageReferenceName = dynamicTaskStepPage.getPageId();

			caseConfig.setDynamicTaskStepPage(dynamicTaskStepPageReferenceName);
			// Only the dynamic task step page also stores its stripped name alongside the page id.
			caseConfig.setDynamicTaskStepPageName(updatedName);
		}
		
		final String usageType = "CasePagesHandler.saveToCaseConfiguration()";
		perfLogger.log(50, usageType);
		perfLogger.logCPU(usageType);
	}

	private String nullToEmptyString(String val) {
		String effectiveVal = val;
		
		if (val == null) {
			effectiveVal = EMPTY_STRING;
		}
		
		return effectiveVal;
	}

}
