package com.ibm.ecm.search.p8;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Bean that contains the results of a P8 search or folder browse. The hit list and its
 * enumeration are those of {@link com.ibm.ecm.util.p8.P8SearchResultsBean}; this adds the ids of
 * the documents the hits were listed for.
 */
public class P8SearchResultsBean extends com.ibm.ecm.util.p8.P8SearchResultsBean {
	private static final long serialVersionUID = -3204981752204557391L;

	/** the ids of the documents the hits belong to, when the hits are parts of documents */
	private String[] docIds;

	public P8SearchResultsBean(HttpServletRequest request) {
		super(request);
	}

	public P8SearchResultsBean(HttpServletRequest request, List newHits) {
		super(request, newHits);
	}

	public P8SearchResultsBean(HttpServletRequest request, List newHits, boolean hasFolderContents) {
		super(request, newHits, hasFolderContents);
	}

	/**
	 * Set the ids of the documents that the hits (such as content elements) were read from.
	 * 
	 * @param docIds
	 *            the document ids
	 */
	public void setDocIds(String[] docIds) {
		this.docIds = docIds;
	}
}
