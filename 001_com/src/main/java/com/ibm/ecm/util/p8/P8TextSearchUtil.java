package com.ibm.ecm.util.p8;

import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionString;
import com.ibm.ecm.search.p8.P8CeSearchUtilProxy;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SearchTemplate;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells which kind of text search a P8 repository offers: "cascade" or "verity" (the names of
 * SearchTemplate.TextSearchType), or "" when its documents are not indexed for text search.
 */
public class P8TextSearchUtil {

	/**
	 * The text search type of the repository named by the request's repositoryId, or "" when the
	 * request has no connection.
	 */
	public static String getTextSearchType(HttpServletRequest request) {
		return getTextSearchType(P8Util.getConnection(request), request);
	}

	/**
	 * Documents of the connection's object store are text searchable when a string property of the
	 * Document class is enabled for content based retrieval. The kind follows what the content
	 * engine client offers: cascade when it supports cascade searches, verity otherwise.
	 */
	public static String getTextSearchType(P8Connection connection, HttpServletRequest request) {
		if (connection == null)
			return "";

		boolean enabled = false;
		try {
			ObjectStore objectStore = connection.getObjectStore();
			ClassDescription documentClass = objectStore == null ? null : P8Util.getCachedCD(objectStore, "Document");
			if (documentClass != null) {
				Iterator<?> i = documentClass.get_PropertyDescriptions().iterator();
				while (i.hasNext() && !enabled) {
					PropertyDescription pd = (PropertyDescription) i.next();
					if (pd instanceof PropertyDescriptionString && Boolean.TRUE.equals(((PropertyDescriptionString) pd).get_IsCBREnabled()))
						enabled = true;
				}
			}
		} catch (Exception e) {
			Logger.logDebug(P8TextSearchUtil.class, "getTextSearchType", request, "Failed to read the text search settings: " + e.getMessage());
			return "";
		}

		if (!enabled)
			return "";
		return (P8CeSearchUtilProxy.isCascadeSupported() ? SearchTemplate.TextSearchType.cascade : SearchTemplate.TextSearchType.verity)
				.toString();
	}
}
