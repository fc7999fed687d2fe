package com.ibm.ecm.struts.actions.admin.p8;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.IsolatedRegion;
import com.filenet.api.admin.PEConnectionPoint;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.PEConnectionPointSet;
import com.filenet.api.constants.PermissionSource;
import com.filenet.api.constants.SecurityPrincipalType;
import com.filenet.api.constants.SpecialPrincipal;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.IdLabelConfig;
import com.ibm.ecm.configuration.PropertyMappingConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.mediator.AdminRepositoryDataMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Permission;
import com.ibm.ecm.util.p8.P8SocialCollabConfigUtil;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.util.MessageResources;

/**
 * Returns configuration related to the specified p8 repository. Valid
 * parameter includes:
 * <ul>
 * <li>application (the application name)
 * <li>repositoryId (the repository id)
 * <li>action (new for a new repository)
 * <li>securityTopic (the security topic checked for view rights)
 * </ul>
 * 
 * Response to JSON objects:
 * <ul>
 * <li>documentProperties (Array[{dataType:xs:string,id:SystemProperty1,label:System Property 1}])
 * <li>documentSystemProperties (Array[{dataType:xs:string,id:SystemProperty1,label:System Property 1}])
 * <li>folderProperties
 * <li>folderSystemProperties
 * <li>repositoryConfig
 * </ul>
 */
