/*
 * Connects a source and a destination content repository (P8, CM or Box) described by a parameters
 * object, then hands item ids to a destination-specific service that reads them through the source
 * connection. connect must run first: it stores the parameters, opens the source connection, and
 * either opens the destination named in the parameters or, in share mode, looks up the desktop's
 * share repository and opens it as Box. The connections and services it creates are kept in fields
 * that copyItems, deleteItems and shareItems read. The type strings recorded by connect pick both
 * the service and the source connection. P8 and CM connection failures are logged and rethrown as
 * CopyException with a source or destination code.
 */
package com.ibm.ecm.icntasks.copy;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.icntasks.p8.P8TaskUtils;
import com.ibm.ecm.icntasks.util.MockHttpServletRequest;
import com.ibm.ecm.icntasks.util.ServerInfo;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.ecm.util.p8.P8Connection;

import javax.security.auth.Subject;

public class CopyToFolder {

	/**
	 * Set by connect and read by every later method; it is null until connect runs, so the item
	 * methods depend on connect having been called first.
	 */
	private CopyToFolderParameters params = null;
	private BoxConnection boxSrcConnection = null;
	private BoxConnection boxDstConnection = null;
	/**
	 * The object stores are fetched by repository name, and their symbolic names are what the
	 * P8Connection objects receive.
	 */
	private ObjectStore srcOS = null;
	private ObjectStore dstOS = null;
	private P8Connection dstP8Connection = null;
	private P8Connection srcP8Connection = null;
	private CMConnection dstCMConnection = null;
	private CMConnection srcCMConnection = null;
	private Domain srcDomain = null;
	private Domain dstDomain = null;
	/**
	 * Both start as "p8" and are overwritten by connect from the parameters, but the share branch
	 * leaves destinationRepositoryType at whatever value it already held.
	 */
	private String destinationRepositoryType = "p8";
	private String sourceRepositoryType = "p8";
	/**
	 * Each is built only for a P8 or CM destination respectively and wraps the destination
	 * connection; the setters below can replace them.
	 */
	private P8Service p8Service = null;
	private CMService cmService = null;
	
	/**
	 * connect compares parms.mode against MODE_SHARE only; any other value takes the normal
	 * destination path.
	 */
	public static int MODE_COPY = 0;
	public static int MODE_SHARE = 1;
	public static int MODE_MOVE = 2;
	
	public static final String CLASS_NAME = "CopyToFolder";

	public CopyToFolder() {
	}

	/**
	 * Connects the source repository and the destination repository
	 * (the desktop's share repository when sharing).
	 * 
	 * @param parms copy parameters
	 * @throws Exception
	 */
	public void connect(CopyToFolderParameters parms) throws Exception {
		String methodName = "connect";
		TaskLogger.fine(CLASS_NAME, methodName, "invoked");

		this.params = parms;
		
		// One mock request serves the config lookup, initRepositoryInfo and the Box logging
		// context, because those calls take a request object.
		MockHttpServletRequest request = new MockHttpServletRequest();
		String srcRepositoryType = this.params.getSourceRepositoryType();
		// Source is connected first, so a source failure stops connect before any destination
		// work, and sourceRepositoryType keeps its previous value since it is assigned only
		// afterwards.
		connectSourceRepository(srcRepositoryType, request);
		sourceRepositoryType = params.getSourceRepositoryType();
		if(parms.mode == MODE_SHARE){
			TaskLogger.fine(CLASS_NAME, methodName, "Mode is Share");

	        ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
	        
	        // In share mode any destination in the parameters is replaced by the share repository
	        // configured for this desktop.
	        DesktopConfig desktopConfig = configInterface.getDesktopConfig(parms.getApplicationName(), this.params.getDesktopId());
	        TaskLogger.fine(CLASS_NAME, methodName, "this.params.getDesktopId(): "+this.params.getDesktopId());
	        TaskLogger.fine(CLASS_NAME, methodName, "desktopConfig: "+desktopConfig);
	        String shareRepositoryId = desktopConfig.getShareRepositoryId();
	        TaskLogger.fine(CLASS_NAME, methodName, " shareRepositoryId: "+shareRepositoryId);
	        RepositoryConfig shareRepositoryConfig = desktopConfig.getRepository(shareRepositoryId);
	        TaskLogger.fine(CLASS_NAME, methodName, " shareRepositoryConfig: " +shareRepositoryConfig);
	        
	        // The share repository's config and id are written back into params before
	        // initRepositoryInfo, so later reads such as BoxService construction see the share
	        // repository.
	        parms.setDestinationRepositoryConfig(shareRepositoryConfig);
	        parms.setDestinationRepositoryId(shareRepositoryId);
	        params.initRepositoryInfo(request);
	        // The destination is connected as Box here regardless of the type the parameters name.
	        connectDestinationRepository("box", request);
			
		}
		else{
			String dstRepositoryType = this.params.getDestinationRepositoryType();
			connectDestinationRepository(dstRepositoryType, request);
			 // Recorded only after the destination call returns; a type matching no branch
			 // connects nothing, and copyItems then matches no branch either.
			 destinationRepositoryType = params.getDestinationRepositoryType();
		}

	}
	
