package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ExportPropertiesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns a map from property symbolic name to column label for the requested classes. The fixed
 * keys "{CLASS}" and "{NAME}" are added first.
 */
public class P8GetExportPropertiesAction extends P8BaseAction
{

	/**
	 * Returns the exportable properties of the requested classes.
	 * 
	 * @throws Exception
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		getConfigInfo(request);
		String classes = request.getParameter("classes");
		Logger.logInfo(this, methodName, request, "classes: " + classes);
		
		ExportPropertiesMediator mediator = (ExportPropertiesMediator) getMediator(request);
		try
		{
			P8Connection connection = this.getConnection(request);
			// Requests sharing this P8Connection run one at a time while class and property
			// descriptions are read.
			synchronized (connection)
			{
				// classes is a comma-separated list of class names. validateRequest returns false
				// when it is absent. An empty value still yields one empty class name.
				String[] classList = classes.split(",");
				// The object store is resolved with a null item id and serves only as the source
				// of the cached class descriptions.
				ObjectStore dummyOS = P8Util.getObjectStore(request, connection, null); 
				Map<String, String> properties = new HashMap<String,String>();
				
				// custom label to header name {CLASS}
				String customLabelName = "app_class_label";
				String customLabel = BaseUtil.getCustomLabelValue(request, customLabelName);
				if (customLabel != null && !customLabel.equalsIgnoreCase(customLabelName))
				{
					// A custom app_class_label value takes precedence over the localized
					// "class.label" message.
					properties.put("{CLASS}", customLabel);
				}
				else
				{
					properties.put("{CLASS}", MessageUtil.getMessage(request.getLocale(),
							"class.label"));
				}
				
				properties.put("{NAME}", MessageUtil.getMessage(request.getLocale(),
						"name"));
				for (String classKey : classList)
				{
					ClassDescription cd = P8Util.getCachedCD(dummyOS, classKey);
					// select properties from class
					ArrayList<PropertyDescription> pdArr = new ArrayList<PropertyDescription>(P8Util.getPropertyDescriptions(cd, false, false,
							false, false, true, true, connection));
					// add to the returned list
					for (PropertyDescription pd : pdArr)
					{
						String symbolicName = pd.get_SymbolicName();
						// Add selectable properties, thumbnails and social summary properties
						if ( !properties.containsKey(symbolicName) &&
								((pd.get_IsSelectable() && !pd.get_IsHidden()) ||
								symbolicName.equals( "CmThumbnails" ) || 
								P8SocialCollaborationProxy.isSocialSummaryProperty( symbolicName ) ) )
						{
							properties.put(symbolicName, getPropertyLabel(request, pd));
						}
					}
				}
				mediator.setProperties(properties);
			}
		}
		catch (Exception e)
		{
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage());
		}
    	// The response JSON is built a second time only when debug logging is on.
    	if (Logger.isDebugLogged())
    	{
    		String jsonRespStr = mediator.toJSONString();
    		Logger.logDebug(this, methodName, request, "JSON response: " + jsonRespStr);
    	}
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Validate the parameters from the request.
	 * 
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// The parameters are logged on every validation, before they are checked.
		logFDC(request, response, null, "validateRequest");
		// Both parameters must be present. Empty strings still pass.
		if (request.getParameter("repositoryId") == null || request.getParameter("classes") == null)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Create the appropriate mediator object for your action and return it.
	 * 
	 * @param request The incoming servlet request.
	 * @return The mediator object for this action.
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		BaseMediator exportPropertiesMediator = 
			new ExportPropertiesMediator(request, getResources(request), request.getLocale());
		return exportPropertiesMediator;
	}
	
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + 
				request.getParameter("repositoryId"));
		Logger.logInfo(this, methodName, request, "Request Parameter: classes = " + 
				request.getParameter("classes"));
	}
	

	/**
	 * Label precedence: the social summary label for social properties; otherwise a custom
	 * "sys_<name>" label; otherwise "systemp8.<name>.defaultLabel" for default-label properties;
	 * otherwise the display name. For example, a system-generated, non-social property with no
	 * custom label shows as its display name followed by "*".
	 */
	private String getPropertyLabel(HttpServletRequest request, PropertyDescription propertyDescription)
	{
		String propertyName = propertyDescription.get_SymbolicName();
		String label = propertyDescription.get_DisplayName();
		boolean isSocialProp = P8SocialCollaborationProxy.isSocialSummaryProperty( propertyName );
		// social collaboration labels
		if( isSocialProp )
		{
			label = P8SocialCollaborationProxy.getSocialSummaryPropertyLabel( propertyName, request, null );
		}
			
		else
		{
			// custom label key is always sys_ + prop name
			String key = "sys_" + propertyName;
			String customLabel = BaseUtil.getCustomLabelValue(request, key);
			// The getCustomLabelValue() return key if no property file entry was found.
			if (customLabel != null && !customLabel.equalsIgnoreCase(key))
			{
				label = customLabel;
			}
			else
			{
				if (P8Util.isDefaultLabel(propertyName))
				{
					// use default labels from the message resources
					key = "systemp8." + propertyName + ".defaultLabel";
					customLabel = MessageUtil.getMessage(request.getLocale(), key);
					// The getMessage() return key if no property file entry was found.
					if (customLabel != null && !customLabel.equalsIgnoreCase(key))
					{
						label = customLabel;
					}
				}
			}
		}
		
		// show starred system generated properties for non social properties
		if ( propertyDescription.get_IsSystemGenerated() && !isSocialProp )
		{
			label = label + "*";
		}
		return label;
	}
}
