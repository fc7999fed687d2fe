package com.ibm.mm.viewer;

import java.io.InputStream;

/**
 * Callbacks the viewer uses to fetch document content. The defaults are neutral: null streams,
 * zero sizes and counts, no print privilege and tracing off. Subclasses override what their store
 * supports.
 */
public abstract class CMBStreamingDocServicesCallbacks {
	/**
	 * Get a form stream for this document
	 * 
	 * @param document
	 *            the document
	 * @param formID
	 *            the form to stream
	 * @see getFormSize
	 */
	public InputStream getForm(CMBDocument document, String formID) {
		return null;
	}

	/**
	 * Get the size of the form
	 * 
	 * @param document
	 *            the document
	 * @param formID
	 *            the form to stream
	 */
	public int getFormSize(CMBDocument document, String formID) {
		return 0;
	}

	/**
	 * Get a part stream for this document
	 * 
	 * @param document
	 *            the document
	 * @param partNumber
	 *            the part number of the part to stream
	 * @param outMimeType
	 *            An outbound variable that returns the stream type (
	 *            "text/html","text/plain" etc.)
	 * @see getPartSize
	 */
	public InputStream getPart(CMBDocument document, int partNumber,
			StringBuffer outMimeType) {
		// The default returns no stream and leaves outMimeType untouched.
		return null;
	}

	/**
	 * Get the size of the part
	 * 
	 * @param document
	 *            the document
	 * @param partNumber
	 *            the part number of the part to stream
	 */
	public int getPartSize(CMBDocument document, int partNumber) {
		return 0;
	}

	/**
	 * Get the encoding of the document part. Some implmentations may return
	 * null.
	 * 
	 * @param document
	 *            the document
	 * @param partNumber
	 *            the part number of the part to stream
	 */
	public String getPartEncoding(CMBDocument document, int partNumber) {
		return null;
	}

	/**
	 * Get an annotation stream for this document
	 * 
	 * @param document
	 *            the document
	 * @param annotationNumber
	 *            the annotation number to stream
	 */
	public InputStream getAnnotation(CMBDocument document, int annotationNumber) {
		return null;
	}

	/**
	 * Get a resources stream for this document
	 * 
	 * @param document
	 *            the document
	 */
	public InputStream getResources(CMBDocument document) {
		return null;
	}

	/**
	 * Get print privs for this document
	 * 
	 * @param document
	 *            the document
	 */
	public boolean getPrintPrivilege(CMBDocument document) {
		// By default printing is denied.
		return false;
	}

	/**
	 * Whether the trace is enabled
	 * 
	 * @return false by default
	 */
	public boolean traceEnabled() {
		// While this returns false, trace records are not expected. Both this and trace must be
		// overridden to get output.
		return false;
	}

	/**
	 * Output a trace record
	 */
	public void trace(String s) {
	}

	/**
	 * Deploy a native library. Returns null by default.
	 */
	public String deployNativeLibrary(String libraryName) {
		return null;
	}

	/**
	 * Return the page count of a part
	 */
	public int getPartPageCount(CMBDocument document, int partNumber) {
		// the default implementation returns 0
		return 0;
	}

	/**
	 * Whether the request being served has been cancelled. Returns false by default.
	 */
	public boolean isCancelled() {
		return false;
	}
}