	private void connectDestinationRepository(String dstRepositoryType, MockHttpServletRequest request) throws Exception{
		String methodName = " connectDestinationRepository";
		TaskLogger.fine(CLASS_NAME, methodName, "Invoked");

		// Comparisons are case-sensitive, so only exactly "box", "p8" or "cm" connects anything;
		// any other string returns without error.
		if (dstRepositoryType.equals("box")) {
			TaskLogger.fine(CLASS_NAME, methodName, "Destination repository type is box");
			
			RepositoryConfig repositoryConfig = params.getDestinationRepositoryConfig();
			TaskLogger.fine(CLASS_NAME, methodName, "Destination repositoryConfig: "+repositoryConfig);
			// The token setting is only logged; the server token connection is requested either
			// way.
			if(repositoryConfig.isBoxServerTokenEnabled()){
				TaskLogger.fine(CLASS_NAME, methodName, "Box server token enabled");
			}
			else{
				TaskLogger.fine(CLASS_NAME, methodName, "Box server token disabled!");
			}
			Logger.LoggingContext loggingContext = Logger.getLoggingContext(request);
			// A null result is logged but not thrown, so connect still returns normally and later
			// Box calls receive the null connection.
			boxDstConnection = BoxUtil.getBoxServerTokenConnection(repositoryConfig, loggingContext);
			if(boxDstConnection == null){
				TaskLogger.fine(CLASS_NAME, methodName, "Null boxDstConnection");
			}
			
		} else if (dstRepositoryType.equals("p8")) {
			TaskLogger.fine(CLASS_NAME, methodName, "getting destination repo to type p8 ");
			
			try {
				// Destination connection for P8
				Connection conn = Factory.Connection.getConnection(params.getDestinationUri());
				Subject subject = null;
				
				// The SSO flag, credentials and LTPA token are passed together, and the returned
				// ServerInfo supplies both the domain and the subject used below.
				ServerInfo serverInfo = Utils.getDomain(params.isSSO(), params.getDestinationUserId(), params.getDestinationPassword(), params.getDestinationUri(), params.getLtpaToken());
				dstDomain = serverInfo.getDomain();
				subject = serverInfo.getSubject();
				
				TaskLogger.fine(CLASS_NAME, methodName, "Fetch Object store");
				TaskLogger.fine(CLASS_NAME, methodName, "subject: "+subject);
				dstOS = P8TaskUtils.fetchObjectStoreInstance(dstDomain, params.getDestinationRepositoryName());

				TaskLogger.fine(CLASS_NAME, methodName, "create P8Connection object");
				dstP8Connection = new P8Connection(conn, params.getDestinationUserId(), subject, dstDomain, dstOS.get_SymbolicName(), params.getDestinationUri(), false, params.getDestinationRepositoryConfig());
				dstP8Connection.establishP8Connection();
				// The service is built from the destination connection only; the source connection
				// is passed on each copyItems call instead.
				p8Service = new P8Service(dstP8Connection, params);

			} catch (Throwable e) {
				TaskLogger.severe(CLASS_NAME, methodName, "Failed to connect to P8 " + params.getDestinationUri(), e);
				throw new CopyException("Failed to connecto to destination P8 repository", CopyException.CONNECTION_DEST_FAILED);
			}

		} else if (dstRepositoryType.equals("cm")) {
			TaskLogger.fine(CLASS_NAME, methodName, "getting destination repo to type cm ");
			
			try {
				dstCMConnection = CMConnection.login(params.getDestinationRepositoryName(), params.getDestinationUserId(), params.getDestinationPassword(), "");
				// CMService receives the destination repository id separately from the connection.
				cmService = new CMService(dstCMConnection, params, params.getDestinationRepositoryId());
			} catch (Exception e) {
				TaskLogger.severe(CLASS_NAME, methodName, "Logon failed for the user: " + params.getDestinationRepositoryId(), e);
				throw new CopyException("Failed to connecto to destination CM repository", CopyException.CONNECTION_DEST_FAILED);
			}
		}
	}

