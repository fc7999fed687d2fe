package com.ibm.ecm.extension;

import com.ibm.ecm.util.MimeTypeUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A PluginDocumentContent represent a document from the repository. To retrieve the content the plugin implementation
 * can either return a InputStream object (for server side processing) or specify a content URL (for client side
 * processing).
 */
public abstract class PluginDocumentContent {

	/**
	 * The type, size and name fields start as null until a subclass sets them, and the getters
	 * return them unchanged.
	 */
	protected String type;
	protected Long size;
	protected String name;
	protected List<String> partContentType;

	public PluginDocumentContent() {
		// The part list starts empty, so part 1 falls back to getContentType until a subclass adds
		// part types.
		this.partContentType = new ArrayList<String>();
	}

	public String getFileName() {
		return this.name;
	}

	public String getContentType() {
		return this.type;
	}

	/**
	 * Change PDF content to TIFF, renaming a .pdf file name accordingly.
	 */
	public void changePDFToTIFF() {

		// not pdf, no need
		if (!type.equalsIgnoreCase("application/pdf")) {
			return;
		}

		// set as tiff
		this.type = "image/tiff";

		// if end with .pdf replace the extension
		if (name.toLowerCase().endsWith(".pdf")) {
			// Only the letters "pdf" are cut and the dot is kept. For "scan.pdf" (length 8) the
			// index is 5, leaving "scan.".
			int index = name.length() - "pdf".length();
			// The type already holds the TIFF type here, so the appended extension is the one
			// MimeTypeUtil gives for it.
			name = name.substring(0, index) + MimeTypeUtil.getExtFromMimeType(type);
		}
	}

	public String getPartContentType(int partNumber) {

		String partContent = null;

		// Part numbers are 1-based, so part n reads index n - 1. Example: with two entries, part 2
		// reads index 1 and part 3 gives null.
		if (partNumber > 0 && partNumber <= this.partContentType.size()) {
			partContent = this.partContentType.get(partNumber - 1);
		} else if (partNumber == 1) {
			partContent = getContentType();
		}

		return partContent;
	}

	public Long getContentSize() {
		return this.size;
	}

	public abstract InputStream getInputStream() throws Exception;

	/**
	 * By default, false means the content comes from getInputStream rather than a URL.
	 */
	public boolean isViaUrl() {
		return false;
	}

	/**
	 * If isViaUrl returns true, this method should return the url, otherwise return null.
	 * 
	 * @return the url of the content
	 */
	public String getContentUrl() {
		return null;
	}

	/**
	 * Content has one part unless a subclass overrides this.
	 */
	public int getContentPartCount() {

		return 1;
	}

	public String getTextEncoding() {
		return null;
	}

	/*
	 * getNumSegments
	 * 
	 * Used to indicate to some clients how many segments there are in the content.
	 * 
	 * Returns -1 by default.
	 */
	public int getNumSegments() {
		return -1;
	}

	/*
	 * getNumPagesInSegment
	 * 
	 * The number of pages in the segment if the content is stored in segments.
	 * 
	 * Returns -1 by default.
	 */
	public int getNumPagesInSegment() {
		return -1;
	}

	/*
	 * getNumPagesInLastSegment
	 * 
	 * The number of pages in the last segment if the content is stored in segments.
	 * 
	 * Returns -1 by default.
	 */
	public int getNumPagesInLastSegment() {
		return -1;
	}

	/**
	 * getETag returns the cache ETag
	 */
	public String getETag() {
		return null;
	}

	/**
	 * Does nothing by default.
	 */
	public void close() {

	}
}
