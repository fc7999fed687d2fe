package com.ibm.ecm.struts.actions;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Factory;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.Constants;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMLogonAction;
import com.ibm.ecm.struts.actions.p8.P8LogonAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;

/**
 * This class is a base class for SSO log on action.
 */

public abstract class SSOLogonAction extends Action implements Constants
{
	// DO LOGON for OD

	public static void doSSOLogonForOD(HttpServletRequest request, HttpServletResponse response, LogonMediator logonMediator) throws Exception
	{

		String methodName = "doSSOLogonForOD"; //$NON-NLS-1$
		String useSSO = null;
		String ssoPasswd = null;

		String loginRepoId = request.getParameter("repositoryId"); //$NON-NLS-1$
		ArrayList odSSORepositoryList = new ArrayList();
		RepositoryConfig ssoRepoConfig = null;

		// =======Start to make a list for which servers need to do the SSO
		DesktopConfig desktopConfig = Config.getDesktopConfig(request);
		Map map = desktopConfig.getRepositoryMap();

		Iterator it = map.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry pairs = (Map.Entry) it.next();
			String repoId = (String) pairs.getKey();
			// only repositories other than the one used for login are included;
			// none when no login repository is given
			if ((loginRepoId == null) || loginRepoId.equals(repoId))
			{
				continue;
			}

			ssoRepoConfig = (RepositoryConfig) pairs.getValue();
			// return the object
			if (ssoRepoConfig == null || !ssoRepoConfig.getType().equals("od")) //$NON-NLS-1$
			{
				continue;
			}
			useSSO = String.valueOf(ssoRepoConfig.getUseSSO());
			if (useSSO == null || !useSSO.equalsIgnoreCase("TRUE")) //$NON-NLS-1$
			{
				// ==> the server is not configured for SSO determination for SSO

				continue;
			}
			ssoPasswd = ssoRepoConfig.getSSOPassword();
			if (useSSO != null && useSSO.equalsIgnoreCase("TRUE") && ssoPasswd != null) //$NON-NLS-1$
			{
				odSSORepositoryList.add(ssoRepoConfig);
				Logger.logInfo(SSOLogonAction.class, methodName, request, "==> The OD server is configured for SSO '" + ssoRepoConfig.getServerName() //$NON-NLS-1$
						+ " RepositoryId=" + ssoRepoConfig.getObjectId()); //$NON-NLS-1$

			}
		}
		// ---- Find the list for which repositories are ready for SSO
		if ((odSSORepositoryList == null) || (odSSORepositoryList.isEmpty()))
		{
			// No OD repositories to do the SSO
			return;
		}
		// ===Now, we got the list of OD servers which are ready

