/*
 * Serves a P8 document's annotation XML as the body of an icn: URL connection, chosen by Handler
 * for getAnnotations paths whose query has no /cm/. processRequest builds a mock servlet request
 * from the URL's parameters and the session attributes, fetches the document, then gets its XML
 * through the overridable retrieveAnnotationsXml. It hashes the XML into an ETag, runs it through
 * the XSL transform and buffers the bytes, mapping each outcome to an HTTP status code. Every
 * getter calls processRequest first, and the responseCode check makes the work run once per
 * connection.
 */
package com.ibm.ecm.protocol.icn;

import com.filenet.api.core.Document;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.ecm.protocol.icn.util.MockHttpServletRequest;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.ecm.viewone.AnnotationUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * A connection used to read annotations.
 */
public class IcnGetAnnotationsConnection extends IcnConnection
{
	public final static String P8_ANNOTATION_CONTENT_TYPE = "text/vnd.ibm.viewone-annotations-p8+ant";
	public final static String CM8_ANNOTATION_CONTENT_TYPE = "text/vnd.ibm.viewone-annotations-cm8+ant";
	/**
	 * Holds the transformed annotation bytes. It is null until processRequest ends, then at least
	 * an empty array, so the getters never read null.
	 */
	private byte[] content = null;

	/**
	 * Constructor to be used from the Handler.
	 */
	protected IcnGetAnnotationsConnection(URL url, Map<String, Serializable> sessionAttributeMap)
	{
		super(url, sessionAttributeMap);
	}

	/**
	 * Hook for subclasses: the burn-in redaction connection overrides it to fetch redaction XML.
	 * The returned string feeds both the ETag and the body.
	 */
	protected String retrieveAnnotationsXml(HttpServletRequest request,
											Document document,
											String repositoryId)
		throws Exception
	{
		return P8ContentUtil.retrieveAnnotationsXml(request, document, repositoryId);
	}

	@Override
	protected void processRequest()
	{
		// Once a code is set, repeated calls from the getters return at once, so the repository is
		// queried only once.
		if (responseCode == null) {
			if (isSupportedRequest()) {
				HttpServletRequest request = new MockHttpServletRequest(requestParameters,
																		sessionAttributes);
				String repositoryId = request.getParameter("repositoryId");
				String documentId = request.getParameter("docid");
				String vsId = request.getParameter("vsId");
				String version = request.getParameter("version");
				// A null connection means no P8 connection could be had for this request, which
				// answers 403.
				P8Connection connection = P8Util.getConnection(request);
				if (connection != null) {
					Document document = null;
					try {
						document = P8ContentUtil.retrieveDocument(request,
																  repositoryId,
																  documentId,
																  vsId,
																  version);
					}
					catch(EngineRuntimeException ere) {
					    // Only a missing object maps to 404. Other engine errors are logged and
					    // give 500, and document stays null, so the annotation step is skipped.
					    ExceptionCode code = ere.getExceptionCode();
					    if (code == ExceptionCode.E_OBJECT_NOT_FOUND) {
					        responseCode = HttpURLConnection.HTTP_NOT_FOUND; // 404
					    } else {
	                        Logger.logError(this, "processRequest", Handler.loggingContext, ere);
	                        responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR; //500
					    }
					}
					if (document != null) {
						try {
							String rXml = retrieveAnnotationsXml(request, document, repositoryId);
							// Empty XML gives 204 only when sendNoContentResponse allows it.
							// Otherwise even empty XML is hashed and transformed.
							if (rXml.length() == 0 && sendNoContentResponse())
								responseCode = HttpURLConnection.HTTP_NO_CONTENT; // 204
							else {
								// The ETag comes from the raw XML, before the transform. SHA-256
								// gives 32 bytes, which Base64 turns into 44 characters.
								eTag = Base64.encodeBase64String(DigestUtils.sha256(rXml)).trim();
								StringBuffer xml = new StringBuffer(rXml);
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								AnnotationUtil.applyXslTransform(baos, xml);
								content = baos.toByteArray();
								// content is filled even for a 304, so getContentLength still
								// reports the transformed size.
								if (isCacheMatch())
									responseCode = HttpURLConnection.HTTP_NOT_MODIFIED; // 304
								else
									responseCode = HttpURLConnection.HTTP_OK;
							}
						}
						catch(Exception e) {
							Logger.logError(this, "processRequest", Handler.loggingContext, e);
							responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR; //500
						}
					}
				}
				else
					responseCode = HttpURLConnection.HTTP_FORBIDDEN; //403
				// Covers the 204, 403, 404 and 500 paths, which leave no bytes. A code still unset
				// here, as when retrieveDocument returns null without throwing, becomes 404.
				if (content == null) {
					content = new byte[0];
					if (responseCode == null)
						responseCode = HttpURLConnection.HTTP_NOT_FOUND; //404
				}
			}
			else
				responseCode = getUnsupportedResponseCode();
			// Unsupported requests skip the block above, so they too need the empty array.
			if (content == null)
				content = new byte[0];
			setResponseMessage();
			connected = true;
		}
	}

	/**
	 * Default answer for unsupported requests. The redaction subclass returns 204 instead.
	 */
	protected int getUnsupportedResponseCode()
	{
		return HttpURLConnection.HTTP_MOVED_TEMP; // 302
	}

	@Override
	protected String getCharset() {
		processRequest(); // ensures content is set
		return "utf-8";
	}

	@Override
	public int getContentLength() {
		processRequest(); // ensures content is set
		return content.length;
	}

	@Override
	public String getContentType() {
		processRequest(); // ensures content is set
		// The content is always reported as p8 formatted
		return P8_ANNOTATION_CONTENT_TYPE;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		processRequest(); // ensures content is set
		// Each call wraps the same array in a new stream, so the body can be read more than once.
		return new ByteArrayInputStream(content);
	}
}