public class P8GetAdminRepositoryDataAction extends P8BaseAction implements Constants,
		ParamConstants {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM " +
		"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
		"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
		"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
		"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
		"US Government Users Restricted Rights " +
		"Use, duplication or disclosure restricted by GSA ADP Schedule " +
		"Contract with IBM Corporation";
	
	/**
	 * This is the main execute method
	 * 
	 * @param request the request object
	 * @param response the response object
	 * @throws Exception if an error occurs
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request,
		HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// get the mediator object
		AdminRepositoryDataMediator mediator = (AdminRepositoryDataMediator) getMediator(request);
		
		// get the config interface object
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		
		// get the application name, repositoryId, action and security topic
		String appName = request.getParameter("application");
		ApplicationConfig appConfig = configInterface.getApplicationConfig(appName);
		String repositoryId = request.getParameter("repositoryId");
		String action = request.getParameter("action");
		String securityTopic = request.getParameter("securityTopic");

		Logger.logInfo(this, methodName, request, "repositoryId = "
			+ repositoryId);

		// get the localized resources
		MessageResources resources = getResources(request);

		// When the view right check fails, the mediator is written as it stands and no connection
		// is used.
		if (!Util.checkViewRight(request, mediator, securityTopic)) {
			// security error, so quit
			writeJSONMediator(request, response);
			Logger.logExit(this, methodName, request);
			return;
		}

		// Any exception from this block becomes a general error on the mediator. The response is
		// still written after the catch.
		try {
			// get the connection
			P8Connection connection = getConnection(request);
			
			if (connection != null) {
				// All object store work for this request runs while holding the connection's
				// monitor. Other code that synchronizes on the same connection object cannot
				// interleave with it.
				synchronized (connection) {
					// get connection point
					Collection<String> list = getConnectionPointList(connection, request);
					mediator.setP8ConnectionPoints(list);
	
					// get the object store
					ObjectStore objectStore = connection.getObjectStore();
					
					// get the document and folder system properties
					String objectTypes = "document, folder";
					// Splitting "document, folder" gives "document" and " folder". The trim below
					// is needed, or the folder name would not match a class.
					String[] types = objectTypes.split(",");
					for (String objectType : types) {
						objectType = objectType.trim();
						
						ClassDescription classDescription = Factory.ClassDescription.fetchInstance(objectStore, objectType, null);
						
						// get all properties associated with the class
						List<PropertyDescription> props = P8Util.getPropertyDescriptions(classDescription, false, true, false, true, true, true, connection);
	
						if (objectType.equalsIgnoreCase("document")) {
							ArrayList<IdLabelConfig> documentPropertiesList = getDocumentPropertiesList(request, appName, false, props);
							mediator.setDocumentSystemProperties(documentPropertiesList);
						}
						else {
							// Folder lists never get the "{CLASS}" entry and are not sorted here.
							mediator.setFolderSystemProperties(getArrayList(request, props));
						}
					}
					
					// The second pass uses different flag sets than the first, so the property
					// lists it sets differ from the system property lists above.
					for (String objectType : types) {
						objectType = objectType.trim();
						ClassDescription classDescription = Factory.ClassDescription.fetchInstance(objectStore, objectType, null);
						
						// get all properties associated with the class
						List<PropertyDescription> props = P8Util.getPropertyDescriptions(classDescription, true, true, true, false, true, true, connection);
						
						if (objectType.equalsIgnoreCase("document")) {
							ArrayList<IdLabelConfig> documentPropertiesList = getDocumentPropertiesList(request, appName, true, props);
							mediator.setDocumentProperties(documentPropertiesList);
							
							// The mapping list for documents is fetched with its own flag set,
							// separate from the document property list.
							props = P8Util.getPropertyDescriptions(classDescription, true, true, false, false, true, true, connection);
							
							ArrayList<IdLabelConfig> documentMappingPropertiesList = getDocumentPropertiesList(request, appName, true, props);
							mediator.setDocumentMappingProperties(documentMappingPropertiesList);
							mediator.setDocumentProperties(documentPropertiesList);
						}
						else {
							mediator.setFolderProperties(getArrayList(request, props));
						}
						
						// The five-argument overload is called without the connection. Its results
						// fill the document-only and folder-only lists.
						props = P8Util.getPropertyDescriptions(classDescription, false, true, true, false, true);
						
						// set the values in the mediator
						if (objectType.equals("document")) {
							mediator.setOnlyDocumentProperties(getArrayList(request, props));
						}
						else {
							mediator.setOnlyFolderProperties(getArrayList(request, props));
						}
					}
					
					// The teamspace check looks up the config by repositoryId even when action is
					// "new". The sync check further down uses repConfig, which for "new" is the
					// default settings config.
					getTeamspaceUpdateStatus(request, resources, connection, mediator, appName, repositoryId);
					
					mediator.setAbstractPersistableSupported(connection.isAbstractPersistableSupported(objectStore));
					
					getClassDefSecurity(request, resources, connection, mediator);
					
					// Load the repository config object
					RepositoryConfig repConfig = null;
					// A new repository starts from the "p8defaultsettings" configuration instead
					// of a stored one.
					if (action.equals("new")) {
						repConfig = 
							configInterface.getRepositoryConfig(appName,
								"p8defaultsettings");
					} else {
						repConfig = 
							configInterface.getRepositoryConfig(appName, repositoryId);
					}
	
					getSynchUpdateStatus(request, resources, connection, mediator, appName, repConfig);
					
					// include SettingsConfig in mediator
					SettingsConfig settingsConfig = configInterface.getSettingsConfig(appName);
					mediator.setSettingsConfig(settingsConfig);
					
					// read the social collaboration configuration when supported
					if(connection.isCollaborationConfigSupported(objectStore) == true)
					{
						Logger.logDebug(this, methodName, request, "collaboration config not supported on " + objectStore.get_SymbolicName());
						// This runs before repConfig is placed on the mediator at the end of this
						// block.
						P8SocialCollabConfigUtil.readConfiguration(connection, repConfig, appConfig, request);
					}
	
					// set the repository config object
					mediator.setRepositoryConfig(repConfig);
					
					mediator.setAppServerType(J2EEServerUtil.getJ2EEAppServerType(this.getServletContext()));
					
					// Property mapping is sent only for an existing repository.
					if (!action.equals("new")) {
						Collection<PropertyMappingConfig> propertyMapping =
							repConfig.getPropertiesMappingList(appName);
						mediator.setPropertyMapping(propertyMapping);
					}
				}
			}
			else {
				Logger.logDebug(this, methodName, request, "The connection object was not found!");
				mediator.addError("error.repository.connection.expired");
			}
		} catch (Exception e) {
			// log an error and add it to the mediator
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage());
		}

		// write the mediator to JSON
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Adds the class property and sorts the list of properties
	 * @param request the request object
	 * @param appName the application name
	 * @param addClassProperty true if the class property should be added
	 * @param props the list of property descriptions
	 * @return the array list of properties
	 */
	private ArrayList<IdLabelConfig> getDocumentPropertiesList(
		HttpServletRequest request, String appName, boolean addClassProperty, List<PropertyDescription> props) {
		ArrayList<IdLabelConfig> documentPropertiesList = 
			getArrayList(request, props);

		// The "{CLASS}" pseudo-property is added before sorting so it takes its place in label
		// order. It is added only to the lists built with addClassProperty true.
		if (addClassProperty) {
			IdLabelConfig config = new IdLabelConfig(GlobalConfigHelper.getConfigInterface(
				request).getDefaultConfiguration(), appName,
				"{CLASS}");
			
			// A custom "app_class_label" takes precedence over the localized "class.label"
			// message.
			String classCustomLabel = BaseUtil.getCustomLabelValue(request, "app_class_label");
			if (classCustomLabel != null) {
				config.setLabel(classCustomLabel);
			}
			else {
				config.setLabel(MessageUtil.getMessage(request.getLocale(), "class.label"));
			}
			
			config.setProperty("dataType", "xs:string");
			documentPropertiesList.add(config);
		}

		Collections.sort(documentPropertiesList, 
			new Comparator<IdLabelConfig>() {
				@Override
				public int compare(IdLabelConfig item1, IdLabelConfig item2) {
					if (item1 != null && item2 != null && item1.getLabel() != null && item2.getLabel() != null) {	
						// Ordering is case-sensitive String order, so a label "apple" sorts after
						// "Zebra". Entries with a null label compare as equal to everything.
						return item1.getLabel().compareTo(item2.getLabel());
					}
					return 0;
				}
		});

		return documentPropertiesList;
	}

	/**
	 * Gets the list array of IdLabelConfig objects
	 * 
	 * @param request the request object
	 * @param props a list of property descriptions
	 * @return the array list of IdLabelConfig objects
	 */
	private ArrayList<IdLabelConfig> getArrayList(HttpServletRequest request, List<PropertyDescription> props) {
		String defaultLabel = null;
		String customLabel = null;
		String messageKey = null;
		ArrayList<IdLabelConfig> systemProperties = new ArrayList<IdLabelConfig>();
		ConfigInterface configInterface = GlobalConfigHelper
			.getConfigInterface(request);
		
		// Loop through the property descriptions
		for (PropertyDescription propDesc : props) {
			String symName = propDesc.get_SymbolicName();
			// hide system properties
			boolean socialProp = P8SocialCollaborationProxy.isSocialSummaryProperty(symName);
			// Visible, selectable properties are listed. CmThumbnails, ClbSensitiveContent and the
			// social summary properties are listed regardless of their hidden or selectable flags.
			if ((!propDesc.get_IsHidden() && propDesc.get_IsSelectable())
				|| symName.equals("CmThumbnails") || symName.equals("ClbSensitiveContent") || socialProp) {						
				
				// Reset for each property so a label found for an earlier property cannot carry
				// over to this one.
				defaultLabel = null;
				customLabel = null;
				messageKey = null;
				
				if (socialProp)
				{
					defaultLabel = P8SocialCollaborationProxy.getSocialSummaryPropertyLabel(symName, request, null);
				}
				else
				{
					messageKey = "systemp8." + propDesc.get_SymbolicName() + ".label";
					if (P8Util.isDefaultLabel(propDesc.get_SymbolicName()))				
						defaultLabel = MessageUtil.getMessage(request.getLocale(), messageKey);
					customLabel = BaseUtil.getCustomLabelValue(request, "sys_" + propDesc.get_SymbolicName());					
				}
				
				String propertyLabel = propDesc.get_DisplayName();
				// An unresolved lookup can return the key itself, so a value equal to messageKey
				// is ignored. With a display name "Created By" and custom label "Author", the
				// label becomes "Created By (Author)". For social properties messageKey is null,
				// so any non-null default label is used.
				if (customLabel != null && !customLabel.equalsIgnoreCase(messageKey)) {
					propertyLabel = propDesc.get_DisplayName() + " (" + customLabel + ")";
				}
				else if (defaultLabel != null && !defaultLabel.equalsIgnoreCase(messageKey)) {
					propertyLabel = defaultLabel;
				}
				
				// System-generated properties get a trailing "*", for example "Date Created*".
				// Social properties never get the marker.
				if (propDesc.get_IsSystemGenerated() && !socialProp) {
					propertyLabel += "*";
				}
						
				// get the config object and set the 
				// id, property name and label
				IdLabelConfig config = new IdLabelConfig(configInterface.getDefaultConfiguration(), "navigator", propDesc.get_SymbolicName());
				config.setLabel(propertyLabel);
				config.setProperty("dataType", propDesc.get_DataType().toString());
				systemProperties.add(config);
			}
		}
		return systemProperties;
	}

	/**
	 * Gets connections point list
	 * @param connection the connection object
	 * @param request the request object
	 * @return the list of connection points
	 * @throws Exception if an error occurs
	 */
	@SuppressWarnings("unchecked")
	private Collection<String> getConnectionPointList(P8Connection connection, HttpServletRequest request)
		throws Exception {
		final String methodName = "getConnectionPointList";
		Logger.logEntry(this, methodName, request);
		Collection<String> cpCollection = new Vector<String>();
		
		// get the domain
		Domain localDomain = connection.getDomain();
		
		try {
			// retrieve them directly from the domain
			PropertyFilter domainFilter = new PropertyFilter();
			// Only the isolated regions and connection points are requested, and both come back in
			// one fetch.
			domainFilter.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, null, "IsolatedRegions", null));
			domainFilter.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, null, "PEConnectionPoints", null));
			localDomain.fetchProperties(domainFilter);
			PEConnectionPointSet set = localDomain.get_PEConnectionPoints();
			if (set != null) {
				Iterator iter = set.iterator();
				while (iter.hasNext()) {
					PEConnectionPoint connectionPoint = (PEConnectionPoint) iter.next();
					IsolatedRegion isolatedRegion = connectionPoint.get_IsolatedRegion();
					Integer isoRegionNumber = isolatedRegion.get_IsolatedRegionNumber();
					// Each entry has the form "name:regionNumber", for example "CP1:1".
					cpCollection.add(connectionPoint.get_Name() + ":" + isoRegionNumber.toString());
				}
			}
		}
		catch (Exception e) {
			// A failure is only logged. The entries collected so far are still returned, and the
			// list is empty if the failure came first.
			Logger.logError(this, methodName, request, e);
		}
		
		Logger.logExit(this, methodName, request);
		return cpCollection;
	}

	/**
	 * Checks if the teamspaces have been installed (if teamspaces are currently enabled)
	 * @param request the request object
	 * @param resources the message resources
	 * @param connection the connection object
	 * @param mediator the mediator object
	 * @param appName the application name
	 * @param repositoryId the repository id
	 */
	private void getTeamspaceUpdateStatus(HttpServletRequest request, MessageResources resources, P8Connection connection, AdminRepositoryDataMediator mediator, String appName, String repositoryId) {
		mediator.setTeamspacesUpdated(hasTeamspacesBeenUpdated(request, connection.getObjectStore(), appName, repositoryId));
	}
	
	/**
	 * Checks if the sync server code module has been installed(if sync server is currently enabled)
	 * @param request the request object
	 * @param resources the message resources
	 * @param connection the connection object
	 * @param mediator the mediator object
	 * @param appName the application name
	 * @param repConfig the repository configuration
	 */
	private void getSynchUpdateStatus(HttpServletRequest request, MessageResources resources, P8Connection connection, AdminRepositoryDataMediator mediator, String appName, RepositoryConfig repConfig) {
		mediator.setSyncUpdated(hasSyncBeenUpdated(request, connection.getObjectStore(), appName, repConfig));
	}
	
	/**
	 * Asks the sync server whether the code module still needs to be updated.
	 * 
	 * @param request request object
	 * @param objectStore object store
	 * @param appName the application name
	 * @param repConfig repository configuration
	 * @return true if no update is needed or sync is not enabled
	 */
	private boolean hasSyncBeenUpdated(HttpServletRequest request, ObjectStore objectStore, String appName, RepositoryConfig repConfig) {
		final String methodName = "hasSyncBeenUpdated";
		// The result defaults to true. Sync being disabled, a null response or any failure in the
		// call all leave it true.
		boolean value = true;
		if (repConfig.getSyncEnabled()) {
			try {
				Logger.logDebug(this, methodName, request, "Invoking login to synch server");
				ServiceManager serviceManager = SyncServerUtil.login(request);
				Logger.logDebug(this, methodName, request, "making REST call to check if codeModule needs to be updated");
				JSONObject json = serviceManager.getRepositoryService().codeModuleNeedsUpdate(repConfig.getSyncRepositoryId(), SyncServerUtil.getRequestHeaders(request));
				Logger.logDebug(this, methodName, request, "json output = " + json);
				
				if (json != null) {
					JSONObject content = (JSONObject)json.get("content");
					Logger.logDebug(this, methodName, request, "content = "+content.get("doCodeModuleUpdate"));
					// The service reports whether an update is needed, so the flag is inverted:
					// doCodeModuleUpdate false gives true.
					value = !((Boolean)content.get("doCodeModuleUpdate")).booleanValue();
				}
			} catch (Exception e) {
				Logger.logError(this, methodName, "Error connection to synch", e);
			}
		}
		else {
			Logger.logDebug(this, methodName, request, "Sync not enabled");
		}
		return value;
	}
	
	/**
	 * Checks if the teamspaces have been installed, if teamspaces are enabled.
	 * 
	 * @param request request object
	 * @param objectStore object store
	 * @param appName the application name
	 * @param repositoryId repository configuration id
	 * @return true if the objects are ready
	 */
	private boolean hasTeamspacesBeenUpdated(HttpServletRequest request, ObjectStore objectStore, String appName, String repositoryId) {
		final String methodName = "hasTeamspacesBeenUpdated";
		
		boolean teamspacesEnabled = false;
		try {
			// get a value indicating whether teamspaces are currently enabled
			RepositoryConfig repConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(appName, repositoryId);
			// If the config cannot be read, teamspaces count as disabled and the method returns
			// false.
			teamspacesEnabled = repConfig.isTeamspacesEnabled();
		} catch (Exception e1) {
			Logger.logError(this, methodName, "Error getting repository config", e1);
		}
		
		String folderPath = "/ClbTeamspaces/ClbUpdateComplete";
		Logger.logInfo(this, methodName, request, "teamspacesEnabled = "+teamspacesEnabled);
		if (teamspacesEnabled) {
			// try to fetch the existing folder to see if it has been
			// created on the object store
			try {
				// The update counts as complete only when this marker folder can be fetched. A
				// failed fetch is treated as not updated.
				Folder teamspaceFolder = Factory.Folder.fetchInstance(objectStore, folderPath, null);
				if (teamspaceFolder == null) {
					return false;
				}
				else {
					return true;
				}
			} catch (Exception e) {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Collects the teamspace, redaction, entry template and stored search
	 * permissions and sets them on the mediator.
	 * 
	 * @param request the request object
	 * @param resources the message resources
	 * @param connection the connection object
	 * @param mediator the mediator object
	 */
	private void getClassDefSecurity(HttpServletRequest request,
		MessageResources resources, P8Connection connection,
		AdminRepositoryDataMediator mediator) {
		final String methodName = "getClassDefSecurity";
		Logger.logEntry(this, methodName, request);

		// variable to hold the teamspace permissions
		JSONArray teamspaceTemplatePermissions = new JSONArray();
		JSONArray teamspacePermissions = new JSONArray();
		
		// variable to hold the redaction permissions
		JSONArray redactionPermissions = new JSONArray();
		JSONArray redactionPolicyPermissions = new JSONArray();
		
		// variable to hold the entry template permissions
		JSONArray entryTemplatePermissions = new JSONArray();
		
		// variable to hold the search permissions
		JSONArray searchPermissions = new JSONArray();

		AccessPermissionList teamspaceTemplateApl = null;
		AccessPermissionList teamspaceApl = null;
		// Each class is fetched in its own try block so a missing class affects only its own
		// permission list. A list left null makes getPermissions fall back to the object store
		// owners.
		try {
			// get the teamspace template class definition
			Logger.logDebug(this, methodName, request, "Retrieving teamspace class definitions...");
			
			ClassDefinition teamspaceTemplateClassDef = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(), "ClbTeamspaceTemplate", null);
			// get the teamspace class definition
			ClassDefinition teamspaceClassDef = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(), "ClbTeamspace", null);
			
			teamspaceTemplateApl = teamspaceTemplateClassDef.get_Permissions();
			teamspaceApl = teamspaceClassDef.get_Permissions();
		} catch (Exception ex) {
			// ignore error
		}
						
		// get the teamspace template permissions
		teamspaceTemplatePermissions = getPermissions(connection, resources, request.getLocale(), teamspaceTemplateApl, P8AddOnAction.teamspaceTemplatePermissionsMap, false);
		
		// get the teamspace permissions
		teamspacePermissions = getPermissions(connection, resources, request.getLocale(), teamspaceApl, P8AddOnAction.teamspacePermissionsMap, false);
		
		AccessPermissionList redactionPolicyApl = null;
		AccessPermissionList redactionApl = null;
		try {
			// retrieve the redaction permissions from the redaction security parent objects
			Logger.logDebug(this, methodName, request, "Retrieving redaction permissions from redaction security parent objects...");
			
			// Redaction policy permissions are read from a fixed security parent object rather
			// than from a class definition.
			CustomObject redactionPolicySecurityParent = Factory.CustomObject.fetchInstance(connection.getObjectStore(), new Id("{8cc33d54-af3a-40c1-9027-94c16cf0ca85}"), null);
			redactionPolicyApl = redactionPolicySecurityParent.get_Permissions();
			
			// get the redaction class definition
			ClassDefinition redactionClassDef = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(), "ClbRoleBasedRedaction", null);
			redactionApl = redactionClassDef.get_Permissions();
		} catch (Exception ex) {
			// ignore error
		}
		
		// get the redaction permissions
		redactionPolicyPermissions = getPermissions(connection, resources, request.getLocale(), redactionPolicyApl, P8AddOnAction.redactionPolicyPermissionsMap, true);
		redactionPermissions = getPermissions(connection, resources, request.getLocale(), redactionApl, P8AddOnAction.redactionPermissionsMap, true);
		
		// variable to hold the entry template permissions
		AccessPermissionList entryTemplateApl = null;
		try {
			Logger.logDebug(this, methodName, request, "Entry template class definition...");
			// get the entry template class definition
			ClassDefinition entryTemplateClassDef = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(), "EntryTemplate", null);
			entryTemplateApl = entryTemplateClassDef.get_Permissions();
		} catch (Exception ex) {
			// ignore error
		}
		
		// get the entry template's permissions
		entryTemplatePermissions = getPermissions(connection, resources, request.getLocale(), entryTemplateApl, P8AddOnAction.entryTemplatePermissionsMap, false);
		
		// variable to hold the stored search permissions
		AccessPermissionList searchApl = null;
		try {
			Logger.logDebug(this, methodName, request, "Stored Search class definition...");
			
			// get the stored search class definition
			ClassDefinition storedSearchClassDef = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(), "StoredSearch", null);
			searchApl = storedSearchClassDef.get_Permissions();
		} catch (Exception ex) {
			// ignore error
		}
		
		// get the stored search permissions
		searchPermissions = getPermissions(connection, resources, request.getLocale(), searchApl, P8AddOnAction.searchPermissionsMap, false);
		
		// set all the permission on the mediator
		mediator.setTeamspaceTemplatePermissions(teamspaceTemplatePermissions);
		mediator.setTeamspacePermissions(teamspacePermissions);
		mediator.setRedactionPermissions(redactionPermissions);
		mediator.setRedactionPolicyPermissions(redactionPolicyPermissions);
		mediator.setEntryTemplatePermissions(entryTemplatePermissions);
		mediator.setSearchPermissions(searchPermissions);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Appends one grantee to the JSON array for permissionId, creating the array on first use. The
	 * caller must pass a permissionId whose entry in permissionSetMap is non-null, because the set
	 * is dereferenced for its readonly flag.
	 */
	private void addUserOrGroupToMap(Map<String, JSONArray> usersGroupsMap, Map<String, Map<String, Object>> permissionSetMap, P8Permission permission, String permissionId) {
		Map<String, Object> permissionSet = permissionSetMap.get(permissionId);
		JSONArray usersGroups = usersGroupsMap.get(permissionId);
		if (usersGroups == null) {
			usersGroups = new JSONArray();
			usersGroupsMap.put(permissionId, usersGroups);
		}
		boolean readonly = false;
		Boolean permSetReadonly = (Boolean)permissionSet.get("readonly");
		if (permSetReadonly != null)
			readonly = permSetReadonly.booleanValue();
		JSONObject userGroup = new JSONObject();
		userGroup.put("id", permission.getId());
		userGroup.put("name", permission.getGranteeName());
		userGroup.put("shortName", permission.getGranteeName());
		userGroup.put("displayName", permission.getDisplayName());
		userGroup.put("emailAddress", permission.getEmailAddress());
		userGroup.put("isGroup", 
			Boolean.valueOf((permission.getGranteeType() == SecurityPrincipalType.GROUP.getValue())));
		userGroup.put("accessType", permission.getAccessType());
		userGroup.put("accessMask", permission.getAccessMask());
		int inheritableDepth = permission.getInheritableDepth();
		userGroup.put("inheritableDepth", Integer.valueOf(inheritableDepth));
		// not readonly if source of permission is direct or default
		int permissionSourceValue = permission.getPermissionSource();
		userGroup.put("permissionSource", Integer.valueOf(permissionSourceValue));
		PermissionSource permissionSource = PermissionSource.getInstanceFromInt(permissionSourceValue);
		if (!readonly) {
			// The set-level readonly flag takes precedence. Otherwise the entry is read-only
			// unless its source is direct or default, so inherited or template entries cannot be
			// edited.
			readonly = (permissionSource != PermissionSource.SOURCE_DIRECT) && (permissionSource != PermissionSource.SOURCE_DEFAULT);
		}
		userGroup.put("readonly", Boolean.valueOf(readonly));
		usersGroups.add(userGroup);
	}

	/**
	 * @param connection the connection object
	 * @param resources the message resources
	 * @param locale the locale for the labels
	 * @param apl the access permission list
	 * @param permissionSetMap the map of permissions sets
	 * @param excludeInitialCreatorOwner true if the initial creator owner should be excluded
	 * @return the JSON array of objects
	 */
	private JSONArray getPermissions(P8Connection connection, MessageResources resources, Locale locale, 
		AccessPermissionList apl, Map<String, Map<String, Object>> permissionSetMap, boolean excludeInitialCreatorOwner) {
		// create the JSON array
		JSONArray jsonArray = new JSONArray();
		
		// Maps each permission set id to the grantees collected for it.
		Map<String, JSONArray> usersGroupsMap = new HashMap<String, JSONArray>();

		// without an access permission list, fill the owners from the object store
		if (apl == null) {
			// With no access permission list, only the owners set is filled, and it is built from
			// the object store's own grants. Other sets stay empty and are subject to skipIfEmpty
			// below.
			if (permissionSetMap.containsKey("owners")) {
				// skip the creator owner when it is excluded
				if (!excludeInitialCreatorOwner) {
					// create a creator owner permission
					String creatorOwner = SpecialPrincipal.CREATOR_OWNER.getValue();
					P8Permission creatorOwnerPermission = new P8Permission(
						creatorOwner, creatorOwner, creatorOwner,
						2000, 983827,
						1, 0, 0);
					addUserOrGroupToMap(usersGroupsMap, permissionSetMap, creatorOwnerPermission, "owners");
				}

				// get the full control users and groups from the object store
				AccessPermissionList osApl = connection.getObjectStore().get_Permissions();
				List<P8Permission> permissions = P8Permission.getPermissions(connection, osApl, false);
				for (P8Permission permission : permissions) {
					// An object store grant qualifies when every bit of the full-control mask is
					// present. Extra bits do not disqualify it.
					if ((permission.getAccessMask() & P8AddOnAction.OBJECT_STORE_FULL_CONTROL_BASE_SECURITY_MASK.intValue()) == 
						P8AddOnAction.OBJECT_STORE_FULL_CONTROL_BASE_SECURITY_MASK.intValue()) {
						// create an object store full control permission
						P8Permission ownerPermission = new P8Permission(
							permission.getId(), permission.getGranteeName(), permission.getDisplayName(),
							permission.getGranteeType(), 983827,
							1, 0, 0);
						addUserOrGroupToMap(usersGroupsMap, permissionSetMap, ownerPermission, "owners");
					}
				}
			}
		}
		else {
			// if the access permission list has any items
			if (apl.size() > 0) {
				boolean hasOwners = permissionSetMap.containsKey("owners");
				boolean hasOthers = permissionSetMap.containsKey("others");
				List<P8Permission> permissions = P8Permission.getPermissions(connection, apl, false);
				for (P8Permission permission : permissions) {
					// skip entries with an inheritable depth of -2 or -3
					if (permission.getInheritableDepth() != -2 && 
						permission.getInheritableDepth() != -3) {
						// Entries whose inheritable depth is -2 or -3 never reach this point.
						String permissionId = null;
						int accessMask = permission.getAccessMask();
						for (String key : permissionSetMap.keySet()) {
							Map<String, Object> permissionSet = permissionSetMap.get(key);
							if (permissionSet == null)
								continue;
							Integer permSetAccessMask = (Integer)permissionSet.get("accessMask");
							// Only an exact match counts, and a zero or missing mask never
							// matches. A set with no usable mask can therefore gain entries only
							// when its key is "owners" or "others", through the fallback below.
							// When several sets share a mask, the first one in the map's iteration
							// order wins.
							if (permSetAccessMask != null && permSetAccessMask.intValue() != 0 && accessMask == permSetAccessMask.intValue()) {
								permissionId = key;
								break;
							}
						}
						// Owners take precedence over others here. If the map has neither key, the
						// entry is dropped and appears in no set.
						if (permissionId == null) {
							// no access mask match, use owners if all the 0x60003 bits are set
							if (hasOwners && ((accessMask & 0x60003) == 0x60003)) {
								permissionId = "owners";
							} else if (hasOthers) {
								permissionId = "others";
							}
						}
						if (permissionId != null) {
							addUserOrGroupToMap(usersGroupsMap, permissionSetMap, permission, permissionId);
						}
					}
				}
			}
		}

		// The output order comes from permissionIdOrder, not from the map. Ids without a set in
		// this map are skipped. A set flagged skipIfEmpty is left out when no user or group landed
		// in it; any other set is written with an empty usersGroups array.
		for (String permissionId : P8AddOnAction.permissionIdOrder) {
			Map<String, Object> permissionSet = permissionSetMap.get(permissionId);
			JSONArray usersGroups = usersGroupsMap.get(permissionId);
			if (permissionSet == null || ((usersGroups == null || usersGroups.isEmpty()) && 
					 (Boolean)permissionSet.get("skipIfEmpty"))) {
				continue;
			}
			if (usersGroups == null)
				usersGroups = new JSONArray();
			// now create a permission set label/users/groups object
			JSONObject jsonPermissionsSet = new JSONObject();
			jsonPermissionsSet.put("id", permissionId);
			// The label is resolved through the message resources for the request locale. The
			// hover text is passed through unchanged.
			jsonPermissionsSet.put("label", resources.getMessage(locale, (String)permissionSet.get("label")));
			jsonPermissionsSet.put("hover", permissionSet.get("hover"));
			jsonPermissionsSet.put("accessMask", permissionSet.get("accessMask"));
			jsonPermissionsSet.put("selectable", permissionSet.get("selectable"));
			jsonPermissionsSet.put("usersGroups", usersGroups);
			// add it to the array
			jsonArray.add(jsonPermissionsSet);
		}
		// return the JSON array
		return jsonArray;
	}

	/**
	 * Creates a mediator for the request
	 * 
	 * @param request the request object
	 * @return the mediator object
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		AdminRepositoryDataMediator baseMediator = new AdminRepositoryDataMediator(
			request, this.getResources(request), request.getLocale());
		// The mediator is stored under "mediator" so later steps of this request can find it.
		request.setAttribute("mediator", baseMediator);
		
		return baseMediator;
	}

	/**
	 * @param request the request object
	 * @param response the response object
	 * @return true if the request is valid
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
		HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
	
		// get the mediator object
		BaseMediator baseMediator = getMediator(request);
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "Request Parameter: app name = " + appName);
		Logger.logDebug(this, methodName, request, "Request Parameter: desktop name = " + desktopName);
		// Without a session the request is rejected outright.
		HttpSession session = request != null ? request.getSession() : null;

		if (session != null) {
			Util.hasAdminUser(request, appName, desktopName, baseMediator);
			// hasAdminUser reports its failures as mediator errors, and any error there marks the
			// request as failed.
			if (baseMediator.getErrors() != null && !baseMediator.getErrors().isEmpty()) {
				this.setRequestHasErrors(request, true);
			}
		}
		else {
			this.setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		// Returns true only when no error has been flagged on the request.
		return !this.getRequestHasErrors(request);
	}	

	// not used for admin
	@Override
	protected void logFDC(HttpServletRequest request,
		HttpServletResponse response, Object params, String methodName) {
	}

	/**
	 * This action's work is done in executeBaseAction, so this override is left empty.
	 */
	@Override
	protected void executeAction(HttpServletRequest request,
		HttpServletResponse response) throws Exception {
	}
}
