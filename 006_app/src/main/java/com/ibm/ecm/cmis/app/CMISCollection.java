package com.ibm.ecm.cmis.app;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Defines a CMIS Collection, the goal is to find a matching supportable collection.
 */
public interface CMISCollection {
	/**
	 * 
	 * @param reqType
	 *            The HTTP method to check
	 * @return boolean which returns true when that HTTP Method is supported.
	 */
	public boolean supportsMethod(EnumHttpMethods reqType);

	/**
	 * 
	 * @param reqInfo
	 *            The parameter reqInfo, is a wrapper for request information.
	 * @param strBuf
	 *            Returns the response to this GET request.
	 * @param httpResp
	 */
	public void get(CMISRequestInfo reqInfo, OutputStream strBuf, HttpServletResponse httpResp);

	/**
	 * This equate represents the HTTP methods that supported collections might implement
	 */
	public enum EnumHttpMethods {
		/**
		 * Only these four methods exist here. supportsMethod is asked about one of them, and each
		 * has a same-named handler on this interface, so a request using any other HTTP method has
		 * no constant to map to.
		 */
		GET, PUT, POST, DELETE;
	}

	/**
	 * A POST on a Collection implies that information is being submitted to it (Example - submitting a
	 * document to the inbox)
	 * 
	 * @param reqInfo
	 *            The parameter is a wrapper for request information.
	 * @param rawPut
	 *            The CMIS standard for PUTs/POSTS is that the payload is embedded into the HTTP request. Here, that is
	 *            represented in the rawPut inputstream (the headers from the HTTP have also been consumed and are in
	 *            reqInfo)
	 * @param strBuf
	 *            The returned response goes here
	 * @param httpResp
	 *            The http servlet response object.
	 */
	public void post(CMISRequestInfo reqInfo, InputStream rawPut, OutputStream strBuf, HttpServletResponse httpResp);

	/**
	 * A PUT on a Collection implies that this information is being submitted to update that Collection's
	 * content
	 * 
	 * @param reqInfo
	 *            The parameter is a wrapper for request information.
	 * @param rawPut
	 *            The CMIS standard for PUTs/POSTS is that the payload is embedded into the HTTP request. Here, that is
	 *            represented in the rawPut inputstream (the headers from the HTTP have also been consumed and are in
	 *            reqInfo)
	 * @param strBuf
	 *            The returned response goes here
	 * @param httpResp
	 *            The http servlet response object
	 */
	public void put(CMISRequestInfo reqInfo, InputStream rawPut, OutputStream strBuf, HttpServletResponse httpResp);

	/**
	 * A DELETE on a Collection attempts to remove that Collection from the repository
	 * 
	 * @param reqInfo
	 *            The parameter is a wrapper for request information.
	 * @param strBuf
	 *            The returned response goes here
	 * @param httpResp
	 */
	public void delete(CMISRequestInfo reqInfo, OutputStream strBuf, HttpServletResponse httpResp);

}
