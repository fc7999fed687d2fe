package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.LatestVersionSource;
import com.ibm.ecm.cmis.app.render.CMISEntryRenderer;
import com.ibm.ecm.cmis.app.render.CMISFeedRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resource for the latest version of a document, rendered as an Atom entry.
 * Supports GET, PUT and DELETE; POST is rejected.
 */
public class LatestVersion extends BaseCollection {

    private Log logger = LogFactory.getLog(LatestVersion.class);
    
    public LatestVersion() {
        renderer = new CMISFeedRenderer();
        dataSource = new LatestVersionSource();
        // SINGLE mode: the resource is one document, not a list.
        listMode = EnumListMode.SINGLE;
        cmisNoun = EnumCmisNoun.DOCUMENT;
        methodGet = true;
        methodPut = true;
        methodPost = false;
        methodDelete = true;
        resourceURI = EnumResourceURI.LATEST_VERSION;
    }   

    
	@Override
	protected void renderGETResponse(OutputStream output, HttpServletResponse response)throws UnsupportedEncodingException, IOException {
        //The content type comes from the request and the dataSource content is rendered as an Atom entry.
        response.setContentType(rs.getMimeType());
        // The feed renderer set in the constructor is replaced so the document is written as one
        // Atom entry.
        renderer = new CMISEntryRenderer();
        super.renderGETResponse(output, response);
	}
    
	@Override
    protected void doDelete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response) {
        if(logger.isTraceEnabled()) logger.trace("entry");

        rs.getObjectPath();

        // Only a CMISDataObject is deleted. Any other object found here is left alone, and
        // renderDELETEResponse then answers 400. getData makes the latest version the base object.
        dataSource.getData(this);
        CMISRepositoryObject cro = dataSource.getBaseObject();
        if(cro instanceof CMISDataObject) {
            CMISDataObject cdo = (CMISDataObject)cro;
            cdo.delete();
        }

        if(logger.isTraceEnabled()) logger.trace("exit");
    }
	@Override
    protected void renderDELETEResponse(OutputStream output, HttpServletResponse response) throws UnsupportedEncodingException, IOException {
        // Mirrors the check in doDelete: 204 after a delete, 400 when the base object is not a
        // data object.
        if(dataSource.getBaseObject() instanceof CMISDataObject) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
        else {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
	    
	@Override
    public void doPut(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response) {
        if(logger.isTraceEnabled()) logger.trace("entry");

        // The content type is checked and copied onto the response before the body reaches the
        // source's update.
        validateAndSetContentTypeOnPut(rs.getHeaders(), response);
        ((LatestVersionSource)dataSource).update(this, putData);

        if(logger.isTraceEnabled()) logger.trace("exit");
	}
	    
    /**
     * POST always throws, matching methodPost = false.
     */
    @Override
    public void post(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response) {
        //POST not allowed on this collection
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"POST"});
	}

}
