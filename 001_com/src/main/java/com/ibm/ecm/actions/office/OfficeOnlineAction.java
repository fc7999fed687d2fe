/*
 * Serves as the shared base for Office Online file requests: execute resolves the file id from a
 * header or the request path, stores it with the message resources in instance fields, then hands
 * off to the subclass's executeAction, turning any exception into an error status and an
 * X-WOPI-ServerError header. Subclasses obtain a repository connection through getCMConnection or
 * getP8Connection, which read user credentials from the access_token request parameter and log on
 * either through a JAAS single sign-on login or with a user id and password. Static helpers write
 * the WOPI version and lock headers and store uploaded content into CM items, choosing which part
 * receives it.
 */
package com.ibm.ecm.actions.office;

import com.filenet.api.core.Document;
import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.actions.office.sso.OfficeOnlineCallbackHandler;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.jaxrs.action.ActionForm;
import com.ibm.ecm.jaxrs.upload.FormFile;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.cm.CMLogonMediator;
import com.ibm.ecm.mediator.p8.P8LogonMediator;
import com.ibm.ecm.registrant.LocalRegistry;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.struts.actions.authentication.ContainerLogonAction;
import com.ibm.ecm.struts.actions.cm.CMLogonAction;
import com.ibm.ecm.struts.actions.p8.P8LogonAction;
import com.ibm.ecm.util.JSONWebTokenUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cm.CMEditServiceUtil;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.ecm.util.office.OfficeOnlineException;
import com.ibm.ecm.util.office.OfficeOnlineFileId;
import com.ibm.ecm.util.office.OfficeOnlineUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.ecm.util.viewone.ViewoneUtil;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKLobICM;
import com.ibm.mm.sdk.common.DKMimeTypeDefICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKParts;
import com.ibm.mm.sdk.common.DKSequentialIterator;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for office online actions.
 *
 */
@SuppressWarnings({"restriction", "deprecation"})
public abstract class OfficeOnlineAction {

	// Pattern for the major.minor part of X-WOPI-ItemVersion; for example major 3 and minor 0
	// format to 3.0.
	static final protected String VERSION_NUMBER_FORMATTER = "{0}.{1}";

    // Set by execute on each call, before executeAction runs, so subclasses can rely on it only
    // from within executeAction.
    protected MessageResources resources;
    // Assigned from the X-WOPI-CUSTOM-DocumentId header or the path before executeAction runs;
    // both connection methods read the repository id from it.
    protected OfficeOnlineFileId fileId;

    /**
     * Indicates whether the local registry is enabled, in which case requests are proxied.
     */
	public boolean isProxied() {
		return LocalRegistry.getInstance().isEnabled();
	}
	
