/*
 * Holds a local file path together with the retrieval name and MIME type used when that file is
 * stored as content.
 */
package com.ibm.casemgmt.intgimpl;

public class Element {
	private String filePath;
	private String retrievalName;
	private String mimeType;
	public Element(String path, String name, String type) {
		this.filePath = path;
		this.retrievalName = name;
		this.mimeType = type;
	}
	public String get_filePath() {
		return filePath;
	}
	public String get_retrievalName() {
		return retrievalName;
	}
	public String get_mimeType() {
		return mimeType;
	}

}
