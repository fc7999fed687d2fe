/*
 * Handles a send request by reading the sender's credentials from the session and the package
 * details from the request, then driving a sequence of CMIS AtomPub calls over HTTP Basic
 * authentication against the remote server. The package folder is created first, because its
 * object id is the parent for every file. Each document is then fetched from the repository and
 * goes through three steps: create a file entry, stream its bytes, and mark it COMPLETED. The
 * package is completed with the recipient list only if every file succeeded. Any exception in that
 * sequence becomes one generic error message, and the JSON reply always carries a "sent" flag.
 */
package com.ibm.ecm.extension.quickfile;

import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.json.JSONMessage;
import com.ibm.ecm.json.JSONResponse;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Provides a Plugin Service that performs the send action
 * for QuickFile.
 * 
 */
public class SendService extends PluginService {

    /**
     * Compared with the document's content size in bytes: 5*1024*1024 = 5,242,880. A larger
     * document ends the upload loop, and the package is then never completed.
     */
    static final int MAX_FILE_SIZE = 5*1024*1024;	// Maximum file size of 5MB
    /**
     * Measured in Java chars of the message parameter, so 1000 passes and 1001 is rejected before
     * any network call.
     */
    static final int MAX_MESSAGE_SIZE = 1000;
    /**
     * Passed to setChunkedStreamingMode, so file bodies go out with chunked transfer encoding in
     * 40,960-byte chunks and no total length is needed.
     */
    static final int TRANSFER_CHUNK_SIZE = 40*1024;	// Upload in 40K chunks

    /**
     * Size of the read buffer in uploadData: each read copies at most 40,960 bytes from the
     * document stream.
     */
    static final int QF_BUFFER_SIZE = 40*1024;

    /**
     * Placeholders are {0} the package name (title and cmis:name), {1} the sender in the parent
     * path, {2} the recipient objects inside JSON brackets, {3} the message, {4} the expiry in
     * days and {5} the sender notification flag.
     */
    static final String FMT_CREATE_PKG = 
    		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
    		"<atom:entry xmlns:atom=\"http://www.w3.org/2005/Atom\" "+
    				"xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\" "+
    				"xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\">"+
    		"<atom:id>urn:uuid:00000000-0000-0000-0000-00000000000</atom:id><atom:title>{0}</atom:title>"+
    		"<cmisra:object xmlns:ns3=\"http://docs.oasis-open.org/ns/cmis/messaging/200908/\">"+
    		"<cmis:properties>"+
    			"<cmis:propertyString propertyDefinitionId=\"cmis:name\">"+
    			"<cmis:value>{0}</cmis:value></cmis:propertyString>"+
    			"<cmis:propertyId propertyDefinitionId=\"cmis:baseTypeId\">"+
    			"<cmis:value>cmis:folder</cmis:value>"+
    			"</cmis:propertyId>"+
    			"<cmis:propertyId propertyDefinitionId=\"cmis:objectTypeId\">"+
    			"<cmis:value>ibmmft:package</cmis:value>"+
    			"</cmis:propertyId>"+
    			"<cmis:propertyId propertyDefinitionId=\"cmis:parentId\">"+
    			"<cmis:value>/Sent/{1}/Package</cmis:value>"+
    			"</cmis:propertyId>"+
    			"<cmis:propertyString propertyDefinitionId=\"ibmmft:pkg.expiry.value\">"+
    			"<cmis:value>{4}</cmis:value>"+
    			"</cmis:propertyString>"+
    			"<cmis:propertyString propertyDefinitionId=\"ibmmft:pkg.expiry.unit\">"+
    			"<cmis:value>days</cmis:value>"+
    			"</cmis:propertyString>"+
    			"<cmis:propertyBoolean propertyDefinitionId=\"ibmmft:pkg.notify.sender\">"+
    			"<cmis:value>{5}</cmis:value>"+
    			"</cmis:propertyBoolean>"+
    			"<cmis:propertyString propertyDefinitionId=\"ibmmft:pkg.message\">"+
    			"<cmis:value>{3}</cmis:value>"+
    			"</cmis:propertyString>"+
    			"<cmis:propertyString propertyDefinitionId=\"ibmmft:pkg.recipient.list\">"+
    			"<cmis:value>[{2}]</cmis:value>"+
    			"</cmis:propertyString>"+
    		"</cmis:properties>"+
    	"</cmisra:object>"+
    	"</atom:entry>";

