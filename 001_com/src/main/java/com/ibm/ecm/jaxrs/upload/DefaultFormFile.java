/*
 * Adapts a commons-fileupload FileItem to the Struts FormFile interface, so parsed upload parts
 * can be handed to Struts code as read-only files. Getters delegate to the wrapped item, and every
 * setter throws.
 */
package com.ibm.ecm.jaxrs.upload;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.struts.upload.FormFile;

public class DefaultFormFile implements FormFile {
	
	private FileItem fileItem;
	
	public DefaultFormFile(FileItem fileItem) {
		this.fileItem = fileItem;
	}
	
	@Override
	public String getContentType() {
		return fileItem.getContentType();
	}

	@Override
	public void setContentType(String contentType) {
		throw new RuntimeException("Not supported");
	}

	@Override
	public int getFileSize() {
		// The item's long size is narrowed to int to match the FormFile signature.
		return (int) fileItem.getSize();
	}

	@Override
	public void setFileSize(int fileSize) {
		throw new RuntimeException("Not supported");
	}

	@Override
	public String getFileName() {
		return fileItem.getName();
	}

	@Override
	public void setFileName(String fileName) {
		throw new RuntimeException("Not supported");
	}

	@Override
	public byte[] getFileData() throws FileNotFoundException, IOException {
		return fileItem.get();
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException,
			IOException {
		return fileItem.getInputStream();
	}

	/**
	 * Leaves the item's stored data in place; nothing is deleted here.
	 */
	@Override
	public void destroy() {
	}

}
