package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.ecm.util.cmis.ConnectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;

/**
 * This is the base action used by the CMIS actions. It provides the basic
 * structure of an action so that all child actions will conform to the same
 * structure. The basic structure is:<BR>
 * <OL>
 * <LI>Looks up the CMIS connection and session
 * <LI>Does basic initialization
 * <LI>Call executeAction. The abstract executeAction method will be implemented
 * by each specific child action.
 * </OL>
 * 
 */

public abstract class CMISBaseAction extends BaseAction
{
	int maxFolders = Integer.MAX_VALUE;

	protected boolean showFieldHoverHelp = false;
	private boolean initialized = false;
	protected int pageSize = 200;

	protected WCDateFormat wcDateFormats = null;

	protected CMISConnection connection;
	protected Session cmisSession;
	
		/**
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String methodName = "execute"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		try
		{
			preUserExit(request);

			if (!getActionPath().endsWith("/logon") //$NON-NLS-1$
					&& !getActionPath().endsWith("/changePassword") //$NON-NLS-1$
					&& !getActionPath().endsWith("/logoff") //$NON-NLS-1$
					&& !getActionPath().endsWith("/getProfile")) //$NON-NLS-1$
			{
				pageSize = Util.getPageSize(request);
				connection = ConnectionUtils.getConnection(request);

				if (connection == null)
				{
					Logger.logError(this, methodName, request, "The connection object was not found!"); //$NON-NLS-1$

					BaseMediator mediator = new BaseMediator(request,
							getResources(request), request.getLocale());
					mediator.addError("error.repository.connection.expired"); //$NON-NLS-1$

					if (getActionPath().endsWith("/getDocument")) { //$NON-NLS-1$
						String altOutput = request.getParameter("alt_output"); //$NON-NLS-1$
						if (altOutput == null || (!altOutput
								.equalsIgnoreCase("JSON") //$NON-NLS-1$
								&& !altOutput.equalsIgnoreCase("ErrorsAsJSON"))) //$NON-NLS-1$
						{
							mediator.sendErrorResponse(response);
							return;
						}
					}

					request.setAttribute("mediator", mediator); //$NON-NLS-1$
					writeJSONMediator(request, response);
					return;
				}
				
				cmisSession = connection.getCMISSession();
				
				request.setAttribute("CMIS_server",connection); //$NON-NLS-1$
				
				if (getActionPath().endsWith("/getContentItems")) { //$NON-NLS-1$
					String altOutput = request.getParameter("alt_output"); //$NON-NLS-1$
					if (altOutput != null && altOutput.equalsIgnoreCase("JSON")) //$NON-NLS-1$
					{
						BaseMediator mediator = new BaseMediator(request, getResources(request), request.getLocale());
						String message = getResources(request).getMessage(request.getLocale(), "properties.download.successful");
						Logger.logDebug(this, methodName, request, message);
						request.setAttribute("mediator", mediator); //$NON-NLS-1$
						writeJSONMediator(request, response);
						return;
					}
				}
			}
			
			if (!initialized)
			{
				initConfigInfo(request);
				initialized = true;
			}

			executeAction(request, response);
			postUserExit(request);
		}
		catch (Exception e)
		{
			Logger.logError(this, methodName, request, e);
			
			throw e;
		}

		Logger.logExit(this, methodName, request);
	}

	
	
	/**
	 * Method findUniqueTypeDefinitionsForQueryResults.
	 * 
	 * @param qryResults
	 * @param session
	 * @return Collection
	 */
	protected static Collection<TypeDefinition> findUniqueTypeDefinitionsForQueryResults(
			List<QueryResult> qryResults, CMISConnection session)
	{
		Map<String, TypeDefinition> mapOfCDs = new HashMap<String, TypeDefinition>();

		for (QueryResult row : qryResults)
		{
			String typeId = (String)row.getPropertyValueById("cmis:objectTypeId");
			TypeDefinition cd = session.getCMISSession().getTypeDefinition(typeId);
			String id = cd.getId();
			mapOfCDs.put(id, cd);
		}
		return mapOfCDs.values();

	}

	/**
	 * Method findUniqueTypeDefinitions.
	 * 
	 * @param objects
	 * @return Collection
	 */
	protected static Collection<TypeDefinition> findUniqueTypeDefinitions(
			List<? extends CmisObject> objects)
	{
		Map<String, TypeDefinition> mapOfCDs = new HashMap<String, TypeDefinition>();

		for (CmisObject obj : objects)
		{
			TypeDefinition cd = obj.getType();
			String id = cd.getId();

			mapOfCDs.put(id, cd);
		}
		return mapOfCDs.values();
	}

	/**
	 * Method getFileExtension.
	 * 
	 * @param request
	 * @return String
	 * @throws Exception
	 */
	protected String getFileExtension(HttpServletRequest request)
			throws Exception
	{
		String methodName = "getFileExtension"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		int index;
		String extension;

		String fileName = (String) getAttribute(request, "parm_part_filename"); //$NON-NLS-1$

		index = fileName.lastIndexOf("."); //$NON-NLS-1$
		if (index == -1)
		{
			Logger
					.logDebug(this, methodName, request,
							"No file extension was specified"); //$NON-NLS-1$
			throw new Exception("No file extension"); //$NON-NLS-1$
		}
		extension = fileName.substring(index + 1, fileName.length());
		Logger.logDebug(this, methodName, request, "File extension is " //$NON-NLS-1$
				+ extension);

		Logger.logExit(this, methodName, request);
		return extension;
	}

	/**
	 * Implemented by each action. Contains the actual workings of each action
	 * specified.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	protected abstract void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	/** Override to do any actions before baseAction executes */
	protected void preUserExit(HttpServletRequest request)
	{}

	/** Override to do any actions after action executes */
	protected void postUserExit(HttpServletRequest request)
	{}

	public void getConfigInfo(HttpServletRequest request) throws Exception
	{
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		if (repositoryConfig != null)
		{
			setDateFormats(WCDateFormat.getDateFormats(request, repositoryConfig));
		}		
	}
	
	public void setDateFormats (WCDateFormat wcDateFormats){
		this.wcDateFormats = wcDateFormats;
	}
	
	public WCDateFormat getDateFormats (){
		return wcDateFormats;
	}
	
	public void initConfigInfo(HttpServletRequest request) throws Exception
	{
		String methodName = "initConfigInfo"; //$NON-NLS-1$
		DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);

		setShowFieldHoverHelp(desktopConfig.isShowFieldHoverHelp());
		Logger.logDebug(this, methodName, request, "showFiledFieldHelp = " //$NON-NLS-1$
				+ getShowFieldHoverHelp());
	}

	public int getMaxFolders()
	{
		return maxFolders;
	}

	public void setMaxFolders(final int i)
	{
		maxFolders = i;
	}


	public boolean getShowFieldHoverHelp()
	{
		return showFieldHoverHelp;
	}

	/**
	 * Set the value of showFieldHoverHelp
	 */
	public void setShowFieldHoverHelp(boolean showFieldHover)
	{
		this.showFieldHoverHelp = showFieldHover;
	}
}
