package com.ibm.ecm.protocol.icn;

import com.filenet.api.core.Document;
import com.ibm.ecm.util.p8.P8ContentUtil;

import java.io.Serializable;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the inherited annotations request flow but reads pass-through redactions XML instead of
 * annotation XML.
 */
public class IcnGetPassThroughRedactionsConnection extends IcnGetAnnotationsConnection {

	protected IcnGetPassThroughRedactionsConnection(URL url, Map<String, Serializable> sessionAttributeMap) {
		super(url, sessionAttributeMap);
	}

	/**
	 * Only the source of the XML changes; the rest of the request handling is inherited.
	 */
	protected String retrieveAnnotationsXml(HttpServletRequest request, Document doc, String repositoryId) throws Exception {
		String annotationsXml = P8ContentUtil.retrievePassThroughRedactionsXml(request, doc, repositoryId);
		return annotationsXml;
	}

	/**
	 * If redactions are requested but the object does not support redactions,
	 * an HTTP code HttpServletResponse.SC_NO_CONTENT will be returned.
	 */
	protected int getUnsupportedResponseCode()
	{
		return HttpServletResponse.SC_NO_CONTENT;
	}

	/**
	 * If no redactions are found, an HTTP code
	 * HttpServletResponse.SC_NO_CONTENT will be returned.
	 */
	protected boolean sendNoContentResponse()
	{
		return true;
	}

}
