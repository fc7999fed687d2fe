/*
 * Runs a background task that empties and removes a teamspace folder tree in a P8 object store,
 * and also offers a check, made before scheduling, of whether the caller may delete that
 * teamspace. performTask builds Parameters from the task, authenticates through getDomain (SSO
 * subject, then user id and password, then the ambient subject), resolves the object store and the
 * teamspace folder path, and in delete mode with sharing enabled prepares the Box share fields.
 * visitTree then walks the tree depth-first: it deletes or unfiles each document, recurses into
 * subfolders, and deletes each folder after its contents, removing the security roles of the root.
 * Success and failure counters and the list of failed ids are instance state filled across the
 * recursion, and updateTaskStatistics writes them into the task once the walk returns.
 * validateSchedulingRequest works on its own: it tries several login methods in order, then checks
 * access masks or ownership.
 */
package com.ibm.ecm.icntasks.p8;

import com.filenet.api.collection.DocumentSet;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.constants.PropertyNames;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.security.User;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.icntasks.util.MockHttpServletRequest;
import com.ibm.ecm.icntasks.util.ServerInfo;
import com.ibm.ecm.icntasks.util.TaskUtils;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.commonj.work.BaseTask;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.utils.Utils;
import com.ibm.ecm.teamspace.p8.P8TeamspaceService;
import com.ibm.ecm.util.box.BoxDeleteShares;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

public class P8CleanupTeamSpaceTask extends BaseTask {
	public static final String CLASS_NAME = "P8CleanupTeamSpaceTask";

	/**
	 * Incremented once for each document whose processing threw in visitTree; added to
	 * numberOfDocsAffected to give the task's total count.
	 */
	private long numberOfDocsFailed = 0;
	/**
	 * Counts documents deleted or unfiled without an exception, summed over every folder the
	 * recursion visits.
	 */
	private long numberOfDocsAffected = 0;
	/**
	 * String id of each failed document in visit order, written to the task info as failedDocs
	 * only when at least one document failed.
	 */
	private List<String> docs = new ArrayList<String>(); 
	/**
	 * Set at the start of performTask, so getDomain and visitTree must run after it; getDomain may
	 * fill ltpaToken, and performTask may fill userId and folderPath.
	 */
	private Parameters params;

	// Share Objects (for delete processing)
	String shareClientId;
	/**
	 * The share fields are set only when deleteDocuments is true and the desktop has sharing
	 * enabled; otherwise they stay null, and visitTree treats a null or empty shareClientId as
	 * "skip all share handling".
	 */
	RepositoryConfig shareRepositoryConfig;
	String shareRepositoryId ;
	/**
	 * Synthetic request carrying the application and repositoryId parameters; it is used to look
	 * up the desktop configuration and is handed to the share helpers, and it is created only in
	 * delete mode.
	 */
	MockHttpServletRequest request;
	P8Connection p8Connection;

	public P8CleanupTeamSpaceTask(Task task, File logDirectory) throws IOException {
		super(task, logDirectory);
	}

