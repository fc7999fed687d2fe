package com.ibm.ecm.json;

import com.ibm.ecm.jaxrs.SystemProperties;
import com.ibm.ecm.util.Util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper class to encapsulate the logic around security prefix generation and writing.
 * 
 */
public class JSONResponsePrefix {

	/**
	 * Mime type used when the security prefix is written.
	 * The browser cannot execute text/plain.
	 */
	private static final String LEGACY_JSON_MIMETYPE = "text/plain"; //$NON-NLS-1$
	
	/**
	 * Security prefix for json responses
	 */
	public static final String SECURE_JSON_PREFIX = "{}&&"; //$NON-NLS-1$

	/**
	 * Allows checking if a prefix should be written for the current request only.
	 * Should be true for api requests.
	 */
	private boolean apiMode;
	
	/**
	 * Allows dynamic control of the prefix writing for the current request only.
	 * Using the same JSONResponsePrefix instance for multiple request is
	 * not recommended.
	 * Should be true if the prefix should be written.
	 */
	private boolean legacyMode;
	
	/**
	 * True if the service is secure; the prefix is only written for secure services.
	 */
	private final boolean secureService;
	
	/**
	 * Set to true if the prefix has been written on this instance.
	 */
	private boolean written = false;
	
	/**
	 * 
	 * @param request Used to detect api mode
	 * @param isSecureService whether the service is secure
	 */
	public JSONResponsePrefix(HttpServletRequest request, boolean isSecureService) {
		SystemProperties props = SystemProperties.singleton();
		// The prefix is on by default and is turned off only through the legacyRemoveJsonPrefix
		// system property.
		legacyMode = !props.legacyRemoveJsonPrefix();
		// API clients never receive the prefix, because canWritePrefix requires apiMode to be
		// false.
		apiMode = Util.isClientNavigatorAPIClient(request);
		secureService = isSecureService;
	}
	
	/**
	 * Writes the secure response prefix in the <code>HttpServletResponse</code> then
	 * returns the <code>Writer</code>.
	 * 
	 * Should be called before any other data has been written to the output stream.
	 * 
	 * @param response The servlet response where the prefix will be written.
	 * @return the writer, to avoid the {@link HttpServletResponse#getWriter()} operation.
	 * @throws IOException if an error occurred while obtaining the writer.
	 */
	public Writer prepend(HttpServletResponse response) throws IOException {
		// Headers are set before the writer is obtained, so the writer uses the UTF-8 encoding and
		// the content type matches whether a prefix is emitted.
		setHeaders(response);
		Writer writer = response.getWriter();
		write(writer);
		return writer;
	}
	
	public Writer prependGZip(HttpServletResponse response) throws IOException {
		if (!response.isCommitted()) {
			// setBufferSize throws IllegalStateException once the response is committed, hence the
			// guard.
			response.setBufferSize(65536);
		}
		
		// Content-Encoding must be set before any compressed bytes reach the output stream.
		response.setHeader("Content-Encoding", "gzip");
		setHeaders(response);
		
		// The caller must close the returned writer so the gzip trailer is written. Without it the
		// client receives a truncated stream.
		GZIPOutputStream gzip = new GZIPOutputStream(response.getOutputStream());
		Writer writer = new OutputStreamWriter(gzip, StandardCharsets.UTF_8);
		write(writer);
		return writer;
	}
	
	private void setHeaders(HttpServletResponse response) {
		response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		response.setContentType(getMime());
	}
	
	/**
	 * If the conditions are met, writes the security prefix.
	 * @param writer The writer to write on. If null, no prefix will be written.
	 * @return true if the prefix has been written
	 * @throws IOException if the prefix could not be written
	 */
	private boolean write(Writer writer) throws IOException {
		// A write happens at most once per instance, and a null writer writes nothing. Either way
		// the current written flag is returned.
		if(!written && writer != null && canWritePrefix()) {
			writer.write(SECURE_JSON_PREFIX);
			written = true;
		}
		return written;
	}
	
	/**
	 * Changing a mode after prepend does not remove a prefix already written. It only changes
	 * later canWritePrefix and getMime results.
	 */
	public void setLegacyMode(boolean mode) {
		legacyMode = mode;
	}
	
	public void setApiMode(boolean mode) {
		apiMode = mode;
	}
	
	public boolean canWritePrefix() {
		// The prefix is written only when all three hold: not an API client, a secure service, and
		// legacy mode on.
		return !apiMode && secureService && legacyMode;
	}
	
	public boolean isWritten() {
		return written;
	}
	
	public String getMime() {
		// A prefixed body no longer parses as JSON, so it is labelled text/plain instead of
		// application/json.
		return canWritePrefix() ? LEGACY_JSON_MIMETYPE : "application/json"; //$NON-NLS-1$
	}
}
