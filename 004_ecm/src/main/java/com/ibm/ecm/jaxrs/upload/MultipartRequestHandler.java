package com.ibm.ecm.jaxrs.upload;

import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Interface for handling uploaded files.
 */
public interface MultipartRequestHandler extends org.apache.struts.upload.MultipartRequestHandler {
	
	/**
	 * Request attribute that the default handler sets to Boolean.TRUE when parsing fails on a
	 * request or file size limit, just before it throws ServletException.
	 */
	public static final String ATTRIBUTE_MAX_LENGTH_EXCEEDED = "com.ibm.ecm.jaxrs.upload.MaxLengthExceeded";
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.MultipartRequestHandler#handleRequest(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void handleRequest(HttpServletRequest request) throws ServletException;

	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.MultipartRequestHandler#getTextElements()
	 */
	@Override
	public Hashtable<String, String[]> getTextElements();

	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.MultipartRequestHandler#getFileElements()
	 */
	@Override
	public Hashtable<String, FormFile> getFileElements();

	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.MultipartRequestHandler#getAllElements()
	 */
	@Override
	public Hashtable<String, Object> getAllElements();

	/**
	 * @return the iterator for uploaded file(s)
	 */
	public Iterator<FormFile> getFileIterator();
	
	/**
	 * @return true if the file is streamed, false if not
	 */
	public boolean isFileStreamed();

	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.MultipartRequestHandler#rollback()
	 */
	@Override
	public void rollback();
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.MultipartRequestHandler#finish()
	 */
	@Override
	public void finish();

	/*
	 * The Struts servlet and mapping are not used by these handlers.
	 */
	default void setServlet(org.apache.struts.action.ActionServlet servlet) {}
	default void setMapping(org.apache.struts.action.ActionMapping mapping) {}
	default org.apache.struts.action.ActionServlet getServlet() { return null; }
	default org.apache.struts.action.ActionMapping getMapping() { return null; }
}
