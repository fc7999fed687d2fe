/*
 * Carries the parameters needed to fetch one document's content, and is read back when the viewer
 * engine asks for a part or a part's page count. Every field except originalFileName is set once
 * in the constructor and has no setter. The URL fields and cookieProperty build the request sent
 * to the content service. When connectionObject is non-null, documentObject and repositoryId are
 * used first for a local fetch of the part. The part counts let the last part report its own page
 * count.
 */
package com.ibm.ecm.beans.viewer;

import com.ibm.ecm.serviceability.Logger;

import java.net.URL;

/**
 * Helper Object for Passing around Doc Parameters
 * 
 */
public class DocLoadInfo {

	private String cookieProperty;

	private URL contextURL;

	/**
	 * Resolved against contextURL with query parameters appended, so it is expected to already
	 * carry a query string, e.g. "...&element=2" for part 2 on a "p8" server.
	 */
	private String docURLString;

	private String contentType;

	private String serverType;

	/**
	 * Parts are numbered from zero, so part partCount - 1 is the last one; with partCount 3, part
	 * 2 reports lastPartPageCount and parts 0 and 1 report partPageCount.
	 */
	private int partCount;

	private int partPageCount;

	private int lastPartPageCount;

	/**
	 * Not set by the constructor, so this stays null until setOriginalFileName is called.
	 */
	private String originalFileName;

	private Logger.LoggingContext loggingContext;

	/**
	 * When this is non-null, getPart first tries a local fetch with documentObject and
	 * repositoryId, and uses the service URL only if that returns no stream.
	 */
	private Object connectionObject;
	private Object documentObject;
	private String repositoryId;

	public DocLoadInfo(String cookieProperty, URL contextURL,
			String docURLString, String contentType, String serverType,
			int partCount, int partPageCount, int lastPartPageCount,
			Logger.LoggingContext loggingContext, Object connectionObject,
			Object documentObject, String repositoryId) {
		this.cookieProperty = cookieProperty;
		this.contextURL = contextURL;
		this.docURLString = docURLString;
		this.contentType = contentType;
		this.serverType = serverType;
		this.partCount = partCount;
		this.partPageCount = partPageCount;
		this.lastPartPageCount = lastPartPageCount;
		this.loggingContext = loggingContext;
		this.connectionObject = connectionObject;
		this.documentObject = documentObject;
		this.repositoryId = repositoryId;

	}

	public String getCookieProperty() {
		return cookieProperty;
	}

	public URL getContextURL() {
		return contextURL;
	}

	public String getDocURLString() {
		return docURLString;
	}

	public String getContentType() {
		return contentType;
	}

	public String getServerType() {
		return serverType;
	}

	public int getPartCount() {
		return partCount;
	}

	public int getPartPageCount() {
		return partPageCount;
	}

	public int getLastPartPageCount() {
		return lastPartPageCount;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String name) {
		originalFileName = name;
	}

	public Object getDocumentObject() {
		return documentObject;
	}

	public Object getConnectionObject() {
		return connectionObject;
	}

	public String getRepositoryId() {
		return repositoryId;
	}
}
