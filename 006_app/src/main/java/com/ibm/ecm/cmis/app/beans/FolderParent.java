package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.ContentSource;
import com.ibm.ecm.cmis.app.datasource.FolderParentsSource;
import com.ibm.ecm.cmis.app.render.CMISEntryRenderer;
import com.ibm.ecm.cmis.app.render.CMISFeedRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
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
 * Folder-parents collection: GET returns a flat feed. POST adds or moves an object through the
 * content source. PUT and DELETE are rejected.
 */
public class FolderParent extends BaseCollection {

    private static Log logger = LogFactory.getLog(FolderParent.class);

    public FolderParent() {
        renderer = new CMISFeedRenderer();
        dataSource = new FolderParentsSource();
        listMode = EnumListMode.FLAT;
        cmisNoun = EnumCmisNoun.FOLDERPARENTS;
        methodGet = true;
        methodPut = false;
        methodPost = true;
        methodDelete = false;
        resourceURI = EnumResourceURI.FOLDER_PARENTS;
    }
    
    /**
     * Adds an entry to the folderParent collection.
     * @param rs CMISRequestInfo
     * @param output OutputStream
     */
    @Override
    public void doPost(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response) {
        if(logger.isTraceEnabled()) logger.trace("entry");

        // The Content-Type check runs before the body is read, so a request with the wrong type
        // never reaches createNewOrMove.
        validateContentTypeOnPost(rs.getHeaders());

        ((ContentSource)dataSource).createNewOrMove(this, postData);

        if(logger.isTraceEnabled()) logger.trace("exit");
    }
    
    /**
     * For this scenario, the response should be an entry with Location header pointing to the content of the 
     * new entry
     */
    @Override
    protected void renderPOSTResponse(OutputStream output, HttpServletResponse response) throws UnsupportedEncodingException, IOException {
        if(logger.isTraceEnabled()) logger.trace("entry");

        // 201 is set first. The lookup below can still throw if no object came out of doPost.
        response.setStatus(HttpServletResponse.SC_CREATED);
        
        // This is the object that doPost created or moved. Without it there is no URL for the
        // Location header, so the request fails rather than answering 201 with no location.
        CMISDataObject retObj = (CMISDataObject)dataSource.getBaseObject();
        if(retObj != null) {
            // Location and Content-Location both carry the content URL of the new object.
            String locationUrl = urlBuilder.getUrlContent(retObj);
            response.addHeader("Location", locationUrl);
            response.addHeader("Content-Location", locationUrl);
        } else {
            //in this case we do not know what to include in the HTTP Location reponse header that says where the
            //object can be found
            throw new CMISRuntimeException(MessageIdEnum.INTERNAL_ERROR_1, new Object[] {"Object posted was not parseable as a valid CMIS object."});
        }

        // GET on this collection renders a feed, but the POST reply is a single Atom entry, so the
        // renderer is swapped before the base class writes the body. The field stays swapped on
        // this instance afterwards.
        renderer = new CMISEntryRenderer();
        super.renderPOSTResponse(output, response);

        if(logger.isTraceEnabled()) logger.trace("exit");
    }
    
    /**
     *  DELETE is not allowed on folderParent
     * @param rs CMISRequestInfo
     * @param output OutputStream
     */
    @Override
    public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response){
        // DELETE is rejected here even when the call bypasses the methodDelete flag.
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"DELETE"});
    }
    
    /**
     *  PUT is not allowed on folderParent
     * @param rs CMISRequestInfo
     * @param output OutputStream
     */
    @Override
    public void put(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response){
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"PUT"});
    }
}
