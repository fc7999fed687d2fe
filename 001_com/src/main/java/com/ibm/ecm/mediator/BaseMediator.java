package com.ibm.ecm.mediator;

import com.ibm.ecm.event.messages.ActionMessage;
import com.ibm.ecm.json.JSONMessage;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.SwaggerLogger;
import com.ibm.ecm.util.BidiUtil;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.EventUtil;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.util.MessageResources;

/**
 * Collects the messages, warnings and errors of one service request and writes them as the JSON
 * response body. The body may carry a secure prefix, be gzip compressed or be wrapped in HTML.
 */
public class BaseMediator implements Serializable {
	private static final String CATEGORY_MESSAGES = "messages"; //$NON-NLS-1$
	protected static final String CATEGORY_WARNINGS = "warnings"; //$NON-NLS-1$
	private static final String CATEGORY_ERRORS = "errors"; //$NON-NLS-1$
	private static final String MESSAGES_ENCODED = "messagesEncoded"; //$NON-NLS-1$

	protected HttpServletRequest request;
	public MessageResources messageResources;
	protected Locale locale;
	private ArrayList<String> messages;
	private ArrayList<Message> warnings;
	private ArrayList<Message> errors;
	private boolean responseAsHtml = false;

	protected boolean encodeMessageArgs = true;
	
	private JSONObject completedJSONResponse = null;
	
	public static final String ENABLE_SECURE_SERVICE = "enableSecureService";
	/**
	 * Written ahead of the JSON when isSecureServiceEnabled is true, so a client has to strip
	 * these four characters before parsing.
	 */
	protected static final String SECURE_JSON_PREFIX = "{}&&";
	
	private static final long serialVersionUID = -1644321520389006199L;

	/**
	 * One localized entry. number stays 0 when the resources hold no ".id" key for the message.
	 */
	protected static final class Message {
		public int number;
		public String text;
		public String explanation;
		public String userResponse;
		public String adminResponse;
		public String moreInformation;

		public Message() {

		}

		public JSONMessage toJSONObject() {
			return new JSONMessage(number, text, explanation, userResponse, adminResponse, moreInformation);
		}
		
		/**
		 * "number" must be a numeric string. A missing or non-numeric value throws
		 * NumberFormatException, and a JSON number throws ClassCastException.
		 */
		public static Message fromJSONObject(JSONObject jsonObject) {
			Message message = new Message();
			message.number = Integer.parseInt((String) jsonObject.get("number"));
			message.text = (String) jsonObject.get("text");
			message.explanation = (String) jsonObject.get("explanation");
			message.userResponse = (String) jsonObject.get("userResponse");
			message.adminResponse = (String) jsonObject.get("adminResponse");
			message.moreInformation = (String) jsonObject.get("moreInformation");
			return message;
		}
	}

	public BaseMediator(final HttpServletRequest request, final MessageResources messageResources, final Locale locale) {
		this.request = request;
		this.messageResources = messageResources;
		this.locale = locale;
	}