	/**
	 * @return true if the current execution context is under WAS
	 */
	private boolean isWAS() {
		// Presence of this WebSphere security class through this class's own loader is the whole
		// test; the loaded class is only logged.
		ClassLoader loader = P8CleanupTeamSpaceTask.class.getClassLoader();
		try {
			Class<?> cls = loader.loadClass("com.ibm.websphere.security.auth.WSSubject");

			TaskLogger.fine(CLASS_NAME, "isWAS", "found WAS class: " + cls.getName());
		} catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * @return true if the current execution context is under WebLogic
	 */
	private boolean isWL() {
		boolean value = false;
		try {
			// Class.forName throws rather than returning when the class is absent, and the
			// Throwable catch also turns linkage errors into false.
			if (Class.forName("weblogic.security.Security") != null) {
				value = true;
			}
		} catch (Throwable e) {
			value = false;
		}
		return value;
	}

	/**
	 * get the domain for either given userid and password or SSO.
	 * Falls back to the ambient subject if that fails and no password or token was supplied.
	 * @return the domain
	 */
	public Domain getDomain() throws Throwable {
		// The outer try catches anything thrown by the inner one, including its rethrow, so every
		// login failure reaches the ambient-subject decision below.
		Subject subject = null;
		Domain domain = null;
		try {
			try {		
				TaskLogger.fine("P8CleanUpTeamSpaceTask", "getDomain" , "params.useSSO: " + params.useSSO );
				// Any SSO environment without WebLogic classes is handled as WAS; a null subject
				// from either branch leaves domain null and falls through to the password login at
				// the check below.
				if (params.useSSO) {
					// pull from LTPA token if we are in WAS
					if (isWL() == false) {
						// WAS SSO
						TaskLogger.fine("P8CleanUpTeamSpaceTask", "getDomain" , "Process for WAS " );
						
						// if LTPA is blank, go pull it out of the subject.
						if (params.ltpaToken == null || params.ltpaToken.length() == 0) {
							// Filling the token here also affects the outer catch: once the token
							// is non-empty, a later failure is rethrown instead of falling back to
							// the ambient subject.
							params.ltpaToken = TaskUtils.getSubjectLTPAToken();
						}
						
						TaskLogger.fine("P8CleanUpTeamSpaceTask", "getDomain" , "Connecting domain. WAS SSO for user= " + params.userId + "..." );
						subject = TaskUtils.getSubjectForWAS(params.ltpaToken);
											
						TaskLogger.fine("P8CleanUpTeamSpaceTask", "getDomain" , "subject = " + subject );

						if (subject != null)
						{
							domain = P8TaskUtils.fetchP8Domain(params.uri, subject);
						}

					} else {
						// WL SSO
						TaskLogger.fine("P8CleanUpTeamSpaceTask", "getDomain" , "Connecting domain. WL SSO for user= " + params.userId + "..." );	
						subject = TaskUtils.getSubjectForWL();					
						TaskLogger.fine("P8CleanUpTeamSpaceTask", "getDomain" , "subject = " + subject );	
						if (subject != null)
						{
							domain = P8TaskUtils.fetchP8Domain(params.uri, subject);
						}
					}
				}
				// Reached when SSO is off or produced no subject; the domain comes wrapped in the
				// returned ServerInfo.
				if (subject == null) {
					// try to login now
					TaskLogger.fine("P8CleanUpTeamSpaceTask", "getDomain" , "Connecting domain. NO SSO for user= " + params.userId + "..." );	
					ServerInfo serverInfo = P8TaskUtils.fetchP8Domain(params.uri, params.userId, params.password);
					domain = serverInfo.getDomain();
				}
				return domain;

			} catch (Throwable ex) {
				TaskLogger.severe("P8CleanUpTeamSpaceTask", "getDomain" , "error getting domain !", ex);
				throw ex;
			}
		} catch (Throwable e) {
			// Example: SSO off and an empty password fails the login, so the ambient subject is
			// tried; with a non-empty password or token the first error is rethrown instead. An
			// exception from the ambient attempt itself propagates to the caller.
			if ((params.password != null && params.password.length() > 0)
					|| (params.ltpaToken != null && params.ltpaToken.length() > 0)) {
				throw e;
			}
			TaskLogger.fine("P8CleanUpTeamSpaceTask", "getDomain" , "Attempting to connect to CPE using ambient subject. ");
			domain = P8TaskUtils.fetchP8DomainUsingAmbientSubject(params.uri);
			TaskLogger.fine("P8CleanUpTeamSpaceTask", "getDomain" , "Domain was fetched using Ambient subject. ");
			return domain;
		}
	}	

	/**
	 * Delete or unfile the documents of the teamspace folder tree,
	 * then delete the folders
	 */
	@Override
    public void performTask() {
		
        TaskLogger.fine(CLASS_NAME, "getDomain" , "Begin processing...");
        try {
        	
        	// Must come first, since every later step, including getDomain, reads params.
        	params = new Parameters(this.getTask());
            TaskLogger.fine(CLASS_NAME, "performTask", params.toString());

            TaskLogger.fine(CLASS_NAME, "performTask" , "Connecting to P8: " + params.uri + "..." );			
            TaskLogger.fine(CLASS_NAME, "performTask" , "Connecting to id: " + params.userId + "..." );

        	Domain domain;
        	Connection connection = null;
        	try {
        		// A failure in getDomain or the user lookup is logged, recorded as
        		// CONNECTION_LOGIN_ERROR, and rethrown as a plain Exception; the outer Throwable
        		// handler then records a second error and rethrows it as a RuntimeException.
        		domain = this.getDomain();

                // get the connection;
                TaskLogger.fine(CLASS_NAME, "performTask" , "get connection" );
                connection =  domain.getConnection();

                // this is from a token, we need to get the userId.
                // use the connection to get the user id.
                if (connection != null && (params.userId == null || params.userId.isEmpty())) {
    	            User user = Factory.User.fetchCurrent(connection, null);
                
                	params.userId = user.get_ShortName();
                    TaskLogger.fine(CLASS_NAME, "performTask" , "Updated user id: '" + params.userId + "'..." );                	
                }
                
        	}
            catch (Throwable e) {
                TaskLogger.severe(CLASS_NAME, "performTask" , "Unknown", e);
                this.addError(TaskUtils.CONNECTION_LOGIN_ERROR,params.connectonErrorMsg);
                throw new Exception(params.connectonErrorMsg);

            }    

            TaskLogger.fine(CLASS_NAME, "performTask" , "Got P8 domain: " + domain + ". Fetching object store: " + params.objectStoreName + "..." );				
            ObjectStore os = P8TaskUtils.fetchObjectStoreInstance(domain, params.objectStoreName);

            TaskLogger.fine(CLASS_NAME, "performTask" , "Got object store: " + params.objectStoreName + "." );

            // get the teamspaceId;
            String teamspaceId = P8TaskUtils.getObjectIdentity(params.teamspaceId);
            TaskLogger.fine(CLASS_NAME, "performTask" , "teamspaceId: " + teamspaceId);

            // A folder path supplied in the task parameters takes precedence over the lookup by
            // teamspace id.
            if (params.folderPath == null || params.folderPath.length() == 0)
            {
                TaskLogger.fine(CLASS_NAME, "performTask" , "Fetch folder path" );
            	params.folderPath = P8TaskUtils.getFolderPathName(os, teamspaceId);            	
            }
            
            TaskLogger.fine(CLASS_NAME, "performTask" , "Extracted teamspace folder path: " + params.folderPath  + "." );	
            // Nothing is deleted unless the path is a teamspace folder; otherwise the task only
            // logs, skips the statistics update and ends without raising an error.
            boolean teamspaceFlag = P8TaskUtils.isTeamspaceFolder(os, params.folderPath);
            
            if (teamspaceFlag)
            {
                TaskLogger.fine(CLASS_NAME, "performTask" , "Ready for visiting the teamspace tree..." );
				
                // setup the share settings
				if (params.deleteDocuments) {					
					request = new MockHttpServletRequest();
					request.addParameter("application", "navigator");
					request.addParameter("repositoryId", params.repositoryId);
					
					// Get the shareRepositoryId and the shareClientId
					DesktopConfig desktopConfig = Config.getDesktopConfig(request);
					// With sharing disabled, shareClientId stays null, and visitTree neither
					// fetches the share properties nor removes shares.
					if (desktopConfig.getShareEnabled()){
						shareRepositoryId = desktopConfig.getShareRepositoryId();
						shareRepositoryConfig = desktopConfig.getRepository(shareRepositoryId);
						shareClientId = shareRepositoryConfig.getOAuthClientId();
						
						// Create P8Connection
						p8Connection = new P8Connection(connection, params.userId, UserContext.get().getSubject(), domain,os.get_SymbolicName(), params.uri, false, null);
						TaskLogger.fine(CLASS_NAME, "performTask" , "Sharing enabled. Share client id: " + shareClientId );
					}
					
				}
            	
                // The walk starts at the teamspace root; visitTree recognises the root by
                // comparing its path with params.folderPath.
                this.visitTree(os, params.folderPath, params.deleteDocuments, connection, params.userId);
                
                TaskLogger.fine(CLASS_NAME, "performTask" , "Updating statistics..." );
                // Runs only when visitTree returns normally, which includes a return caused by a
                // pause, so partial counts can be written; when visitTree throws, the counts are
                // not stored.
                this.updateTaskStatistics();
            }
            else
            {
                TaskLogger.fine(CLASS_NAME, "performTask" , "Unable to process folder path '" + params.folderPath  + "'.  Not a team space folder" );

            }
            
        }
        catch (EngineRuntimeException e) {
        	TaskLogger.severe(CLASS_NAME, "performTask" , "P8 error", e);
			// The exception code only selects a hint written at fine level; in every case the
			// error is added to the task and rethrown unchecked.
			if (e.getExceptionCode() == ExceptionCode.E_NOT_AUTHENTICATED)
				TaskLogger.fine(CLASS_NAME, "performTask" ,"Invalid login credentials supplied - please try again");
			else if (e.getExceptionCode() == ExceptionCode.API_UNABLE_TO_USE_CONNECTION)
				TaskLogger.fine(CLASS_NAME, "performTask" ,"Unable to connect to server.  Please check to see that URL is correct and server is running");
			else
				TaskLogger.fine(CLASS_NAME, "performTask" ,e.getMessage());

			this.addError(e);
			throw new RuntimeException(e);
        }        
        catch (Throwable e) {
            TaskLogger.severe(CLASS_NAME, "performTask" , "Unknown", e);
            this.addError(new RuntimeException(e));
            throw new RuntimeException(e);
        }
        finally{
            TaskLogger.fine(CLASS_NAME, "performTask" , "Done processing.");
        }
    }   

    /**
     * Visit the teamspace folder tree, delete/unfile the documents and delete the folders
     * @param os the object store
     * @param folderPath the folder path
     * @param deleteDocuments true to delete the documents, false to unfile them
     * @param connection the connection
     * @param userid the user id
     * @throws Exception if the engine API has any errors this will be thrown
     */
    public void visitTree(final ObjectStore os, final String folderPath, final Boolean deleteDocuments,
    		Connection connection, String userid) throws Exception{
    	// Declared outside the try so the catch can mark the root folder's state; it stays null
    	// when the fetch fails, and then no state update is tried.
    	Folder folder =null;
    	try {
    		TaskLogger.fine(CLASS_NAME, "visitTree" , "Visiting folder=>" + folderPath + "...");	
    		folder = Factory.Folder.fetchInstance(os, folderPath, null);
    		TaskLogger.info(CLASS_NAME, "visitTree" , "Processing teamspace name =>" + folder.get_FolderName() + " on " + folderPath  + "...");	

    		DocumentSet documents = folder.get_ContainedDocuments();  
    		Iterator<Document> docIterator = documents.iterator();
    		
    		// The pause flag is checked before each document; once it is set, the loop stops and
    		// the check after it skips the subfolders and this folder's deletion.
    		while(!this.shouldPause()&& docIterator.hasNext()) {
    			Document document = docIterator.next();
    			try {
                    // Limit the properties fetched for the document; add the share properties if sharing is enabled
                    PropertyFilter propertyFilter = new PropertyFilter();
                    // Every document is fetched with this limited property set; the Box share
                    // properties are added only when a share client id was set up in performTask,
                    // the only case in which getShareBoxFileId is called below.
                    propertyFilter.addIncludeProperty(new FilterElement(3, null, null, PropertyNames.ID, null));
                    propertyFilter.addIncludeProperty(new FilterElement(3, null, null, PropertyNames.NAME, null));
                    propertyFilter.addIncludeProperty(new FilterElement(1, null, null, PropertyNames.SECURITY_PARENT, null));
                    propertyFilter.addIncludeProperty(new FilterElement(2, null, null, "ClbTeamspace", null));
                    propertyFilter.addIncludeProperty(new FilterElement(1, null, null, PropertyNames.VERSION_SERIES, null));
                    propertyFilter.addIncludeProperty(new FilterElement(2, null, null, PropertyNames.TAIL, null));
					if (shareClientId != null && shareClientId.length() > 0){
						propertyFilter.addIncludeProperty(new FilterElement(1, null, null, "IcnBoxSharedDocument", null));
						propertyFilter.addIncludeProperty(new FilterElement(1, null, null, "IcnBoxShareRecords", null));
						propertyFilter.addIncludeProperty(new FilterElement(1, null, null, PropertyNames.DATE_CREATED, null));
						propertyFilter.addIncludeProperty(new FilterElement(1, null, null, PropertyNames.CREATOR, null));
						propertyFilter.addIncludeProperty(new FilterElement(1, null, null, "IcnBoxDocumentMajorVersion", null));
						propertyFilter.addIncludeProperty(new FilterElement(1, null, null, "IcnBoxDocumentMinorVersion", null));
						propertyFilter.addIncludeProperty(new FilterElement(1, null, null, "IcnBoxClientId", null));
						propertyFilter.addIncludeProperty(new FilterElement(1, null, null, "IcnBoxFileId", null));

					}
					
                    // Refresh the document and its indirectly contained objects
                    document.refresh(propertyFilter);                                                            
    				
    				TaskLogger.fine(CLASS_NAME, "visitTree" , "Processing document=>" + document.get_Name() + " on " + folderPath  + "...");	
    				// Example: in delete mode a reference document of this teamspace is not
    				// deleted but falls to the unfile branch, the same branch every document takes
    				// in unfile mode.
    				if (deleteDocuments && !P8TaskUtils.isReferenceDocument(document, params.teamspaceId)) {
    			        
                        // An empty id means there is no share to remove; it stays empty when
                        // sharing is disabled.
                        String shareFileId ="";
    			        // share before deleting
						if (shareClientId != null && shareClientId.length() > 0){	
							TaskLogger.fine(CLASS_NAME,"visitTree" ,"Getting Box share file id for document " + document.get_Id().toString());			
							// Read while the document still exists; after the deletion only this
							// id and the document's name are used.
							shareFileId = P8Util.getShareBoxFileId(request, p8Connection, shareClientId, document);			
							TaskLogger.fine(CLASS_NAME,"visitTree" ,"Share file id for document " + document.get_Id().toString() + " is " + shareFileId);
						}
						 
    					// With a version series, deleting the series removes all its versions;
    					// without one, only this document object is deleted.
    					VersionSeries vs = document.get_VersionSeries();
    					if (vs != null) {
    						vs.delete();
    						vs.save(RefreshMode.NO_REFRESH);
    						TaskLogger.fine(CLASS_NAME, "visitTree", "Deleted version series of " + document.get_Name() + "(vsid=" + vs.get_Id().toString() + ", id=" + document.get_Id().toString() + ") from " + folderPath + "!");
    					}
    					else {
    						document.delete();
    						document.save(RefreshMode.NO_REFRESH);
    						TaskLogger.fine(CLASS_NAME, "visitTree", "Deleted released version of " + document.get_Name() + "(id=" + document.get_Id().toString() + ") from " + folderPath + "!");
    					}
    					
    					// Share removal follows the repository delete, and its failure is only
    					// logged, so the document still counts as affected.
    					if (shareFileId != null && shareFileId.length() > 0) {
    						try {
    							TaskLogger.fine(CLASS_NAME,"visitTree" ,"Deleting share for document Id: " + document.get_Id() + ", box share id: " + shareFileId);
    							ArrayList<String> shareFileIds = new ArrayList<String>();
    		                    shareFileIds.add(shareFileId);
    		                    ArrayList<String> sharedDocumentNames = new ArrayList<String>();
    		                    sharedDocumentNames.add(document.get_Name());
    		                    // Single-entry lists: one share file id paired with the document's
    		                    // name.
    		                    BoxDeleteShares boxDeleteShares = new BoxDeleteShares(request, shareRepositoryId, shareRepositoryConfig, null, shareFileIds, sharedDocumentNames);
    		                    boxDeleteShares.Delete();
    						} catch (Exception ex) {
    							TaskLogger.warning(CLASS_NAME, "visitTree", "Share delete unsucessful: " + ex.getLocalizedMessage(), ex);
    						}
    					}
    				}
    				else {
    					// unfile document
    					ReferentialContainmentRelationship ref = folder.unfile(document);
    					// Saving the relationship returned by unfile commits the removal from this
    					// folder; the document object itself is not deleted.
    					ref.save(RefreshMode.REFRESH);
                        TaskLogger.fine(CLASS_NAME, "visitTree" , "Unfiled " + document.get_Name() + "(id=" + document.get_Id().toString() + ") from " + folderPath + "!");
                        
    				}
    				
    				// if we got here, increment the document counter.
                    this.numberOfDocsAffected += 1;
    			}catch (Exception e) {
    				// A per-document failure is recorded and the loop moves on to the next
    				// document, so one bad document does not stop the folder.
    				this.docs.add(document.get_Id().toString());
    				this.numberOfDocsFailed += 1;

    				TaskLogger.warning(CLASS_NAME, "visitTree" , "Unknown", e);
    			}
    		}
    		// Skipped when paused, so a paused folder keeps its subfolders and is not deleted.
    		if (!this.shouldPause()) {
    			FolderSet folderSet = folder.get_SubFolders();
    			Iterator<Folder> subfoldersIterator = folderSet.iterator();
    			while(!this.shouldPause() && subfoldersIterator.hasNext()) {			
    				Folder subfolder = subfoldersIterator.next();

    				// Depth-first: each subfolder is emptied and deleted before the next one; an
    				// exception from a subfolder propagates, stopping its siblings and the
    				// deletion of every ancestor.
    				this.visitTree(os, subfolder.get_PathName(), deleteDocuments, connection, userid);			
    			}
    			// fetch the roles of the teamspace folder
    			List<IndependentlyPersistableObject> roles = null;
    			// Only for the root: its roles must be read while the folder still exists, because
    			// they are deleted after it.
    			if (params.folderPath.equals(folderPath)) {
    				TaskLogger.fine(CLASS_NAME, "visitTree", "fetch the roles before we delete the teamspace folder");
        			roles = P8TaskUtils.getRoleObjects(folder);
    			}
    			
    			//delete any custom explicit deny non-owner permission based on Delegated Admin role
    			P8TaskUtils.removeExplicitDeny( folder, connection, userid);
    			
    			TaskLogger.fine(CLASS_NAME, "visitTree", "Deleting folder " + folderPath + "...");
    			// Runs for every visited folder, after its documents have been handled and its
    			// subfolders visited.
    			folder.delete();
    			folder.save(RefreshMode.NO_REFRESH);
    			// clean up the roles here
    			if (params.folderPath.equals(folderPath)) {
    				if (roles != null) {
    					TaskLogger.fine(CLASS_NAME, "visitTree", "Start cleaning up security roles for " + folderPath + "...");
            			P8TaskUtils.deleteSecurityRoles(roles);
            			TaskLogger.fine(CLASS_NAME, "visitTree", "Cleaned up security roles for " + folderPath + "!");
    				}
        				
    			}
    			TaskLogger.fine(CLASS_NAME, "visitTree", "Deleted folder " + folderPath + "!");
    		}
    	}catch(Exception e) {
    		try {
    			// Because failures in subfolders propagate up to here, any failure in the tree
    			// ends with the root's ClbTeamspaceState set to 8; an error during this update is
    			// swallowed so the original exception is the one rethrown.
    			if (folder != null && params.folderPath.equals(folderPath)) {
    				TaskLogger.finer(CLASS_NAME, "visitTree", "Updating the state to failed");
    	    		Properties props = folder.getProperties();
    	    		Property stateProp = props.get("ClbTeamspaceState");
    	    		stateProp.setObjectValue(new Integer(8));
    	    		folder.save(RefreshMode.NO_REFRESH);
    			}
    		} catch (Exception e1) {
    			
    		}
    		
    		TaskLogger.severe(CLASS_NAME, "visitTree" , "Unknown", e);
    		throw e;
    	} finally {
    		TaskLogger.fine(CLASS_NAME, "visitTree" , "Finished visiting folder=>" + folderPath + ".");
    	}
    }

	/**
	 * Example: 10 documents handled and 2 failed give a total count of 12, a success count of 10,
	 * and failedDocs holding the 2 ids.
	 */
	private void updateTaskStatistics() {

        if (this.params.deleteDocuments) {
            TaskLogger.fine(CLASS_NAME, "updateTaskStatistics", "Total deleted documents ==>" + this.numberOfDocsAffected);
        } else {
            TaskLogger.fine(CLASS_NAME, "updateTaskStatistics", "Total unfiled documents ==>" + this.numberOfDocsAffected);
        }

        // update the task
        try {
            this.task.setTotalCount(this.numberOfDocsAffected + this.numberOfDocsFailed);
            this.task.setSuccessCount(this.numberOfDocsAffected);
            if (this.numberOfDocsFailed > 0) {
            	// list failed items
        		JSONArray array = new JSONArray();
        		for (String doc : docs) {
        			array.add(doc);
        		}
        		// The existing task info is parsed and extended so its other keys are kept; if
        		// parsing or the put throws, the catch below runs and updateTask is skipped.
        		JSONObject taskInfo = (JSONObject)JSONObject.parse(this.task.getTaskInfo());
                taskInfo.put("failedDocs", array);
                this.task.setTaskInfo(taskInfo.serialize());
            }
			// Persists the counts, plus the failed list when present, in one update.
			this.updateTask();
        }
        catch (Exception e) {
            // Errors here are only logged, so performTask still ends normally.
            TaskLogger.severe(CLASS_NAME, "updateTaskStatistics", "unknown", e);
        }

    }
	
	/**
	 * Returns true only when the access-mask test passes or the owner check confirms ownership; an
	 * exception thrown before either decision leaves the result false.
	 */
	public boolean validateSchedulingRequest(HttpServletRequest request, JSONObject taskRequest)
	{
		final String METHOD = "validateSchedulingRequest";
		TaskLogger.fine(CLASS_NAME, METHOD, "Entering " + METHOD );		
		
		// These reads sit outside the try, so specificTaskRequest must be present in taskRequest.
		JSONObject specificTaskRequest = (JSONObject)taskRequest.get("specificTaskRequest");	
		String teamspaceId = (String)specificTaskRequest.get("teamspaceId");
		String sourceRepositoryUri = (String)specificTaskRequest.get("uri");
		String sourceObjectStore = (String)specificTaskRequest.get("sourceObjectStore");
		String LTPATokenFromRequest = (String)specificTaskRequest.get("ltpaToken");
		
		// Get Taskmgr UMS credentials
		String userCredentials = request.getHeader("Authorization");
		String userId = null;
		String userPassword = null;
		Domain domain = null;
		boolean pushedSubject = false;
		boolean permissionToDelete = false;
		Connection connection = null;
		int objectAccessAllowed = 0;
		int objectStoreAccessAllowed = 0;
		boolean proceed = true;
		// Credentials come from the Authorization header; when nothing can be extracted, userId
		// and userPassword both stay null.
		String[] creds = Utils.getIdPassFromCredentials(userCredentials);
		if (creds != null)
		{
			userId = creds[0];
			userPassword = creds[1];
		}

		try
		{			
			// The four steps share the proceed flag: the first successful login clears it and
			// later steps are skipped, and each step's exception is only logged. Example: an id
			// and password with no token skip steps one and two and log in at step three.
			try
			{
				// Step one - no credentials or token given, try the UMS access token.
				if ( proceed && userId == null && userPassword == null && LTPATokenFromRequest == null )
				{								
					TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Validating request using UMS Access Token");
					domain = P8TaskUtils.fetchP8Domain( sourceRepositoryUri );	
					proceed = false;
				}
			}
			catch( Exception ex1 ) 
			{
				TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Error using UMS Access Token = " + ex1.getMessage() );
			}

			try
			{
				// Step two - If that did not work then try LTPA
				if ( proceed && LTPATokenFromRequest != null && ! LTPATokenFromRequest.trim().isEmpty() )
				{
					TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Validating request using LTPA token.");

					Subject subjectFromLTPA = null;
					// Here WAS is detected by the class probe; when neither server's classes are
					// present, the WebLogic path is taken.
					if (isWAS())
					{
						TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Fetching WAS subject.");

						subjectFromLTPA = TaskUtils.getSubjectForWAS(LTPATokenFromRequest);
					}
					else
					{
						TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Fetching WL subject.");	
						subjectFromLTPA = TaskUtils.getSubjectForWL();		
					}

					domain = P8TaskUtils.fetchP8Domain(sourceRepositoryUri, subjectFromLTPA );
					proceed = false;
				}
			}
			catch( Exception ex2 ) 
			{
				TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Error using LTPA token. Error = " + ex2.getMessage() );
			}
			try
			{
			// Step 3 - If we have still have not connected, try JAAS
				if (proceed && userId != null && userPassword != null)
				{
					TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Validating request using userId = " + userId);		
					ServerInfo serverInfo = P8TaskUtils.fetchP8Domain(sourceRepositoryUri, userId, userPassword);
					domain = serverInfo.getDomain();
					proceed = false;
				}
			}
			catch( Exception ex3 ) 
			{
				TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Error using user credentials. Error = " + ex3.getMessage() );
			}


			try
			{
			// Step 4 - If no credentials or token were supplied and nothing else has connected, try ambient mode.
				if ( proceed && userId == null && userPassword == null
						&& ( LTPATokenFromRequest == null || LTPATokenFromRequest.trim().isEmpty() ) )
				{
					TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Attempting to connect to CPE using ambient subject. ");
					domain = P8TaskUtils.fetchP8DomainUsingAmbientSubject( sourceRepositoryUri );		
				}
			}
			catch( Exception ex4 ) 
			{
				TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Error using user credentials. Error = " + ex4.getMessage() );
			}
			
			// create connection object
			connection = domain.getConnection();
						
			// Set the client locale on the UserContext for the P8 API calls
			UserContext.get().setLocale(request.getLocale());
			
			ObjectStore os = P8TaskUtils.fetchObjectStoreInstance(domain, sourceObjectStore);
						

			P8Connection p8Connection = new P8Connection(connection, userId, UserContext.get().getSubject(), domain,os.get_SymbolicName(), sourceRepositoryUri, false, null);
			TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Completed connecting to P8." );
			
			String teamspaceIdObjId = P8TaskUtils.getObjectIdentity(teamspaceId);

			Folder teamspaceFolderObject = Factory.Folder.fetchInstance(os, teamspaceIdObjId, null);
			
			Object objAccessAllowed = P8TaskUtils.getPropertyValue(teamspaceFolderObject, "AccessMask");
			if (objAccessAllowed != null)
			{
				objectAccessAllowed = ((Integer)objAccessAllowed).intValue();
			}

			Object osObjAccessAllowed = P8TaskUtils.getPropertyValue(os, "AccessMask");
			if (osObjAccessAllowed != null)
			{
				objectStoreAccessAllowed = ((Integer)osObjAccessAllowed).intValue();
			}
			
			// required access bits on the teamspace folder and on the object store
			if ((objectAccessAllowed & 0x10000)> 0 &&
				(objectStoreAccessAllowed & 0x800000) > 0)
				{
					permissionToDelete = true;
				}
			
			// Fallback for callers without both access bits: the roles that contain the current
			// user decide ownership of the teamspace folder.
			if (!permissionToDelete)
			{								
				List<Role> roles = null;
				P8TeamspaceService P8TST = null;

				P8SecurityService securityService = new P8SecurityService(request, connection, os);
				roles = securityService.retrieveRolesContainingCurrentUser(teamspaceFolderObject);

				// An exception from the constructor is only logged at fine level.
				try {
					P8TST = new P8TeamspaceService(connection,domain, os, p8Connection, request);
				}
				catch (Exception ex)
				{
					TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Expected benign exception from creation of P8TeamspaceService." );
				}

				// The owner check becomes the final answer.
				permissionToDelete = P8TST.isCurrentUserOwner(roles,teamspaceFolderObject);
			}
		}
		catch( Exception ex)
		{
				TaskLogger.severe(CLASS_NAME, "validateSchedulingRequest", "Exception : ", ex );
		}
				
		
		TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Exiting " + METHOD + ". permissionToDelete = " + permissionToDelete );		
	
		return permissionToDelete;
	}
}
