/*
 * Serves a viewer request for a P8 document whose content is federated from a Content Manager
 * OnDemand server, answering with one JSON object that is written to the response in every case
 * once the try block is entered. execute runs as the caller's P8 subject, reads the OD server name
 * from the document's fixed storage device and matches it to a configured repository. It then uses
 * the repository's existing OD server or logs on through SSO or stored credentials. If the session
 * holds a connection, it adds repository and item details. addODDocInfo turns the document's
 * replication data into an OD folder and hit, and getMimeType resolves the hit's MIME type.
 */
package com.ibm.ecm.extension.cfs;

import com.filenet.api.admin.CMODFixedContentDevice;
import com.filenet.api.admin.FixedContentDevice;
import com.filenet.api.admin.FixedStorageArea;
import com.filenet.api.admin.StorageArea;
import com.filenet.api.collection.ExternalIdentityList;
import com.filenet.api.core.Document;
import com.filenet.api.replication.ExternalIdentity;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.mediator.od.ODHitMediator;
import com.ibm.ecm.mediator.od.ODLogonMediator;
import com.ibm.ecm.struts.actions.od.ODLogonAction;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONObject;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Hashtable;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.util.MessageResources;

/**
 * Service for retrieving from and logging on to an OnDemand server
 * 
 */
public class CfsPluginODViewerService extends PluginService{

	
	public CfsPluginODViewerService(){
		
	}

	
	/**
	 * Get the definition Id.
	 */
	public String getId() {
		return "cfsPluginODViewerService";
	}
	
	
	/**
	 * Execute service.
	 */
    public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	
		//get parameters
		String repositoryId = request.getParameter("repositoryId");
		String documentId = request.getParameter("docid");
		String vsId = request.getParameter("vsId");
		String version = request.getParameter("version");
		MessageResources resources = callbacks.getResources();
		
		// The subject is pushed before getP8Document so the document is fetched as this user; the
		// finally block pops it again.
		Subject subject = callbacks.getP8Subject(repositoryId);
		UserContext uc = UserContext.get();
		uc.pushSubject(subject);		
	
		JSONObject jsonObj = new JSONObject();
	
		String odServerName = null;
    
