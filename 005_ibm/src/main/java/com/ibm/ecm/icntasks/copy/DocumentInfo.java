package com.ibm.ecm.icntasks.copy;

/**
 * A document read from the source repository for copying into another one: the web application's
 * document info (content stream, size, name, extension) plus the content's MIME type.
 */
public class DocumentInfo extends com.ibm.ecm.util.DocumentInfo {

	private String mimeType;

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
