/*
 * Serves the flat content collection as an Atom feed and accepts POSTs that create or move an
 * object through ContentSource. A POST runs doPost, which checks the request Content-Type and
 * passes the body to the data source. renderPOSTResponse then reads the data source's base object,
 * answers 201 with that object's URL in the Location headers, and switches to entry rendering for
 * that single object. PUT and DELETE are refused, and a GET carrying a folder id argument is
 * refused before the base collection handles the read.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.ContentSource;
import com.ibm.ecm.cmis.app.render.CMISEntryRenderer;
import com.ibm.ecm.cmis.app.render.CMISFeedRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;

public class ContentFlat extends BaseCollection
{
    private static Log logger = LogFactory.getLog(ContentFlat.class);

    public ContentFlat()
    {
        // Feed rendering and FLAT mode apply to GETs; only GET and POST are enabled below.
        renderer = new CMISFeedRenderer();
        dataSource = new ContentSource();

        listMode = EnumListMode.FLAT;
        cmisNoun = EnumCmisNoun.FOLDERCHILDREN;
        resourceURI = EnumResourceURI.CONTENT_FLAT;

        methodGet = true;
        methodPut = false;
        methodPost = true;
        methodDelete = false;
    }

    protected void doPost(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response)
    {
        if (logger.isTraceEnabled())
            logger.trace("entry");

        validateContentTypeOnPost(rs.getHeaders());

        // Same cast precondition: dataSource must still be the ContentSource built in the
        // constructor.
        ContentSource dataSrc = (ContentSource) dataSource;
        dataSrc.createNewOrMove(this, postData);

        if (logger.isTraceEnabled())
            logger.trace("exit");
    }

    protected void renderPOSTResponse(OutputStream output, HttpServletResponse response) throws UnsupportedEncodingException,
            IOException
    {
        if (logger.isTraceEnabled())
            logger.trace("entry");

        // the created object is returned as an atom entry
        response.setStatus(HttpServletResponse.SC_CREATED);

        // The 201 status above is set before this null check, so the failure branch throws after
        // the status is already on the response.
        CMISDataObject retObj = (CMISDataObject) dataSource.getBaseObject();

        if (retObj != null)
        {
            String locationUrl = urlBuilder.getUrlContent(retObj);

            response.addHeader("Location", locationUrl);
            response.addHeader("Content-Location", locationUrl);

            // Renderer and mime type are replaced before delegating to the base rendering, so
            // after a successful POST this bean keeps an entry renderer in place of the feed
            // renderer from the constructor.
            renderer = new CMISEntryRenderer();
            this.rs.setMimeType("application/atom+xml;type=entry");
        } else
            throw new CMISRuntimeException(MessageIds.MessageIdEnum.INTERNAL_ERROR_1, new Object[] { "Object posted was not parseable as a valid CMIS object." });

        super.renderPOSTResponse(output, response);

        if (logger.isTraceEnabled())
            logger.trace("exit");
    }

    public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response)
    {
        throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[] { "DELETE" });
    }

    public void put(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response)
    {
        throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[] { "PUT" });
    }

    public String getSelfUrl()
    {
        // Paging arguments are read from the rs field, not from a parameter, including when doGet
        // calls this.
        return urlBuilder.getUrlCollection() + getPagingArgumentsAsString(rs);
    }

    /**
     * retrieve the content collection; a request carrying a folder id is rejected
     */
    protected void doGet(CMISRequestInfo rs, OutputStream output, HttpServletResponse response)
    {
        if (logger.isTraceEnabled())
            logger.trace("entry");

        // The request.path and request.querystring properties must be String arrays with at least
        // one element. For a path of /p and a query of folderId=x, the error carries the self URL
        // plus /p?folderId=x, and the string ?folderId=x.
        if (rs.getProperties().containsKey(EnumArguments.FOLDER_ID.value()))
        {
            String[] path = (String[]) rs.getProperties().get("request.path");
            String[] query = (String[]) rs.getProperties().get("request.querystring");
            String queryString = "?" + query[0];

            String urlSuffix = path[0] + queryString;
            throw new InvalidArgumentException(MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_SERVICE_2, new Object[] { getSelfUrl() + urlSuffix, queryString });
        }

        // Pass on to BaseCollection to handle the doGet
        super.doGet(rs, output, response);

        if (logger.isTraceEnabled())
            logger.trace("exit");
    }
}
