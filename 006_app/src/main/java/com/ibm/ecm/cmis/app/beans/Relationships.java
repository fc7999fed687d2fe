package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.RelationshipsSource;
import com.ibm.ecm.cmis.app.render.CMISFeedRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * This class represents a cmisra:atom+xml;type=feed Atom entry collection defined by the CMIS Atom binding
 */
public class Relationships extends BaseCollection {

    /**
     * Flat feed of relationships. Its post, put and delete overrides all throw
     * OperationNotSupportedException, whatever the method flags say.
     */
    public Relationships() {
        renderer = new CMISFeedRenderer();
        dataSource = new RelationshipsSource();
        listMode = EnumListMode.FLAT;
        cmisNoun = EnumCmisNoun.RELATIONSHIPS;
        methodGet = true;   
        methodPut = false;
        methodPost = false;
        methodDelete = false;
        resourceURI = EnumResourceURI.RELATIONSHIPS;
    }   

	/**
     * DELETE is not allowed on the Relationships collection
     * @param rs CMISRequestInfo
     * @param output OutputStream
     * @param response HttpServletResponse
     */
    @Override
    public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response){
        // The method name is the single argument of the not-supported message.
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"DELETE"});
    }
    
    /**
     * POST is not supported on the relationships collection
     * @param rs CMISRequestInfo
     * @param output OutputStream
     * @param response HttpServletResponse
     */
    @Override
    public void post(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response){
        // POST always throws here, so no relationship is created through this collection.
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"POST"});
    }
    
    /**
     * PUT is not allowed on the Relationships collection
     * @param rs CMISRequestInfo
     * @param output OutputStream
     * @param response HttpServletResponse
     */
    @Override
    public void put(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response){
        // PUT always throws, like DELETE and POST.
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"PUT"});
    }

}