		// ---- Do OD SSO
		ODSSOLogonAction.doSSOLogonForOD(request, response, logonMediator);

	}

	// =====DO SSO Logon for CM8
	public static void doSSOLogonForCM8(HttpServletRequest request, LogonMediator logonMediator) throws Exception
	{
		String userid = request.getParameter("userid"); //$NON-NLS-1$
		doSSOLogonForCM8(request, logonMediator, userid);
	}

	// =====DO SSO Logon for CM8
	public static void doSSOLogonForCM8(HttpServletRequest request, LogonMediator logonMediator, String userid) throws Exception
	{
		String methodName = "doSSOLogonForCM8"; //$NON-NLS-1$
		Logger.logEntry(SSOLogonAction.class, methodName, request);

		String useSSO = null;

		request.getParameter("desktop"); //$NON-NLS-1$
		Logger.logInfo(SSOLogonAction.class, methodName, request, "userid = " + userid); //$NON-NLS-1$

		request.getParameter("password"); //$NON-NLS-1$

		String loginRepoId = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug(CMLogonAction.class, methodName, request, "loginRepoId = " + loginRepoId); //$NON-NLS-1$

		try
		{
			ArrayList cm8SSORepositoryList = new ArrayList();
			RepositoryConfig ssoRepoConfig = null;
			// =======Start to make a list for which servers need to do the SSO
			DesktopConfig desktopConfig = Config.getDesktopConfig(request);
			Map map = desktopConfig.getRepositoryMap();
			Iterator it = map.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry pairs = (Map.Entry) it.next();
				String repoId = (String) pairs.getKey();
				ssoRepoConfig = (RepositoryConfig) pairs.getValue();
				// return the object
				if (ssoRepoConfig == null)
				{
					continue;
				}

				// ---- the logon repository is not for SSO
				if ((repoId != null) && repoId.equals(loginRepoId))
				{
					// ==> the user is logging into this repository, so it is
					// not for SSO
					Logger.logDebug(CMLogonAction.class, methodName, request, "The CM8 server  for logging in '" + ssoRepoConfig.getServerName() + " repoId " + repoId); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}

				// ---- Check it the other CM8 servers are configured for SSO
				if (ssoRepoConfig.getType().equals("cm")) //$NON-NLS-1$
				{
					useSSO = String.valueOf(ssoRepoConfig.getUseSSO());
					if (useSSO == null || !useSSO.equalsIgnoreCase("TRUE")) //$NON-NLS-1$
					{
						// ==> the server is not configured for SSO
						// determination for SSO

						continue;
					}
					else
					{
						cm8SSORepositoryList.add(ssoRepoConfig);
						Logger.logInfo(SSOLogonAction.class, methodName, request, "==> The CM8 server is configured for SSO '" + ssoRepoConfig.getServerName() //$NON-NLS-1$
								+ " RepositoryId=" + ssoRepoConfig.getObjectId() + "  userId=" + userid); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
			// ---- Find the list for which repositories are ready for SSO

			if ((cm8SSORepositoryList == null) || (cm8SSORepositoryList.isEmpty()))
			{
				// No CM8 repositories for SSO
				return;
			}
			// Now, we got the list of CM8 servers which are ready for SS0
			for (int i = 0; i < cm8SSORepositoryList.size(); i++)
			{
				ssoRepoConfig = (RepositoryConfig) cm8SSORepositoryList.get(i);
				DKDatastoreICM datastore = new DKDatastoreICM();
				CMConnection connection = new CMConnection(datastore, userid, datastore.languageCode());
				CMLogonAction.storeNewConnection(request, connection, ssoRepoConfig.getObjectId());
			}

		}
		catch (Exception e)
		{
			Logger.logError(SSOLogonAction.class, methodName, request, e);
		}

		// we put the map in the logon mediator
		Hashtable connectionList = (Hashtable) request.getSession(true).getAttribute("cm_servers"); //$NON-NLS-1$
		logonMediator.setCM8ConnectionList(connectionList);
	}

	// =================================== SSO FOR P8======================
	public static void doSSOLogonForP8(HttpServletRequest request, LogonMediator logonMediator) throws Exception
	{
		String methodName = "doSSOLogonForP8"; //$NON-NLS-1$
		String useSSO = null;

		request.getParameter("desktop"); //$NON-NLS-1$
		String userid = request.getParameter("userid"); //$NON-NLS-1$
		String password = request.getParameter("password"); //$NON-NLS-1$
		String protocol = request.getParameter("protocol"); //$NON-NLS-1$

		String loginRepoId = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug(CMLogonAction.class, methodName, request, "loginRepoId = " + loginRepoId); //$NON-NLS-1$

		try
		{
			ArrayList p8SSORepositoryList = new ArrayList();
			RepositoryConfig ssoRepoConfig = null;
			// =======Start to make a list for which servers need to do the SSO
			DesktopConfig desktopConfig = Config.getDesktopConfig(request);
			Map map = desktopConfig.getRepositoryMap();
			Iterator it = map.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry pairs = (Map.Entry) it.next();
				String repoId = (String) pairs.getKey();
				ssoRepoConfig = (RepositoryConfig) pairs.getValue();
				// return the object
				if (ssoRepoConfig == null)
				{
					continue;
				}

				if ((repoId != null) && repoId.equals(loginRepoId))
				{
					// ==> the user is logging into this repository, so it is
					// not for SSO
					Logger.logDebug(CMLogonAction.class, methodName, request, "The P8 server  for logging in '" + ssoRepoConfig.getServerName() + " repoId " + repoId); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}

				if (ssoRepoConfig.getType().equals("p8")) //$NON-NLS-1$
				{
					useSSO = String.valueOf(ssoRepoConfig.getUseSSO());
					if (useSSO == null || !useSSO.equalsIgnoreCase("TRUE") || !P8LogonAction.getConnectionType(ssoRepoConfig.getServerName()).equals(P8LogonAction.EJB_CONNECTION_TYPE)) //$NON-NLS-1$
					{
						// ==> the server is not configured for SSO
						// determination for SSO
						continue;
					}
					else
					{
						p8SSORepositoryList.add(ssoRepoConfig);
						Logger.logInfo(SSOLogonAction.class, methodName, request, "==> The P8 server configured is for SSO '" + ssoRepoConfig.getServerName() //$NON-NLS-1$
								+ " RepositoryId=" + ssoRepoConfig.getObjectId()); //$NON-NLS-1$
					}
				}
			}
			// ---- Find the list for which repositories are ready for SSO

			if ((p8SSORepositoryList == null) || (p8SSORepositoryList.isEmpty()))
			{
				// No P8 repositories to do the SSO
				return;
			}
			UserContext uc = null;
			Subject subject = null;
			// ===Now, we got the list of P8 servers which are ready
			for (int i = 0; i < p8SSORepositoryList.size(); i++)
			{
				ssoRepoConfig = (RepositoryConfig) p8SSORepositoryList.get(i);
				Connection ssoCEConnection = Factory.Connection.getConnection(ssoRepoConfig.getServerName());
				String osName = ssoRepoConfig.getObjectStore();
				protocol = ssoRepoConfig.getProtocol();
				if (protocol == null || protocol.trim().equals("")) { //$NON-NLS-1$
					protocol = "ClientContainer"; //$NON-NLS-1$
				}
				String domName = null;
				// the subject is created once, on the first repository, and shared by all
				if (i == 0)
				{
					uc = UserContext.get();
					subject = UserContext.createSubject(ssoCEConnection, userid, password, protocol);
					uc.pushSubject(subject);
				}
				P8Connection ssoConnection = new P8Connection(userid, null, null, uc, ssoCEConnection, subject, domName, osName, null, null);
				Logger.logDebug(SSOLogonAction.class, methodName, request, "ssoConnection" + ssoConnection + "ssoRepo.getObjectId()=" + ssoRepoConfig.getObjectId()); //$NON-NLS-1$ //$NON-NLS-2$

				new P8LogonAction().storeNewConnection(request, ssoConnection, ssoRepoConfig.getObjectId());
			}

			// we put the map in the logon mediator
			Hashtable connectionList = (Hashtable) request.getSession(true).getAttribute("p8_servers"); //$NON-NLS-1$
			logonMediator.setP8ConnectionList(connectionList);

		}
		catch (Exception e)
		{
			Logger.logError(SSOLogonAction.class, methodName, request, e);
		}

	}
}