	// Returns a CM connection for the repository in fileId, logging on first when needed. With an
	// sso flag in the token credentials it always runs a fresh JAAS login and creates a connection
	// from the resulting subject; otherwise it reuses a connection already held for the request
	// and logs on with user id and password only when none exists. Ending without a connection is
	// reported as 404 User unauthorized.
	protected CMConnection getCMConnection(HttpServletRequest request,
			HttpServletResponse response, MessageResources resources,
			OfficeOnlineFileId fileId) throws Exception {

		final String methodName = "getCMConnection";
		Logger.logEntry(this, methodName, request);

		// The token carries the user's credentials; its name and password entries are passed
		// through JSONWebTokenUtil.decrypt before use.
		String access_token = request.getParameter("access_token");

		HashMap<String, String> hm = JSONWebTokenUtil.RetrieveUserCredential(access_token, null);
		String userId = hm.get("name");
		userId = JSONWebTokenUtil.decrypt(userId);

        // The password stays empty when the token has no password entry, so password.getBytes in
        // the single sign-on branch never sees null.
        String password = "";
        if(hm.get("password") != null) {
            password = hm.get("password");
            password = JSONWebTokenUtil.decrypt(password);
        }

        // Only the value sso, in any letter case, selects the single sign-on branch; a missing or
        // different value falls through to the password logon.
        String isSSO = null;
        if(hm.get("sso") != null) {
            isSSO = hm.get("sso");
        }
		
        CMLogonAction cmLogonAction = new CMLogonAction();
        
        if(isSSO != null && isSSO.equalsIgnoreCase("sso")){
        	
    		Subject subject;
    		try {
  			  OfficeOnlineCallbackHandler callbackHandler = new OfficeOnlineCallbackHandler(userId, password.getBytes(), access_token, request);
  			  // The JAAS configuration entry named ooLoginModule authenticates through the
  			  // callback handler; a LoginException is logged and rethrown as a 404
  			  // OfficeOnlineException, which execute turns into the response status.
  			  LoginContext lc = new LoginContext("ooLoginModule", callbackHandler);
  			  lc.login();
  			  subject = lc.getSubject();
  			} catch (LoginException le) {
  				Logger.logError(this, methodName, request, le);
   			    System.err.println("authentication unsuccessful: " + le.getMessage());
   			    throw new OfficeOnlineException(HttpServletResponse.SC_NOT_FOUND, "Single sign-on authentication failed");
   			}
    		
            // The request is marked before createCMConnection runs, and the logon is given the
            // JAAS subject with a null password.
            request.setAttribute("OOSCMSSO", "true");
            cmLogonAction.setSubject(subject);
            
            cmLogonAction.createCMConnection(request,
    				response, userId, null, new CMLogonMediator(request, resources, request.getLocale()), fileId.getRepositoryId());

    		// createCMConnection does not return the connection, so it is read back through
    		// CMUtil.getConnection; null means the logon did not succeed.
    		CMConnection connection = CMUtil.getConnection(request, fileId.getRepositoryId());
    		if (connection == null) {
    			Logger.logDebug(this, methodName, request, "Cannot connect to the cm repository.");
    			throw new OfficeOnlineException(HttpServletResponse.SC_NOT_FOUND, "User unauthorized");
    		}
    		else
    		{
    			return connection;
    		}
			
			
        }else{

    		// Reuses an existing connection for this repository, so the password logon runs only
    		// when the request has none yet.
    		CMConnection connection = CMUtil.getConnection(request, fileId.getRepositoryId());
    		if (connection == null) {
    			cmLogonAction.createCMConnection(request,
    				response, userId, password, new CMLogonMediator(request, resources, request.getLocale()), fileId.getRepositoryId());

    			connection = CMUtil.getConnection(request, fileId.getRepositoryId());
    			if (connection == null) {
    				Logger.logDebug(this, methodName, request, "Cannot connect to the repository.");
    				throw new OfficeOnlineException(HttpServletResponse.SC_NOT_FOUND, "User unauthorized");
    			}
    		}
    		return connection;

        }

	}
	

	// Same credential flow as getCMConnection, but for P8. When proxied it returns whatever P8Util
	// already holds for the repository without reading the token. The single sign-on branch logs
	// on with the navigator stanza and the JAAS subject; the password branch passes a null stanza
	// and subject and logs on only when no connection exists.
	protected P8Connection getP8Connection(HttpServletRequest request, HttpServletResponse response, MessageResources resources, OfficeOnlineFileId fileId) throws Exception
	{	
		final String methodName = "getP8Connection";
		Logger.logEntry(this, methodName, request);
		if (isProxied()) {
			return P8Util.getConnection(request, fileId.getRepositoryId());
		}

		String access_token = request.getParameter("access_token");

		HashMap<String, String> hm = JSONWebTokenUtil.RetrieveUserCredential(access_token, null);
		String userId = hm.get("name");
		userId = JSONWebTokenUtil.decrypt(userId);
		
        String password = "";
        if(hm.get("password") != null) {
            password = hm.get("password");
            password = JSONWebTokenUtil.decrypt(password);
        }
        
        String isSSO = null;
        if(hm.get("sso") != null) {
            isSSO = hm.get("sso");
        }
		
		// Repository settings from the navigator configuration, needed by both logon branches
		// below.
		RepositoryConfig repoConfig = Config.getRepositoryConfig("navigator", fileId.getRepositoryId());
		P8LogonAction p8LogonAction = new P8LogonAction();
		
        if(isSSO != null && isSSO.equalsIgnoreCase("sso")){
        
        	
    		Subject subject;
    			try {
      			  OfficeOnlineCallbackHandler callbackHandler = new OfficeOnlineCallbackHandler(userId, password.getBytes(), access_token, request);
      			  LoginContext lc = new LoginContext("ooLoginModule", callbackHandler);
      			  lc.login();
      			  subject = lc.getSubject();
      			} catch (LoginException le) {
      				 Logger.logError(this, methodName, request, le);
       			     System.err.println("authentication unsuccessful: " + le.getMessage());
       			     throw new OfficeOnlineException(HttpServletResponse.SC_NOT_FOUND, "Single sign-on authentication failed");
       			}
    		
    		
        	 p8LogonAction.createP8Connection(request, response, new P8LogonMediator(request, resources, request.getLocale()), userId, null, ContainerLogonAction.NAVIGATOR_STANZA, repoConfig, subject);
        	 return P8Util.getConnection(request, fileId.getRepositoryId());

        }else{

      		P8Connection connection = P8Util.getConnection(request, fileId.getRepositoryId());
       		if (connection == null) {
    			p8LogonAction.createP8Connection(request, response, new P8LogonMediator(request, resources, request.getLocale()), userId, password, null, repoConfig, null);
                connection = P8Util.getConnection(request, fileId.getRepositoryId());
    			if (connection == null) {
    				Logger.logDebug(this, methodName, request, "Cannot connect to the repository.");
    				throw new OfficeOnlineException(HttpServletResponse.SC_NOT_FOUND, "User unauthorized");
    			}
    		}
    		connection.getCEConnection(); // puts the connection's subject on the thread for the calls that follow
    		return connection;
        
        }
	}
	
