package com.ibm.ecm.jaxrs.upload;

import com.ibm.ecm.jaxrs.SystemProperties;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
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

/**
 * Default class for handling uploaded files.
 */
public class DefaultMultipartRequestHandler implements MultipartRequestHandler {

	private ServletContext context;
	private Hashtable<String, String[]> textElements;
	/**
	 * Keyed by field name, so a repeated file field keeps only its last file here; fileList keeps
	 * every file.
	 */
	private Hashtable<String, FormFile> fileElements;
	private Hashtable<String, Object> allElements;
	private List<FormFile> fileList;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param context servlet context
	 */
	public DefaultMultipartRequestHandler(ServletContext context) {
		this.context = context;
		textElements = new Hashtable<String, String[]>();
		fileElements = new Hashtable<String, FormFile>();
		allElements = new Hashtable<String, Object>();
		fileList = new ArrayList<FormFile>();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.jaxrs.upload.MultipartRequestHandler#handleRequest(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void handleRequest(final HttpServletRequest request)
			throws ServletException {

		final String methodName = "handleRequest";//$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		
		// FileCleaningTracker required to clean up temporary files.		
		final FileCleaningTracker fileCleaningTracker = FileCleanerCleanup.getFileCleaningTracker(context);		
		   
        // Items larger than the 10K threshold are written to
        // files under the temp repository directory.
        final File repository = FileUtil.getTempRoot();
        Logger.logDebug(this, methodName, request, 
                "Temp root dir=>" + repository.getAbsolutePath());
        Logger.logDebug(this, methodName, request, 
                "Temp root dir space=>" + repository.getFreeSpace());

        // FileItemFactory controls how files will be created
        final DiskFileItemFactory factory = new DiskFileItemFactory(1024*10, repository);
        // With the tracker registered, temporary files are deleted once their FileItem is garbage
        // collected.
        factory.setFileCleaningTracker(fileCleaningTracker);
       
        // Create a new ServletFileUpload and parse the upload
        final ServletFileUpload upload = new ServletFileUpload(factory);
        final SystemProperties props = SystemProperties.singleton();
        // Caps how many parts one request may contain. Going over it makes parsing fail without
        // setting the max-length attribute.
        upload.setFileCountMax(props.fileCountMax());
        // Part headers, including file names, are decoded as UTF-8 whatever the request encoding.
        upload.setHeaderEncoding("UTF-8");
        // -1 means no limit on the total request size.
        upload.setSizeMax(-1);
        try {
        	// Get all items from request
			final List<FileItem> items = upload.parseRequest(request);
			final Iterator<FileItem> iter = items.iterator();
			while (iter.hasNext()) {
			    final FileItem item = iter.next();
			    // Items are handled in request order, so repeated fields collect their values in
			    // that order.
			    if (item.isFormField()) {
			    	processFormField(request, item);
			    } else {
			    	processUploadedFile(request, item);
			    }
			}
		} catch (FileUploadBase.SizeLimitExceededException e) {
			// Flags the request so callers can tell a size rejection from other upload failures.
			request.setAttribute(MultipartRequestHandler.ATTRIBUTE_MAX_LENGTH_EXCEEDED, Boolean.TRUE);
			Logger.logError(this, methodName, request, e);
			throw new ServletException(e);
		} catch (FileUploadBase.FileSizeLimitExceededException e) {
			request.setAttribute(MultipartRequestHandler.ATTRIBUTE_MAX_LENGTH_EXCEEDED, Boolean.TRUE);
			Logger.logError(this, methodName, request, e);
			throw new ServletException(e);
		} catch (FileUploadException e) {
			Logger.logError(this, methodName, request, e);
			throw new ServletException(e);
		} finally {
			Logger.logExit(this, methodName, request);			
		}
	}
	
	/**
	 * Process an uploaded file.
	 * 
	 * @param request the request
	 * @param fileItem the file item
	 */
	private void processUploadedFile(final HttpServletRequest request, final FileItem fileItem) {		
		final FormFile file = new DefaultFormFile(fileItem);
		// Besides going into the maps, a part named uploadFile is handed to the
		// FileUploadActionForm stored on the request, if there is one.
		if (fileItem.getFieldName().equals("uploadFile")) {
			FileUploadActionForm form = (FileUploadActionForm) request.getAttribute(FileUploadActionForm.class.getName());
			if (form != null) {
				form.setUploadFile(file);
			}
		}
		fileElements.put(fileItem.getFieldName(), file);
		allElements.put(fileItem.getFieldName(), file);
		fileList.add(file);		
	}

	/**
	 * Process a form field.
	 * 
	 * @param request the request
	 * @param item the file item
	 */
	private void processFormField(final HttpServletRequest request, final FileItem item) {		
		final String fieldName = item.getFieldName();
		// Stays empty when the value cannot be decoded as UTF-8.
		String fieldValue = "";
		try {
			fieldValue = item.getString("UTF-8");
		} catch (Exception e) {
			// Ignore
		}
		// Only a DefaultHttpServletRequestWrapper exposes form fields through getParameter; with
		// any other request they exist only in these maps.
		if (request instanceof DefaultHttpServletRequestWrapper) {
			((DefaultHttpServletRequestWrapper) request).setParameter(fieldName, fieldValue);
		}
		
	    // Values of a repeated field collect in arrival order, e.g. a=1 then a=2 gives [1, 2].
	    String[] textValues = textElements.get(item.getFieldName());
	    if (textValues != null) {
	    	String[] newTextValues = new String[textValues.length + 1];
	    	System.arraycopy(textValues, 0, newTextValues, 0, textValues.length);
	    	newTextValues[textValues.length] = fieldValue;	    	
	    	textValues = newTextValues;
	    } else {
	    	textValues = new String[1];
	    	textValues[0] = fieldValue;
	    }
	    textElements.put(item.getFieldName(), textValues);
	    // For a name used by both a file and a text part, allElements keeps whichever came last.
	    allElements.put(item.getFieldName(), textValues);		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.jaxrs.upload.MultipartRequestHandler#getTextElements()
	 */
	@Override
	public Hashtable<String, String[]> getTextElements() {
		return textElements;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.jaxrs.upload.MultipartRequestHandler#getFileElements()
	 */
	@Override
	public Hashtable<String, FormFile> getFileElements() {
		return fileElements;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.jaxrs.upload.MultipartRequestHandler#getAllElements()
	 */
	@Override
	public Hashtable<String, Object> getAllElements() {
		return allElements;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.jaxrs.upload.MultipartRequestHandler#getFileIterator()
	 */
	@Override
	public Iterator<FormFile> getFileIterator() {
		return fileList.iterator();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.jaxrs.upload.MultipartRequestHandler#isFileStreamed()
	 */
	@Override
	public boolean isFileStreamed() {
		// Always return false since no files are streamed
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.jaxrs.upload.MultipartRequestHandler#rollback()
	 */
	@Override
	public void rollback() {
		// Reaches every file in fileList, including earlier files sent under the same field name.
		fileList.forEach(f -> f.destroy());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.jaxrs.upload.MultipartRequestHandler#finish()
	 */
	@Override
	public void finish() {
		// Finishing deletes the stored files' content, so their data must be read before this is
		// called.
		rollback();
	}
}
