/*
 * Validates and normalizes the request, then returns one page of items related to a document, with
 * continuation data when more remain. validateRequest turns the docid parameter into a P8DocID and
 * stores it with the repository, relationship, version, result type and page size as request
 * attributes, filling defaults for the optional ones. executeAction and createMediator read those
 * attributes rather than the raw parameters, so they expect validateRequest to have set them.
 * executeAction builds a P8RelatedContinuationData from them, drives a P8SimpleIterator through a
 * ForwardPager for one page, and hands the hits and their class descriptions to the mediator.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.meta.ClassDescription;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8RetrieveRelatedMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8CeSearchUtilProxy;
import com.ibm.ecm.search.p8.P8RelatedContinuationData;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ForwardPager;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8SimpleIterator;
import com.ibm.ecm.util.p8.P8Util;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class retrieves the items related to a document, one page at a time,
 * and prepares the results for the search results mediator.
 */

public class P8RetrieveRelatedAction extends P8BaseAction {
	/**
	 * MessageFormat pattern for logFDC lines: {0} is the parameter name and {1} its value.
	 */
	private static final String FDC_FORMAT = "Request Parameter: {0} = {1}";

	/**
	 * Request parameter names read by validateRequest and logged by logFDC; executeAction reads
	 * vsId with its literal name.
	 */
	private final static String PARM_VSID = "vsId";
	private final static String PARM_VERSION = "version";
	private final static String PARM_REPOSITORY_ID = "repositoryId";
	private final static String PARM_RELATIONSHIP = "relationship";
	private final static String PARM_RESULT_TYPE = "resultType";
	private final static String PARM_PAGE_SIZE = "pageSize";

	/**
	 * Values accepted by validateRequest; each parameter falls back to one of them (children,
	 * released, items) when missing or unrecognized.
	 */
	private final static String RELATIONSHIP_PARENTS = "parents";
	private final static String RELATIONSHIP_CHILDREN = "children";
	private final static String RESULT_TYPE_ITEMS = "items";
	private final static String RESULT_TYPE_CDS = "cds";
	private final static String RESULT_TYPE_RELATIONSHIPS = "references";
	private final static String VERSION_RELEASED = "released";
	private final static String VERSION_CURRENT = "current";
	private final static String VERSION_SPECIFIC = "specific";