	/**
	 * Determines the file Id, either from the X-WOPI-CUSTOM-DocumentId header when
	 * proxied or from the request URI (expected pattern: /files/{id}), then runs the action.
	 */
	public void execute(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "execute";
		Logger.logEntry(this, methodName, request);

		try {
			
		    resources = MessageResources.getGlobalMessageResources(request);
		    // Both branches set fileId before executeAction, which depends on it.
		    if (isProxied()) {
		    	fileId= new OfficeOnlineFileId(request.getHeader("X-WOPI-CUSTOM-DocumentId"));
		    } else {		    
		    	// The proof key is checked only for direct requests; proxied requests take the id
		    	// from the header instead.
		    	OfficeOnlineUtil.verifyProofKey(request);
				String pathInfo = request.getPathInfo();
				// A leading slash makes the first element empty: /files/abc/contents splits into
				// "", files, abc, contents, so the id is element 2. A null path info throws here
				// and ends up as a 500.
				String[] pathParts = pathInfo.split("/");
	
				// /files or /files/ yields fewer than three elements, and /files//x gives an empty
				// element 2; both become 404 Invalid file id.
				if (pathParts.length < 3 || pathParts[2].isEmpty()) {
					throw new OfficeOnlineException(HttpServletResponse.SC_NOT_FOUND, "Invalid file id");
				}		
				String fileIdParm = pathParts[2];
				fileId = new OfficeOnlineFileId(fileIdParm);
		    }
		    executeAction(request, response);
		} catch (OfficeOnlineException ooex) {		    
			// Errors are never rethrown: an OfficeOnlineException supplies its own status,
			// anything else becomes 500, and in both cases the message goes back in
			// X-WOPI-ServerError.
			response.setStatus(ooex.getStatusCode());
			response.setHeader("X-WOPI-ServerError", ooex.getLocalizedMessage());
			Logger.logError(this, methodName, request, ooex);
		} catch (Exception ex) {
		    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setHeader("X-WOPI-ServerError", ex.getLocalizedMessage());
			Logger.logError(this, methodName, request, ex);
		}

		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Execute action 
	 */
	abstract protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	// Returns the uploaded file of a FileUploadActionForm, falling back to the first non-null file
	// element of the multipart handler; returns null for a null form or when neither source has a
	// file. A form of any other type throws ClassCastException at the cast.
	protected static FormFile getFormFile(ActionForm form) {
		FormFile formFile = null;
		
		if (form != null) {
			formFile = ((FileUploadActionForm)form).getUploadFile();
			if (formFile == null) {
				if (form.getMultipartRequestHandler() != null) {
					Iterator fileElements = form.getMultipartRequestHandler().getFileElements().values().iterator();
					// only get the first file
			        while (fileElements.hasNext())
			        {
			        	formFile = (FormFile)fileElements.next();
			        	if ( formFile != null){
			        		break;
			        	}
			        }
				}
			}
		}
			        
		return formFile;
	}
	
	// Writes the value into the data item at the given id; setContent uses it to attach a parts
	// collection to the DDO.
	@SuppressSecurityTrace
	protected static void setDDOData(DKDDO ddo, short id, Object value) throws DKUsageError {
		ddo.setData(id, value);
	}

	@SuppressSecurityTrace
	protected void setDDOProperty(DKDDO ddo, short id, Object value) throws DKUsageError {
		ddo.setProperty(id, value);
	}
	
	// Hands the stream and its length to the LOB as STREAM and LENGTH name-value pairs; bNewPart
	// chooses between setting them as the add location or the update location. Does nothing for a
	// null LOB.
	private static void setDataStream(DKLobICM _xdoObj, InputStream data, long length, boolean bNewPart) throws Exception
	   {
	       if ( _xdoObj != null )
	       {
	           DKNVPair[] dknv = new DKNVPair[2];

	           dknv[0] = new DKNVPair("STREAM", data);
	           dknv[1] = new DKNVPair("LENGTH", new Long(length));

	          if (bNewPart)
	          {
	              _xdoObj.setAddLocation(dknv);
	          }
	          else
	          {
	              _xdoObj.setUpdateLocation(dknv);
	          }
	       }
	   }
	
	/**
	 * Sets the X-WOPI-ItemVersion header in the response with the document's 
	 * major and minor version numbers. If the time stamp is non-zero, that
	 * is appending to the end of the version number.
	 * 
	 * @param response the response.
	 * @param document the document to get the version numbers from.
	 * @param ts the time stamp, or zero.
	 * @return the version number string.
	 */
	public static String setVersionNumberHeader(HttpServletResponse response, Document document, long ts) {
		// For example major 2 and minor 1 with ts 0 give 2.1, and with ts 1700 give 2.1.1700; a
		// negative ts is ignored like zero.
		String versionNumber = MessageFormat.format(VERSION_NUMBER_FORMATTER,
				Integer.toString(document.get_MajorVersionNumber()),
				Integer.toString(document.get_MinorVersionNumber()));
		if (ts > 0) versionNumber += ("." + ts);
		response.setHeader("X-WOPI-ItemVersion", versionNumber);
		return versionNumber;
	}
	
	/**
	 * Sets the X-WOPI-Lock header in the response with the given lock string.
	 * 
	 * @param response the response.
	 * @param currentLock the lock string, or null.
	 */
	public static void setLockHeader(HttpServletResponse response, String currentLock) {
		// A null lock is sent as an empty header value; the header is always set.
		response.setHeader("X-WOPI-Lock", currentLock != null ? currentLock : "");
	}

	// Writes new content into a CM item and returns the stream it used. The mime type falls back
	// from the argument to the mimetype parameter and then to redaction content; the file name
	// from the argument to parm_part_filename. When no stream or a zero length is passed, it takes
	// the redaction temp file, then a contentSourceInputStream request attribute, then the
	// uploaded form file, then the raw request body. Classification 2 item types store content in
	// a part, classification 1 LOB items hold it directly, and any other classification gets no
	// content.
	public static InputStream setContent(HttpServletRequest request, DKDDO ddo, DKDatastoreICM ds,
			DKItemTypeDefICM itemTypeDef, ActionForm form, boolean newDocument, boolean createNewVersion, 
			String partMimeType, String partFileName, InputStream is, long contentLen)
			throws Exception {
			final String methodName = "setContent";
			
	        File contentTempFile=null;
	        try {
	        // Redaction content is read only when the redactioncontent parameter is present, and
	        // is copied to a temp file that the finally block deletes.
	        ViewoneUtil.RedactionContentInfo daejaContentInfo = request.getParameter("redactioncontent") == null ? null : ViewoneUtil.retrieveRedactionContent(request, request.getParameter("redactioncontent"));
	        if (daejaContentInfo != null) {
	            contentTempFile=CMEditServiceUtil.retrieveRedactionContentToTempFile(daejaContentInfo.getInputStream());              
	        }
	        if (partMimeType == null) {
	            partMimeType = request.getParameter("mimetype");
	            if (daejaContentInfo != null && partMimeType == null){
	                partMimeType = daejaContentInfo.getMimeType();
	            }
	        }
	        DKMimeTypeDefICM mimeTypeDef = null;
	        FormFile ff = null;
	        // A redaction temp file takes priority, so the form file is looked up only when there
	        // is none.
	        if (contentTempFile == null && form != null) {
	            ff = getFormFile(form);
	        }
	        
	        if (partFileName == null) {
	            String partFilePath = request.getParameter("parm_part_filename");
	            // for redaction content, replace the file name extension
	            // with the one mapped from the mime type
	            if (daejaContentInfo != null && partFilePath != null) {
	                // Example: with path scan.tif and an extension pdf mapped from the mime type,
	                // the name becomes scan.pdf, and a path without a dot just gets .pdf appended;
	                // a leading dot in the extension is not doubled. If no extension is mapped,
	                // the name stays null.
	                if (partMimeType != null) {
	                    String ext = MimeTypeUtil.getExtFromMimeType(partMimeType);
	                    if (ext!=null && ext.length()>0) {
	                        int index = partFilePath.lastIndexOf(".");
	                        if (index != -1) {
	                            partFileName = partFilePath.substring(0, index)
	                                            + (ext.startsWith(".") ? ext : "."+ext);
	                        } else {
	                            partFileName = partFilePath
	                                            + (ext.startsWith(".") ? ext : "."+ext);
	                        }
	                    }
	                } else {
	                    partFileName = partFilePath;
	                }
	            } 
	            else {
	            	// Without redaction content the name comes from Util.getFileNameFromPath
	            	// applied to the parameter path.
	            	partFileName = Util.getFileNameFromPath(request, partFilePath);
	            }
	        }
	        
	        // A zero length is treated like a missing stream, so a caller's stream passed with
	        // length 0 is replaced by one of the sources below.
	        if (is == null || contentLen == 0){
	            if (contentTempFile != null) {
	                contentLen = contentTempFile.length();
	                is = new FileInputStream(contentTempFile);
	            } else {
	                is = (InputStream)request.getAttribute("contentSourceInputStream");
	                if(is != null){
	                // The size attribute is read as a Double; when it is absent, the length passed
	                // in is kept.
	                Double sourceSize = (Double)request.getAttribute("contentSourceInputStreamSize");
	                if(sourceSize != null) contentLen = sourceSize.longValue();
	                } else if (ff != null) {
	                    is = ff.getInputStream();
	                    contentLen = ff.getFileSize();
	                } else {
	                    is = request.getInputStream();
	                    // getContentLength returns -1 when the length is unknown, and that value
	                    // is passed on as the stream length.
	                    contentLen = request.getContentLength();
	                }
	            }
	        }
	        boolean newPart = false;
	        // document model item type: content is stored in parts
	        if(itemTypeDef.getClassification() == 2)
	        {	        	        	
	            DKParts partColl = null;
	            DKLobICM contentXdo = null;
	            // dataId returns 0 when the item has no DKParts attribute yet; one is then added
	            // with its type property and an empty parts collection. An attribute that exists
	            // but holds null also gets a fresh collection.
	            short data_id = ddo.dataId("ATTR", "DKParts");
	            if (data_id == 0) {
	                data_id = ddo.addData("ATTR", "DKParts");
	                ddo.addDataProperty(data_id, "type", new Short((short)1073));
	                partColl = new DKParts();
	                setDDOData(ddo, data_id, partColl);
	            } else {
	                partColl = (DKParts)ddo.getData(data_id);
	                if (partColl == null) {
	                    partColl = new DKParts();
	                    setDDOData(ddo, data_id, partColl);
	                }
	            }
	            // Parts of this type are preferred, and it is the type created when the collection
	            // is empty.
	            String partType = "ICMBASE";
	            
	            if (partColl.cardinality() > 0){
	            	
		                // For each type the loop keeps the last matching part, except the custom
		                // base part, where only the first one with semantic-type 128 is kept.
		                DKLobICM expectedPart = null;
		                DKLobICM firstPart = null;
		                DKLobICM icmbasePart = null;
		                DKLobICM icmbasetextPart = null;
		                DKLobICM icmbasecsPart = null;
		                DKLobICM icmbasetextcsPart = null;
		                DKLobICM firstCustomBasePart = null;

		                DKSequentialIterator seqIterator = (DKSequentialIterator)partColl.createIterator();

		                while (seqIterator.more())
		                {
		                	DKLobICM partXdo = (DKLobICM)seqIterator.next();
		                    String objectType = partXdo.getObjectType();

		                    if (firstPart == null)
		                    {
		                        // find the first part
		                        firstPart = partXdo;
		                    }

		                    // Since partType is ICMBASE here, expectedPart matches the same parts
		                    // as icmbasePart.
		                    if (objectType.equalsIgnoreCase(partType))
		                    {
		                        // find the expected type (default ICMBASE)
		                        expectedPart = partXdo;
		                    }

		                    if (objectType.equalsIgnoreCase("ICMBASE"))
		                    {
		                        icmbasePart = partXdo;
		                    }
		                    else if (objectType.equalsIgnoreCase("ICMBASETEXT"))
		                    {
		                        icmbasetextPart = partXdo;
		                    }
		                    else if (objectType.equalsIgnoreCase("ICMBASECS"))
		                    {
		                        icmbasecsPart = partXdo;
		                    }
		                    else if (objectType.equalsIgnoreCase("ICMBASETEXTCS"))
		                    {
		                        icmbasetextcsPart = partXdo;
		                    }
		                    else if (!objectType.startsWith("ICM") && firstCustomBasePart == null)
		                    {
		                        // find the first Custom Base part
		                        Integer semanticType=null;
		                        short propID = partXdo.propertyId("semantic-type");
		                        if (propID != 0)
		                        {
		                            Object obj = partXdo.getProperty(propID);
		                            semanticType = (Integer)obj;
		                        }
		                        if (semanticType != null && semanticType.intValue() == 128)
		                        {
		                            firstCustomBasePart = partXdo;
		                        }
		                    }
		                }
		                // Priority: expected type, then ICMBASE, ICMBASETEXT, ICMBASECS,
		                // ICMBASETEXTCS, the first custom base part, and finally the first part of
		                // any type, so a non-empty collection always yields a part.
		                if (expectedPart != null)
		                {
		                    // if the expected part type exists use the expected part
		                    contentXdo = expectedPart;
		                }
		                else if (icmbasePart != null)
		                {
		                    contentXdo = icmbasePart;
		                }
		                else if (icmbasetextPart != null)
		                {
		                    contentXdo = icmbasetextPart;
		                }
		                else if (icmbasecsPart != null)
		                {
		                    contentXdo = icmbasecsPart;
		                }
		                else if (icmbasetextcsPart != null)
		                {
		                    contentXdo = icmbasetextcsPart;
		                }
		                else if (firstCustomBasePart != null)
		                {
		                    // if there is any Custom Base, then use it as the update part
		                    contentXdo = firstCustomBasePart;
		                }
		                else if (firstPart != null)
		                {
		                    // use first
		                    contentXdo = firstPart;
		                }
	        }

	        // Null is reached only for an empty collection; a new ICMBASE part is created,
	        // numbered cardinality plus one, which is 1 here, and written through the add
	        // location.
	        if (contentXdo == null) {
	            contentXdo = (DKLobICM)ds.createDDO(partType, 128);
	            contentXdo.setPartNumber(partColl.cardinality() + 1);
	            partColl.addElement(contentXdo);
	            newPart = true;
	        }
	        
	        if (partMimeType != null)
	        {
	            contentXdo.setMimeType(partMimeType);
	        }
	        if (partFileName != null) {
	            contentXdo.setOrgFileName(partFileName);
	        }
	        
	        // A new version is requested only for an existing part; a new part is added without
	        // it.
	        if (createNewVersion) {
	            if (!newPart) {
	              contentXdo.setNewVersion(true);
	            }
	        }
	         
	        setDataStream(contentXdo, is, contentLen, newPart);
	       }            
	        // resource item type: the item itself holds the content
	        else if (itemTypeDef.getClassification() == 1 && ddo instanceof DKLobICM)
	        {	        	
	            // For a resource item, newDocument decides between the add and update location,
	            // and the mime type and file name are set on the item itself.
	            setDataStream((DKLobICM)ddo, is, contentLen, newDocument);
	            if (partMimeType != null) {
	                ((DKLobICM)ddo).setMimeType(partMimeType);
	            }
	            if (partFileName != null) {
	                ((DKLobICM)ddo).setOrgFileName(partFileName);
	            }
	        }
	            
	        
		} finally {
			  // Runs whether writing succeeded or failed.
			  if (contentTempFile!=null) {
	                contentTempFile.delete(); // as the temp file is immediately no more needed.
	            }
		}
		
		// Returns whichever stream was chosen above, or the caller's own stream when one with a
		// non-zero length was passed.
		return is;
    }
}