	private void connectSourceRepository(String srcRepositoryType, MockHttpServletRequest request) throws Exception{
		String methodName = "connectSourceRepository";
		if (srcRepositoryType.equals("box")) {
			// the Box source is read with the user's access token that the task request carries
			boxSrcConnection = new BoxConnection(params.getSourceUserId(), params.getSourceRepositoryConfig());
			// Unlike the P8 and CM branches there is no try block, so anything logonWithToken
			// throws leaves connect as is rather than as a CopyException.
			boxSrcConnection.logonWithToken(params.getAccessToken());
		} else if (srcRepositoryType.equals("p8")) {
			TaskLogger.fine(CLASS_NAME, methodName, "getting source repo to type p8 ");

			try {
				// Source connection for P8

				Connection conn = Factory.Connection.getConnection(params.getSourceUri());
				Subject subject = null;
				ServerInfo serverInfo = Utils.getDomain(params.isSSO(), params.getSourceUserId(), params.getSourcePassword(), params.getSourceUri(), params.getLtpaToken());
				srcDomain = serverInfo.getDomain();
				subject = serverInfo.getSubject();
				
				TaskLogger.fine(CLASS_NAME, methodName, "Fetch Object store");
				srcOS = P8TaskUtils.fetchObjectStoreInstance(srcDomain, params.getSourceRepositoryName());
				
				TaskLogger.fine(CLASS_NAME, methodName, "create P8Connection object");
				// Only the connection is kept on the source side; getSrcConnection later hands it
				// to whichever destination service runs.
				srcP8Connection = new P8Connection(conn, params.getSourceUserId(), subject, srcDomain, srcOS.get_SymbolicName(),  params.getSourceUri(), false, params.getSourceRepositoryConfig());
				srcP8Connection.establishP8Connection();
				
			} catch (Throwable e) {
				TaskLogger.severe(CLASS_NAME, methodName, "Failed to connect to P8 " + params.getSourceUri(), e);
				throw new CopyException("Failed to connecto to source P8 repository", CopyException.CONNECTION_SRC_FAILED);
			}
		}else if (srcRepositoryType.equals("cm")) {
			TaskLogger.fine(CLASS_NAME, methodName, "getting source repo to type cm ");
			
			try {
				TaskLogger.fine(CLASS_NAME, methodName, "getting source repo to type cm userid " +params.getSourceRepositoryId());
				srcCMConnection = CMConnection.login(params.getSourceRepositoryName(), params.getSourceUserId(), params.getSourcePassword(), "");
			} catch (Exception e) {
				TaskLogger.severe(CLASS_NAME, methodName, "Logon failed for the user: " + params.getSourceRepositoryId(), e);
				throw new CopyException("Failed to connecto to source CM repository", CopyException.CONNECTION_SRC_FAILED);
			}

		}
	}
	
