package com.ibm.ecm.jaxrs.upload;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;

/**
 * Read-only view over a commons-fileupload FileItem; every setter throws.
 */
public class DefaultFormFile implements FormFile {
	
	private FileItem fileItem;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param fileItem file item
	 */
	public DefaultFormFile(FileItem fileItem) {
		this.fileItem = fileItem;
	}
	
	/**
	 * @return the field name
	 */
	@Override
	public String getFieldName() {
		return fileItem.getFieldName();
	}
	
	/**
	 * @return the content type
	 */
	@Override
	public String getContentType() {
		return fileItem.getContentType();
	}
	
	/**
	 * Sets the content type.
	 * 
	 * @param contentType the content type
	 * @throws RuntimeException
	 */
	@Override
	public void setContentType(String contentType) {
		throw new RuntimeException("Not supported");
	}
	
	/**
	 * @return the file size
	 */
	@Override
	public int getFileSize() {
		// The long size is narrowed to int. Sizes above Integer.MAX_VALUE wrap, e.g. 3221225472
		// bytes gives -1073741824.
		return (int) fileItem.getSize();
	}
	
	/**
	 * Sets the file size.
	 * 
	 * @param fileSize the file size
	 * @throws RuntimeException
	 */
	@Override
	public void setFileSize(int fileSize) {
		throw new RuntimeException("Not supported");
	}
	
	/**
	 * @return the file name
	 */
	@Override
	public String getFileName() {
		return fileItem.getName();
	}
	
	/**
	 * Sets the file name.
	 * 
	 * @param fileName the file name
	 * @throws RuntimeException
	 */
	@Override
	public void setFileName(String fileName) {
		throw new RuntimeException("Not supported");
	}
	
	/**
	 * Gets the data for this file.
	 * 
	 * @return array of bytes
	 * @throws FileNotFoundException if the file could not be found
	 * @throws IOException if there was a problem reading the file
	 */
	@Override
	public byte[] getFileData() throws FileNotFoundException, IOException {
		// Loads the whole item into memory, including content the factory wrote to disk.
		return fileItem.get();
	}
	
	/**
	 * This method returns an InputStream the client can use to read the file.
	 * 
	 * @return input stream
	 * @throws FileNotFoundException if the file could not be found
	 * @throws IOException if there was a problem reading the file
	 */
	@Override
	public InputStream getInputStream() throws FileNotFoundException, IOException {
		return fileItem.getInputStream();
	}
	
	/**
	 * Destroys all content for this form bean.
	 */
	@Override
	public void destroy() {
		// Removes the item's content, including any temporary file; read nothing from this file
		// afterwards.
		fileItem.delete();
	}
}