    /**
     * Sent by PUT to the package entry as the final step; {0} carries the same recipient objects
     * again, under ibmmft:pkg.new.recipients.
     */
    static final String FMT_COMPLETE_PKG = 
    		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
    		"<atom:entry xmlns:atom=\"http://www.w3.org/2005/Atom\" "+
    				"xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\" "+
    				"xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\">"+
    		"<cmisra:object xmlns:ns3=\"http://docs.oasis-open.org/ns/cmis/messaging/200908/\">"+
    		"<cmis:properties>"+
    		"<cmis:propertyString propertyDefinitionId=\"ibmmft:pkg.new.recipients\">"+
            "<cmis:value>[{0}]</cmis:value>"+
            "</cmis:propertyString>"+
    		"</cmis:properties>"+
    		"</cmisra:object></atom:entry>";
    
    /**
     * Creates an ibmmft:TransferSummary document named {0} with no content; its bytes are uploaded
     * afterwards to the returned object id.
     */
    static final String FMT_NEW_FILE = 
    		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
    		"<atom:entry xmlns:atom=\"http://www.w3.org/2005/Atom\" "+
    				"xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\" "+
    				"xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\">"+
    		"<atom:id>urn:uuid:00000000-0000-0000-0000-00000000000</atom:id>"+
    		"<atom:title>{0}</atom:title>"+
    		"<cmisra:object xmlns:ns3=\"http://docs.oasis-open.org/ns/cmis/messaging/200908/\">"+
    		"<cmis:properties><cmis:propertyString propertyDefinitionId=\"cmis:name\">"+
            "<cmis:value>{0}</cmis:value></cmis:propertyString>"+
            "<cmis:propertyId propertyDefinitionId=\"cmis:baseTypeId\">"+
            "<cmis:value>cmis:document</cmis:value>"+
            "</cmis:propertyId>"+
            "<cmis:propertyId propertyDefinitionId=\"cmis:objectTypeId\">"+
            "<cmis:value>ibmmft:TransferSummary</cmis:value>"+
            "</cmis:propertyId>"+
            "</cmis:properties>"+
            "</cmisra:object></atom:entry>";

    /**
     * Sets ibmmft:document.state to COMPLETED on a file entry, and is sent only after its content
     * upload returned 200 or 201.
     */
    static final String FMT_COMPLETED_FILE = 
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
            "<atom:entry xmlns:atom=\"http://www.w3.org/2005/Atom\" "+
            "xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\" "+
            "xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\">"+
            "<atom:id>urn:uuid:00000000-0000-0000-0000-00000000000</atom:id>"+
            "<atom:title>{0}</atom:title>"+
            "<cmisra:object xmlns:ns3=\"http://docs.oasis-open.org/ns/cmis/messaging/200908/\">"+
            "<cmis:properties><cmis:propertyString propertyDefinitionId=\"cmis:name\">"+
            "<cmis:value>{0}</cmis:value></cmis:propertyString>"+
            "<cmis:propertyString propertyDefinitionId=\"ibmmft:document.state\">"+
            "<cmis:value>COMPLETED</cmis:value>"+
            "</cmis:propertyString>"+
            "</cmis:properties>"+
            "</cmisra:object></atom:entry>";

    
	/**
	 * Default constructor.
	 */
	public SendService() {
		super();
	}

