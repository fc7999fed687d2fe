package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.collection.ObjectStoreSet;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.mediator.p8.P8LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.authentication.ContainerLogonAction;
import com.ibm.ecm.util.ClientTimeZoneUtil;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.JSONWebTokenUtil;
import com.ibm.ecm.util.TaskManagerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8RecordsUtil;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Logs a user on to a P8 repository and stores the resulting connections in the session.
 *
 */

public class P8LogonAction extends P8BaseAction 
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$
	"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " + //$NON-NLS-1$
	"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " + //$NON-NLS-1$
	"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " + //$NON-NLS-1$
	"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " + //$NON-NLS-1$
	"US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
	"Contract with IBM Corporation"; //$NON-NLS-1$

	//create the connection type constants
	public static String WSI_CONNECTION_TYPE = "WSI";
	public static String EJB_CONNECTION_TYPE = "EJB";
	
	/**
	 * Executes the action on the P8 server.
	 * @param request the request.
	 * @param response the response.
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response)
	{

		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		P8LogonMediator logonMediator = (P8LogonMediator)getMediator(request);

		//replace session if necessary
		Util.replaceSession(request);

		//stores authenticated user subject into mediator
		createP8Connection(request, response, logonMediator);

		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Creates a P8 connection. Logs an error or exception into the logonMediator.
	 * <br/>
	 * The userid, password, repositoryId, desktop, serverName, displayName, objectStore, and
	 * protocol parameters are read from the request.
	 * @param request the request.
	 * @param logonMediator the mediator to be used to hold results of the logon
	 * @param response the response.
	 */
	public void createP8Connection(HttpServletRequest request, HttpServletResponse response, 
			LogonMediator logonMediator)
	{
		createP8Connection(request, response, logonMediator, null, null, null, null, null);
	}

	/**
	 * Creates a P8 connection. Logs an error or exception into the logonMediator.
	 * <br/>
	 * The userid, password, repositoryId, desktop, serverName, displayName, objectStore, and
	 * protocol parameters are read from the request unless given on the call or in the repository configuration.
	 * @param request the request.
	 * @param logonMediator the mediator to be used to hold results of the logon
	 * @param response the response.
	 * @param userid -- allows userid to be specified on the call (normally its specified on the request)
	 * @param password -- allows password to be specified on the call (normally its specified on the request)
	 * @param protocol -- allows protocol to be specified on the call (normally its specified on the request)
	 * @param repositoryConfig -- allows the repositoryConfig to be specified on the call (normally its specified on the request)
	 * @param subject -- allows an existing subject to be specified (normally look up based on parameters)
	 */
	public void createP8Connection(HttpServletRequest request, HttpServletResponse response, 
			LogonMediator logonMediator, String userid, String password, String protocol, 
			RepositoryConfig repositoryConfig, Subject subject)
	{
		P8Connection connection = null;
		String methodName = "createP8Connection"; //$NON-NLS-1$

		if( userid == null || userid.isEmpty() )
			userid =  request.getParameter("userid");
		String Name = userid;

		Logger.logDebug(P8LogonAction.class, methodName, request, "userid = " + userid );

		if( password == null || password.isEmpty() )
			password = request.getParameter("password");
		Logger.logDebug(P8LogonAction.class, methodName, request, "password provided = " + ((password == null || password.isEmpty()) ? "No" : "Yes") );

		String repositoryId = request.getParameter("repositoryId");
		//a missing repositoryId leaves isForAdministration at its normal setting (false)
		boolean isForAdministration = repositoryId != null && repositoryId.contains("_CIWEBADMIN");
		Logger.logDebug(P8LogonAction.class, methodName, request, "repositoryId = " + repositoryId );

		String desktopName  = request.getParameter("desktop");
		Logger.logDebug(P8LogonAction.class, methodName, request, "desktopName = " + desktopName );

		String serverName  = request.getParameter("serverName");
		Logger.logDebug(P8LogonAction.class, methodName, request, "serverName = " + serverName );

		String displayName  = request.getParameter("displayName");
		Logger.logDebug(P8LogonAction.class, methodName, request, "displayName = " + displayName );

		String objectStoreName  = request.getParameter("objectStore");
		Logger.logDebug(P8LogonAction.class, methodName, request, "objectStoreName = " + objectStoreName );

		if( protocol == null )
			protocol = request.getParameter("protocol");
		Logger.logDebug(P8LogonAction.class, methodName, request, "protocol = " + protocol );

		HttpSession session = request.getSession(true);
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		if( repositoryConfig == null )
			repositoryConfig = configInterface.getRepositoryConfig(request);
		boolean isDefaultRepository = false;
		DesktopConfig desktopConfig = configInterface.getDesktopConfig(request);
		
		if( repositoryConfig != null)
		{
			if( serverName == null ) {
				serverName  = repositoryConfig.getServerNameWithTenantId();
				Logger.logDebug(P8LogonAction.class, methodName, request, "serverName = " + serverName );
				
				displayName  = repositoryConfig.getName();
				Logger.logDebug(P8LogonAction.class, methodName, request, "displayName = " + displayName );

				objectStoreName  = repositoryConfig.getObjectStore();
				Logger.logDebug(P8LogonAction.class, methodName, request, "objectStore=" + objectStoreName );

				protocol = repositoryConfig.getProtocol();
				Logger.logDebug(P8LogonAction.class, methodName, request, "protocol=" + protocol );				

			}
			else if( !isForAdministration ) {
				// a configured repository is always reached through its configured server
				serverName  = repositoryConfig.getServerNameWithTenantId();
			}
			Logger.logDebug(P8LogonAction.class, methodName, request, "serverName = " + serverName );
			if( !isForAdministration )
			{
				repositoryId = repositoryConfig.getObjectId();
				if( desktopConfig != null )
				{
					String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();
					isDefaultRepository = repositoryConfig.getObjectId() != null && repositoryConfig.getObjectId().equals(defaultRepositoryId);
				}
			}

		}
		if( protocol == null || protocol.trim().equals("") )    protocol = ContainerLogonAction.NAVIGATOR_STANZA;

		boolean pushedSubject = false;

		try
		{
			if( serverName != null  )
			{
				// store the current repository ID if none is set yet
				if ( logonMediator.getCurrentRepositoryId() == null && repositoryConfig != null ){ 
					logonMediator.setCurrentRepositoryId(repositoryId);
				}
				request.setAttribute("userid", userid);
				request.setAttribute("repositoryId", repositoryId);
					
				UserContext uc = UserContext.get();

				Logger.logDebug(P8LogonAction.class, methodName, request, "Starting JAAS login." );
				uc.setLocale(request.getLocale());
				Logger.logDebug(P8LogonAction.class, methodName, request, " Obtaining and testing CE connection." );

				Date date = Logger.logPerf(P8LogonAction.class, methodName, request, "P8 login start: " + protocol );			
				
				// a server name too short to be a URI is treated as missing
				if ( serverName.length() < 4 ) {
					serverName = null;
				}
				
				Connection ceConnection = com.filenet.api.core.Factory.Connection.getConnection(serverName);

				if( subject == null )
				{
					if( password == null || password.isEmpty() )
						subject = ContainerLogonAction.getContainerSubject(request);

					if(subject == null) {
						subject = UserContext.createSubject(ceConnection,userid, password, protocol);
					}
				}

				Domain domain = null;
				ObjectStore objectStore = null;

				uc.pushSubject(subject);
				// pushedSUbject is known only from this point forward to exit of this method.  So
				// make sure all post push into subject is included in the try
				pushedSubject = true;

				try
				{
					Logger.logPerf(P8LogonAction.class, methodName, request, date, "P8 login completed");
					Logger.logDebug(P8LogonAction.class, methodName, request, "CE connection obtained");

					Logger.logDebug(P8LogonAction.class, methodName, request, "JAAS login successful."+"  subject  =" + subject  );

					date = Logger.logPerf(P8LogonAction.class, methodName, request, "invoking Factory.Domain.fetchInstance");
					domain = Factory.Domain.fetchInstance(ceConnection, null, P8Connection.domainOSIdAndNamesOnlyFilter);
					Logger.logPerf(P8LogonAction.class, methodName, request, date, "Finished invoking Factory.Domain.fetchInstance");
					Logger.logDebug(P8LogonAction.class, methodName, request, "Domain: " + domain.get_Name() );

					objectStore = Factory.ObjectStore.fetchInstance(domain, objectStoreName, null);
					Logger.logDebug(P8LogonAction.class, methodName, request, "Available object store: " + objectStore.get_Id() );

				}

				catch( EngineRuntimeException e )
				{
					Logger.logError(P8LogonAction.class, methodName, request, e);
					ExceptionCode c = e.getExceptionCode();
					if( c.equals(ExceptionCode.E_NOT_AUTHENTICATED) )
					{
						logonMediator.addError("error.bad.userid.password"); //$NON-NLS-1$
						return;
					}
					if( c.equals(ExceptionCode.E_UNEXPECTED_EXCEPTION) )
					{
						logonMediator.addError("error.server.unavailable");
						return;
					}

					if( c.equals(ExceptionCode.E_OBJECT_NOT_FOUND) )
					{
						logonMediator.addError("error.objectStore.not.found", objectStoreName);
						return;
					}
					//otherwise throw an unknown error
					logonMediator.addError("error.fatal");
					return;
				}
				if( objectStore == null )
				{
					logonMediator.addError("error.server.unavailable");
					Logger.logError(P8LogonAction.class, methodName, request, "object store not found: "+objectStoreName);
					return;
				}

				Logger.logDebug(P8LogonAction.class, methodName, request, "Using object store " + objectStore.get_Name());

				Integer accessRights = (Integer)objectStore.getAccessAllowed();
				// Access right "Connect"
				if( (accessRights.intValue() & 1048576) != 1048576 )
				{
					Logger.logError(P8LogonAction.class, methodName, request, "User  does not have Connect privileges to object store="+
							objectStore.get_Name() + "  serverName=" + serverName );

					logonMediator.addError("repository.error.nopermissions",(displayName != null && !displayName.isEmpty()) ? displayName : repositoryConfig.getObjectId());
					return;
				}

				String appServerType = J2EEServerUtil.getJ2EEAppServerType(session.getServletContext());
				connection = new P8Connection(ceConnection, userid, subject, domain, objectStore, appServerType, serverName, isForAdministration, repositoryConfig);
				connection.setPermissions(accessRights);

				userid = connection.getUserId();
				
				logonMediator.setUserDisplayName(connection.getUserDisplayName());
				
				String jwToken = JSONWebTokenUtil.BuildToken(userid, password, "");
				
				connection.setJWToken(jwToken);
				
				
				if ( isDefaultRepository && !connection.hasAccessToDesktop(request) ){						
					// you logged on successfully but don't have access to the
					// desktop. Add an error and do not continue with the logon.
					logonMediator.addError("error.desktop.no.access", desktopConfig.getName()); //$NON-NLS-1$
					return;
				}

				if( repositoryConfig == null )
					storeNewConnection(request, connection, null);
				else
					storeNewConnection(request, connection, repositoryId);

				if( !isForAdministration ) {
					// load a connection for all repositories in the same domain
					createSameDomainRepositoryConnections(request, connection, domain, desktopName,
							serverName, displayName, isDefaultRepository, logonMediator);
				}

				ObjectStore os = connection.getObjectStore();

				if ( os != null ){
					Logger.logDebug(P8LogonAction.class, methodName,
							request, "Record Repository object store: " + os.get_Name());
					String recordType = P8RecordsUtil.getRecordRepositoryType(os).toString();
					connection.setObjectStoreRecordType(recordType);
					Logger.logDebug(P8LogonAction.class, methodName,
							request, "Repository Record Type: " + recordType); //$NON-NLS-1$
					if (recordType.equals(P8RecordsUtil.RecordRepositoryType.FilePlan.toString()) ) {
						String datamodel = P8RecordsUtil.getDatamodelType(os).toString();
						connection.setObjectStoreRecordDataModel(datamodel);
						Logger.logDebug(P8LogonAction.class, methodName,
								request, "Repository Datamodel Type: " + datamodel); //$NON-NLS-1$
					}
				}

				Logger.logDebug(P8LogonAction.class, methodName, request, "No action errors returned.");
				
				request.setAttribute("userid", connection.getUserId());

				try{
					JSONObject taskManagerRoles = TaskManagerUtil.getTaskManagerRoles(request, userid, password);
					if ( taskManagerRoles != null ) logonMediator.setTaskManagerRoles(taskManagerRoles);
				}catch (Throwable e){
					// do nothing. 
				}

				ClientTimeZoneUtil.setClientTimeZone(request, desktopConfig);
				logonMediator.addMessage("logon.successful", userid);//$NON-NLS-1$

			}
			else
			{
				logonMediator.addError("error.server.notfound", repositoryId);    //$NON-NLS-1$
			}
		}
		catch ( EngineRuntimeException achte)
		{
			ExceptionCode c = achte.getExceptionCode();
			if( c.equals(ExceptionCode.E_NOT_AUTHENTICATED) )
			{
				logonMediator.addError("error.bad.userid.password"); //$NON-NLS-1$
			}
			else if( c.equals(ExceptionCode.E_UNEXPECTED_EXCEPTION) )
			{
				logonMediator.addError("error.server.unavailable");
			} else {
				logonMediator.addError("error.fatal");
			}
			Logger.logError(P8LogonAction.class, methodName, request, achte);
		}

		catch( Exception e )
		{
			logonMediator.addError("error.bad.userid.password"); //$NON-NLS-1$
			Logger.logError(P8LogonAction.class, methodName, request, e);
		}

		finally
		{
			if( pushedSubject )
			{
				UserContext.get().popSubject();
				pushedSubject = false;
			}
		}
	}

	/**
	 * Creates a P8 connection for the logon flows that keep their results in a
	 * com.ibm.ecm.mediator.LogonMediator (SSO, TAM and container logon). The messages and errors of
	 * the logon are added to that mediator.
	 */
	public static void createP8Connection(HttpServletRequest request, HttpServletResponse response,
			com.ibm.ecm.mediator.LogonMediator logonMediator, String userid, String protocol, RepositoryConfig repositoryConfig, Subject subject)
	{
		P8LogonMediator p8LogonMediator = new P8LogonMediator(request, logonMediator.getMessageResources(), logonMediator.getLocale());
		new P8LogonAction().createP8Connection(request, response, p8LogonMediator, userid, null, protocol, repositoryConfig, subject);
		logonMediator.getErrors().addAll(p8LogonMediator.getErrors());
		logonMediator.getMessages().addAll(p8LogonMediator.getMessages());
	}

	/**
	 * Creates connections to the repositories located in the same domain
	 * @param request
	 * @param connection (this is the connection for the repository where the user logged into)
	 * @param domain
	 * @param desktopName
	 * @param serverName
	 * @param displayName
	 * @param isDefaultRepository
	 * @param logonMediator
	 */
	public void createSameDomainRepositoryConnections(HttpServletRequest request, P8Connection connection, 
			Domain domain, String desktopName, String serverName, String displayName, boolean isDefaultRepository, LogonMediator logonMediator)
	{
		String methodName = "connectCommonAuthRepositories";

		HttpSession session = request.getSession(true);
		String appServerType = J2EEServerUtil.getJ2EEAppServerType(session.getServletContext());

		Connection ceConnection = connection.getCEConnection();
		String userLoginName = connection.getUserLoginName();
		Subject subject = connection.getSubject();

		Date date;
		if (domain == null){
			date = Logger.logPerf(P8LogonAction.class, methodName, request, "invoking Factory.Domain.fetchInstance");
			domain = Factory.Domain.fetchInstance(ceConnection, null, P8Connection.domainOSIdAndNamesOnlyFilter);
			Logger.logPerf(P8LogonAction.class, methodName, request, date, "Finished invoking Factory.Domain.fetchInstance");
			Logger.logDebug(P8LogonAction.class, methodName, request, "Domain: " + domain.get_Name() );
		}

		Map<String,RepositoryConfig> sameDomainRepositoriesMap = new HashMap<String,RepositoryConfig>();
		Map<String,RepositoryConfig> p8SSORepositoryMap  = new HashMap<String,RepositoryConfig>();		

		// fetch the list of Object Stores for the supplied domain
		if (!domain.getProperties().isPropertyPresent("ObjectStores")){
			domain.fetchProperty("ObjectStores", P8Connection.domainOSIdAndNamesOnlyFilter);
		}
		ObjectStoreSet objectStoreSet = domain.get_ObjectStores();
		Iterator<ObjectStore> iterator = objectStoreSet.iterator();

		//store the object stores that we have access to in the map (use lower case names)
		Map<String,ObjectStore> domainOSMap = new HashMap<String,ObjectStore>();
		while(iterator.hasNext()){
			ObjectStore store = iterator.next();
			domainOSMap.put(store.get_Id().toString(), store);
			domainOSMap.put(store.get_SymbolicName().toLowerCase(), store);
		}

		Collection<RepositoryConfig> list = null;

		String domainId = domain.get_Id().toString();

		try 
		{
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			list = configInterface.getDesktopConfig("navigator", desktopName).getRepositoryList();

			if(list != null)
				//use the collection of repository configs to fill in information from the Connection and the domain OS list
				appendSameDomainRepositories(sameDomainRepositoriesMap, p8SSORepositoryMap, 
						list, displayName, domainId, domainOSMap, serverName, request);
		} catch( Exception e ) {
			Logger.logError(P8LogonAction.class, methodName, request, e);
		}

		ArrayList<RepositoryConfig> sameDomainRepositories = new ArrayList<RepositoryConfig>(sameDomainRepositoriesMap.values());
		ArrayList<RepositoryConfig> p8SSORepositoryList = new ArrayList<RepositoryConfig>(p8SSORepositoryMap.values());
		HashMap<String, P8Connection> connections = new HashMap<String, P8Connection>();

		int i;
		String osName;
		P8Connection ssoConnection;
		//connect to the repositories that can be logged into with the same credentials
		Logger.logDebug(P8LogonAction.class, methodName, request, "sameDomainRepositories.size() = " + sameDomainRepositories.size());
		for( i=0;i<sameDomainRepositories.size();i++ ) {
			RepositoryConfig domainRepo = sameDomainRepositories.get(i);
			osName = domainRepo.getObjectStore();
			Logger.logDebug(P8LogonAction.class, methodName, request, "osName = "+osName);
			
			ssoConnection = new P8Connection( ceConnection, userLoginName, subject, domain, osName, appServerType, serverName, false, domainRepo );
			ObjectStore objectStore = ssoConnection.getObjectStore();
				
			Integer accessRights = (Integer)objectStore.getAccessAllowed();
			// Access right "Connect"
			if( (accessRights.intValue() & 1048576) == 1048576 )
			{					
				connections.put(domainRepo.getObjectId(), ssoConnection);
			}
		}

		Logger.logDebug(P8LogonAction.class, methodName, request, "isDefaultRepository = "+isDefaultRepository);
		//connect to the repositories that are configured for SSO
		if ( logonMediator instanceof P8LogonMediator && isDefaultRepository ){
			Logger.logDebug(P8LogonAction.class, methodName, request, "p8SSORepositoryList.size() = "+p8SSORepositoryList.size());
			for( i=0;i<p8SSORepositoryList.size();i++ ) {
				RepositoryConfig ssoRepo = p8SSORepositoryList.get(i);
				ceConnection = Factory.Connection.getConnection(ssoRepo.getServerName());
				osName = ssoRepo.getObjectStore();
				Logger.logDebug(P8LogonAction.class, methodName, request, "store = "+osName);

				ssoConnection = new P8Connection( ceConnection, userLoginName, subject, domain, osName, serverName, false, ssoRepo );
				connections.put(ssoRepo.getObjectId(), ssoConnection);
			}
		} else {
			Logger.logDebug(P8LogonAction.class, methodName, request, "not default repo or instance of P8LogonMediator");
		}

		ArrayList<ObjectStore> domainStores = new ArrayList<ObjectStore>();

		//collect all object stores to retrieve class definitions
		Set<String> repoIds = connections.keySet();
		Iterator<String> repoIdIterator = repoIds.iterator();
		while(repoIdIterator.hasNext() )
		{
			String repoId = repoIdIterator.next();
			ssoConnection = connections.get(repoId);
			String key = ssoConnection.getObjectStoreName().toLowerCase();
			if (domainOSMap.containsKey(key)){
				domainStores.add(domainOSMap.get(key));
			}
		}

		//retrieve class definitions from all of the new object stores
		Map<String, Map<String, com.filenet.api.admin.ClassDefinition>> cds = P8Util.getLightClassDefinitions(domainStores, P8Connection.NECESSARY_CLASS_NAMES);

		repoIdIterator = repoIds.iterator();
		while(repoIdIterator.hasNext() )
		{
			String repoId = repoIdIterator.next();
			ssoConnection = connections.get(repoId);
			// store the class definitions in the connection object
			ssoConnection.establishP8Connection(cds);
			//store it in the session
			Logger.logDebug(P8LogonAction.class, methodName, request, "store the new connection");
			storeNewConnection(request,ssoConnection,repoId);
		}

		Hashtable connectionList = (Hashtable) ((Hashtable) request.getSession(true).getAttribute("p8_servers"));
		logonMediator.setP8ConnectionList(connectionList);
	}

	/**
	 * Appends the list of repos found on the domain that are accessibly with the same token
	 * @param sameDomainRepositories
	 * @param repositoryList
	 * @param displayName
	 * @param domainId
	 * @param domainOSMap
	 * @param serverName
	 * @param request
	 */
	public static void appendSameDomainRepositories( 
			Map<String,RepositoryConfig> sameDomainRepositories,
			Map<String,RepositoryConfig> p8SSORepositoryList, 
			Collection<RepositoryConfig> repositoryList,			
			String displayName,
			String domainId,
			Map<String,ObjectStore> domainOSMap,
			String serverName,
			HttpServletRequest request)
	{
		String methodName = "appendSameDomainRepositories";
		Logger.logEntry(P8LogonAction.class, methodName, request);
		Iterator<RepositoryConfig> it = repositoryList.iterator();
		RepositoryConfig ssoRepoConfig;

		Logger.logDebug(P8LogonAction.class, methodName, request, "domainId: " + domainId );
		Logger.logDebug(P8LogonAction.class, methodName, request, "serverName: " + serverName );
		Logger.logDebug(P8LogonAction.class, methodName, request, "displayName: " + displayName );
		Logger.logDebug(P8LogonAction.class, methodName, request, "it.hasNext(): " + it.hasNext() );

		while( it.hasNext() )
		{	
			ssoRepoConfig = it.next();

			if (ssoRepoConfig == null) {
				Logger.logDebug(P8LogonAction.class, methodName, request, "ssoRepoConfig(): " + ssoRepoConfig );
				continue;
			}

			if (ssoRepoConfig.getName() != null && ssoRepoConfig.getName().equals(displayName)){
				//log the repository config name was already accounted for so we don't try to connect to it again
				Logger.logDebug(P8LogonAction.class, methodName, request, "Logging into P8 server: " + ssoRepoConfig.getServerName() );
				continue;
			}


			if( ssoRepoConfig.getType().equals( "p8" ) )
			{
				Logger.logDebug(P8LogonAction.class, methodName, request, "ssoRepoConfig.getDomainId(): " + ssoRepoConfig.getDomainId());
				Logger.logDebug(P8LogonAction.class, methodName, request, "ssoRepoConfig.getServerName(): " + ssoRepoConfig.getServerName());

				String configObjectStore = ssoRepoConfig.getObjectStore();
				Logger.logDebug(P8LogonAction.class, methodName, request, "ssoRepoConfig.getObjectStore(): " + configObjectStore);
				Logger.logDebug(P8LogonAction.class, methodName, request, "ssoRepoConfig.getObjectId(): " + ssoRepoConfig.getObjectId());
				Logger.logDebug(P8LogonAction.class, methodName, request, "serverName: " + serverName);

				// have to be careful not to connect to the same server twice.
				if(domainId.equals(ssoRepoConfig.getDomainId()) || 
						(ssoRepoConfig.getServerName() != null && ssoRepoConfig.getServerName().equalsIgnoreCase(serverName)) )
				{
					// though it has the same domain id, if it does not have an object store on the current server, ignore it
					if (domainOSMap.containsKey(configObjectStore.toLowerCase())){
						sameDomainRepositories.put(ssoRepoConfig.getKey(), ssoRepoConfig);
						Logger.logInfo(P8LogonAction.class, methodName, request, "The P8 Repository is configured with the same URL '" + 
								serverName  + ". Will be logged in automatically."+"  RepositoryName="+ssoRepoConfig.getObjectId() );
					} else {
						Logger.logInfo(P8LogonAction.class, methodName, request, "The object store "+configObjectStore+" does not exist in the domain. No match.");
					}
				} 
				else if( getConnectionType(ssoRepoConfig.getServerName()).equals(EJB_CONNECTION_TYPE) ){ 
					//The repo's don't have the same domain, but can be logged on automatically by passing in the userID and password

					if (domainOSMap.containsKey(configObjectStore.toLowerCase())){
						//Log that the repository can be logged into automatically because the P8 server is configured for SSO
						p8SSORepositoryList.put(ssoRepoConfig.getKey(), ssoRepoConfig);
						Logger.logInfo(P8LogonAction.class, methodName, request, "The P8 server is configured for SSO (EJB): " + ssoRepoConfig.getServerName() +
								"."+"  RepositoryName="+ssoRepoConfig.getObjectId() );
					} else {
						Logger.logInfo(P8LogonAction.class, methodName, request, "The object store "+configObjectStore+" does not exist in the domain. No match.");
					}
				} else if( getConnectionType(ssoRepoConfig.getServerName()).equals(WSI_CONNECTION_TYPE) ){ 

					if (domainOSMap.containsKey(configObjectStore.toLowerCase())){
						//Log that the repository can be logged into automatically because the P8 server is configured for SSO
						p8SSORepositoryList.put(ssoRepoConfig.getKey(), ssoRepoConfig);

						Logger.logDebug(P8LogonAction.class, methodName, request, (serverName + 
								"The P8 server is configured for SSO (WSI + LTPA): " + ssoRepoConfig.getServerName() +
								"."+"  RepositoryName="+ssoRepoConfig.getObjectId() ));
					} else {
						Logger.logInfo(P8LogonAction.class, methodName, request, "The object store "+configObjectStore+" does not exist in the domain. No match.");
					}
				}
				else
				{
					Logger.logDebug(P8LogonAction.class, methodName, request, "No match." );
				}
			}		
		}
		Logger.logExit(P8LogonAction.class, methodName, request);
	}
	
	/**
	 * private class that is used as a callback handler for synchronous JAAS logins
	 * keep this code in here for reference
	 *
	 */
    private class UserPasswordHandler implements CallbackHandler
    {
    	private String userid;
    	private String password;
    	private HttpSession session = null;
    	
    	public UserPasswordHandler(HttpSession session, String userid, String password)
    	{
    		this.userid=userid;
    		this.password = password;
    		this.session = session;
    	}
    	
    	public void handle(Callback callbacks[]) throws IOException, UnsupportedCallbackException
        {
			String methodName = "handle"; //$NON-NLS-1$
    		for (int i = 0; i < callbacks.length; i++)
    		{
    			if (callbacks[i] instanceof TextOutputCallback)
    			{
    				// display the message according to the specified type
    				TextOutputCallback toc = (TextOutputCallback)callbacks[i];

    				switch (toc.getMessageType())
    				{
    				case TextOutputCallback.INFORMATION: Logger.logInfo(this, methodName, session, "INFORMATION: " + toc.getMessage()); //$NON-NLS-1$
    				break;
    				case TextOutputCallback.ERROR: Logger.logError(this, methodName, session, "ERROR: " + toc.getMessage()); //$NON-NLS-1$
    				break;
    				case TextOutputCallback.WARNING: Logger.logWarning(this, methodName, session, "WARNING: " + toc.getMessage()); //$NON-NLS-1$
    				break;
    				}
    			} 
    			else if (callbacks[i] instanceof NameCallback)
    			{
    				// supply the userid
    				NameCallback nc = (NameCallback)callbacks[i];
    		
    				nc.setName(userid);
    			} 
    			else if (callbacks[i] instanceof PasswordCallback)
    			{
    				// supply the password
    				PasswordCallback pc = (PasswordCallback)callbacks[i];
    				pc.setPassword(password.toCharArray());
    			} 
    			else 
    			{
    				Logger.logWarning(this, methodName, session, "Unexpected callback: "  + callbacks[i].toString()); //$NON-NLS-1$
    			}
    		}
        }
    }

	/**
	 * Validates the credentials to access the remote server.
	 * Returns true if there is no error, otherwise false.
	 * @param request the request.
	 * @param response the response.
	 * @return true if there is no error, otherwise false.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = "validateRequest";  //$NON-NLS-1$
		LogonMediator logonMediator = (LogonMediator)getMediator(request);
		String userid = request.getParameter("userid");
		Logger.logDebug(this, methodName, request, "userid = " + userid);
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);

		//password can be null or empty

		if (userid == null || userid.trim().isEmpty()){
			Logger.logDebug(this, methodName, request, "userid was not found");
			logonMediator.addError("error.bad.userid.password");
			setRequestHasErrors(request, true);
		}

		if (repositoryId == null || repositoryId.trim().isEmpty()){
			Logger.logDebug(this, methodName, request, "repositoryId was not found");
			logonMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		if(this.getRequestHasErrors(request))
		{
			Logger.logExit(this, methodName, request);
			return false;
		}
		Logger.logExit(this, methodName, request);
		return true;
	}

	/**
	 * stores the connection in the session, under the repository id when one is given
	 * 
	 * @param request the request.
	 * @param connection the newly established P8 connection
	 */
	public void storeNewConnection(HttpServletRequest request, P8Connection connection, String repositoryId){
		if( repositoryId == null ) {
			setConnection(request, connection);
		}
		else {
			setConnection(request, connection, repositoryId);
		}
	}

	/**
	 * query the connection list from the P8 session
	 * @param request the request.
	 * @return the connection list, or null if there is none.
	 */
	public static Hashtable getServerList(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if ( session == null ) {
			return null;
		}
		return (Hashtable) session.getAttribute("p8_servers");
	}
	
	/**
	 * removes all P8Connections from the server list.
	 * <br/>
	 * @param request the request.
	 */
	public static void removeServerList(HttpServletRequest request) {
		String methodName = "removeServerList"; //$NON-NLS-1$

		HttpSession session = request.getSession(false);
		if ( session != null ) {
			// check if connection already exists. if it does remove it. 
			 Hashtable p8ServerList = getServerList(request);
			 Logger.logDebug(P8LogonAction.class, methodName, request, "   current P8 connection list: " + p8ServerList ); //$NON-NLS-1$					

			 // if they exist remove them all.  
			 if( p8ServerList != null ) {
					Logger.logInfo(P8LogonAction.class, methodName, request, "current P8 connection list size: " + p8ServerList.size() ); //$NON-NLS-1$					
					session.removeAttribute("p8_servers"); //$NON-NLS-1$
					Logger.logDebug(P8LogonAction.class, methodName, request, "   removed all P8 connections from session: " + p8ServerList ); //$NON-NLS-1$					
				}
			}
	}
	
	/**
	 * sets the P8Connection list to the session.
	 * <br/>
	 * @param request the request.
	 * @param connectionList the connection list (if null removes all connections) 
	 */
	public void setServerList(HttpServletRequest request, Hashtable connectionList) {
		String methodName = "setServerList"; //$NON-NLS-1$
		
		HttpSession session = request.getSession(false);
		if ( session != null ) {
			session.removeAttribute("p8_servers"); //$NON-NLS-1$

			if ( connectionList != null ) {
				// allow the passed in connections to override any existing connections. 
				Logger.logDebug(P8LogonAction.class, methodName, request, "   add P8 connections from session: " + connectionList ); //$NON-NLS-1$					
				Object[] keys = connectionList.keySet().toArray();
				for( int i=0;i<keys.length;i++ ) {
					Logger.logDebug(P8LogonAction.class, methodName, request, "   add P8 connection: " + (String)keys[i] ); //$NON-NLS-1$					
					P8Connection connection = (P8Connection)connectionList.get((String)keys[i]);
					storeNewConnection(request,connection,(String)keys[i]);   
				}
			}
		}
	}

	/**
	 * Creates a LogonMediator for storing the data to be output.
	 * @param request the request.
	 * @return the LogonMediator object.
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		LogonMediator logonMediator = new P8LogonMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", logonMediator); //$NON-NLS-1$

		return logonMediator;
	}

	/**
	 * Logs a FDC.
	 * @param request the request.
	 * @param response the response.
	 * @param param the FDC parameter.
	 * @param methodName the name of the method to log under.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response,
			Object param, String methodName)
	{
		String userid = request.getParameter("userid");
		Logger.logInfo(this, methodName, request, "userid = " + userid);
		String displayName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "displayName = " + displayName);
		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);
	}
	
	/**
	 * determines the connection type based on the uri (if non-null)
	 * @param uri
	 * @return
	 */
	public static String getConnectionType(String uri){		
		if (uri != null && uri.length() >= 4){
			//build the prefix and check it with a case insensitive test
			if (uri.substring(0, 4).equalsIgnoreCase("http") )
			{
				//WSI connection
				return WSI_CONNECTION_TYPE;
			} 
			else 
			{
				//EJB
				return EJB_CONNECTION_TYPE;
			}
		}
		else
		{
			return "";
		}
	}
}