	/**
	 * Every exception is logged and passed on, so the caller counts the item as failed. A
	 * destination type that matches no branch does nothing.
	 */
	public void copyItems(String[] folderIds, String[] documentIds){
		String methodName = "copyItem";
		TaskLogger.fine(CLASS_NAME, methodName, "Invoked");

		try {
			// Dispatch uses the destination type recorded by connect, while the source connection
			// comes from the source type, so any source type can feed any destination service.
			if(destinationRepositoryType.equals("p8")){
				TaskLogger.fine(CLASS_NAME, methodName, "Get P8 service");
				
				getP8service().addFromExternalRepository(getSrcConnection(sourceRepositoryType), folderIds, documentIds, sourceRepositoryType, params.getCriteria());	
			}else if(destinationRepositoryType.equals("box")){
				TaskLogger.fine(CLASS_NAME, methodName, "Get Box service");
				// A new BoxService is created per call from the stored Box destination connection,
				// whereas P8 and CM reuse the service built in connect.
				BoxService boxService = new BoxService(boxDstConnection, params.getSourceRepositoryId(), params.getApplicationName(), params.getDestinationRepositoryId());

				boxService.addFromExternalRepository(getSrcConnection(sourceRepositoryType), folderIds, documentIds, sourceRepositoryType, params.getCriteria());
				
			}else if(destinationRepositoryType.equals("cm")){
				TaskLogger.fine(CLASS_NAME, methodName, "Get CM service");
				
				getCmService().addFromExternalRepository(getSrcConnection(sourceRepositoryType), folderIds, documentIds, sourceRepositoryType, params.getCriteria());	
			}
		}
		catch(Exception e){
			TaskLogger.severe(CLASS_NAME, methodName, "Exception copying items:", e);
			// The method declares no checked exceptions; the original stays attached as the cause
			// of the RuntimeException.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Like copyItems, this method passes exceptions on. Only P8 and CM destinations are handled
	 * here, so a Box destination does nothing.
	 */
	public void deleteItems(String[] folderIds, String[] docIds ){
		String methodName = "deleteItems";
		TaskLogger.fine(CLASS_NAME, methodName, "Invoked");
		
		try{
			if(destinationRepositoryType.equals("p8")){
				TaskLogger.fine(CLASS_NAME, methodName, "Get P8 service");
				
				getP8service().addFromExternalRepository(getSrcConnection(sourceRepositoryType), folderIds, docIds, sourceRepositoryType, params.getCriteria());	
			}else if(destinationRepositoryType.equals("cm")){
				TaskLogger.fine(CLASS_NAME, methodName, "Get CM service");
				
				getCmService().addFromExternalRepository(getSrcConnection(sourceRepositoryType), folderIds, docIds, sourceRepositoryType, params.getCriteria());	
			}
				
		}
		catch(Exception e){
			TaskLogger.severe(CLASS_NAME, methodName, "Exception deleting items:", e);
			// As in copyItems, the original exception is kept as the cause of the
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Like copyItems, this method passes exceptions on, so runtime failures reach the
	 * caller. It depends on boxDstConnection, which only connect sets, when run in share mode or
	 * with a Box destination.
	 */
	public void shareItems(String[] itemIds){
		String methodName = "shareItems";
		TaskLogger.fine(CLASS_NAME, methodName, "Invoked");

		// No destination type check guards this, so the service is built with whatever
		// boxDstConnection holds, which is null unless connect took the share or Box path.
		BoxService boxService = new BoxService(boxDstConnection, params.getSourceRepositoryId(), params.getApplicationName(), params.getDestinationRepositoryId());
		
		// The redaction URL is set on this service instance before the share call below, so that
		// call runs with it.
		boxService.setRedactionUrl(this.params.getRedactionUrl());
		// Every share setting, such as expiry, password, recipients and access level, comes from
		// params, so all ids in itemIds are shared with the same settings in one call.
		boxService.shareFromExternalRepository(getSrcConnection(sourceRepositoryType), itemIds, 
								sourceRepositoryType, params.getDesktopId(), params.getSharerEmail(),params.getExpirationDate(),
								params.getAllowDownload(), params.getSharePassword(), params.getShareMode(), params.getPriorVersionFileId(),
								params.getPriorVersionDocId() , params.getSharingUserId(), params.getSharingUserDisplayName(),params.getShareRecipientEmails(),
								params.getShareEmailComment(), params.getLocaleString(), params.getChangedSharePassword(), params.getDestinationFolderIds(), params.getShareAccessLevel(), params.getBoxClientId());
	}

	/**
	 * @return BoxConnection, P8Connection or CMConnection depending on source type
	 */
	private Object getSrcConnection(String type) {
		// A null type throws NullPointerException here. Any type other than "box" or "p8", for
		// example "cm" or an unknown string, returns the CM connection, which is null unless the
		// source was connected as CM.
		if (type.equals("box"))
			return boxSrcConnection;
		if (type.equals("p8"))
			return srcP8Connection;
		return srcCMConnection;
	}

	public P8Service getP8service() {
		return p8Service;
	}

	/**
	 * Replaces the service connect built; copyItems and deleteItems use whatever is set here for a
	 * P8 destination, and setCmService does the same for CM.
	 */
	public void setP8service(P8Service p8service) {
		this.p8Service = p8service;
	}

	public CMService getCmService() {
		return cmService;
	}

	public void setCmService(CMService cmService) {
		this.cmService = cmService;
	}

}
