/*
 * Describes the properties of a Content Engine class, or of the "$common" pseudo class, and
 * returns them as JSON through a P8AttributesMediator, together with current values posted in the
 * request body. executeAction holds the connection's lock while it reads repositoryId,
 * template_name and pseudo_class and copies each body entry into the mediator. It then either
 * fetches the class description and puts the name property first, or keeps the Folder properties
 * whose symbolic names also appear among the Document properties. Parameter checks are made here,
 * since validateRequest accepts every request. Exceptions during the lookup become an open-class
 * error, and the mediator is written in the finally block.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8AttributesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Get the attribute information for a class or pseudo class
 */
public class P8GetDependentAttributeInfoAction extends P8BaseAction
{

	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String classMethod = "executeAction";
		Logger.logEntry(this, classMethod, request);
		// UTF-8 is applied only when the container has no encoding yet, so a charset the client
		// declared is kept.
		if (request.getCharacterEncoding() == null)
		{
			request.setCharacterEncoding("UTF-8");
		}

		P8Connection connection = getConnection(request);
		// synchronize the connection so only one thread is executed per
		// connection
		synchronized (connection)
		{
			P8AttributesMediator attrMediator = null;
			String className = null;
			String serverName = null;
			ClassDescription classDescription = null;
			JSONObject properties = null;

			attrMediator = (P8AttributesMediator) getMediator(request);
			serverName = request.getParameter("repositoryId");
			Logger.logDebug(this, classMethod, request,
					"serverName = " + serverName);
			className = request.getParameter("template_name");
			Logger.logDebug(this, classMethod, request,
					"className = " + className);
			boolean pseudoClass = getBooleanRequestParameter(request,
					"pseudo_class", false);
			Logger.logDebug(this, classMethod, request,
					"pseudoClass = " + pseudoClass);

			// Errors are added but execution continues. A blank but non-null repositoryId still
			// reaches the lookup branch below.
			if (serverName == null || serverName.trim().length() < 1)
			{
				attrMediator.addError("error.parm.null", "repositoryId");
			}
			if (className == null || className.trim().length() < 1)
			{
				attrMediator.addError("error.parm.null", "template_name");
			}

			// Parsed outside the try, so a malformed body throws out of executeAction and no
			// mediator JSON is written.
			properties = JSONObject.parse(readJSON(request));
			Iterator<String> iter = properties.keySet().iterator();
			while (iter.hasNext())
			{
				String property = iter.next();
				Object objValue = properties.get(property);
				if (objValue instanceof JSONArray)
				{
					// Arrays become plain Object arrays, so {"Color":["red","blue"]} is stored as
					// {"red","blue"}; scalar values are stored unchanged.
					JSONArray array = (JSONArray) objValue;
					objValue = array.toArray(new Object[array.size()]);
					attrMediator.addCurrentValue(property, objValue);
				}
				else
				{
					Logger.logDebug(this, classMethod, request,
							"add property: " + property + "=" + objValue);
					attrMediator.addCurrentValue(property, objValue);
				}
			}

			try
			{

				// continue validation only if request is valid
				if (serverName != null)
				{
					attrMediator.setServerName(serverName);
					getConnection(request).getCEConnection();
					attrMediator.setShowFieldHoverHelp(getShowFieldHoverHelp());

					String classTypeIdDisplay = className;
					attrMediator.setClassDisplayName(className);

					attrMediator.setPseudoClass(pseudoClass);

					// Every class description lookup below uses this object store.
					ObjectStore objectStore = connection.getObjectStore();

					attrMediator.setObjectStore(objectStore);

					if (!attrMediator.isPseudoClass())
					{
						classDescription = Factory.ClassDescription
								.fetchInstance(objectStore, className, null);
						// Get the name property description
						PropertyDescription namePropDesc = null;
						// The index is null when the class has no name property, and the list then
						// keeps the order P8Util returned.
						Integer namePropertyIndex = classDescription
								.get_NamePropertyIndex();
						if (namePropertyIndex != null)
						{
							namePropDesc = (PropertyDescription) classDescription
									.get_PropertyDescriptions().get(
											namePropertyIndex);
						}

						List<PropertyDescription> props = P8Util
								.getPropertyDescriptions(classDescription,
										false, false, false, false, true);

						// Move name property description to front of
						// list of property descriptions
						if (namePropDesc != null)
						{
							// The name property goes first, and the entry with the same symbolic
							// name is skipped so it is not listed twice. For example, [A, Name, B]
							// becomes [Name, A, B].
							List<PropertyDescription> props2 = new ArrayList<PropertyDescription>();
							props2.add(namePropDesc);
							for (int i = 0; i < props.size(); i++)
							{
								PropertyDescription prop = props
										.get(i);
								if (!prop.get_SymbolicName().equals(
										namePropDesc.get_SymbolicName()))
									props2.add(prop);
							}
							props = props2;
						}
						attrMediator.setPropertyDescriptionList(props);
						// Permission descriptions are set only for real classes, never for the
						// pseudo class.
						attrMediator.setPermissionDescList(P8Util
								.getPermissionsDescriptions(classDescription));
					}

					else
					{
						// just document and folder at this point
						if (attrMediator.getClassDisplayName().equalsIgnoreCase(
								"$common"))
						{
							String pseudoClassNames[] =
							{ "Document", "Folder" };
							List<PropertyDescription> classPropertiesList1, classPropertiesList2;

							classDescription = Factory.ClassDescription
									.fetchInstance(objectStore, "Document",
											null);
							// Document specific
							classPropertiesList1 = P8Util
									.getPropertyDescriptions(classDescription,
											false, true, false, false, true);
							classDescription = Factory.ClassDescription
									.fetchInstance(objectStore, "Folder", null);
							classPropertiesList2 = P8Util
									.getPropertyDescriptions(classDescription,
											false, true, false, false, true);

							// Symbolic names from Document are collected so the Folder list can be
							// filtered. For example, Document {DocumentTitle, Creator} and Folder
							// {FolderName, Creator} give [Creator], taken from Folder's
							// descriptions in Folder's order.
							Set<String> commonSymNames = new HashSet<String>();
							for (Iterator iterator = classPropertiesList1
									.iterator(); iterator.hasNext();)
							{
								PropertyDescription propertyDescription = (PropertyDescription) iterator
										.next();
								commonSymNames
										.add(propertyDescription
												.get_SymbolicName());
							}
							List<PropertyDescription> propertyList = new ArrayList<PropertyDescription>();
							for (Iterator iterator = classPropertiesList2
									.iterator(); iterator.hasNext();)
							{
								PropertyDescription propertyDescription = (PropertyDescription) iterator
										.next();
								if (commonSymNames.contains(propertyDescription
										.get_SymbolicName())) // common property found!!
								{
									propertyList.add(propertyDescription);
								}
							}
							attrMediator.setPropertyDescriptionList(propertyList);
						}
						else
						{
							throw new Exception("Invalid pseudoClass");
						}
					}
					// For a real class, the raw template_name set earlier as the display name is
					// replaced by the fetched class's display name.
					if (!attrMediator.isPseudoClass())
					{

						// get the folder description
						attrMediator.setFolderDescription(classDescription
								.get_DescriptiveText());
						attrMediator.setClassSymbolicName(classDescription
								.get_SymbolicName());
						attrMediator.setClassDisplayName(classDescription
								.get_DisplayName());
						classTypeIdDisplay = classDescription.get_DisplayName();
					}
					else
					{
						// display something
						attrMediator.setFolderDescription("Pseudo Class :"
								+ className);
					}
				}// end - request is valid

				else
				// no server name parameter!!
				{
					// Reached only when repositoryId is absent altogether.
					logFDC(request, response, null, classMethod);
					attrMediator.addError("error.parm.null", "repositoryId");
				}
			}

			catch (Exception e)
			{
				logFDC(request, response, null, classMethod);
				Logger.logError(this, classMethod, request, e);
				// Every exception in the lookup is reported as failing to open the class named by
				// template_name.
				attrMediator.addError("error.exception.openclass", className);
			}
			finally
			{
				// The thread already holds this lock, and Java monitors are reentrant, so this
				// does not block.
				synchronized (connection)
				{
					writeJSONMediator(request, response);
				}
			}
		} // end synchronized (connection)
		// Logged after the connection lock is released.
		Logger.logExit(this, classMethod, request);
	}

	/**
	 * Accepts every request; missing parameters are reported inside executeAction instead.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response)
	{
		return true;
	}

	/**
	 * Unlike the other actions, this mediator is not stored as the "mediator" request attribute
	 * here.
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		P8AttributesMediator mediator = new P8AttributesMediator(request,
				getResources(request), request.getLocale());
		return mediator;
	}

	/**
	 * Logs the repository id and the template_name value for failure diagnosis.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object form, String classMethod)
	{
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, classMethod, request, "serverName = " + serverName);
		String folderName = request.getParameter("template_name");
		Logger.logInfo(this, classMethod, request, "folderName = " + folderName);
	}
}