		try {    
			
			//Get OD username and password from plugin configuration store
	        String userName = null;
	        String password = null;
	            
	        String configStr = callbacks.loadConfiguration();
	        // Credentials stay null unless a non-empty configuration is stored, and that null
	        // state later decides between the SSO and credential logon paths.
	        if ((configStr != null) && (configStr.length() > 0)){
	        	//Parse the JSON from the configuration store.
	        	JSONObject configJson = JSONObject.parse(callbacks.loadConfiguration());
	            // A missing "user" or "password" key leaves the value null.
	            userName = (String)configJson.get("user");
	            password = (String)configJson.get("password");
	        }
			
			//get document
			Document document = callbacks.getP8Document(repositoryId, documentId, vsId, version);
			//get storage area
			Integer port = 0;
			// Only fixed storage areas are accepted; a fixed area whose device is not a CMOD
			// device leaves odServerName null, so no repository will match below and that error is
			// reported instead.
			StorageArea sa = document.get_StorageArea();		
			if (sa instanceof FixedStorageArea){		
				FixedStorageArea fxsa = (FixedStorageArea)sa;
				//get FixedContentDevice
				FixedContentDevice fx = fxsa.get_FixedContentDevice();
				if (fx instanceof CMODFixedContentDevice) {
					//get the OD server name
					CMODFixedContentDevice cmodfx = (CMODFixedContentDevice) fx;
					odServerName = cmodfx.get_CMODServerName();
					port = cmodfx.get_CMODPort();
					callbacks.getLogger().logDebug(this, "execute", request, "CMOD server=" + odServerName + ", port=" + port); 
				}
			}
			else {
				throw new Exception("Unable to open Non Federated Content Manager OnDemand content.");
			}
			
			//See if a repository definition exists in ICN for the OD server (the last match wins)
			ApplicationConfig appConfig = Config.getApplicationConfig(request);
			Collection<RepositoryConfig> repositories = appConfig.getRepositoriesList();
			boolean bFound = false;
			RepositoryConfig odServerReposConfig = null;
			// The loop has no break, so with two repositories naming the same server the later one
			// is used; repositories without a server name are skipped.
			for (RepositoryConfig reposConfig : repositories) {
				if (reposConfig.getServerName() != null) {
					if (reposConfig.getServerName().equals(odServerName) == true) {
						odServerReposConfig = reposConfig;
						bFound = true;
					}
				}
			}
				
			if (bFound == false) {
				// This message reaches the client through the catch block as errorMessage.
				throw new Exception("Unable to find a repository definition for Content Manager OnDemand server " + odServerName + ". Ask your Administrator to verify a repository definition exists in IBM Content Navigator.");
			}
			else {
				//Get the connection to the OD server	
				
				ODServer server = callbacks.getODServer(odServerReposConfig.getObjectId());	
				
				ODLogonMediator logonMediator = new ODLogonMediator(request, callbacks.getResources(), request.getLocale());
				
				// A logon is attempted only when the callbacks return no server for the matched
				// repository.
				if (server == null) {
 					//See if OD uses SSO if so we'll get a connection using the logon we got for
					//the current user
					
					if ((odServerReposConfig.getUseSSO() == true) && ((userName == null) || (userName.length() == 0) || (password == null) || (password.length() == 0))){ //SSO is enabled
						//Get user's connection using SSO.
						ODLogonAction odLogonAction = new ODLogonAction();
						// An SSO failure is handled here rather than in the outer catch, so the
						// response carries repositoryId and repositoryName but no item and no
						// errorMessage.
						try {
							odLogonAction.createODConnection(request, response, userName, password, odServerReposConfig, logonMediator);
							server = callbacks.getODServer(odServerReposConfig.getObjectId());
						}
						catch (Exception e){
							//Logon failed
							//SSO must have failed, connection information wasn't found
							callbacks.getLogger().logWarning(this, "execute", request, "Attempted SSO logon to OD server " + "\"" + odServerReposConfig.getServerName()
									+ ". Failed with error=" + e.getMessage());
							jsonObj.put("repositoryId", odServerReposConfig.getObjectId());
							jsonObj.put("repositoryName", odServerReposConfig.getName());
						}
					}
					else {
						//No SSO. Try to log in with userid and password from plugin configuration store.					
						if ((userName!= null) && (userName.length() > 0) && (password != null) && (password.length() > 0)){
							ODLogonAction odLogonAction = new ODLogonAction();
							// Unlike the SSO branch, a failure here propagates to the outer catch
							// and is reported as errorMessage.
							odLogonAction.createODConnection(request, response, userName, password, odServerReposConfig, logonMediator);
							server = callbacks.getODServer(odServerReposConfig.getObjectId());
						}
						else {
							//No userid or password in plugin config store supplied
							jsonObj.put("repositoryId", odServerReposConfig.getObjectId());
							jsonObj.put("repositoryName", odServerReposConfig.getName());
						}	
					}
				}
									
				// If the server exists but the session map has no connection for this repository,
				// the response gets neither repository nor item and no error.
				if (server != null){
					JSONObject reposJson = new JSONObject();
					HttpSession session = request.getSession(true);
					// The session attribute "od_servers" maps repository object ids to
					// connections.
					Hashtable<String,Connection> servers = (Hashtable<String,Connection>)session.getAttribute("od_servers");	
					if ((servers != null) && (servers.get(odServerReposConfig.getObjectId()) != null)) {
						Connection cn = servers.get(odServerReposConfig.getObjectId());
						logonMediator.addServerToJSON(reposJson, cn, odServerReposConfig.getObjectId());
						
						reposJson.put("id", odServerReposConfig.getObjectId());
						reposJson.put("name", odServerReposConfig.getName());
						reposJson.put("type", "od");
						jsonObj.put("repository", reposJson);
											
						// Adds "item" to jsonObj, or throws into the outer catch when the
						// replication data cannot be resolved.
						addODDocInfo(request, resources, server, jsonObj, document, callbacks);							
					}						
				}								
			}
		}	
		catch (Exception e) {
			// getMessage can be null, in which case the put stores null under errorMessage.
			jsonObj.put("errorMessage", e.getMessage());
			callbacks.getLogger().logError(this, "execute", request, e );
		}
		finally {
			// Popping first keeps the pushed subject from staying on the thread even when writing
			// the response fails.
			uc.popSubject();

			PrintWriter responseWriter = response.getWriter();
			responseWriter.print(jsonObj.toString());
		}		
	}
	
	private void addODDocInfo(HttpServletRequest request, MessageResources resources, ODServer server, JSONObject jsonObj, Document document, PluginServiceCallbacks callbacks) throws Exception {

		ODFolder folder = null;
		String replicationString = null;
	   // Only the first external replica identity is read; others are ignored.
	   ExternalIdentityList eili = document.get_ExternalReplicaIdentities();
		if ((eili != null) && (eili.size() > 0)) {
			ExternalIdentity ei = (ExternalIdentity) eili.get(0);		
			byte[] replicationData = ei.get_ReplicationData();
			// Decoded with the platform default charset.
			replicationString = new String(replicationData);
		}
		
		if ((replicationString != null) && (replicationString.length() > 0)){
			//Replication data holds "...=<appGroupId>:<docId>"
			replicationString = replicationString.substring(replicationString.indexOf('=') + 1);
			// With no ':' this substring throws StringIndexOutOfBoundsException, and a non-numeric
			// group id makes parseLong throw; both are reported through execute's catch.
			String appGroupId = replicationString.substring(0, replicationString.indexOf(':'));
			String docId = replicationString.substring(replicationString.indexOf(":") + 1);
			callbacks.getLogger().logDebug(this, "execute", request, "appGroupId=" + appGroupId + ", docId=" + docId); 
			folder = server.buildFolder(Long.parseLong(appGroupId));	
			if (folder != null) {
				ODHit hit = folder.recreateHit(docId);					
				ODHitMediator hitMediator = new ODHitMediator(request, resources, request.getLocale());
				hitMediator.setFolder(folder);
				hitMediator.setHit(hit);
				JSONObject jsonHit = hitMediator.toJSONObject();
				jsonHit.put("template", folder.getName());					
				jsonHit.put("mimetype", getMimeType(hit));
				jsonHit.put("hasHold", hit.isOnHold());
				// A note status of 1 is the only value reported as having a note.
				jsonHit.put("hasNote", hit.getNoteStatus() == 1);
				jsonHit.put("isVirtualFolder", true);	
				jsonHit.put("appGroupId", appGroupId);
				jsonObj.put("item", jsonHit);		
			}
			else {
				throw new Exception("Unable to retrieve folder with application group id " + "\"" + appGroupId + "\"" + "from the OD server: " + server.getServerName());
			}
		}
		else {
			throw new Exception("Unable to retrieve object or folder from the OD server: " + server.getServerName());
		}
	}
	
	

	/**
	 * For "application/octet-stream;extension-field=pdf", extIndex + 16 skips the 16 characters of
	 * "extension-field=", so "pdf" is looked up in MimeTypeUtil; without the marker the hit's MIME
	 * type is returned unchanged.
	 */
	private String getMimeType(ODHit odHit){
		String mimeType = odHit.getMimeType();	
		int extIndex = mimeType.indexOf("extension-field=");	
		if (extIndex != -1){		
			String itemMimeExtension = odHit.getMimeType().substring(extIndex + 16);
			mimeType = MimeTypeUtil.getMimeType(itemMimeExtension);
		}	
		return mimeType;
	}

}
