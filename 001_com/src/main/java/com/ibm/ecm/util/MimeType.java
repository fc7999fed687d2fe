package com.ibm.ecm.util;

/**
 * A MIME type definition: the type, its name and description, the file extensions it covers and
 * the repository's flag for how content of this type is stored.
 */
public class MimeType {

	private String name;
	private String description;
	private String type;
	private int mimetypeFlag;
	private String[] fileExtensions = new String[0];

	public MimeType() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getMimetypeFlag() {
		return mimetypeFlag;
	}

	public void setMimetypeFlag(int mimetypeFlag) {
		this.mimetypeFlag = mimetypeFlag;
	}

	public String[] getFileExtensions() {
		return fileExtensions;
	}

	public void setFileExtensions(String[] fileExtensions) {
		this.fileExtensions = fileExtensions == null ? new String[0] : fileExtensions;
	}
}
