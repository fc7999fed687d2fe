/*
 * Parses a multipart request with commons-fileupload and sorts each part into text fields or
 * uploaded files, kept in per-instance tables. handleRequest builds a disk-backed item factory in
 * the servlet temp directory, parses the request, then routes each item to processFormField or
 * processUploadedFile. Those record values in textElements or fileElements and in allElements, and
 * also push them into a request wrapper or upload form when one is present. The tables start
 * empty, so call handleRequest before reading them.
 */
package com.ibm.ecm.jaxrs.upload;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.FileUploadActionForm;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.FileCleanerCleanup;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileCleaningTracker;
import org.apache.struts.upload.FormFile;
import org.apache.struts.upload.MultipartRequestHandler;

public class DefaultMultipartRequestHandler implements MultipartRequestHandler {
	
	private ServletContext context;
	/**
	 * Maps a field name to all values received for it, in arrival order.
	 */
	private Hashtable<String, String[]> textElements;
	private Hashtable<String, FormFile> fileElements;
	/**
	 * Maps a field name to the last text array or file recorded for that name, whichever kind came
	 * last.
	 */
	private Hashtable<String, Object> allElements;
	
	public DefaultMultipartRequestHandler(ServletContext context) {
		this.context = context;
		textElements = new Hashtable<String, String[]>();
		fileElements = new Hashtable<String, FormFile>();
		allElements = new Hashtable<String, Object>();

	}
	
	@Override
	public void handleRequest(HttpServletRequest request) throws ServletException {
		final String methodName = "handleRequest";
		Logger.logEntry(this, methodName, request);		
		// Create a factory for disk-based file items
		FileCleaningTracker fileCleaningTracker = FileCleanerCleanup.getFileCleaningTracker(context);
		// The servlet container's temp directory; the debug line below dereferences it, so this
		// attribute must be set.
		File repository = (File) context.getAttribute("javax.servlet.context.tempdir");
		Logger.logDebug(this, methodName, request, "servlet temp file dir=>" + repository.getAbsolutePath());
		// Parts up to 10240 bytes stay in memory; larger ones are written to files in the
		// repository, which the tracker deletes once their items are garbage collected.
		DiskFileItemFactory factory = new DiskFileItemFactory(10240, repository);
		factory.setFileCleaningTracker(fileCleaningTracker);
		
		// Create a new file upload handler
		ServletFileUpload upload = new ServletFileUpload(factory);

		// Set overall request size constraint
		upload.setHeaderEncoding("UTF-8"); 
		// -1 turns off the overall request size limit.
		upload.setSizeMax(-1L);

		try {
			// Parse the request
			List<FileItem> items = upload.parseRequest(request);

			Iterator<FileItem> iter = items.iterator();

			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();

				if (item.isFormField()) {
					processFormField(request, item);
				} else {
					processUploadedFile(request, item);
				}
			}
		} 
		catch (FileUploadBase.SizeLimitExceededException e) {
			// The two size-limit catches come before FileUploadException because both are its
			// subclasses, and the reverse order would not compile; each sets the Struts max-length
			// attribute on the request before rethrowing.
			request.setAttribute(
					"org.apache.struts.upload.MaxLengthExceeded", Boolean.TRUE);
			Logger.logError(this, methodName, request, e);
			throw new ServletException(e);
		}
		catch (FileUploadBase.FileSizeLimitExceededException f) {
			request.setAttribute(
					"org.apache.struts.upload.MaxLengthExceeded", Boolean.TRUE);
			Logger.logError(this, methodName, request, f);
			throw new ServletException(f);
		}
		catch (FileUploadException e) {
			Logger.logError(this, methodName, request, e);
			throw new ServletException(e);
		}
		finally {
			Logger.logExit(this, methodName, request);	
		}
	}
	
	private void processUploadedFile(HttpServletRequest request,
			FileItem fileItem) {
		// Process a file upload		
		FormFile file = new DefaultFormFile(fileItem);
		// Only a file part named uploadFile is also set on the FileUploadActionForm stored as a
		// request attribute under that class's name; without such a form, the file is only
		// recorded in the tables.
		if ( fileItem.getFieldName().equals( "uploadFile" )) {
			FileUploadActionForm form = (FileUploadActionForm) request.getAttribute( FileUploadActionForm.class.getName() );
			if ( form != null ) form.setUploadFile(file);
		}
		// A later file with the same field name replaces the earlier one.
		fileElements.put( fileItem.getFieldName(), file );
		allElements.put( fileItem.getFieldName(), file );
	}

	private void processFormField(HttpServletRequest request,
			FileItem item) {
		
		String fieldName = item.getFieldName();		
		String fieldValue = "";
		try {
			// If decoding fails, the value stays an empty string and the field is still recorded.
			fieldValue = item.getString("UTF-8");
		} catch (Exception ex){
			
		}
		// Form fields are added to the request's parameters only when the caller passed the
		// wrapper, which makes them readable with getParameter.
		if (request instanceof DefaultHttpServletRequestWrapper){
			((DefaultHttpServletRequestWrapper)request).setParameter(fieldName, fieldValue);
		}
		
		String textValues[] = (String[])textElements.get( item.getFieldName());
		// Appends to the existing array: fields tag=a then tag=b leave ["a","b"].
		if (textValues != null){
			String newTextValues[] = new String[textValues.length + 1];
			System.arraycopy(textValues,0,newTextValues,0,textValues.length);
			newTextValues[textValues.length] = fieldValue;
			textValues = newTextValues;
		} else {
			textValues = new String[1];
			textValues[0] = fieldValue;
		}
		textElements.put( item.getFieldName(), textValues );
		allElements.put( item.getFieldName(), textValues );
				
		
	}
	public Hashtable<String, String[]> getTextElements() {
		return textElements;
	}
	public Hashtable<String, FormFile> getFileElements() {
		return fileElements;
	}
	public Hashtable<String, Object> getAllElements() {
		return allElements;
	}
	/**
	 * rollback and finish do nothing, so the parsed items stay in the tables.
	 */
	@Override
	public void rollback() {
	}
	@Override
	public void finish() {
		
	}
	
}
