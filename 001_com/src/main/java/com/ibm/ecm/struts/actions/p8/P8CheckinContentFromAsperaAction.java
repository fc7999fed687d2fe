/*
 * Checks in a repository document whose new content is a file that an external transfer writes
 * into a configured folder, or, for a transfer-only request, just saves that content onto the
 * existing reservation. readJSONRequest packs the "criterias" and "acl" request parameters into
 * one item under the "json_post" attribute. executeAction reads that item back, checks reservation
 * and permission rules, streams the file through a GrowingFileInputstream and checks in a new
 * version. It then applies properties and annotations in one batch and reports the result through
 * the search-results mediator. While the stream is open, it is registered in a shared static map
 * keyed by destinationRoot, and a static timer started by the first request runs a periodic stream
 * cleanup.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.security.SecurityPolicy;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.aspera.AsperaUtil;
import com.ibm.ecm.aspera.GrowingFileInputstream;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.InputValidationUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.p8.P8AnnotationUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Permission;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

public class P8CheckinContentFromAsperaAction extends P8BaseAction {
	/**
	 * Shared by all requests and the cleanup timer; an entry exists only while executeAction holds
	 * the open stream for that destinationRoot, and the finally block removes it.
	 */
	public static Map<String, GrowingFileInputstream> growingFileInputstreamMap = new ConcurrentHashMap<String, GrowingFileInputstream>();
	/**
	 * Created lazily, once per class, under the class lock in executeAction and never replaced
	 * afterwards.
	 */
	private static Timer timer;
	private static TimerTask tt;
	/**
	 * Timer period in milliseconds: 21600000 / 1000 / 3600 = 6 hours between cleanup runs.
	 */
	public static final int CHECKING_PERIOD = 21600000;
    
	/**
	 * Supplies a P8SearchResultsMediator, which executeAction casts getMediator's result to, so
	 * the two must stay in step.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
        P8Connection connection = getConnection(request);
		P8SearchResultsMediator baseMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
		return baseMediator;
	}

	@SuppressWarnings("unchecked")
	@SuppressSecurityTrace	
	@Override
	public void readJSONRequest(HttpServletRequest request) throws IOException {
		// The request body is built as a single item holding a "criterias" entry and an optional "acl" entry
		//
		// {"criterias":[{"DocumentTitle":"Something"},{},...],"acl":[...]}

		JSONArray jsonArray = new JSONArray();

		JSONObject jsonItem = new JSONObject();
		jsonArray.add(jsonItem);

		String criterias = request.getParameter("criterias");
		JSONArray criteriasJsonArray = JSONArray.parse(criterias);
		jsonItem.put("criterias", criteriasJsonArray);

		// "acl" is stored only when sent, so a later lookup of "acl" in executeAction yields null
		// when the client sent no permissions.
		String permissionJSON = request.getParameter("acl");
		if (permissionJSON != null) {
			JSONArray permissionJSONArray = JSONArray.parse(permissionJSON);
			jsonItem.put("acl", permissionJSONArray);
		}

		// executeAction takes element 0 of this array to read "criterias" and "acl" back.
		request.setAttribute("json_post", jsonArray);
	}

	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		BaseMediator mediator = getMediator(request);
		String methodName = "execute";
        Logger.logEntry(this, methodName, request);
        String serverName = request.getParameter("repositoryId");
        String sourceRepositoryId = request.getParameter("contentSourceRepositoryId");
        Logger.logDebug(this, methodName, request, "contentSourceRepositoryId = " + sourceRepositoryId);
        MonitoringCounter counter = new PchUserMonitoringCounter(serverName,PCHCounters.CHECKIN_DOCUMENT);
        counter.start();
		// get items
        String className = request.getParameter("template_name");
        String pid = request.getParameter("docid");
        getResources(request);
        ClassDescription classDescription = null;
        new JSONResponse();
        String destinationRoot = null;
        GrowingFileInputstream inputStream = null;
        InputStream faststartInputStream = null;
        boolean earlyExit = false;
        
        // The class lock makes concurrent first requests create only one timer; the first cleanup
        // runs 1000 ms after scheduling, then every CHECKING_PERIOD.
        synchronized (P8CheckinContentFromAsperaAction.class) {
        if (timer == null || tt == null) {
        	timer = new Timer();
        	tt = new TimerTask() {
				@Override
				public void run() {
					AsperaUtil.cleanupAsperaInputStreams();
				}        		
        	};
        	timer.schedule(tt, 1000, CHECKING_PERIOD);
        }
        }
		try {
			P8Connection connection = getConnection(request);		
			connection.getCEConnection();
			// we will need to check auto classify and minor/major versions for
			// all subsequent use of the service 
			boolean bAutoClassify = getBooleanRequestParameter(request,"autoClassify", false);			
			// Auto-classify and minor/major choice come from boolean request parameters defaulting
			// to false, so the default is a major version without auto-classification.
			AutoClassify autoClassify = bAutoClassify ? AutoClassify.AUTO_CLASSIFY
					: AutoClassify.DO_NOT_AUTO_CLASSIFY;										
			boolean asMinorVersion = getBooleanRequestParameter(request,"asMinorVersion", false);
			CheckinType checkinType = asMinorVersion ? CheckinType.MINOR_VERSION
					: CheckinType.MAJOR_VERSION;
            String contentSourceType = request.getParameter("parm_content_source_type");

			P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator) getMediator(request);
			
			if (this.getActionForm() != null) {
				// legacy api usage through ActionForms
				// determine if it is JSON versus HTML FORM
				searchResultsMediator.setResponseAsHtml(((FileUploadActionForm)getActionForm()).getUploadFile() != null);
			}
			else {
				searchResultsMediator.setResponseAsHtml(false);
			}
            
            String path = request.getParameter("asperaPath");
            // The path must pass the relative-path check before it is appended to the configured
            // transfer folder further down.
            InputValidationUtil.validateRelativeFilePath(path);
            long fileSize = Long.parseLong(request.getParameter("fileSize"));
            destinationRoot = request.getParameter("destinationRoot");
            String cookieStr = request.getParameter("cookie");
            // The cookie arrives with escaped quotes; turning each \" into " makes it parseable as
            // JSON.
            cookieStr = cookieStr.replace("\\\"", "\"");
            JSONObject cookie = JSONObject.parse(cookieStr);            
            JSONObject docNameAssociations = (JSONObject) cookie.get("docNameAssociations");
            
            Subject userSub = connection.getSubject();
			// The user's subject is pushed before any repository fetch so the following calls run
			// under that user.
			UserContext.get().pushSubject(userSub);
			// Only the last path segment is the lookup key, e.g. path "batch1/report.pdf" gives
			// "report.pdf", whose entry in docNameAssociations is the document id.
			String fileName = FilenameUtils.getName(path);
            String docId = (String)docNameAssociations.get(fileName);
            Document doc = P8Util.getDocument(request, connection, docId);
            // The reservation is the checked-out version of the document, or null when it is not
            // checked out.
            Document checkedOutDoc = (Document)doc.get_Reservation();
            
            JSONArray jsonArray = (JSONArray) getJSONRequest(request);
			JSONObject jsonObj = (JSONObject) jsonArray.get(0);
            JSONArray criteriasJsonArray = (JSONArray) jsonObj.get("criterias");
            boolean keepCheckedOut = getBooleanRequestParameter(request,"parm_keep_checked_out", false);
            boolean checkin = getBooleanRequestParameter(request,"isCheckin", false);
            
            ObjectStore objectStore = P8Util.getObjectStore(request, connection, null);   
            classDescription = Factory.ClassDescription.fetchInstance(objectStore, className, null);
            Logger.logDebug(this, methodName, request, " classDescription.get_Id(); = "+classDescription.get_Id());
            searchResultsMediator.addClassDescription(classDescription);
            SecurityPolicy securityPolicy = null;
            
            if (checkin) {
            	String securityPolicyId = request.getParameter("securityPolicyId");            	
            	// Keep the document checked out when the content source is a repository document
            	if (contentSourceType.equalsIgnoreCase("RepositoryDocument")) {
            		keepCheckedOut = true;
            	}            
            	
                String sourceDocumentId = request.getParameter("contentSourceDocId");
                Logger.logDebug(this, methodName, request, "contentSourceDocId = " + sourceDocumentId);
                boolean sourceDelete = getBooleanRequestParameter(request,"contentSourceDelete", false);
                Logger.logDebug(this, methodName, request, "contentSourceDelete = " + sourceDelete);
                String sourceRepositoryType = null;
                if (sourceRepositoryId != null && sourceRepositoryId.length() > 0)
                {
                	RepositoryConfig sourceRepositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, sourceRepositoryId);
                	sourceRepositoryType = sourceRepositoryConfig.getType();
                	Logger.logDebug(this, methodName, request, "contentSourceRepositoryType = " + sourceRepositoryType);
                }
                JSONArray permissionJsonArray = (JSONArray) jsonObj.get("acl");            
                
				// Debug for correctness
				Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + ((serverName != null) ? serverName : ""));
				Logger.logDebug(this, methodName, request, "Request Parameter: className = " + ((className != null) ? className : ""));
				Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + ((pid != null) ? pid : ""));
				Logger.logDebug(this, methodName, request, "Request Parameter: criterias = "
								+ ((criteriasJsonArray != null) ? criteriasJsonArray.toString() : ""));
				Logger.logDebug(this, methodName, request, "Request Parameter: permissions = "
								+ ((permissionJsonArray != null) ? permissionJsonArray.toString() : ""));
				Logger.logDebug(this, methodName, request, "Request Parameter: securityPolicy = "
								+ ((securityPolicyId != null) ? securityPolicyId : ""));				
				Logger.logDebug(this, methodName, request, "Request Parameter: keepCheckedOut = " + keepCheckedOut);				
				Logger.logDebug(this, methodName, request, "Request Parameter: autoClassify = " + (autoClassify == AutoClassify.AUTO_CLASSIFY));				
				Logger.logDebug(this, methodName, request, "Request Parameter: asMinorVersion = " + (checkinType == CheckinType.MINOR_VERSION));				
                
				searchResultsMediator.setServerName(serverName);

				if (securityPolicyId != null && securityPolicyId.length() > 0) {
					securityPolicy = Factory.SecurityPolicy.fetchInstance(objectStore, new Id(securityPolicyId), null);
				}

            	if (contentSourceType.equalsIgnoreCase("RepositoryDocument")) {
            		if (!doc.get_IsReserved()) {
                        // the document is not checked out yet, so check it out
                        Logger.logDebug(this, methodName, request, "Checking out document");
                        // The save with REFRESH is needed so the next get_Reservation call sees
                        // the newly created reservation; keepCheckedOut is then reset so the
                        // checkout made here is not left behind.
                        doc.checkout(ReservationType.OBJECT_STORE_DEFAULT, null, null, null);
                        doc.save(RefreshMode.REFRESH);
                        
                        checkedOutDoc = (Document)doc.get_Reservation();
                        
                        keepCheckedOut = false;
		            }
            	}
            	
				// Each early exit adds its error, sets ClbDocumentState to 4 when the repository
				// has upload status enabled, writes the response itself and sets earlyExit so the
				// finally block neither writes again nor sets state 3.
				if (checkedOutDoc == null) {
					searchResultsMediator.addError("checkin.error.notCheckedOut", (Object[]) null);					
					if (serverName != null)
					{
						RepositoryConfig sourceRepositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, serverName);
						if ( sourceRepositoryConfig.getStatusDocUploading())
						{
							P8Util.updateIntProperty(request, className, pid, "ClbDocumentState", 4);
						}
					}					
					earlyExit = true;
					writeJSONMediator(request, response);
					Logger.logExit(this, methodName, request);
					return;
				}
				Logger.logDebug(this, methodName, request, "Document checked out by " + checkedOutDoc.get_Creator());

				// Version rights are tested only when the document will not stay checked out; for
				// example, access 68 (64 | 4) passes both the minor and the major test.
				if (!keepCheckedOut) {
					int access = checkedOutDoc.getAccessAllowed();
					if (checkinType == CheckinType.MINOR_VERSION) {
						// minor version right
						if ((access & 0x40) != 64) {
							searchResultsMediator
									.addError(
											"checkin.error.noMinorVersionPermission",
											(Object[]) null);
							if (serverName != null) {
								RepositoryConfig sourceRepositoryConfig = Config
										.getRepositoryConfigUsingIdOrServerName(
												request, serverName);
								if (sourceRepositoryConfig
										.getStatusDocUploading()) {
									P8Util.updateIntProperty(request,
											className, pid,
											"ClbDocumentState", 4);
								}
							}
							earlyExit = true;
							writeJSONMediator(request, response);
							Logger.logExit(this, methodName, request);
							return;
						}
					} else {
						// major version right
						if ((access & 4) != 4) {
							searchResultsMediator
									.addError(
											"checkin.error.noMajorVersionPermission",
											(Object[]) null);

							if (serverName != null) {
								RepositoryConfig sourceRepositoryConfig = Config
										.getRepositoryConfigUsingIdOrServerName(
												request, serverName);
								if (sourceRepositoryConfig
										.getStatusDocUploading()) {
									P8Util.updateIntProperty(request,
											className, pid,
											"ClbDocumentState", 4);
								}
							}
							earlyExit = true;
							writeJSONMediator(request, response);
							Logger.logExit(this, methodName, request);
							return;
						}
					}
				}
				
				// With an exclusive reservation only the user who created the reservation may
				// check in; any other user gets an error naming that user.
				if (checkedOutDoc.get_ReservationType() == ReservationType.EXCLUSIVE) {
					String checkedOutByUser = checkedOutDoc.get_Creator();
					if (!checkedOutByUser.equals(connection.getUserId())) {
						Logger.logDebug(this, methodName, request,
								"Check in not allowed: the current user Id "
										+ connection.getUserId()
										+ " does not match the checked out by user "
										+ checkedOutByUser + ".");
						searchResultsMediator.addError(
								"checkin.error.exclusiveDifferentUser",
								checkedOutByUser);

						if (serverName != null) {
							RepositoryConfig sourceRepositoryConfig = Config
									.getRepositoryConfigUsingIdOrServerName(
											request, serverName);
							if (sourceRepositoryConfig
									.getStatusDocUploading()) {
								P8Util.updateIntProperty(request, className,
										pid, "ClbDocumentState", 4);
							}
						}
						earlyExit = true;
						writeJSONMediator(request, response);
						Logger.logExit(this, methodName, request);
						return;
					}
				}
				
				// The reservation is moved to the requested class when its class symbolic name
				// differs from template_name.
				String docClass = checkedOutDoc.get_ClassDescription()
						.getProperties().getStringValue("SymbolicName");
				
				if (!docClass.equals(className)) {
					checkedOutDoc.changeClass(className);
				}

				// Sensitive-content values are updated only when redaction is enabled and the
				// request carries no viewer content info.
				if (connection.isRedactionEnabled() && !isDaejaContentInfoSet(request)) {
                    updateSensitiveContent(request, doc, checkedOutDoc);
                }

                if (securityPolicy != null) {
                    checkedOutDoc.set_SecurityPolicy(securityPolicy);
                }
                
                // Permissions from the "acl" item replace the reservation's permissions only when
                // the helper returns a list.
                AccessPermissionList apl = P8Permission.getPermissionsFromJSON(permissionJsonArray, getConnection(request));                
                if (apl != null) {
                    checkedOutDoc.set_Permissions(apl);
                }                
            }
            
            // Locate the transferred file in the Aspera file location
    		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
            ApplicationConfig applicationConfig = configInterface.getApplicationConfig(request);
            SettingsConfig settingsConfig = configInterface.getSettingsConfig(applicationConfig.getObjectId());            
            String asperaLocation = settingsConfig.getAsperaFileLocation();
            StringBuilder filePath = new StringBuilder();
    		filePath.append(asperaLocation);
    		if (!asperaLocation.endsWith("/")){
    			filePath.append("/");
    		}
    		filePath.append(path); 
            Logger.logDebug(this, methodName, request, "The temp file is in the path: "+filePath.toString());
            File file = new File(filePath.toString());
            int count = 0;
            // Polls for the file to appear, at most 100 times 100 ms, about 10 seconds, before
            // opening the stream anyway.
            while(!file.exists() && count <100) {
            	Thread.sleep(100);
            	count ++;
            }
            Logger.logDebug(this, methodName, request, "waiting for creating file on Aspera server in "+count+"*100 millseconds");
            try{ 
            	// fileSize is passed so the stream can read a file that may still be growing; a
            	// missing file adds a specific error and rethrows to the outer catch.
            	inputStream = new GrowingFileInputstream(filePath.toString(), fileSize);
            }catch (FileNotFoundException e){
            	mediator.addError("aspera.error.fileNotFound.failed");
            	throw e;
            }finally {
            	// Registration happens only when the stream was constructed, so a failed open
            	// leaves no map entry.
            	if (destinationRoot != null && inputStream != null){
            		growingFileInputstreamMap.put(destinationRoot, inputStream);
            	}
            }
            
            // create content transfer object
            ContentTransfer ct = Factory.ContentTransfer.createInstance();
            
            String mimeType = null;
            // The MIME type comes from the text after the last dot, e.g. "report.pdf" gives index
            // 6 and extension "pdf"; with no dot, or no known type, no content type is set.
            int index = fileName.lastIndexOf(".");
        	if(index!=-1){
        		String fileExtension = fileName.substring(index+1, fileName.length());
        		mimeType = MimeTypeUtil.getMimeTypeNoDefault(fileExtension);
        	} else {
        		mimeType = null;
        	} 
            
            	
            ct.setCaptureSource(inputStream);                               
            ct.set_RetrievalName(fileName);  
            if (mimeType != null)
            	ct.set_ContentType(mimeType);
            // Add the ContentTransfer to a ContentElementList, and then set
            // the checked-out document's content elements to the list.
            ContentElementList cel = Factory.ContentElement.createList();
            cel.add(ct);
            checkedOutDoc.set_ContentElements(cel);
            // Content is checked in first; the properties from criterias are applied afterwards,
            // and for a transfer-only request the later save with NO_REFRESH stores them.
            checkedOutDoc.checkin(autoClassify, checkinType);

			// update properties from the incoming request
            ArrayList<Document> hits = null;
            
            if (checkin) {
				try {
					P8Util.setProperties(request, checkedOutDoc,
							criteriasJsonArray, classDescription,
							P8Util.ModifyType.CHECKIN);

					// The reservation and its annotations are committed together in one batch with
					// REFRESH, so the document's properties and annotations are updated in a
					// single call.
					UpdatingBatch ub = UpdatingBatch
							.createUpdatingBatchInstance(connection.getDomain(),
									RefreshMode.REFRESH);
					ub.add(checkedOutDoc, null);
					addAnnotationsToBatch(request, connection, ub, checkedOutDoc,
							serverName);

					ub.updateBatch();

					hits = new ArrayList<Document>(1);
					// The original document is refreshed and returned when it stays checked out,
					// or for a minor check-in on a document that already has a major version;
					// otherwise the new version is returned and mapped to the request's docid so
					// the client can replace its entry.
					if (keepCheckedOut
							|| (checkinType == CheckinType.MINOR_VERSION && doc
									.get_MajorVersionNumber().intValue() > 0)) {
						// do not remove the checked out filter
						// also if we do a minor version check in which
						//	is not the first major version
						searchResultsMediator.setShowCheckoutIfReservation(true);
						doc.refresh();

						hits.add(doc);
					} else {
						// we remove the checked out table entry
						HashMap<String, String> updatedDocIds = new HashMap<String, String>(1);
						updatedDocIds.put(
								P8Util.getDocId(checkedOutDoc.getObjectReference()),
								pid);
						searchResultsMediator.setUpdatedDocIds(updatedDocIds);
							
						hits.add(checkedOutDoc);
					}
				} catch (EngineRuntimeException e) {
					// For a missing required value, the property name is taken from the message:
					// for text such as "... property Title is required", the part after "property
					// " is "Title is required" and the first word, "Title", is looked up for its
					// display name.
					if (e.getExceptionCode() == ExceptionCode.E_REQUIRED_VALUE_ABSENT) {
						String message = e.getMessage();
						String temp = "property";
						// skip the word and the space after it
						String propertyMessage = message.substring(message.lastIndexOf(temp) + temp.length() + 1);

						if (propertyMessage != null) {
							String symbolicName = propertyMessage.substring(0, propertyMessage.indexOf(" "));
							PropertyDescription pd = P8Util.getPropertyDescription(classDescription, symbolicName);
							if (pd != null) {
								searchResultsMediator.addError("additem.error.document.requiredattribute", pd.get_DisplayName());
							}
						}
					}

					throw e;
				}
				P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
				searchResultsBean.setHits(hits);
				searchResultsMediator.setSearchResultsBean(searchResultsBean);
				searchResultsMediator.addMessage("checkinDocument.success");
            }
            else {
            	//File Transfer Only
            	//Save the file without refresh
            	checkedOutDoc.save(RefreshMode.NO_REFRESH);
            }
			
        } catch (Exception e) {
        	// logFDC is a no-op in this class, so the error log entry is the only record; a
        	// generic failure message is added only when no earlier step added an error.
        	logFDC(request, response, null, methodName);
            Logger.logError(this, methodName, request, e);
			if (mediator.getErrors() != null && !mediator.getErrors().isEmpty()) {
				// we have already added an error, keep it
			}
			else {
				mediator.addError("checkin.error.failed");
			}
        } finally {
        	// Streams are closed and the map entry removed on every path, including early returns,
        	// so the cleanup timer never sees a finished upload.
        	if (inputStream != null){
        		inputStream.close();
        	}
        	if (faststartInputStream != null){
        		faststartInputStream.close();
        	}
        	
        	if (destinationRoot != null){
        		growingFileInputstreamMap.remove(destinationRoot);
        	}
        	
            // State 3 is written only on paths that did not exit early, including failures caught
            // above; an error while writing it is logged and not rethrown.
            if (serverName != null && !earlyExit)
			{
                try {
                    RepositoryConfig sourceRepositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, serverName);
                    if ( sourceRepositoryConfig.getStatusDocUploading())
                    {
                        P8Util.updateIntProperty(request,className,pid,"ClbDocumentState",3);     
                    }
                }
                catch (Exception e) {
                    Logger.logError(this, methodName, request, e);
                }
			}   

        	if (this.getActionForm() != null) {
    			cleanupForm(getActionForm());
    		}
        	
			// Early exits have already written the response, so writing here again would produce a
			// second body.
			if (!earlyExit) {
				writeJSONMediator(request, response);
			}
        }
	}

	/**
	 * Every request is accepted here; the relative-path check in executeAction is the validation
	 * performed.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// should always pass
		return true;
	}

	/**
	 * Overridden to do nothing, so the call in executeAction's catch block records no extra
	 * diagnostics.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// no-op
	}

    /**
     * Updates the sensitive content value of the document and of its checked out version.
     * 
     * @param request
     * @param doc
     * @param checkedOutDoc
     */
    protected void updateSensitiveContent(HttpServletRequest request, Document doc, Document checkedOutDoc) {
        // Each document is saved only when the helper reports a changed value; the original or
        // released version is handled before the checked-out version, and the second helper call
        // is also given the original document.
        String methodName = "updateSensitiveContent";
        Logger.logEntry(this, methodName, request);

        // update sensitive content value on original or released version
        if (P8AnnotationUtil.updateSensitiveContentValueForReview(doc)) {
            Logger.logDebug(this, methodName, request, "Update SensitiveContent value of document");
            doc.save(RefreshMode.NO_REFRESH);
        }
        
        // update sensitive content value on the checked out version
        if (P8AnnotationUtil.updateSensitiveContentValueForReview(checkedOutDoc, doc)) {
            Logger.logDebug(this, methodName, request, "Update SensitiveContent value of checked out document");            
            checkedOutDoc.save(RefreshMode.NO_REFRESH);
        }

        Logger.logExit(this, methodName, request);
    }

}
