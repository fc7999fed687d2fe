package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.StoredSearchSource;
import com.ibm.ecm.cmis.app.render.CMISFeedRenderer;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisQueryType;

/**
 * Stored search collection that answers GET and POST. A POST carries a query in its body; the
 * query's values are merged into the request arguments and then run as a GET, and the results come
 * back as a flat feed.
 */
@SuppressWarnings("serial")
public class StoredSearch extends BaseCollection {
	
	private static Log logger = LogFactory.getLog(StoredSearch.class);

    /**
     * Set by doPost and read by renderPOSTResponse for the response headers, so doPost must run
     * first on the same instance. It stays null until then.
     */
    private CmisQueryType queryObj = null;
    
	public StoredSearch() {
		super();
		renderer = new CMISFeedRenderer();
		dataSource = new StoredSearchSource();
		// the query results are returned as a flat atom feed
		listMode = EnumListMode.FLAT;
		cmisNoun = EnumCmisNoun.STOREDSEARCH;
		methodGet = true;
		methodPut = false;
		methodPost = true;
		methodDelete = false;
		resourceURI = EnumResourceURI.STOREDSEARCH;
	}
	
	/**
	 * Return the "self" link for the stored query feed:
	 * the collection url followed by all of the request arguments.
	 */
	@Override
	public String getSelfUrl() {
        // Appends every request argument, not only the paging ones as the type and unfiled feeds
        // do, so the link also carries the query's parameters.
        return urlBuilder.getUrlCollection() + getAllArgumentsAsString();
	}

	/**
	 * Extract the query info from the POST data,
	 * and perform the query. The query parameters are added to the
	 * arguments Map from the POST-ed Query, and then doGet is
	 * called directly to perform the query.
	 * renderPOSTResponse then alters the output and
	 * headers slightly for the POST response.
	 */
	@Override
	public void doPost(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response) {
		if (logger.isTraceEnabled()) logger.trace("entry");
    	// since we have possible arguments on the POST body, we deserialize the POST content
    	// and copy its values into our Map of arguments
    	queryObj = AtomUtil.deserializeQueryType(postData); 
		// A body that does not deserialize to a query is rejected before any request argument is
		// touched.
		if (queryObj == null) {
			throw new CMISRuntimeException(MessageIds.MessageIdEnum.INVALID_CMIS_ENTRY_ON_POST_0);
		}
		
		// add query params (from content) to args
		Map params = rs.getProperties();
		// The posted values are merged into the request properties before doGet, so the query runs
		// with them.
		Query.AddParamsFromQueryToMap(params, queryObj);
		
		// perform the query as a GET rather than through BaseCollection's doPost
		super.doGet(rs, output,response);

		if (logger.isTraceEnabled()) logger.trace("exit");
	}
	
	/**
	 * For the QUERY post response, set the status to created, add the
	 * query response headers and render the results as for a GET.
	 */
	@Override
	public void renderPOSTResponse(OutputStream output, HttpServletResponse response) throws UnsupportedEncodingException, IOException {
		if (logger.isTraceEnabled()) logger.trace("entry");
		
		// The 201 status is set before anything is rendered, because it can no longer change once
		// the body starts to be written.
		response.setStatus(HttpServletResponse.SC_CREATED);

		addQueryResponseHeaders(response, queryObj, urlBuilder);
		
		// Since POST here is really just a search GET, we
		// delegate this to the super's (BaseCollection's) GET rendering
		super.renderGETResponse(output, response);
		
		if (logger.isTraceEnabled()) logger.trace("exit");
	}


	//
	// In-appropriate entry verbs on a Stored Query(POST) feed.
	//
	
    @Override
	public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response) {
    	// DELETE and PUT are refused, in line with methodDelete and methodPut being false in the
    	// constructor.
    	throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, "DELETE");
	}

    @Override
	public void doPut(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response) {
    	throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, "PUT");
	}
}
