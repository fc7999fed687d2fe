package com.ibm.ecm.util;

import java.io.InputStream;

/**
 * A document's content read from a repository for copying into another one: the content stream,
 * its size, the document name and the file extension.
 */
public class DocumentInfo {

	private InputStream inputStream;
	private Double size;
	private String documentName;
	private String extension;

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * The content size in bytes.
	 */
	public Double getSize() {
		return size;
	}

	public void setSize(Double size) {
		this.size = size;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	/**
	 * The file extension, without the dot.
	 */
	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}
}
