package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.jaxrs.actionsconfig.ActionMappings;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONArtifact;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import com.ibm.ecm.jaxrs.action.Action;
import org.apache.struts.action.ActionForm;
import com.ibm.ecm.jaxrs.upload.FormFile;
import org.apache.struts.upload.MultipartRequestHandler;

/**
 * Base action extended by other actions in the system. This base provides data
 * and methods that other actions depend upon.
 */
public abstract class BaseAction extends Action implements Constants 
{
	protected BaseUtil utils = new BaseUtil();
	protected BaseActionHandler actionHandler = null;
	
	public static final String ENABLE_SECURE_SERVICE = "enableSecureService";
	public static final String SECURE_JSON_PREFIX = "{}&&";

	public BaseAction() 
	{
		try
		{
            String ahFullyQualifiedClassName = ActionMappings.getInstance(getServletContext()).getBaseActionHandler("common");
            if ( ahFullyQualifiedClassName != null && !ahFullyQualifiedClassName.equals("com.ibm.ecm.actions.BaseActionHandlerImpl") )
            {
            	// The optional BaseActionHandler class name is provided, use the specified class
            	this.actionHandler = (BaseActionHandler) Class.forName(ahFullyQualifiedClassName).newInstance();
            }
            else
            {
            	// The optional BaseActionHandler class name is not provided, use the default class
            	this.actionHandler = new BaseActionHandlerImpl();
            }
        }
        catch(Exception e)
        {
        	// Encounter exception or error, use the default class
            this.actionHandler = new BaseActionHandlerImpl();
        }
	}   

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.Action#execute(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void execute(String contextAndServletPath,
			HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// set the action path for subsequent processing
		this.setActionPath(contextAndServletPath);

		// Capture the time into the method so we can measure how long
		// we spent processing
		Date exitDate = Logger.logEntry(this, "execute", request);

		// Determine whether secure service is enabled for this request
		boolean enableSecureService = isSecureServiceEnabled(request);
		request.setAttribute(ENABLE_SECURE_SERVICE, enableSecureService);

		this.actionHandler.executeAction(this, request, response, this.getServletContext(), this.getServletConfig(), contextAndServletPath, this.getResources(request), this.getActionForm(), enableSecureService);

