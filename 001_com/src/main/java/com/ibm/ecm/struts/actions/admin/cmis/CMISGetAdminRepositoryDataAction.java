/*
 * Answers an administration request with the property lists of the CMIS document and folder base
 * types. executeAction first loads the stored repository configuration unless the action is "new".
 * For each base type it then fetches the type definition from the CMIS session and splits its
 * properties into a system list and an application list. getArrayList converts each list into
 * IdLabelConfig entries, which are sorted by label and stored on the AdminRepositoryDataMediator
 * that createMediator built. Results and errors both end up on that mediator, which is written out
 * as JSON in a finally block. validateRequest allows the call only after an admin user check adds
 * no errors.
 */
package com.ibm.ecm.struts.actions.admin.cmis;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.IdLabelConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.AdminRepositoryDataMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cmis.CMISBaseAction;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cmis.CMISPropertyDefinition;
import com.ibm.ecm.util.cmis.CMISUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumPropertiesBase;

/**
 * 
 * This class extends the CMISBaseAction in order to Get Repository Data required for the Administration tool.
 */

public class CMISGetAdminRepositoryDataAction extends CMISBaseAction implements Constants, ParamConstants
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * Fills the mediator with up to four lists: document and folder system properties, and
	 * document and folder application properties. A failure at any step keeps the lists already
	 * set and adds a general error.
	 */
	@Override
	public void executeAction (HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// Sets UTF-8 only when the client sent no charset. It has to run before the first
		// getParameter call, because the container decodes parameters only once.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}

		String appName = request.getParameter("application");
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
		String action = request.getParameter("action");
		// Splitting on commas gives "document" and " folder", the second with a leading space, so
		// each entry is trimmed before it is matched.
		String objectTypes = "document, folder";

		// get the mediator
		AdminRepositoryDataMediator mediator = (AdminRepositoryDataMediator) getMediator(request);

		try {
			// A missing action parameter makes this call throw a NullPointerException inside the
			// try, and the catch block reports it as a general error.
			if (!action.equals("new")) {
				// get the repository configuration
				RepositoryConfig repConfig = GlobalConfigHelper.getConfigInterface(request)
						.getRepositoryConfig(appName, repositoryId);
				// store the repository config in the mediator
				mediator.setRepositoryConfig(repConfig);
			}
			// get the property definition information
			String[] types = objectTypes.split(",");
			for (String objectType : types) {
				objectType = objectType.trim();
				// Maps the short names to CMIS base type ids. Any other name would be passed to
				// getTypeDefinition unchanged.
				if (objectType.equalsIgnoreCase("document"))
					objectType = BaseTypeId.CMIS_DOCUMENT.value();
				else if (objectType.equalsIgnoreCase("folder"))
					objectType = BaseTypeId.CMIS_FOLDER.value();
				// get the type definition
				TypeDefinition typeDef = cmisSession.getTypeDefinition(objectType);
				Logger.logInfo(this, methodName, request, "typeDefinition = " + typeDef.getId());

				// The application list further down is fetched with each of these three flags set
				// to the opposite value.
				List<PropertyDefinition> systemProps = CMISUtil.getPropertyDefinitions(typeDef, false, false, true);
				ArrayList<IdLabelConfig> systemPropertiesList = getArrayList(request, systemProps);
				// sort the system properties
				Collections.sort(systemPropertiesList, new Comparator<IdLabelConfig>() {
					// Orders by label with String.compareTo, which is case-sensitive, so "Title"
					// sorts before "author". An entry or label that is null compares as equal to
					// anything.
					public int compare(IdLabelConfig item1, IdLabelConfig item2) {
						if (item1 != null && item2 != null && item1.getLabel() != null && item2.getLabel() != null)
							return item1.getLabel().compareTo(item2.getLabel());
						return 0;
					}
				});
				// add the list to the mediator
				if (objectType.equals(BaseTypeId.CMIS_DOCUMENT.value()))
					mediator.setDocumentSystemProperties(systemPropertiesList);
				else
					mediator.setFolderSystemProperties(systemPropertiesList);

				List<PropertyDefinition> props = CMISUtil.getPropertyDefinitions(typeDef, true, true, false);
				// now see if cmis:name property exists in the list
				boolean foundCmisName = false;
				for (PropertyDefinition propertyDesc : props) {
					propertyDesc.getId();
					if (propertyDesc.getId().equalsIgnoreCase(EnumPropertiesBase.CMIS_NAME.value())) {
						foundCmisName = true;
						break;
					}
				}
				// If the filtered list lacks cmis:name, it is taken from the type's full
				// definition map.
				if (!foundCmisName) {
					// cmis:name is not in the list, add it
					Map<String, PropertyDefinition<?>> propertyDefs = typeDef.getPropertyDefinitions();
					props.add(propertyDefs.get(EnumPropertiesBase.CMIS_NAME.value()));
				}

				// Hidden or non-selectable properties are dropped here, so a cmis:name added above
				// still appears only if it passes this filter.
				ArrayList<IdLabelConfig> propertiesList = getArrayList(request, props);

				// Documents also get a synthetic entry with id {CLASS}. Its label comes from the
				// app_class_label custom label when one is set, otherwise from the class.label
				// message, so the class can be picked alongside real properties. Folders get no
				// such entry.
				if (objectType.equals(BaseTypeId.CMIS_DOCUMENT.value())) {
					// always add the class entry for documents
					IdLabelConfig config = new IdLabelConfig(GlobalConfigHelper.getConfigInterface(request)
						.getDefaultConfiguration(), appName, "{CLASS}");
					String classCustomLabel = BaseUtil.getCustomLabelValue(request, "app_class_label");
					if (classCustomLabel != null)
						config.setLabel(classCustomLabel);
					else 
						config.setLabel(MessageUtil.getMessage(request.getLocale(), "class.label"));
					config.setProperty("dataType", "xs:string");
					// The entry is added before sorting, so it lands in label order with the
					// others instead of at the end.
					propertiesList.add(config);
					// sort the application properties
					Collections.sort(propertiesList, new Comparator<IdLabelConfig>() {
						public int compare(IdLabelConfig item1, IdLabelConfig item2) {
							if (item1 != null && item2 != null && item1.getLabel() != null && item2.getLabel() != null)
								return item1.getLabel().compareTo(item2.getLabel());
							return 0;
						}
					});
					// add the list to the mediator
					mediator.setDocumentProperties(propertiesList);
				}
				else {
					// sort the application properties
					Collections.sort(propertiesList, new Comparator<IdLabelConfig>() {
						public int compare(IdLabelConfig item1, IdLabelConfig item2) {
							if (item1 != null && item2 != null && item1.getLabel() != null && item2.getLabel() != null)
								return item1.getLabel().compareTo(item2.getLabel());
							return 0;
						}
					});
					// add the list to the mediator
					mediator.setFolderProperties(propertiesList);
				}
			}// done getting repository properties for document, folder
		} catch (Exception e) {
			// Errors are recorded on the mediator instead of being rethrown, so the JSON written
			// in the finally block carries the message back to the client.
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);

			setRequestHasErrors(request, true);

			mediator.addError("error.exception.general", e.getMessage());
		} finally {
			// Runs after both success and failure, so the response holds either the lists or the
			// errors.
			writeJSONMediator(request, response);
		}

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Builds the list of visible, selectable properties with their labels and data types.
	 * 
	 * @param request the current request
	 * @param props the property definitions to convert
	 * @return the list of property entries
	 */
	private ArrayList<IdLabelConfig> getArrayList(HttpServletRequest request, List<PropertyDefinition> props) {
		// build the list
		ArrayList<IdLabelConfig> list = new ArrayList<IdLabelConfig>();
		// get the global config interface
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

		// Each kept property becomes an entry keyed by its query name, labelled with its display
		// name and carrying its CMIS data type as "dataType". Unlike the {CLASS} entry, which
		// passes the application name, these entries pass "navigator" as the second constructor
		// argument.
		for (PropertyDefinition propDef : props) {
			// filter out the hidden properties
			CMISPropertyDefinition cmisPropertyDefinition = new CMISPropertyDefinition(propDef);
			if (!cmisPropertyDefinition.isHidden() && cmisPropertyDefinition.isSelectable()) {
				IdLabelConfig config = new IdLabelConfig(configInterface.getDefaultConfiguration(), "navigator",
						cmisPropertyDefinition.getQueryName());
				config.setLabel(cmisPropertyDefinition.getDisplayName());
				config.setProperty("dataType", cmisPropertyDefinition.getDataType());
				list.add(config);
			}
		}
		
		return list;
	}

	/**
	 * Builds this action's mediator and also stores it as the request attribute "mediator".
	 */
	@Override
	protected BaseMediator createMediator (HttpServletRequest request) {
		AdminRepositoryDataMediator baseMediator;
		baseMediator = new AdminRepositoryDataMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}

	/**
	 * The admin check reports problems by adding errors to the mediator. Any such error, or a
	 * missing session, sets the request's error flag and makes this method return false.
	 */
	@Override
	protected boolean validateRequest (HttpServletRequest request,HttpServletResponse response) {
		
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = getMediator(request);
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "Request Parameter: app name = " + appName);
		Logger.logDebug(this, methodName, request, "Request Parameter: desktop name = " + desktopName);
		
		// check if a valid session exists
		HttpSession session = request != null ? request.getSession() : null;
		if (session != null) {
			Util.hasAdminUser(request, appName, desktopName, baseMediator);
			
			if (baseMediator.getErrors() == null || baseMediator.getErrors().isEmpty()) {
			} else
				setRequestHasErrors(request, true);
		} else {
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}


	/**
	 * Overridden with an empty body, so the call from executeAction's catch block adds nothing;
	 * the exception is logged by Logger.logError right after it.
	 */
	@Override
	protected void logFDC (HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}
}