	/**
	 * This constructor creates a new mediator that takes over the messages,
	 * warnings and errors of the input baseMediator but has a new request
	 * 
	 * @param request
	 * @param baseMediator
	 */
	protected BaseMediator(final HttpServletRequest request, final BaseMediator baseMediator) {
		// The setters store the list references, so this mediator and baseMediator share the same
		// lists. An entry added through either one shows up in both. The getters create any
		// missing lists on baseMediator first.
		this.request = request;
		this.messageResources = baseMediator.getMessageResources();
		this.locale = baseMediator.getLocale();
		this.setErrors(baseMediator.getErrors());
		this.setMessages(baseMediator.getMessages());
		this.setWarnings(baseMediator.getWarnings());
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setResponseAsHtml(boolean responseAsHtml) {
		this.responseAsHtml = responseAsHtml;
	}

	public MessageResources getMessageResources() {
		return messageResources;
	}

	protected void setErrors(ArrayList errors) {
		this.errors = errors;
	}

	public Locale getLocale() {
		return locale;
	}

	protected void setMessages(ArrayList messages) {
		this.messages = messages;
	}

	protected void setWarnings(ArrayList warnings) {
		this.warnings = warnings;
	}
	
	/**
	 * Set a pre-built JSON object to be returned by toJSONString()
	 *  
	 * @param response
	 */
	public void setCompletedJSONResponse(JSONObject response) {
		this.completedJSONResponse=response;
	}

	/**
	 * Created on first use. The live list is returned, so callers' additions reach the response.
	 */
	public ArrayList getErrors() {
		if (errors == null)
			errors = new ArrayList<Message>();
		return errors;
	}

	public ArrayList getMessages() {
		if (messages == null)
			messages = new ArrayList<String>();
		return messages;
	}

	public ArrayList getWarnings() {
		if (warnings == null)
			warnings = new ArrayList<Message>();
		return warnings;
	}

	/**
	 * Adds to the message list the message indicated by the key in the
	 * message resources
	 * 
	 * @param messageKey
	 *            name from the messages property file for the message to be added
	 */
	public void addMessage(final String messageKey, Object... inserts) {
		getMessages().add(createMessageObject(messageKey, inserts));
	}

	public void addMessage(final String messageKey, final MessageResources overridedMessageResources, Object... inserts) {
		getMessages().add(createMessageObject(messageKey, overridedMessageResources, inserts));
	}

	/**
	 * Adds to the warning list the message indicated by the key in the
	 * message resources
	 * 
	 * @param messageKey
	 *            name from the messages property file for the message to be added
	 */
	public void addWarning(final String messageKey, Object... inserts) {
		getWarnings().add(createMessageObject(messageKey, inserts));
	}

	public void addWarning(final String messageKey, final MessageResources overridedMessageResources, Object... inserts) {
		getWarnings().add(createMessageObject(messageKey, overridedMessageResources, inserts));
	}

	private Message createMessageObject(final String messageKey, Object... inserts) {
		return createMessageObject(messageKey, messageResources, inserts);
	}

	/**
	 * When the request has a text direction, String inserts are replaced in the caller's array
	 * itself, so an explicitly passed array comes back changed.
	 */
	private Message createMessageObject(final String messageKey, final MessageResources messageResources, Object... inserts) {
		Message m = new Message();
		String textDir = Util.getTextDirection(request);
		if (!textDir.isEmpty()) {
			for (int i = 0; i < inserts.length; i++) {
				if (inserts[i] instanceof String) {
					inserts[i] = BidiUtil.enforceTextDirWithUCC((String)inserts[i], textDir);
				}
			}
		}
		// text, explanation and the response fields all use the same inserts, already
		// direction-wrapped.
		m.text = ((com.ibm.ecm.jaxrs.util.MessageResources) messageResources).getMessage(locale, messageKey, inserts, encodeMessageArgs);
		String id = messageResources.getMessage(locale, messageKey + ".id");
		// A non-numeric id throws NumberFormatException. Without an id, number stays 0.
		if (id != null) {
			m.number = Integer.parseInt(id);
		}
		m.explanation = ((com.ibm.ecm.jaxrs.util.MessageResources) messageResources).getMessage(locale, messageKey + ".explanation", inserts, encodeMessageArgs);
		m.userResponse = ((com.ibm.ecm.jaxrs.util.MessageResources) messageResources).getMessage(locale, messageKey + ".userResponse", inserts, encodeMessageArgs);
		m.adminResponse = ((com.ibm.ecm.jaxrs.util.MessageResources) messageResources).getMessage(locale, messageKey + ".adminResponse", inserts, encodeMessageArgs);
		m.moreInformation = ((com.ibm.ecm.jaxrs.util.MessageResources) messageResources).getMessage(locale, messageKey + ".moreInformation", inserts, encodeMessageArgs);

		return m;
	}
	
	public void addError(final String messageKey) {
		addError(messageKey, new Object[0]);
	}

	/**
	 * Utility method to add a localized error message to this service response.
	 * 
	 * @param messageKey
	 *            name from the messages property file for the message to be added
	 */
	public void addError(final String messageKey, Object... inserts) {
		addError(messageKey, messageResources, inserts);
	}

	/**
	 * Fill in the error message and its optional message number from the given
	 * message resources.
	 * 
	 * @param messageKey
	 * @param messageResources
	 * @param inserts
	 */
	public void addError(final String messageKey, final MessageResources messageResources, Object... inserts) {
		// Errors get no text-direction wrapping and no moreInformation field.
		Message m = new Message();
		m.text = ((com.ibm.ecm.jaxrs.util.MessageResources) messageResources).getMessage(locale, messageKey, inserts, encodeMessageArgs);
		
		String messageObject=messageKey + ".id";
		String messageId=messageResources.getMessage(locale, messageObject);
		if (messageId != null) {
			// Trimmed so an id padded with whitespace in the resource file still parses.
			m.number = Integer.parseInt(messageId.trim());
		}
		
		m.explanation = ((com.ibm.ecm.jaxrs.util.MessageResources) messageResources).getMessage(locale, messageKey + ".explanation", inserts, encodeMessageArgs);
		m.userResponse = ((com.ibm.ecm.jaxrs.util.MessageResources) messageResources).getMessage(locale, messageKey + ".userResponse", inserts, encodeMessageArgs);
		m.adminResponse = ((com.ibm.ecm.jaxrs.util.MessageResources) messageResources).getMessage(locale, messageKey + ".adminResponse", inserts, encodeMessageArgs);

		getErrors().add(m);
	}

	/**
	 * Adds the error of an exception an action threw. The error goes first as ActionMessage to the
	 * event handlers of the web app and the plug-ins, which may edit it.
	 */
	public void addError(final Throwable exception, final String messageKey, Object... inserts) {
		addError(messageKey, inserts);
		Message m = errors.get(errors.size() - 1);
		ActionMessage message = new ActionMessage(m.number, m.text, m.explanation, m.userResponse, m.adminResponse, exception);
		EventUtil.sendMessage(request, message);
		if (message.hasChanged()) {
			JSONObject data = new JSONObject();
			data.putAll(message.data());
			errors.set(errors.size() - 1, Message.fromJSONObject(data));
		}
	}

	/**
	 * With no error list the reply is a bare 400. An empty list, for example one created by
	 * getErrors, still yields a padded blank message.
	 */
	public void sendErrorResponse(final HttpServletResponse response) throws IOException {
		if (errors != null) {
			// look through the collection of errors
			StringBuffer errorMessage = new StringBuffer();
			Iterator iter = errors.iterator();
			while (iter.hasNext()) {
				// collect all the messages
				final Object error = iter.next();
				if (error instanceof Message) {
					final Message m = (Message) error;
					errorMessage.append("CIWEB" + m.number + ": " + m.text + "  " + m.explanation + "  " + m.userResponse);
					// Put the error information on the request attributes
					request.setAttribute("ecmErrorMessage", "CIWEB" + m.number + ": " + m.text);
					request.setAttribute("ecmErrorExplanation", m.explanation);
					request.setAttribute("ecmErrorUserResponse", m.userResponse);
				} else {
					errorMessage.append(error).append("\n");
				}
			}
			// pad to 512 characters
			int messageLength = errorMessage.length();
			if (messageLength < 512) {
				errorMessage.append(String.format("%1$" + (512 - messageLength + 1) + "s", ""));
			}
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMessage.toString());
		} else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	public void sendJsonErrorResponse(final HttpServletResponse response) throws IOException {
		// The status is set before writeJSONResponse obtains a writer, while the response can
		// still take it.
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		Util.checkDisableMimeTypeSniffing(request, response, "text/plain", 0);
		writeJSONResponse(request, response);
	}

	/**
	 * A token is added only when the secure service is on, the response has none yet, and the
	 * request header token differs from the session's token. A missing header adds nothing.
	 */
	private void updateSecurityToken(final JSONObject jsonResponse) {
        if (isSecureServiceEnabled(request)) {
			if (!jsonResponse.containsKey("security_token")) {
				final HttpSession session = request.getSession();
				if (session != null) {
					final String sessionToken = (new SecurityTokenManager()).generateToken(request, false);
					final String requestToken = request.getHeader("security_token");
					if (sessionToken != null && requestToken != null && !sessionToken.equals(requestToken)) {
						jsonResponse.put("security_token", sessionToken);
					}
				}
			}
        }
	}

	public final String toJSONString() {
		// A completed response is used as the same object, not rebuilt. Messages and the token
		// below are added into it.
		JSONObject jsonObject = completedJSONResponse!=null ? completedJSONResponse : toJSONObject();
		
		addAdditionalMessages(jsonObject);
		
		if (jsonObject.containsKey(CATEGORY_MESSAGES) || jsonObject.containsKey(CATEGORY_WARNINGS) || jsonObject.containsKey(CATEGORY_ERRORS)) {
			// messagesEncoded is present only when at least one message category is in the output.
			jsonObject.put(MESSAGES_ENCODED, ((com.ibm.ecm.jaxrs.util.MessageResources) messageResources).isEncodingArguments());
		}
		
		// add a new security token if needed
		updateSecurityToken(jsonObject);
		
		String jsonString = jsonObject.toString();
		return jsonString;
	}

	private void addAdditionalMessages(JSONObject jsonObject) {
		if (messages != null && messages.size() > 0) {
			addAdditionalMessages(jsonObject, messages, CATEGORY_MESSAGES);
		}

		if (warnings != null && warnings.size() > 0) {
			addAdditionalMessages(jsonObject, warnings, CATEGORY_WARNINGS);
		}

		if (errors != null && errors.size() > 0) {
			addAdditionalMessages(jsonObject, errors, CATEGORY_ERRORS);
		}
	}

	/**
	 * Only list items past the array's current length are appended. This assumes the existing
	 * array entries are the first items of the list. For example, an array of 2 with a list of 3
	 * appends only index 2. Repeated calls therefore add no duplicates, and a longer array gets
	 * nothing.
	 */
	private void addAdditionalMessages(final JSONObject jsonObject, ArrayList messages, String category) {
		if (messages != null && messages.size() > 0) {
			// Any existing value under the category that is not a JSONArray throws
			// ClassCastException.
			JSONArray jsonMessages = (JSONArray)jsonObject.get(category);
			if (jsonMessages == null) {
				jsonMessages = new JSONArray();
			}
			if (messages.size() > jsonMessages.size()) {
				for (int i=jsonMessages.size(); i < messages.size(); i++) {
					Object m = messages.get(i);
					jsonMessages.add(m instanceof Message ? ((Message)m).toJSONObject() : m);
				}
			}
			jsonObject.put(category, jsonMessages);
		}
	}

	public JSONObject toJSONObject() {
		JSONResponse jsonObject = new JSONResponse();
		toJSONObject(jsonObject);

		return jsonObject;
	}

	/**
	 * A category with a null or empty list is left out of the JSON, not written as an empty array.
	 */
	public void toJSONObject(final JSONResponse jsonObject) {
		if (messages != null && messages.size() > 0) {
			JSONArray jsonMessages = new JSONArray();
			Iterator m = messages.iterator();
			while (m.hasNext()) {
				Object message = m.next();
				if (message instanceof Message) {
					jsonMessages.add(((Message) message).toJSONObject());
				} else {
					jsonMessages.add(message);
				}
			}
			jsonObject.put(CATEGORY_MESSAGES, jsonMessages);
		}

		if (warnings != null && warnings.size() > 0) {
			JSONArray jsonWarnings = new JSONArray();
			Iterator w = warnings.iterator();
			while (w.hasNext()) {
				Object warning = w.next();
				if (warning instanceof Message) {
					jsonWarnings.add(((Message) warning).toJSONObject());
				} else {
					jsonWarnings.add(warning);
				}
			}
			jsonObject.put(CATEGORY_WARNINGS, jsonWarnings);
		}

		if (errors != null && errors.size() > 0) {
			JSONArray jsonErrors = new JSONArray();
			Iterator e = errors.iterator();
			while (e.hasNext()) {
				Object error = e.next();
				if (error instanceof Message) {
					jsonErrors.add(((Message) error).toJSONObject());
				} else {
					jsonErrors.add(error);
				}
			}
			jsonObject.put(CATEGORY_ERRORS, jsonErrors);
		}
	}

	public void writeJSON(Writer writer, HttpServletResponse response) throws IOException {
		writeJSON(null, writer, response);
	}

	private void writeJSON(String jsonString, Writer writer, HttpServletResponse response) throws IOException {
		// A null string means the JSON is built here through toJSONString.
		if (jsonString == null) {
			jsonString = toJSONString();
		}

		if (SwaggerLogger.isInitialized()) {
			if (jsonString != null) {
				SwaggerLogger.addServiceApiCall(request, JSONObject.parse(jsonString));
			} else {
				SwaggerLogger.addServiceApiCall(request, null);
			}
		}

		// if an HTML response is desired, wrap the JSON in
		// <html><body><textarea>{JSON_response_string}</textarea></body></html>
		if (responseAsHtml) {
			// The JSON is HTML-encoded so its text cannot end the textarea early. The content type
			// set here replaces the caller's text/plain.
			jsonString = "<html><body><textarea>" + EncodingUtil.encodeHTML(jsonString) + "</textarea></body></html>";
			response.setContentType("text/html");
		}

		writer.write(jsonString);
		writer.flush();
	}

	/**
	 * setBufferSize is legal only before output starts, hence the isCommitted check. The gzip
	 * writer must be closed to emit the gzip trailer.
	 */
	private final Writer getGZipWriter(final HttpServletResponse response) throws Exception {
		Writer writer;
		
		if (!response.isCommitted()) {
			response.setBufferSize(65536);
		}
		response.setHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
		response.setContentType("text/plain");
		GZIPOutputStream gzos = new GZIPOutputStream(response.getOutputStream());
		writer = new OutputStreamWriter(gzos, "UTF-8");
		
		return writer;
	}
	
	/**
	 * Returns whether or not the request is to be allowed to perform compression.
	 * 
	 * @param request
	 * @return false if compression has been disabled on the request, otherwise true
	 */
	private boolean allowCompression(final HttpServletRequest request) {
		// Only a Boolean attribute can disable compression. A value of any other type is ignored.
		boolean allowCompression = true;
		Object dcValue = request.getAttribute("disableCompression");
		if ( ( dcValue != null ) && (dcValue instanceof Boolean)) {
			allowCompression = !(Boolean)dcValue;
		}
		return allowCompression;
	}

	/**
	 * Writes the JSON response of this mediator to the client, compressed when
	 * the client accepts gzip. When response filters exist, they are invoked on
	 * the generated JSON data before it is written back to the client.
	 * 
	 * @param response
	 *            The response to write the output
	 */
	@SuppressWarnings("unchecked")
	public final void writeJSONResponse(final HttpServletRequest request,
			final HttpServletResponse response) {
		// Three paths, each writing the secure prefix first when enabled. Response filters get the
		// built JSON object. Otherwise the output is plain or gzip, chosen by Accept-Encoding and
		// the disableCompression attribute.
		final String methodName = "writeJSONResponse"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		@SuppressWarnings("resource")
		Writer writer = null;
		boolean secureJsonPrefixWritten = false;
		try {
			
			response.addHeader("Cache-Control", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$

			String acceptedEncodings = request.getHeader("Accept-Encoding"); //$NON-NLS-1$
			boolean allowCompression = this.allowCompression(request);
			Logger.logDebug(this, methodName, request, "acceptedEncodings: " + acceptedEncodings); //$NON-NLS-1$

			if ( PluginUtil.responseFilterExists(request) ) {
				Logger.logDebug(this, methodName, request, "Response filters were found."); //$NON-NLS-1$
				
				// This path builds from toJSONObject, so a completed response set through
				// setCompletedJSONResponse is not used here.
				JSONObject jsonObject = this.toJSONObject();
				// add a new security token if needed
				this.updateSecurityToken(jsonObject);

				boolean messagesElementsAdded = false;
				// These add messages or warnings only when toJSONObject left the category out.
				if (!jsonObject.containsKey(CATEGORY_MESSAGES) && (this.messages != null) && this.messages.size() > 0) {
					this.addAdditionalMessages(jsonObject, messages, CATEGORY_MESSAGES);
					messagesElementsAdded = true;
				}
				if (!jsonObject.containsKey(CATEGORY_WARNINGS) && (this.warnings != null) && this.warnings.size() > 0) {
					this.addAdditionalMessages(jsonObject, warnings, CATEGORY_WARNINGS);
					messagesElementsAdded = true;
				}
				
				if (messagesElementsAdded) {
					jsonObject.put(MESSAGES_ENCODED, ((com.ibm.ecm.jaxrs.util.MessageResources) messageResources).isEncodingArguments());
				}

				try {
					// change the contents of the response using the response
					// filters
					PluginUtil.invokeResponseFilters(request, jsonObject);
				} catch (Exception e) {
					// Without recorded errors, a filter failure goes to the outer catch, which
					// writes a general error. With errors present, it is logged and the unfiltered
					// JSON is sent.
					if ( this.getErrors().isEmpty()){
						// Need to clear any previous output and fire an exception.
						throw e;
					}
					else{
						Logger.logError(this, methodName, request, e);
						// Continue the error handling.
					}
				}
				
				// Any Accept-Encoding header containing "gzip" counts as accepting it.
				if (allowCompression && acceptedEncodings != null
						&& acceptedEncodings.indexOf("gzip") >= 0) { //$NON-NLS-1$
					Logger.logDebug(this, methodName, request,
							"GZIP is supported, sending compressed response filter results."); //$NON-NLS-1$
					writer = this.getGZipWriter(response);
				} else {
					Logger.logDebug(this, methodName, request, "GZIP is not support"); //$NON-NLS-1$
					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");
					writer = response.getWriter();
				}
				if (isSecureServiceEnabled(request)) {
					writer.write(SECURE_JSON_PREFIX);
					// Recorded so the error path below does not write the prefix a second time.
					secureJsonPrefixWritten = true;
				}
				this.writeJSON(jsonObject.toString(), writer, response);

			}
			else if (!allowCompression || acceptedEncodings == null || acceptedEncodings.indexOf("gzip") < 0) {
				// GZIPing the response has not been requested
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				writer = response.getWriter();				
				if (isSecureServiceEnabled(request)) {
					writer.write(SECURE_JSON_PREFIX);
					secureJsonPrefixWritten = true;
				}
				Logger.logDebug(this, methodName, request, "Uncompressed: Calling to write JSON response."); //$NON-NLS-1$
				this.writeJSON(writer, response);
			}
			else {
				Logger.logDebug(this, methodName, request, "GZIP is supported, sending compressed response."); //$NON-NLS-1$
				writer = this.getGZipWriter(response);
				if (isSecureServiceEnabled(request)) {
					writer.write(SECURE_JSON_PREFIX);
					secureJsonPrefixWritten = true;
				}
				Logger.logDebug(this, methodName, request, "GZIP: Calling to write JSON response."); //$NON-NLS-1$
				this.writeJSON(writer, response);
			}
		} 
		catch (UnsupportedEncodingException e) {
			// Only logged; no error body is written for this exception.
			Logger.logError(this, methodName, request, e);
		}
		
        catch (Throwable t) {
			// A fresh mediator, using the request's locale, reports the exception message as a
			// general error. Output already written stays ahead of it.
			Logger.logError(this, methodName, request, t);
			
			/**
			 * Compose a response to tell the client that there is a general exception.
			 */
			BaseMediator mediator = new BaseMediator(request, this.getMessageResources(), request.getLocale());
			String errorMessage;
			
			// For URIs containing "/cmis/", the message is HTML-decoded before being used as an
			// insert.
			if( request.getRequestURI().contains("/cmis/")){
				errorMessage = EncodingUtil.decodeHTML(t.getLocalizedMessage());
			}
			else{
				errorMessage = t.getLocalizedMessage();
			}
			
			mediator.addError("error.exception.general", errorMessage);

			// An exception is going to be returned, set a text/plain header
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");

			// Get the character writer and correctly format the error response
			try {
				writer = response.getWriter();
				
				if (isSecureServiceEnabled(request) && !secureJsonPrefixWritten) {
					writer.write(SECURE_JSON_PREFIX);
				}
				mediator.writeJSON(writer, response);
				
				writer.close();
			} catch (Exception e) {
				// Not an expected exception
				Logger.logError(this, methodName, request, e);
			}
		} // end catch
		finally {
			// Closing flushes the body and, for gzip, writes the trailer the client needs to
			// decode it.
			if ( writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Logger.logError(this, methodName, request, e);
				}					
			}
		}
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Each entry that is not a JSONObject is cast to String. Any other type throws
	 * ClassCastException.
	 */
	protected static ArrayList toMessageListFromJSON(final JSONArray jsonMessages) {
		ArrayList messages = new ArrayList();
		Iterator i = jsonMessages.iterator();
		while (i.hasNext()) {
			Object m = i.next();
			Object message = null;
			if (m instanceof JSONObject) {
				message = Message.fromJSONObject((JSONObject) m);
			} else {
				message = (String) m;
			}
			messages.add(message);
		}
		return messages;
	}
	
	/**
	 * Only categories present in jsonObject replace the current lists. Absent ones keep their
	 * lists.
	 */
	@SuppressWarnings("unchecked")
	public void fromJSONObject(final JSONObject jsonObject) {
		if (jsonObject.containsKey(CATEGORY_MESSAGES)) {
			JSONArray jsonMessages = (JSONArray)jsonObject.get(CATEGORY_MESSAGES);
			setMessages(toMessageListFromJSON(jsonMessages));
		}
		if (jsonObject.containsKey(CATEGORY_WARNINGS)) {
			JSONArray jsonWarnings = (JSONArray)jsonObject.get(CATEGORY_WARNINGS);
			setWarnings(toMessageListFromJSON(jsonWarnings));
		}
		if (jsonObject.containsKey(CATEGORY_ERRORS)) {
			JSONArray jsonErrors = (JSONArray)jsonObject.get(CATEGORY_ERRORS);
			setErrors(toMessageListFromJSON(jsonErrors));
		}
	}

	/**
	 * Convert an array of objects to a JSONArray.
	 * 
	 * @param array	The array to convert to a JSONArray
	 * @return The JSONArray representing the input array
	 */
	protected static <T> JSONArray valueArrayToJSONArray(final T[] array) {
		// A null array gives an empty JSONArray.
		JSONArray arrayArray = new JSONArray();
		if (array != null) {
			arrayArray.addAll(Arrays.asList(array));
		}
		
		return arrayArray;
	}
	
	/**
	 * Convert an array of objects to a JSONArray and append it to another JSONArray.
	 * 
	 * @param jsonArray		The JSONArray to append the array to.
	 * @param array			The array to add to the JSONArray.
	 */
	protected static <T> void addValueArrayToJSONArray(final JSONArray jsonArray, final T[] array) {
		// A null array still appends an empty JSONArray.
		if ( jsonArray == null ) {
			return;
		}
		JSONArray arrayArray = valueArrayToJSONArray(array);
		jsonArray.add(arrayArray);
	}
	
	/**
	 * Convert an array of objects to a JSONArray and add it to a JSONObject.
	 * 
	 * @param jsonObj	The JSONObject to place the array in.
	 * @param label		The label of the JSON entry.
	 * @param array		The array to add to the JSONObject.
	 */
	protected static <T> void putValueArrayInJSONObject(final JSONObject jsonObj, final String label, final T[] array) {
		// A null array adds no key at all, unlike addValueArrayToJSONArray.
		if ( jsonObj == null || array == null ) {
			return;
		}
		JSONArray arrayArray = valueArrayToJSONArray(array);
		jsonObj.put(label, arrayArray);
	}

	/**
	 * The attribute is compared by identity with Boolean.TRUE, which Boolean.valueOf(true) and
	 * autoboxing return. A null request, or a URI ending in "/Ping", is never secured.
	 */
	public static boolean isSecureServiceEnabled(HttpServletRequest request) {
		String path = request != null ? request.getRequestURI() : null;
		return request != null && request.getAttribute(BaseMediator.ENABLE_SECURE_SERVICE) == Boolean.TRUE && !path.endsWith("/Ping");
	}
	
}