		// Log the time spent processing the method.
		Logger.logExit(this, "execute", request, exitDate);
	}   
	
	/**
     * Can this request be compressed?
     * 
     * @return <code>true</code> or <code>false</code>
     */
    public boolean allowCompression(HttpServletRequest request)
    {
        boolean allowCompression = false;
               
        // If the disableCompression request attribute is set, then it decides.
        Object dcValue = request.getAttribute("disableCompression");
        if (dcValue != null && dcValue instanceof java.lang.Boolean) 
        {
            allowCompression = !(Boolean)dcValue;
        } 
        else
        {
	        // Only allow compression if the Accept-Encoding header exists and contains 'gzip' or *
	        String acceptEncoding = request.getHeader("Accept-Encoding");
	        allowCompression = acceptEncoding != null && (acceptEncoding.equals("*") || acceptEncoding.contains("gzip"));
	        Logger.logDebug(this, "allowCompression", request, "Accept-Encoding: " + acceptEncoding + ".  Returning: " + allowCompression);
        }
        
        return allowCompression;
    }

	/**
	 * Write the JSON object to the Writer.
	 * 
	 * @param jsonString
	 *            The JSON string.
	 * @param writer
	 *            The Writer to write the JSON string to.
     * @param response
     *            The HttpServletResponse object
	 * @param responseAsHtml
	 *            If set to <code>true</code> then the response will be encoded and
	 *            placed in a <code>textarea</code> tag in an HTML page.
	 * 
	 * @throws IOException if there is an error w/ the writer
	 */
	public void writeJSON(String jsonString, Writer writer, HttpServletResponse response, boolean responseAsHtml) throws IOException
	{
		if (responseAsHtml)
		{
			jsonString = "<html><body><textarea>" + EncodingUtil.encodeHTML(jsonString) + "</textarea></body></html>";
			response.setContentType("text/html");
		}
		writer.write(jsonString);
		writer.flush();
	}
			
	/**
	 * Get the BaseMediator for the current request.  The BaseMediator object
	 * is stored as a request attribute with the name mediator.
	 * 
	 * @param request
	 *            The HTTP request.
	 * @return The BaseMediator for the current request.
	 */
	public BaseMediator getMediator(HttpServletRequest request) {
		final String METHODNAME = "getMediator";
		Logger.logEntry(this, METHODNAME, request);
		
		BaseMediator mediator = (BaseMediator) getAttribute(request, "mediator");
		if (mediator == null) {
			mediator = createMediator(request);
			if (mediator == null){
				mediator = new BaseMediator( request, this.getResources( request ), request.getLocale() );
			}
						
			request.setAttribute("mediator", mediator);
		}
	
		Logger.logExit(this, METHODNAME, request);
		
		return mediator;
	}
		
	/**
	 * Is the session new or without connections?
	 * @param request
	 * @return boolean
	 */
	
	protected boolean sessionIsNewOrNoConnections(HttpServletRequest request) {
		
		return actionHandler.sessionIsNewOrNoConnections(request);
	}
	
	/**
	 * Create a BaseMediator for the current request.  This method is called by
	 * the base class implementation of getMediator(HttpServletRequest).  Override
	 * this method so create a subclass of BaseMediator.
	 * 
	 * @param request
	 *            The HTTP request.
	 * @return A new BaseMediator for the current request.
	 */
	protected abstract BaseMediator createMediator(HttpServletRequest request);

	/**
	 * Validate the request to see if it contains all the proper fields.
	 * @return <code>true</code> if the request format is valid or <code>false</code> if it is not.
	 */
	protected abstract boolean validateRequest(HttpServletRequest request, HttpServletResponse response);

	protected abstract void logFDC( HttpServletRequest request, HttpServletResponse response, Object outputStream, String errorString );

	protected abstract void executeBaseAction( HttpServletRequest request, HttpServletResponse response ) throws Exception;
		
	/**
	 * Applies Triple DES Encryption (CBC with a fresh IV, sent before the encrypted bytes) on a
	 * string and Base64 encodes the result
	 * 
	 * @param pass
	 * @return the byte[] of encrypted data
	 */
	protected byte[] getKey(HttpServletRequest request, String pass){
		final String METHODNAME = "getKey";
		
		byte[] bContent = null;
		

		try {
			Key desKey = (Key) this.getServletContext().getAttribute("wckeyconfig");
			Cipher desCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			
			if (desKey != null){
				desCipher.init(Cipher.ENCRYPT_MODE, desKey);			
				byte[] encrypted = desCipher.doFinal(pass.getBytes("UTF-8"), 0, pass.getBytes("UTF-8").length);
				byte[] iv = desCipher.getIV();
				bContent = new byte[iv.length + encrypted.length];
				System.arraycopy(iv, 0, bContent, 0, iv.length);
				System.arraycopy(encrypted, 0, bContent, iv.length, encrypted.length);
			}

		} catch(InvalidKeyException e1){
			Logger.logError(this, METHODNAME, request, e1);
			
		} catch(NoSuchAlgorithmException e2){
			Logger.logError(this, METHODNAME, request, e2);
		} catch(NoSuchPaddingException e3) {
			Logger.logError(this, METHODNAME, request, e3);
		} catch(IllegalStateException e4) {
			Logger.logError(this, METHODNAME, request, e4);
		} catch(IllegalBlockSizeException e5) {
			Logger.logError(this, METHODNAME, request, e5);
		} catch(BadPaddingException e6) {
			Logger.logError(this, METHODNAME, request, e6);
		} catch(UnsupportedEncodingException e7) {
			Logger.logError(this, METHODNAME, request, e7);
		}
	
		bContent = Base64.encodeBase64(bContent);

		return bContent;
	}
	
	/**
	 * Get Encoded Key as String
	 * @param pass
	 * @return String
	 */
	protected String getKeyAsString(HttpServletRequest request, String pass){
		final String METHODNAME = "getKeyAsString";
		Logger.logEntry(this, METHODNAME, request);
		
		String result = null;
		
		byte[] key = getKey(request, pass);
		try{
		if (key != null)
		result = new String(key, 0, key.length, "UTF-8");
		} catch (UnsupportedEncodingException e){
			Logger.logError(this, METHODNAME, request, e);
		}
		
		Logger.logExit(this, METHODNAME, request);
		return result;
	}
	
	/**
	 * Decodes the given password to plain text
	 * 
	 * @param encodedValue
	 * @return the plain text password
	 */
	protected String tegKey(HttpServletRequest request, String encodedValue){
		final String METHODNAME = "tegKey";
		Logger.logEntry(this, METHODNAME, request);
		
		byte[] bDencodedpw = null;
		byte[] bResult = null;
		String result = null;
		

		try {
			bDencodedpw = Base64.decodeBase64(encodedValue);
			Key desKey = (Key) this.getServletContext().getAttribute("wckeyconfig");
			Cipher desCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			
			if (desKey != null){
				// the IV that getKey put before the encrypted bytes
				int ivLength = desCipher.getBlockSize();
				desCipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(bDencodedpw, 0, ivLength));
				bResult = desCipher.doFinal(bDencodedpw, ivLength, bDencodedpw.length - ivLength);	
				result = new String(bResult, "UTF-8");
			}

		} catch(InvalidKeyException e1){
			Logger.logError(this, METHODNAME, request, e1);
		} catch(InvalidAlgorithmParameterException | IllegalArgumentException e1){
			// a value too short to hold the IV
			Logger.logError(this, METHODNAME, request, e1);
		} catch(NoSuchAlgorithmException e2){
			Logger.logError(this, METHODNAME, request, e2);
		} catch(NoSuchPaddingException e3) {
			Logger.logError(this, METHODNAME, request, e3);
		} catch(IllegalStateException e4) {
			Logger.logError(this, METHODNAME, request, e4);
		} catch(IllegalBlockSizeException e5) {
			Logger.logError(this, METHODNAME, request, e5);
		} catch(BadPaddingException e6) {
			Logger.logError(this, METHODNAME, request, e6);
		} catch(UnsupportedEncodingException e7) {
			Logger.logError(this, METHODNAME, request, e7);
		}
		

		Logger.logExit(this, METHODNAME, request);

		return result;
	}
	
	/**
	 * Convenience method that wraps the [request].getAttribute and will attempt to
	 * get the attribute via a request parameter if the request attribute hasn't
	 * been set.
	 * 
	 * @param name
	 *            The attribute name to get
	 * @return The attribute value, or if not found in the request, the parameter
	 *         value.  If neither attribute nor parameter found, returns null.
	 * 
	 * @see javax.servlet.http.HttpServletRequest#getAttribute(java.lang.String)
	 * @see javax.servlet.http.HttpServletRequest#getParameter(java.lang.String)
	 */
	public Object getAttribute(HttpServletRequest request, String name) {
		return actionHandler.getAttribute(getUtils(request), request, name);
	}

	/**
	 * Convenience method that wraps [request].getAttribute and will only
	 * get the attribute from the request scope.
	 * 
	 * @param name
	 *            The attribute name to get
	 * @return The attribute value
	 * 
	 * @see javax.servlet.http.HttpServletRequest#getAttribute(java.lang.String)
	 */
	public Object getAttributeWithoutParameter(HttpServletRequest request, String name) {
		return actionHandler.getAttributeWithoutParameter(getUtils(request), request, name);
	}

	/**
	 * Convenience method that gets a boolean request param.  This method handles
	 * converting the string parameter to a boolean.
	 * 
	 * @param request
	 * @param name
	 * @param defaultValue
	 * @return true, false, or defaultValue
	 */
	public boolean getBooleanRequestParameter(HttpServletRequest request, String name, boolean defaultValue) {
		boolean value = defaultValue;
		String valueString = request.getParameter(name);
		if (valueString != null && valueString.length() > 0) {
			value = valueString.equals("1") ? true : Boolean.valueOf(valueString).booleanValue();
		}
		return value;
	}
	

	public BaseUtil getUtils(HttpServletRequest request) {		
		return utils;
	}

	public void setUtils(BaseUtil utils) {		
		this.utils = utils;
	}

	/**
	 * Get the JSON request scope object contained in the "json_post" request attribute.
	 * @throws IOException 
	 */
	public JSONArtifact getJSONRequest(HttpServletRequest request) throws IOException {
		JSONArtifact jsonRequest = ((JSONArtifact) (request.getAttribute("json_post")));
		if (jsonRequest == null) {
			readJSONRequest(request);
			jsonRequest = ((JSONArtifact) (request.getAttribute("json_post")));
		}
		return jsonRequest;
	}

	/**
	 * Read the JSON from a request and store it in a request attribute named "json_post".
	 * <p>
	 * The base implementation stores null. Override this method in subclasses as needed.
	 * @throws IOException 
	 */
	public void readJSONRequest(HttpServletRequest request) throws IOException {
		request.setAttribute( "json_post", null );
	}


	protected static String readJSON(HttpServletRequest request) throws IOException {
		// Check the json_post parameter first, then fall back to the request payload.
		String json = request.getParameter("json_post");
		if (json == null) {
			java.io.BufferedReader reader = request.getReader();
			json = reader.readLine(); // Attempt to read payload content
			if (json != null) {
				StringBuilder sb = new StringBuilder(json);
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append('\n').append(line);
				}
				json = sb.toString();
			}
		}
		return json;
	}

	

	public static boolean getRequestHasErrors(HttpServletRequest request)
	{
		// Check to see if errors have been recorded for this request
		// in the "wc.hasErrors" request attribute.

		Boolean hasErrors = ((Boolean) request.getAttribute("wc.hasErrors"));

		// if the hasErrors object is null, no errors were recorded
		if (hasErrors == null) {
			return false;
		}
		// if the hasErrors object is set to TRUE, errors were recorded
		else if (hasErrors instanceof Boolean && hasErrors.booleanValue() == true) {
			return true;
		}
		// if the hasErrors object is set to FALSE, no errors were recorded
		else if (hasErrors instanceof Boolean && hasErrors.booleanValue() == false) {
			return false;
		}
		return false;
	}

	/**
	 * Record that an error has been encountered.
	 */
	public void setRequestHasErrors(HttpServletRequest request, boolean hasErrors)
	{
		if (!getRequestHasErrors(request) && hasErrors)
	    {
			request.setAttribute("wc.hasErrors", new Boolean(true));	    	        
	    }
	}

	/**
	 * Write the JSON response of the request's mediator, if there is one,
	 * back to the client; not when the action runs for an Office Online
	 * request ("officeonline" attribute), which answers the client itself.
	 * @param request
	 * @param response
	 */
	public void writeJSONMediator(HttpServletRequest request, HttpServletResponse response) 
	{
		final String METHODNAME = "writeJSONMediator";
		Logger.logEntry(this, METHODNAME, request);
			
		BaseMediator mediator = (BaseMediator) request.getAttribute("mediator");
		if (mediator != null && request.getAttribute("officeonline") == null)
		{
			Util.checkDisableMimeTypeSniffing(request, response, "text/plain", 0);
			mediator.writeJSONResponse(request, response);
		}
		Logger.logExit(this,METHODNAME,request);
	}	

	/**
	 * Indicates if user has cancelled the action
	 * 
	 * @return true if user has cancelled the action. false otherwise.
	 */
	public boolean isCancelled(HttpServletRequest request)
	{
		return BaseCancelListener.get(request).isCancelled();
	}

	/**
	 * Check if secure service is enabled.
	 * @param request HttpServletRequest
	 * @return Return true if secure service is enabled.
	 */
	public boolean isSecureServiceEnabled(HttpServletRequest request)
	{
		final String METHODNAME = "isSecureServiceEnabled";
		Logger.logEntry(this, METHODNAME, request);
		
		boolean isSecureServiceEnabled = Boolean.parseBoolean(this.getServletConfig().getInitParameter(ENABLE_SECURE_SERVICE));
		
		// When enabled in the configuration, a request attribute may override it for this request.
		if (isSecureServiceEnabled){
			Object essValue = request.getAttribute(ENABLE_SECURE_SERVICE);
			if (essValue != null && essValue instanceof java.lang.Boolean) {
				isSecureServiceEnabled = (Boolean)essValue;
			}
		}
		Logger.logExit(this, METHODNAME, request, String.valueOf(isSecureServiceEnabled));
		return isSecureServiceEnabled;
	}
	
	protected boolean validateSecurityToken(HttpServletRequest request)
	{
	    final String METHODNAME = "validateSecurityToken";
		String token = request.getHeader("security_token");
		
		if (token == null ){
			token = request.getParameter("security_token");
		}
	
		//Get the security token from the session
		HttpSession session = request.getSession(false);
		String sessionToken = null;
		if (session != null){
			sessionToken = (String)session.getAttribute("security_token");
		}

		SecurityTokenManager manager = new SecurityTokenManager();
		boolean valid = manager.validateToken(request, token);
		Logger.logDebug(this,METHODNAME, request,"session from request is: " + session);
		Logger.logDebug(this,METHODNAME, request,"token from session present: " + (sessionToken != null));
		Logger.logDebug(this,METHODNAME, request,"token present: " + (token != null) + " valid: " + valid);
				
		return valid;
	}
		
	/**
	 * Convenience method to get a form file. Depending on the implementation of
	 * the form, get the file that has been marked for web upload.
	 */
	protected FormFile getFormFile(ActionForm form) {
		FormFile formFile = null;
		if (form != null) {
			formFile = ((FileUploadActionForm)form).getUploadFile();			
			if (formFile == null && form.getMultipartRequestHandler() != null ) {
				Map fileElements = form.getMultipartRequestHandler().getFileElements();
				for (Iterator it = fileElements.values().iterator(); it.hasNext(); ) {
					formFile = (FormFile) it.next();
					if (formFile != null) {
						break;
					}
				}
				
			}
		}
		return formFile;
	}
	
	/**
	 * Gets all files uploaded with the form: its upload file, or else every file element of its
	 * multipart request.
	 */
	protected java.util.List<FormFile> getFormFileList(ActionForm form) {
		java.util.List<FormFile> formFiles = new java.util.ArrayList<FormFile>();
		if (form != null) {
			FormFile uploadFile = ((FileUploadActionForm)form).getUploadFile();
			if (uploadFile != null) {
				formFiles.add(uploadFile);
			} else if (form.getMultipartRequestHandler() != null) {
				for (Object fileElement : form.getMultipartRequestHandler().getFileElements().values()) {
					if (fileElement != null) {
						formFiles.add((FormFile) fileElement);
					}
				}
			}
		}
		return formFiles;
	}

	/**
	 * Cleans up temporary files and other resources as needed.
	 */
	protected void cleanupForm(ActionForm form) {
	    FormFile formFile = ((FileUploadActionForm)form).getUploadFile();
		if (formFile != null) {
			formFile.destroy();
		} else {
			// Cleanup the temp files, if necessary
			MultipartRequestHandler handler = form.getMultipartRequestHandler();
			if (handler != null) {
				handler.finish();
			}
		}
	}
	
	/**
	 * Invoke the validateRequest method
	 * 
	 * @param request
	 *            The HTTP request.
	 */
	public boolean invokeValidateRequest(HttpServletRequest request, HttpServletResponse response) {
		
		return validateRequest(request, response);
	}
	
	/**
	 * Invoke the executeBaseAction  method
	 * 
	 * @param request
	 *            The HTTP request.
	 */
	public void invokeExecuteBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		 executeBaseAction(request, response);
	}
	
	
}