	/**
	 * Identifier this plugin service is registered under; requests naming "send" are routed to
	 * execute.
	 */
	public String getId() {
		return "send";
	}

	/**
	 * Writes a JSON body on every path through the main logic, but a parse failure on expiresin or
	 * ndocs, or a bad ndocs range, throws out before anything is written.
	 */
	public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response) throws Exception {
		callbacks.getLogger().logDebug(this, "execute", "SendService.execute started");
		
		// Get username and password from the session
		String sender = (String)request.getSession().getAttribute("quickfileUsername");
		// Both values come from the session rather than the request; whether a login happened is
		// checked separately through quickfileIsLoggedIn.
		String password = (String)request.getSession().getAttribute("quickfilePassword");
		
		// Get the parameters from the request
		String sendto = request.getParameter("sendto");
		String subject = request.getParameter("subject");
		String message = request.getParameter("message");
		// A missing or non-numeric expiresin makes parseInt throw NumberFormatException.
		int expiresin = Integer.parseInt(request.getParameter("expiresin"));
		// parseBoolean yields false for null or any value other than "true" in any letter case.
		boolean notification = Boolean.parseBoolean(request.getParameter("notification"));
		String repositoryId = request.getParameter("repositoryId");
		String repositoryType = request.getParameter("repositoryType");
		int ndocs = Integer.parseInt(request.getParameter("ndocs"));
		// Each document needs its own docIdN parameter, so ndocs cannot exceed the number of
		// parameter names; with 12 parameters, ndocs=20 is rejected. This also bounds the array
		// size by the request.
		if (ndocs < 0 || ndocs > request.getParameterMap().size()) {
			throw new IllegalArgumentException("ndocs: " + ndocs);
		}
		String[] docIds = new String[ndocs];
		for(int i=0;i<ndocs;i++) {
			// A missing docIdN leaves a null entry, which is passed unchanged to
			// retrieveDocumentContent.
			String docId = request.getParameter("docId"+i);
			docIds[i] = docId;
		}
		
		callbacks.getLogger().logDebug(this, "execute", "sender: " + sender);
		callbacks.getLogger().logDebug(this, "execute", "sendto: " + sendto);
		callbacks.getLogger().logDebug(this, "execute", "subject: " + subject);
		callbacks.getLogger().logDebug(this, "execute", "message: " + message);
		callbacks.getLogger().logDebug(this, "execute", "expiresin: " + expiresin);
		callbacks.getLogger().logDebug(this, "execute", "notification: " + notification);
		callbacks.getLogger().logDebug(this, "execute", "repositoryId: " + repositoryId);
		callbacks.getLogger().logDebug(this, "execute", "repositoryType: " + repositoryType);
		for(int i=0;i<ndocs;i++) {
			callbacks.getLogger().logDebug(this, "execute", "docids["+i+"]: " + docIds[i]);
		}
		
		// Loaded with the plugin's own class loader and the client's locale, so the error texts
		// below are localized.
		ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.ecm.extension.quickfile.nls.messages", //$NON-NLS-1$
				request.getLocale(), this.getClass().getClassLoader());

		JSONResponse responseJSON = new JSONResponse();

		// Controls both the early exit from the upload loop and the final "sent" value.
		boolean failed = false;

		// Check whether we are logged in to the QuickFile server
		Boolean isLoggedIn = (Boolean)request.getSession().getAttribute("quickfileIsLoggedIn");
		// The null test runs first, so unboxing the Boolean cannot throw.
		if ((isLoggedIn != null) && isLoggedIn) {
			// Check the message size
			if ((message != null) && (message.length() > MAX_MESSAGE_SIZE)) {
				callbacks.getLogger().logDebug(this, "execute", "messageTooLong");
				failed = true;
				responseJSON.addErrorMessage(getErrorMessage(bundle, "sendAction.messageTooLong"));
			}
			
			else {
				// Compute the authorization header we will need in the request
				String uidpw = sender + ":" + password;
				// Basic auth value is base64 of "user:password" using the platform default
				// charset; for example "a:b" becomes "YTpi".
				String credentials = DatatypeConverter.printBase64Binary(uidpw.getBytes());
				
				try {
					// create the package
					String packageId = createPackage(callbacks,credentials,subject,sender,sendto,message,expiresin,notification);
	
					// upload the files
					for(int i=0;!failed && i<ndocs;i++){
						// Get the document metadata and contents
						PluginDocumentContent documentContent = 
								callbacks.retrieveDocumentContent(repositoryId, repositoryType, 
										docIds[i], 0, null, null, null, 1, 
										false);
	
						// Check the file length for a valid size
						if (documentContent.getContentSize() > MAX_FILE_SIZE) {
							callbacks.getLogger().logDebug(this, "execute", "fileTooLong["+i+"]");
							failed = true;
							responseJSON.addErrorMessage(getErrorMessage(bundle, "sendAction.documentTooLong"));
						}
	
						else {
							String fileName = documentContent.getFileName();
	
							// Create the file in the above package
							String fileId = createFile(callbacks,credentials,packageId,fileName);
							// uploadFile closes this stream whether or not the upload succeeds.
							InputStream inputStream = documentContent.getInputStream();
							
							// Now upload the file
							uploadFile(callbacks,credentials,fileId,inputStream);
							
							// Commit the file
							commitFile(callbacks,credentials,fileName,fileId);
						}
					}
					
					// Now complete the package
					if(!failed) {
						// Reached only when every document passed the size check and all three
						// file steps.
						completePackage(callbacks,credentials,packageId,sendto);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					failed = true;
					responseJSON.addErrorMessage(getErrorMessage(bundle, "sendAction.errorOther"));
				}
			}
		}
			
		else {
			callbacks.getLogger().logDebug(this, "execute", "notLoggedIn");
			failed = true;
			// Tells the client to prompt for login; "sent" is then false.
			responseJSON.put("needsLogin", true);
		}
		
		// True only when the user is logged in, the message is short enough, every file was
		// uploaded and committed, and the package was completed.
		responseJSON.put("sent", !failed);
		
		// return the JSON response to the browser
		PrintWriter responseWriter = response.getWriter();
		responseWriter.print(responseJSON.toString());

		callbacks.getLogger().logDebug(this, "execute", "SendService.execute completed");
	}
	
	/**
	 * Splits a comma-separated list, trims each part and wraps it as {"ReceiverEmail":"..."}. For
	 * example "a@x, b@y" gives {"ReceiverEmail":"a@x"},{"ReceiverEmail":"b@y"}; the templates add
	 * the brackets. Null or blank input gives "" and so "[]", and "a,,b" yields an entry with an
	 * empty address.
	 */
	private String jsonForRecipients(String recipients){
		StringBuffer lrecipients = new StringBuffer("");
		if(recipients != null && recipients.trim().length() > 0) {
			String[] arecipients = recipients.split(",");
			for(String temp : arecipients) {
				if(lrecipients.length() > 0)
					lrecipients.append(",");
				lrecipients.append("{\"ReceiverEmail\":\""+temp.trim()+"\"}");
			}		
		}
		return lrecipients.toString();
	}
	
	/**
	 * Reads four keys: prefix.id (parsed as int), prefix, prefix.explanation and
	 * prefix.userResponse. A missing key throws MissingResourceException, and because this is also
	 * called inside the catch block, that exception would leave execute.
	 */
	private JSONMessage getErrorMessage(ResourceBundle bundle, String prefix){
		int messageId = Integer.parseInt(bundle.getString(prefix + ".id"));
		String message = bundle.getString(prefix);
		String explanation = bundle.getString(prefix + ".explanation");
		String userResponse = bundle.getString(prefix + ".userResponse");
		JSONMessage jsonMessage = new JSONMessage(messageId, message, explanation, userResponse, null, null);
		return jsonMessage;
	}

	/**
	 * Builds a message with id 0 that carries only the localized text.
	 */
	private JSONMessage getInfoMessage(ResourceBundle bundle, String prefix){
		String message = bundle.getString(prefix);
		JSONMessage jsonMessage = new JSONMessage(0, message, null, null, null, null);
		return jsonMessage;
	}

	/**
	 * Returns the cmis:objectId of the new package folder, taken from the server's Atom reply.
	 */
	private String createPackage(PluginServiceCallbacks callbacks,
								 String credentials,
								 String packageName,
								 String sender,
								 String recipient,
								 String message,
								 int expiresin,
								 boolean notification) throws Exception {
		// Assemble the XML for the atom entries
        String createPkg = 
        		MessageFormat.format(FMT_CREATE_PKG, 
        							StringEscapeUtils.escapeXml(packageName),
        							StringEscapeUtils.escapeXml(sender),
        							StringEscapeUtils.escapeXml(jsonForRecipients(recipient)),
        							StringEscapeUtils.escapeXml(message),
        							expiresin,
        							notification);
				
		// Create the HTTP connection
		String urlString = QuickFileUtils.getQuickFileURL(callbacks) + "/atom/mft/children?id=/Sent/" +sender+ "/Package";
		// Posts as a child of /Sent/<sender>/Package, the same folder that {1} names as the parent
		// in the template.
		HttpURLConnection uc = getURLConnection(urlString,credentials,"POST");
		uc.setDoInput(true);
		uc.setRequestProperty("Content-Type", "application/atom+xml; charset=utf-8");
		uc.setRequestProperty("Content-Length", Integer.toString(createPkg.length()));

		int rc = 0;
		String packageId;

		try {
			OutputStreamWriter osw = new OutputStreamWriter(uc.getOutputStream(), "UTF8");
			osw.write(createPkg);
			osw.flush();
			callbacks.getLogger().logInfo(this, "createPackage", "Sent: " + createPkg);
			
			// Check the response
			rc = uc.getResponseCode();
			// Only 201 Created counts as success; otherwise the error body is copied byte by byte
			// into the exception text.
			if (rc != HttpURLConnection.HTTP_CREATED) {
				InputStream errorStream = uc.getErrorStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				int b = errorStream.read();
				while (b != -1) {
					outStream.write(b);
					b = errorStream.read();
				}
				String rmsg = outStream.toString();
				throw new Exception("packageCreateError=" + rc + ": " + rmsg);
			}
			
			// Parse the response to obtain the newly created package packageId
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External general and parameter entities are switched off, so parsing the reply does
			// not fetch resources it references.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			CMISHandler handler = new CMISHandler();
			parser.parse(uc.getInputStream(), handler);
			// Takes the first parsed entry; a reply with no entries throws
			// IndexOutOfBoundsException, which execute turns into the generic error.
			packageId = (String) ((Properties) handler.getResults().get(0)).getProperty("cmis:objectId");
		}

		finally {
			// Runs on both success and failure, so the connection is released even when the status
			// check throws.
			uc.disconnect();
		}

		// At this point, the package has been created.
		return packageId;
	}

    /**
     * Creates an empty file entry under the package and returns its cmis:objectId for the upload
     * and commit calls.
     */
    private String createFile(PluginServiceCallbacks callbacks,
    						String credentials,String packageId,String fileName) 
    					throws Exception {
        
    	String name = fileName;
        String fileEntry = 
        		MessageFormat.format(FMT_NEW_FILE, StringEscapeUtils.escapeXml(name));

		String urlString = QuickFileUtils.getQuickFileURL(callbacks) + "/atom/mft/children?id=" + packageId;
		HttpURLConnection uc = null;
		uc = getURLConnection(urlString,credentials,"POST");
		uc.setDoInput(true);
		uc.setRequestProperty("Content-Type", "application/atom+xml; charset=utf-8");
		uc.setRequestProperty("Content-Length", Integer.toString(fileEntry.length()));
		int rc = 0;
		try {
			OutputStreamWriter osw = new OutputStreamWriter(uc.getOutputStream(), "UTF8");
			osw.write(fileEntry);
			osw.flush();
			callbacks.getLogger().logInfo(this, "createFile", "Sent: " + fileEntry);
			
			// Check the response
			rc = uc.getResponseCode();
			// As with the package, only 201 Created is accepted; the status line's message is used
			// in the exception.
			if (rc != HttpURLConnection.HTTP_CREATED) {
				String rmsg = uc.getResponseMessage();
				throw new Exception("fileCreateError=" + rc + ": " + rmsg);
			}
			
			// Parse the response to obtain the newly created file's documentId
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			CMISHandler handler = new CMISHandler();
			parser.parse(uc.getInputStream(), handler);
			Properties fileInfo = (Properties) handler.getResults().get(0);
			String fileId = (String) fileInfo.getProperty("cmis:objectId");
			@SuppressWarnings("unused")
			long fileLength = Long.parseLong((String) fileInfo.getProperty("cmis:contentStreamLength"));
			return fileId;
		}
		
		finally {
			uc.disconnect();
		}
	}

	/**
	 * Accepts 200 or 201 from the content PUT, and the finally block closes the document stream in
	 * every case.
	 */
	private void uploadFile(PluginServiceCallbacks callbacks,
							String credentials,
							String fileId,
							InputStream inputStream)
						throws Exception {
		try {
			callbacks.getLogger().logInfo(this, "uploadFile", "Starting file upload");

			// Upload the file data
			int rc = uploadData(callbacks,credentials,fileId,inputStream);
			
			// Check the response
			if (rc != HttpURLConnection.HTTP_OK &&
					rc != HttpURLConnection.HTTP_CREATED) {
				throw new Exception("uploadFileError=" + rc);
			}
			
			else {
				callbacks.getLogger().logInfo(this, "uploadFile", "File upload completed");
			}
		}
		
		finally {
			closeStream(inputStream);
		}
	}
	
    /**
     * Marks an uploaded file COMPLETED by a PUT to its entry; 200 or 201 counts as success.
     */
    private void commitFile(PluginServiceCallbacks callbacks,
    						String credentials,String fileName,String fileId) 
    					throws Exception {
        
        String name = fileName;
        String fileEntry = 
        		MessageFormat.format(FMT_COMPLETED_FILE, StringEscapeUtils.escapeXml(name));

		String urlString = QuickFileUtils.getQuickFileURL(callbacks) + "/atom/mft/entry?id=" + fileId;
		HttpURLConnection uc = null;
		uc = getURLConnection(urlString,credentials,"PUT");
		uc.setDoInput(true);
		uc.setRequestProperty("Content-Type", "application/atom+xml; charset=utf-8");
		uc.setRequestProperty("Content-Length", Integer.toString(fileEntry.length()));
		int rc = 0;
		try {
			OutputStreamWriter osw = new OutputStreamWriter(uc.getOutputStream(), "UTF8");
			osw.write(fileEntry);
			osw.flush();
			callbacks.getLogger().logInfo(this, "commitFile", "Sent: " + fileEntry);
			
			// Check the response
			rc = uc.getResponseCode();
		} finally {
			uc.disconnect();
		}
		// The status is checked only after the connection is released in the finally block.
		if (rc != HttpURLConnection.HTTP_OK &&
				rc != HttpURLConnection.HTTP_CREATED) {
			String rmsg = uc.getResponseMessage();
			throw new Exception("fileCommitError=" + rc + ": " + rmsg);
		}
	}

	/**
	 * Last step of a send: PUTs the recipient list to the package entry, and treats 200 or 201 as
	 * success.
	 */
	private void completePackage(PluginServiceCallbacks callbacks,
								 String credentials,
								 String packageId,
								 String recipient) throws Exception {
		// Assemble the XML for the atom entries
        String packageEntry = 
        		MessageFormat.format(FMT_COMPLETE_PKG, StringEscapeUtils.escapeXml(jsonForRecipients(recipient)));
				
		// Create the HTTP connection
		String urlString = QuickFileUtils.getQuickFileURL(callbacks) + "/atom/mft/entry?id=" + packageId;
		HttpURLConnection uc = getURLConnection(urlString,credentials,"PUT");
		uc.setDoInput(true);
		uc.setRequestProperty("Content-Type", "application/atom+xml; charset=utf-8");
		uc.setRequestProperty("Content-Length", Integer.toString(packageEntry.length()));

		int rc = 0;

		try {
			OutputStreamWriter osw = new OutputStreamWriter(uc.getOutputStream(), "UTF8");
			osw.write(packageEntry);
			osw.flush();
			callbacks.getLogger().logInfo(this, "completePackage", "Sent: " + packageEntry);
			
			// Check the response
			rc = uc.getResponseCode();
		} 
		finally {
			uc.disconnect();
		}
		if (rc != HttpURLConnection.HTTP_OK &&
				rc != HttpURLConnection.HTTP_CREATED) {
			String rmsg = uc.getResponseMessage();
			throw new Exception("completePackageError=" + rc + ": " + rmsg);
		}
	}

	/**
	 * Streams the raw bytes to the file's content URL and returns the HTTP status without judging
	 * it; uploadFile decides success.
	 */
	private int uploadData(PluginServiceCallbacks callbacks,String credentials,String fileId, InputStream inputStream) throws Exception {
		String urlString = QuickFileUtils.getQuickFileURL(callbacks) + "/atom/mft/content?id=" + fileId;
		HttpURLConnection uc = null;
		uc = getURLConnection(urlString,credentials,"PUT");
		// Chunked mode lets the body be sent without a Content-Length and stops HttpURLConnection
		// from buffering the whole file in memory first.
		uc.setChunkedStreamingMode(TRANSFER_CHUNK_SIZE);
		uc.setRequestProperty("Content-Type", "application/octet-stream");
		uc.setRequestProperty("Connection", "Keep-Alive");
		int bytesSent = 0;
		int rc = 0;
		try {
			OutputStream os = uc.getOutputStream();
			byte[] buffer = new byte[QF_BUFFER_SIZE];
			int read = inputStream.read(buffer);
			// read returns -1 at end of stream, which ends the loop.
			while (read > 0) {
				os.write(buffer, 0, read);
				bytesSent += read;
				os.flush();
				read = inputStream.read(buffer);
			}
			// The request only completes here, so this must follow writing the full body.
			rc = uc.getResponseCode();
		} finally {
			uc.disconnect();
		}
		return rc;
	}
	
    /**
	 * Closes a stream. Ignores any exceptions.
	 * 
	 * @param closeable the stream to close
	 */
	private void closeStream(Closeable closeable) {
		// Any Throwable from close is ignored, Errors included, so a close failure cannot hide the
		// upload's own result or exception.
		try {
			closeable.close();
		}
		catch(Throwable t) {
			;
		}
	}

	/**
	 * Shared setup for every call: Basic auth, method, no caching and output enabled, since each
	 * request sends a body. Callers add their own headers before opening the output stream, and
	 * being protected, a subclass may supply a different connection.
	 */
	protected HttpURLConnection getURLConnection(String urlString,String credentials,String method) throws Exception {
		URL url = new URL(urlString);
		HttpURLConnection uc = (HttpURLConnection)url.openConnection();
		uc.setRequestProperty("Authorization", "Basic " + credentials);
		uc.setRequestMethod(method);
		uc.setDoOutput(true);
		uc.setUseCaches(false);
		uc.setRequestProperty("User-Agent", "ICN QuickFilePlugin/1.0");
		return uc;
	}
}
