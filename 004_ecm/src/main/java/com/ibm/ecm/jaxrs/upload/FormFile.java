package com.ibm.ecm.jaxrs.upload;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file uploaded to the server.
 */
public interface FormFile extends org.apache.struts.upload.FormFile {
	
	/**
	 * @return the field name
	 */
	public String getFieldName();
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.FormFile#getContentType()
	 */
	@Override
	public String getContentType();
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.FormFile#setContentType(java.lang.String)
	 */
	@Override
	public void setContentType(String contentType);
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.FormFile#getFileSize()
	 */
	@Override
	public int getFileSize();
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.FormFile#setFileSize(int)
	 */
	@Override
	public void setFileSize(int fileSize);
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.FormFile#getFileName()
	 */
	@Override
	public String getFileName();
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.FormFile#setFileName(java.lang.String)
	 */
	@Override
	public void setFileName(String fileName);
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.FormFile#getFileData()
	 */
	@Override
	public byte[] getFileData() throws FileNotFoundException, IOException;
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.FormFile#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws FileNotFoundException, IOException;
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.upload.FormFile#destroy()
	 */
	@Override
	public void destroy();
}
