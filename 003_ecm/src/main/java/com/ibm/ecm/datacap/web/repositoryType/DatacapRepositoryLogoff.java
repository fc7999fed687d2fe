package com.ibm.ecm.datacap.web.repositoryType;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.repositoryType.model.DatacapAppConnection;
import com.ibm.ecm.datacap.web.util.DatacapRepositoryConfigParamUtil;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.datacap.wtm.wrapper.DatacapWTMWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

	/**
	 *  This class defines the actions to be taken to logoff from the Datacap applications when performing a logoff repository action. 
	 *  
	 *  The logoff is implemented to:
	 *  - retrieve the DatacapAppConnection instances of the connected repositories from the HttpSession
	 *  - set the application wtmId in HttpSession as <wtmappName>_wTmId and call the WTM logoff method for each Datacap repository
	 */
	public class DatacapRepositoryLogoff {

		/**
		 * The logger comes from DCLoggerManager, not from callbacks, so the session-only logoff
		 * path can still log.
		 */
		private PluginLogger logger = DCLoggerManager.getLogger();

		/*
		 * Method to perform the logoff as a repository action
		 */
		public void performAction(PluginServiceCallbacks callbacks, RepositoryConfig repositoryConfig, HttpServletRequest request, HttpServletResponse response) 
				throws Exception {

			logger.logEntry(this, "performAction(PluginServiceCallbacks callbacks, RepositoryConfig repositoryConfig, HttpServletRequest request, HttpServletResponse response)", request);

			// The connection argument is null here. performLogoff only logs the connection and
			// logs off every Datacap connection in the session anyway.
			logoff(callbacks, request, null);  

			logger.logExit(this, "performAction(PluginServiceCallbacks callbacks, RepositoryConfig repositoryConfig, HttpServletRequest request, HttpServletResponse response)", request);

		}
		
		/*
		 * Method to perform the logoff called from DatacapPluginRepositoryType logoff method
		 */
		public void logoff(PluginServiceCallbacks callbacks, HttpSession session, PluginRepositoryConnection connection) throws Exception {
			logger.logEntry(this, "logoff(PluginServiceCallbacks callbacks, HttpServletRequest request, PluginRepositoryConnection connection)");
			logger.logDebug(this, "logoff(PluginServiceCallbacks callbacks, HttpServletRequest request, PluginRepositoryConnection connection)", " inputs :  callbacks " + callbacks + " session " + session + " connection " + connection);
			
			// No request is available on this path, so the WTM logoff receives a null locale.
			performLogoff(callbacks, session, connection, null);
			
			logger.logExit(this, "logoff(PluginServiceCallbacks callbacks, HttpServletRequest request, PluginRepositoryConnection connection)");
		}
		

		/*
		 * Method to perform the logoff using the session and locale of the servlet request
		 */
		public void logoff(PluginServiceCallbacks callbacks, HttpServletRequest request, PluginRepositoryConnection connection) throws Exception {
			logger.logEntry(this, "logoff(PluginServiceCallbacks callbacks, HttpServletRequest request, PluginRepositoryConnection connection)", request);
			logger.logDebug(this, "logoff(PluginServiceCallbacks callbacks, HttpServletRequest request, PluginRepositoryConnection connection)", request, " inputs :  callbacks " + callbacks + " request " + request + " connection " + connection);

			// The session and locale are both taken from the servlet request.
			performLogoff(callbacks, request.getSession(), connection, request);
			
			logger.logExit(this, "logoff(PluginServiceCallbacks callbacks, HttpServletRequest request, PluginRepositoryConnection connection)", request);
		}
		
		/*
		 * Handles logoff action on each connected Datacap repository stored in the session
		 */
		private void performLogoff(PluginServiceCallbacks callbacks, HttpSession session, PluginRepositoryConnection connection, HttpServletRequest request) 
				throws Exception {
			logger.logEntry(this, "performLogoff(PluginServiceCallbacks callbacks, HttpSession session, PluginRepositoryConnection connection, HttpServletRequest request)");
			logger.logDebug(this, "performLogoff(PluginServiceCallbacks callbacks, HttpSession session, PluginRepositoryConnection connection, HttpServletRequest request)", " inputs :  callbacks " + callbacks + " session " + session + " connection " + connection);

			// The session must hold a "plugin_repositories" map of repository id to connection. If
			// it is absent, keySet() throws a NullPointerException. All entries are visited, not
			// only the connection that was passed in.
			HashMap connList = (HashMap)session.getAttribute("plugin_repositories");
			Set appKeySet = connList.keySet();
			Iterator appItr = appKeySet.iterator();

			while(appItr.hasNext()) {
				String repositoryId = (String)appItr.next();
				// Every value is cast to DatacapAppConnection before its type is checked. A
				// connection of another class in this map would therefore fail here.
				DatacapAppConnection appConnection = (DatacapAppConnection)connList.get(repositoryId);

				logger.logDebug(this, "performLogoff(PluginServiceCallbacks callbacks, HttpSession session, PluginRepositoryConnection connection, HttpServletRequest request)"," repositoryId = " + repositoryId + " repositoryType = " + appConnection.getType());

				// Only connections whose type equals REPOSITORY_TYPE_ID, ignoring case, are logged
				// off. Others are skipped.
				if(appConnection.getType().equalsIgnoreCase("datacapRepoType")) {
					String wTmId = appConnection.getwTmId();
					RepositoryConfig repositoryConfig = appConnection.getRepositoryConfig();
					// retrieves the current wtm application name and wtm app url
					String appName = (String)DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig,"appName");
					String wTMURI = (String)DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig,"wTMURI");

					// each Datacap application repositoryConnection holds a wtmId
					// add the current repositoryConnection wtmId to the httpSession : sessionattribute = {wtmappName}_wTmId
					session.setAttribute(appName + "_wTmId", wTmId);

					logger.logDebug(this, "performLogoff(PluginServiceCallbacks callbacks, HttpSession session, PluginRepositoryConnection connection, HttpServletRequest request)", " wTmId = " + wTmId + " appName = " + appName + " wTMURI = " + wTMURI);

					// The locale is null when logoff was reached without a servlet request.
					DatacapWTMWrapper.logoff(wTMURI, session, appName, request == null ? null : request.getLocale());

				}
			}
			
			logger.logExit(this, "performLogoff(PluginServiceCallbacks callbacks, HttpSession session, PluginRepositoryConnection connection, HttpServletRequest request)");
		}


	}
