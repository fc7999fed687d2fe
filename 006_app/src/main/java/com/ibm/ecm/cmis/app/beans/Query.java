/*
 * Runs CMIS queries for both GET and POST and renders the result set as a feed. The queryObj field
 * carries the query between the handler and the render step. doGet builds it from request
 * parameters; doPost reads it from the request body after checking that body and its Content-Type.
 * Either way the query's fields are written back into the request's property map before the
 * inherited GET handling runs. Both render methods send the inherited query response headers, then
 * the GET feed, differing only in status code. The static helpers convert between parameter maps,
 * query objects and URL query strings.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.QuerySource;
import com.ibm.ecm.cmis.app.render.CMISFeedRenderer;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;
import com.ibm.ecm.cmis.nls.NLSStrings;
import com.ibm.ecm.integration.common.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisQueryType;

/**
 * This class represents a cmisra:atom+xml;type=feed Atom entry collection defined by the CMIS Atom binding
 */
public class Query extends BaseCollection {

    private static Log logger = LogFactory.getLog(Query.class);

    /**
     * Stays null when a GET carries no q parameter. It is set by doPost, or by the first doGet
     * that finds a statement. Because doGet only builds it when null, a value already present is
     * reused.
     */
    private CmisQueryType queryObj = null;
    
    public Query() {
        renderer = new CMISFeedRenderer();
        dataSource = new QuerySource();
        listMode = EnumListMode.FLAT;
        cmisNoun = EnumCmisNoun.QUERYCOLLECTION;
        methodGet = true;   
        methodPut = false;
        methodPost = true;
        methodDelete = false;
        resourceURI = EnumResourceURI.QUERY;
    }   

	@Override
	public void doGet(CMISRequestInfo rs, OutputStream output, HttpServletResponse response){
        if (logger.isTraceEnabled()) logger.trace("entry");

        // makeQueryFromParams can still return null, and AddParamsFromQueryToMap then leaves the
        // map unchanged.
        if (queryObj == null) {
            queryObj = makeQueryFromParams(rs.getProperties());
        }

        // The property map is mutated in place: the query's values are stored as plain strings
        // alongside the request's original entries.
        Map params = rs.getProperties();
        AddParamsFromQueryToMap(params, queryObj);

        super.doGet(rs, output, response);

        if (logger.isTraceEnabled()) logger.trace("exit");
	}
	
	@Override
	public void renderGETResponse(OutputStream output, HttpServletResponse response)throws UnsupportedEncodingException, IOException {
        if (logger.isTraceEnabled()) logger.trace("entry");

        response.setStatus(HttpServletResponse.SC_OK);

        addQueryResponseHeaders(response, queryObj, urlBuilder);
        super.renderGETResponse(output, response);

        if (logger.isTraceEnabled()) logger.trace("exit");
	}

    /**
     * Builds "?k1=v1&k2=v2" in the map's iteration order; an empty map yields just "?". Every
     * value must be a String or the cast fails. Each value is URL-encoded except NextCookie, so
     * {maxItems: "10", NextCookie: "a b"} produces "?maxItems=10&NextCookie=a b" when iterated in
     * that order.
     */
    public static String makeURLparmsFromMapOfParms(Map parms) {
        String retVal = "?";
        boolean firstIteration = true;
        for(Object key : parms.keySet()){
            if(!firstIteration) {
                retVal += "&";
            }
            else{
                firstIteration = false;
            }
            String encodedVal = (String)parms.get(key);
            //The cookie string is passed on unencoded
            if (!"NextCookie".equals(key)) {
                encodedVal = Util.urlEncode(encodedVal);
            }
            retVal += (String)key + "="+encodedVal;
        }
        return retVal;
    }

    /**
     * Mutates and returns the given map, copying each non-null query field as a string, for
     * example maxItems 25 becomes "25". A null map or query returns the input untouched. longValue
     * keeps only the low 64 bits of a BigInteger beyond the long range.
     */
    public static Map AddParamsFromQueryToMap(Map params, CmisQueryType query) {
        if(params != null && query != null) {
            String q = query.getStatement();
            if(q != null) {
                params.put("q", q);
            }

            BigInteger maxItems = query.getMaxItems();
            if(maxItems != null) {
                params.put("maxItems", String.valueOf(maxItems.longValue()));
            }

            BigInteger skipCount = query.getSkipCount();
            if(skipCount != null) {
                params.put("skipCount", String.valueOf(skipCount.longValue()));
            }

            Boolean searchAllVersions = query.isSearchAllVersions();
            if(searchAllVersions != null) {
                params.put("searchAllVersions", searchAllVersions.toString());
            }

            Boolean includeAllowableActions = query.isIncludeAllowableActions();
            if(includeAllowableActions != null && includeAllowableActions !=null) {
                params.put("includeAllowableActions", includeAllowableActions.toString());
            }
        }
        return params;
    }

