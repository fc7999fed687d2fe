/*
 * Streams one content element of a P8 document for getContent URLs whose query has no /cm/.
 * processRequest reads the document identifiers and element index from a mock request, retrieves
 * the content through P8ContentUtil and takes its ETag for the cache check. The result is a status
 * code and a PluginDocumentContent that the getters delegate to. processRequest runs its work
 * once, guarded by responseCode. When content is absent, the getters return 0, null or a null
 * stream.
 */
package com.ibm.ecm.protocol.icn;

import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.protocol.icn.util.MockHttpServletRequest;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A connection used to read PluginDocumentContent.
 */
public class IcnGetContentConnection extends IcnConnection
{
	private PluginDocumentContent content = null;

	/**
	 * Constructor to be used from the Handler.
	 */
	protected IcnGetContentConnection(URL url, Map<String, Serializable> sessionAttributeMap)
	{
		super(url, sessionAttributeMap);
	}

	@Override
	protected void processRequest()
	{
		if (responseCode == null) {
			if (isSupportedRequest()) {
				HttpServletRequest request =
		    		new MockHttpServletRequest(requestParameters, sessionAttributes);
				String repositoryId = request.getParameter("repositoryId");
				String documentId = request.getParameter("docid");
				String vsId = request.getParameter("vsId");
				String version = request.getParameter("version");
				String sElement = request.getParameter("element");
				// With no element parameter, element 0 is used. A value such as "2" selects
				// element 2. parseInt runs outside the try below, so a non-numeric value throws to
				// the caller of the getter.
				int elementNum = 0;
				if (sElement != null)
					elementNum = Integer.parseInt(sElement);
				P8Connection connection = P8Util.getConnection(request);
				if (connection != null) {
					try {
						content = P8ContentUtil.retrieveContent(
								request,
								repositoryId,
								documentId,
								vsId,
								version,
								elementNum);
						if (content != null) {
							// The ETag comes from the content object itself rather than a hash,
							// and isCacheMatch compares against it to choose 304 or 200.
							eTag = content.getETag();
							if (isCacheMatch())
								responseCode = HttpURLConnection.HTTP_NOT_MODIFIED; // 304
							else
								responseCode = HttpURLConnection.HTTP_OK;
						}
						else
							responseCode = HttpURLConnection.HTTP_NOT_FOUND; // 404
					}
					catch(Exception e) {
						Logger.logError(this, "processRequest", Handler.loggingContext, e);
						// content may stay null on failure, so the getters fall back to 0, null or
						// a null stream.
						responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
					}
				}
				else
					responseCode = HttpURLConnection.HTTP_FORBIDDEN; //403
			}
			else
				responseCode = HttpURLConnection.HTTP_MOVED_TEMP; // 302
			setResponseMessage();
			connected = true;
		}
	}
	@Override
	public int getContentLength() {
		processRequest();
		// Returns 0 whenever no content was retrieved, as for the 302, 403, 404 and 500 responses.
		return (content != null) ? content.getContentSize().intValue() : 0;
	}

	@Override
	public String getContentType() {
		processRequest();
		return (content != null) ? content.getContentType() : null;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		processRequest();
		InputStream inputStream = null;
		try
		{
			if (content != null)
				inputStream = content.getInputStream();
			return inputStream;
		}
		catch(Exception e)
		{
			// Any failure opening the content stream is wrapped, since URLConnection's
			// getInputStream may throw only IOException.
			throw new IOException(e);
		}
	}
}
