package com.ibm.ecm.extension;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plugin document content part
 * <p>
 * Document content parts are used to communicate the content of a document back to the client.
 * Documents support multiple content parts. Nearly all document content uses only a single part.
 * </p>
 */
public abstract class PluginDocumentContent {

	/**
	 * The mime type of the document content.
	 */
	protected String type;

	/**
	 * The size of the document content.
	 */
	protected long size;

	/**
	 * The filename of the document content.
	 */
	protected String name;

	/**
	 * The content types for multiple content parts, the first entry belonging to part 1.
	 */
	protected List<String> partContentType;


	/**
	 * 
	 * Constructor to init class fields
	 */
	public PluginDocumentContent() {
		// The list starts empty, so until types are added part 1 reports getContentType and every
		// other part reports null.
		partContentType = new ArrayList<String>();
	}
	/**
	 * Get the HTTP content type for a part.
	 * <p>
	 * Returns the part content type if one is listed for the part number. Otherwise
	 * part 1 has the content type of the document and any other part has none.
	 * </p>
	 *
	 * @param partNum
	 * 			the number of content to be returned
	 * @return the HTTP content type for a part
	 */
	public String getPartContentType(int partNum) {
		String partType = null;
		// Parts are numbered from 1. A listed type wins. Otherwise part 1 falls back to the
		// document type, and any other number, including zero or negative, gives null. For
		// example, with ["a","b"] part 2 gives "b" and part 3 gives null.
		if (partNum > 0 && partNum <= partContentType.size()) {
			partType = partContentType.get(partNum - 1);
		}else if (partNum == 1) {
			partType = getContentType();
		}
		return partType;
	}

	/**
	 * Get the content file name
	 * 
	 * @return file name
	 */
	public String getFileName() {
		return name;
	}

	/**
	 * Get the content type
	 * 
	 * @return content type
	 */
	public String getContentType() {
		return type;
	}

	/**
	 * Get the content size
	 * 
	 * @return content size
	 */
	public long getContentSize() {
		return size;
	}

	/**
	 * Get the document content input stream
	 * <p>
	 * Returns the document content as an input stream. If the content could not
	 * be retrieved, an exception may be thrown.
	 * </p>
	 *
	 * @return document content input stream
	 * @throws Exception
	 * 			the exception
	 */
	public abstract InputStream getInputStream() throws Exception;

	/**
	 * Whether the content is provided via a URL instead of an InputStream.
	 * <p>
	 * The default is false.
	 * </p>
	 * @return true if the content is provided via a URL
	 */
	public boolean isViaUrl() {
		return false;
	}

	/**
	 * Return a string instead of an InputStream.
	 * <p>
	 * Return the content URL.
	 * </p>
	 * @return the content URL
	 */
	public String getContentUrl() {
		return null;
	}

	/**
	 * Return the number of available content parts.
	 *
	 * @return The number of content parts
	 */
	public int getContentPartCount() {
		// There is one part by default, matching the part 1 fallback in getPartContentType.
		return 1;
	}

	/**
	 * Return the content encoding
	 * 
	 * @return the explicit content encoding (charset); null if not needed
	 */
	public String getTextEncoding() {
		return null;
	}

	/**
	 * Return number of segments
	 * 
	 * <p>
	 * Return number of segments
	 * </p>
	 * 
	 * @return number of segments
	 */
	public int getNumSegments() {
		// -1 is the default for content that reports no segment counts. The two page counts below
		// use the same default.
		return -1;
	}

	/**
	 * Return number of pages in a segment
	 * 
	 * <p>
	 * Return number of pages in a segment
	 * </p>
	 * 
	 * @return number of pages in a segment
	 */
	public int getNumPagesInSegment() {
		return -1;
	}

	/**
	 * Return number of pages in the last segment
	 * 
	 * <p>
	 * Return number of pages in the last segment
	 * </p>
	 * 
	 * @return number of pages in the last segment
	 */
	public int getNumPagesInLastSegment() {
		return -1;
	}

	/**
	 * Return ETag
	 * <p>
	 * The ETag must uniquely represent the content.
	 * </p>
	 * @return ETag
	 */
	public String getETag() {
		return null;
	}

	/**
	 * Close the opened resources
	 * 
	 * <p>
	 * Subclasses that open resources while reading the content can override this
	 * method to release them.
	 * </p>
	 * 
	 */
	public void close() {
	}
}