    /**
     * Reads request parameters whose values are String arrays and uses only the first element of
     * each, so maxItems {"10","20"} gives 10. With no q value it returns null and ignores the
     * rest.
     */
    public static CmisQueryType makeQueryFromParams(Map params) {
        CmisQueryType query = new CmisQueryType();
        String[] q = (String[])params.get("q");
        if(q != null && q.length > 0) {
            query.setStatement(q[0]);
        }
        else{
            //no statement in the parameters, so there is no query object
            return null;
        }
        String[] maxItems = (String[])params.get("maxItems");
        if(maxItems != null && maxItems.length > 0) {
            // A non-numeric value throws NumberFormatException here.
            long max = Long.valueOf(maxItems[0]);
            query.setMaxItems(BigInteger.valueOf(max));
        }
        String[] skipCount = (String[])params.get("skipCount");
        if(skipCount != null && skipCount.length > 0) {
            long skip = Long.valueOf(skipCount[0]);
            query.setSkipCount(BigInteger.valueOf(skip));
        }
        String[] searchAllVersions = (String[])params.get("searchAllVersions");
        if(searchAllVersions != null && searchAllVersions.length > 0) {
            // Boolean.valueOf yields true only for "true" in any case; any other text gives false.
            boolean temp = Boolean.valueOf(searchAllVersions[0]);
            query.setSearchAllVersions(temp);
        }
        String[] includeAllowableActions = (String[])params.get("includeAllowableActions");
        if(includeAllowableActions != null && includeAllowableActions.length > 0) {
            boolean temp = Boolean.valueOf(includeAllowableActions[0]);
            query.setIncludeAllowableActions(temp);
        }
        return query;
    }
    
    @Override
    public String getSelfUrl(){
    	return urlBuilder.getUrlCollection()+getAllArgumentsAsString();
    }

    /**
     * <p>
     * The POST operation on the query collection performs a CMIS query. The 
     * body of the POST request must include a valid cmisquery document. 
     * A successful POST request includes a 
     * response that contains a results feed, which represents the result set
     * of the query.
     * </p>
     * @param rs CMISRequestInfo
     * @param postData InputStream
     * @param output OutputStream
     * @param response HttpServletResponse
     */
    @Override
    public void doPost(CMISRequestInfo rs, InputStream postData, 
        OutputStream output, HttpServletResponse response) {
        if (logger.isTraceEnabled()) logger.trace("entry");

        // The body is parsed before the Content-Type header is checked, so an unparseable body
        // fails first with the invalid-entry error.
        CmisQueryType qt = AtomUtil.deserializeQueryType(postData);

        if (qt == null) {
            throw new CMISRuntimeException(MessageIdEnum.INVALID_CMIS_ENTRY_ON_POST_0, new Object[0]);
        }

        String contentType = (String)rs.getHeaders().get("Content-Type");
        if (contentType == null) {
            throw new InvalidArgumentException(NLSStrings.getLocalizedString(MessageIdEnum.MISSING_HEADER_1, "Content-Type"));
        }
        // Lower-casing makes the match case-insensitive, and contains() allows parameters, so
        // "Application/CMISQuery+xml; charset=UTF-8" passes; any other type is rejected with 415.
        contentType = contentType.toLowerCase();
        if (!contentType.contains("application/cmisquery+xml")) {
            InvalidArgumentException ex = new InvalidArgumentException(MessageIdEnum.INVALID_HEADER_VALUE_2, new Object[] {"Content-Type", contentType});
            ex.setHttpErrorCode(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
            throw ex;
        }

        // The posted query replaces any earlier one and is then run through the same GET path, so
        // a POST returns the result feed.
        queryObj = qt;
        Map params = rs.getProperties();
        AddParamsFromQueryToMap(params, queryObj);

        super.doGet(rs, output, response);

        if (logger.isTraceEnabled()) logger.trace("exit");
    }

    @Override
    public void renderPOSTResponse(OutputStream output, HttpServletResponse response) throws UnsupportedEncodingException, IOException {
        if (logger.isTraceEnabled()) logger.trace("entry");

        // Status 201 is the only difference from the GET render; the body is still the GET feed.
        response.setStatus(HttpServletResponse.SC_CREATED);

        addQueryResponseHeaders(response, queryObj, urlBuilder);
        super.renderGETResponse(output, response);

        if (logger.isTraceEnabled()) logger.trace("exit");
    }

    /**
     * Returns the CMIS query object (may be null) that applies to this
     * resource
     * @return CmisQueryType
     */
    public CmisQueryType getQueryObject(){
        return queryObj;
    }

	/**
	 * Only GET and POST are served; DELETE and PUT throw, naming the method.
	 */
	@Override
	public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response){
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"DELETE"});
    }
	@Override
	public void put(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response) {
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"PUT"});
	}
}