	/**
	 * @see P8BaseAction#getConfigInfo(javax.servlet.http.HttpServletRequest)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		P8SearchResultsMediator mediator = (P8SearchResultsMediator) getMediator(request);
		try {
			// The same object describes the query for the iterator and, once saved to a string,
			// becomes the continuation data for the next page.
			P8RelatedContinuationData queryData = new P8RelatedContinuationData();
			P8Connection connection = P8Util
					.getConnection(request);

			// The attribute holds the P8DocID parsed by validateRequest, not the raw string;
			// without that step it is null and this line throws.
			P8DocID p8DocID = (P8DocID) (request.getAttribute("docid"));
			queryData.objectStoreId = p8DocID.getObjectStoreID();
			queryData.docVerId = p8DocID.getObjectID();

			queryData.relationship = (String) request
					.getAttribute("relationship");
			// Unlike the other fields, vsId is read straight from the parameter with no default,
			// so it may be null.
			queryData.vsId = request.getParameter("vsId");
			queryData.version = (String) request.getAttribute("version");
			queryData.resultType = (String) request.getAttribute("resultType");

			String serverName = (String) request.getAttribute("repositoryId");
			// Integer set by validateRequest, 200 unless the request gave a parseable value.
			Integer pageSize = (Integer) request.getAttribute("pageSize");
			
			P8SimpleIterator p8Iterator = new P8SimpleIterator(request,
					connection, queryData, pageSize);

			// The pager pulls at most one page of hits from the iterator and records whether the
			// result set ended.
			ForwardPager pager = new ForwardPager(p8Iterator, pageSize);
			List<Object> hits = (List<Object>) pager.loadNextPage();

			String data;

			if (!pager.isEndReached()) {
				// Continuation data is written only when results remain; the session key is the
				// current time in milliseconds in base-36 text, and the same key is used to keep
				// the pager on the session when no page checkpoint exists.
				queryData.sessionKey = Long.toString(
						System.currentTimeMillis(), 36);
				// itemsToSkip is the count retrieved so far, with the checkpoint and page offset
				// recording where the iterator stopped.
				queryData.itemsToSkip = pager.getNumberOfItemsRetrieved();
				queryData.currentPageCheckpoint = p8Iterator.getCurrentPageCheckpoint();
				queryData.pageOffset = p8Iterator.getPageOffset();
				data = queryData.saveToString();
				mediator.setContinuationData(data);

				// we had some continuation data, resultset not at end,
				// so save the ForwardPager on the session
				if (queryData.currentPageCheckpoint == null)
					request.getSession().setAttribute(queryData.sessionKey,
							pager);
			}

			// The iterator is reset once the results are exhausted or when cascade is supported;
			// otherwise it is left as it is, still wrapped by the pager that may have been kept on
			// the session.
			if (pager.isEndReached() || P8CeSearchUtilProxy.isCascadeSupported())
				p8Iterator.reset();

			// Collects the class descriptions of the hits so the mediator can describe each
			// returned item.
			Collection<ClassDescription> cds = findUniqueClassDescriptions(
					connection, hits);

			mediator.setClassDescriptions(cds);
			mediator.setServerName(serverName);
			P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(
					request, hits, false);
			mediator.setSearchResultsBean(searchResultsBean);
			mediator.setMaxResultsReached(pager.isMaxResultsReached());
			mediator.setPageSize(pageSize);
			
		} catch (Exception e) {
			// Any failure logs the raw request parameters and adds a general error; the JSON below
			// is still written.
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage());
		}

		if (Logger.isDebugLogged()) {
			String jsonString = mediator.toJSONString();
			Logger.logDebug(this, methodName, request, "JSON response: "
					+ jsonString);
		}

		// The response is written whether or not an error was recorded.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);

	}

	/**
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator type depends on the resultType attribute, which validateRequest has already
		// normalized to items, cds or references.
		String resultType = (String) request.getAttribute("resultType");
		P8Connection connection = getConnection(request);
		
		return new P8RetrieveRelatedMediator(request, getResources(request), request.getLocale(), resultType, connection);
	}

	/**
	 * Takes the user's desired input values and simply performs basic
	 * validation tests. No "passwords match" are performed here just simple ...
	 * is there something there? tests
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Check for required parameters.

		boolean isValid = false;

		// The request is valid only when docid is present and parses as a valid P8DocID and
		// repositoryId is present; the remaining parameters fall back to defaults instead of
		// failing.
		String docId = request.getParameter("docid");
		if (docId != null) {
			P8DocID p8DocID = new P8DocID(docId);
			if (p8DocID.isValid()) {
				request.setAttribute("docid", p8DocID);

				String serverName = request
						.getParameter(PARM_REPOSITORY_ID);
				if (serverName != null) {
					request.setAttribute("repositoryId", serverName);
					String strValue;

					// Matched case-insensitively: "Parents" is kept, while a missing value or
					// anything else such as "siblings" becomes children.
					strValue = request.getParameter(PARM_RELATIONSHIP);
					if (strValue == null
							|| !strValue.equalsIgnoreCase(RELATIONSHIP_PARENTS))
						strValue = RELATIONSHIP_CHILDREN;
					request.setAttribute("relationship", strValue);

					// This match is case-sensitive, unlike the others: "current" and "specific"
					// are kept, but "Current" or a missing value becomes released.
					strValue = request.getParameter(PARM_VERSION);
					if (strValue == null
							|| (!strValue.equals(VERSION_SPECIFIC) && !strValue
									.equals(VERSION_CURRENT)))
						strValue = VERSION_RELEASED;
					request.setAttribute("version", strValue);

					strValue = request.getParameter(PARM_RESULT_TYPE);
					
					// "references" or "cds", in any case, is kept; any other value becomes items.
					if (strValue == null
							|| (!strValue.equalsIgnoreCase(RESULT_TYPE_RELATIONSHIPS) && !strValue.equalsIgnoreCase(RESULT_TYPE_CDS)))
						strValue = RESULT_TYPE_ITEMS;
					request.setAttribute("resultType", strValue);

					// Defaults to 200, and non-numeric text such as "abc" falls back to 200; any
					// integer text, including zero or a negative, is kept as given.
					Integer pageSize = 200;
					strValue = request.getParameter(PARM_PAGE_SIZE);
					if (strValue != null) {
						try {
							pageSize = Integer.parseInt(strValue);
						} catch (Exception e) {
							pageSize = 200;
						}
					}
					request.setAttribute("pageSize", pageSize);
					isValid = true;
				}
			}
		}

		return isValid;
	}

	/**
	 * Builds one log line for a raw parameter; an absent vsId, for example, gives "Request
	 * Parameter: vsId = null".
	 */
	private String getFormattedFDC(final HttpServletRequest request,
			final String key) {
		String value = request.getParameter(key);
		return MessageFormat.format(FDC_FORMAT, key, (value != null ? value
				: "null")); //$NON-NLS-1$
	}

	/**
	 * Logs the raw parameters rather than the normalized attributes, so defaults chosen in
	 * validateRequest do not appear here.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		Logger.logInfo(this, methodName, request,
				getFormattedFDC(request, PARM_REPOSITORY_ID));
		Logger.logInfo(this, methodName, request,
				getFormattedFDC(request, "docid"));
		Logger.logInfo(this, methodName, request,
				getFormattedFDC(request, PARM_RELATIONSHIP));
		Logger.logInfo(this, methodName, request,
				getFormattedFDC(request, PARM_RESULT_TYPE));
		Logger.logInfo(this, methodName, request,
				getFormattedFDC(request, PARM_VSID));
		Logger.logInfo(this, methodName, request,
				getFormattedFDC(request, PARM_VERSION));
		Logger.logInfo(this, methodName, request,
				getFormattedFDC(request, PARM_PAGE_SIZE));
	}
}
