/*
 * A Struts ActionForm that keeps a multipart request handler set from outside and returns it,
 * narrowing the getter's return type to this package's MultipartRequestHandler.
 */
package com.ibm.ecm.jaxrs.action;

import com.ibm.ecm.jaxrs.upload.MultipartRequestHandler;

public class ActionForm extends org.apache.struts.action.ActionForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the handler is skipped when the form is serialized and is null after
	 * deserialization.
	 */
	protected transient MultipartRequestHandler multipartRequestHandler;
	
	/**
	 * @return the multipartRequestHandler
	 */
	@Override
	public MultipartRequestHandler getMultipartRequestHandler() {
		return multipartRequestHandler;
	}

	/**
	 * @param multipartRequestHandler the multipartRequestHandler to set
	 */
	public void setMultipartRequestHandler(
			MultipartRequestHandler multipartRequestHandler) {
		this.multipartRequestHandler = multipartRequestHandler;
	}
}
