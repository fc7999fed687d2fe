/*
 * Reads the Views element of one case type from the solution definition and turns it into page
 * view types in the case configuration. preProcessSDFCaseType must run first because it fills the
 * view list. saveToCaseConfiguration then builds one PageViewType per View, with its groups and
 * property ids, and stores the whole list.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.ibm.casemgmt.api.constants.CaseViewType;
import com.ibm.casemgmt.intgimpl.logging.ICMPerformanceLogger;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration.PageViewType;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration.PageViewTypeGroup;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;
import com.ibm.xmlns.prod.ecm.acm.sdf.GroupType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ViewType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ViewsType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ViewTypeHandler extends SolutionDeploymentHandler
{
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	
	private final CaseTypeType sdfCaseType;
	/**
	 * Stays null until preProcessSDFCaseType succeeds.
	 */
	private List<ViewType> views; // list of views (i.e. "<View>") in SDF
	
	public ViewTypeHandler(CaseDeploymentHandlerContext handlerCtx, CaseTypeType ctt)
	{
		super(handlerCtx);
		this.sdfCaseType = ctt;
	}
	
    public void preProcessSDFCaseType()
	{
        String ctName = this.sdfCaseType.getName();
        CaseMgmtLogger.trace(logger, "Case Type name: " +  ctName);
        
        ViewsType viewsType = this.sdfCaseType.getViews();
        // A case type with no Views element stops work on that case type and moves on to the next
        // one, so views is left null.
        if(null == viewsType)
        {
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_CASE_TYPE,
            		                                                      "A0287E.CASE_TYPE_MISSING_REQUIRED_VIEWS_ENTRY", ctName);
        }
        this.views = viewsType.getView();
	}
	
	
	public void saveToCaseConfiguration()
	{
		ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
		// If preprocessing never ran or threw, nothing is written to the configuration.
		if (null == this.views)
		{
			return;
		}
		
		CaseConfiguration caseConfig = ((CaseDeploymentHandlerContext)handlerCtx).getCaseConfiguration();
		
		List<PageViewType> pageViewTypes = new ArrayList<CaseConfiguration.PageViewType>();
		PageViewType pvt;
		CaseViewType curType;
		PageViewTypeGroup curGroup;
		String type;
		for (int i = 0; i < this.views.size(); i++)
			{
			ViewType view = views.get(i);
			type = view.getId();
			// The view's id string selects the CaseViewType; each group below is tied to the same
			// type.
			curType = CaseViewType.fromStringValue(type);		
			pvt = new PageViewType(curType);
			pageViewTypes.add(pvt);
		
			// load the groups of this view
			List<GroupType> groups = view.getGroup();
			List<PageViewTypeGroup> pageViewTypeGroups = new ArrayList<CaseConfiguration.PageViewTypeGroup>(); 
			for (int j=0; j < groups.size(); j++)
				{
				GroupType group = groups.get(j);
				String groupName = group.getName();
				curGroup = new PageViewTypeGroup(groupName,curType);
				pageViewTypeGroups.add(curGroup);
				// Index j is safe because the group was appended just above, so
				// pageViewTypeGroups.get(j) is curGroup; for example, the third group is added at
				// index 2.
				pageViewTypeGroups.get(j).setInitialOpenState(String.valueOf(group.isOpenState()));
				List<String> groupProperties = group.getPropertyId();
				pageViewTypeGroups.get(j).setProperties(groupProperties);
				}
		 	// Likewise pageViewTypes.get(i) is the pvt added for view i in this pass.
		 	pageViewTypes.get(i).setGroups(pageViewTypeGroups);
			List<String> properties = view.getPropertyId();
			pageViewTypes.get(i).setProperties(properties);
			}
		
		// The configuration receives the complete list in one call, after every view has been
		// built.
		caseConfig.setPageViewTypes(pageViewTypes);
		
		String usageType = "ViewTypeHandler.saveToCaseConfiguration()";
		perfLogger.log(50, usageType);
		perfLogger.logCPU(usageType);
		
	}
	
	
}
