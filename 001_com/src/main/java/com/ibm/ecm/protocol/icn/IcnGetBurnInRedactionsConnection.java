/*
 * Reuses the annotation connection's whole flow to serve burn-in redaction XML for
 * getBurnInRedactions URLs. Only the XML source changes. Unsupported requests answer 204 rather
 * than 302, and empty redaction XML always yields 204 with an empty body rather than a transformed
 * empty document.
 */
package com.ibm.ecm.protocol.icn;

import com.filenet.api.core.Document;
import com.ibm.ecm.util.p8.P8ContentUtil;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A connection used to read role based redactions.
 */
public class IcnGetBurnInRedactionsConnection extends IcnGetAnnotationsConnection {

	/**
	 * Constructor to be used from the Handler.
	 */
	protected IcnGetBurnInRedactionsConnection(URL url, Map<String, Serializable> sessionAttributeMap)
	{
		super(url, sessionAttributeMap);
	}

	@Override
	protected String retrieveAnnotationsXml(HttpServletRequest request,
											Document document,
											String repositoryId)
		throws Exception
	{
		return P8ContentUtil.retrieveBurnInRedactionsXml(request, document, repositoryId);
	}

	@Override
	protected int getUnsupportedResponseCode()
	{
		return HttpURLConnection.HTTP_NO_CONTENT; // 204
	}

	@Override
	protected boolean sendNoContentResponse() {
		return true;
	}
}
