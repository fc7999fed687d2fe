/*
 * Exposes the service document as a read-only resource. The constructor pairs a ServiceSource with
 * a CMISServiceRenderer so that inherited GET handling renders the service document, and every
 * other HTTP method throws an exception that names it.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.ServiceSource;
import com.ibm.ecm.cmis.app.render.CMISServiceRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Service document resource; only GET is supported.
 */
public class Service extends BaseCollection {

    /**
     * The renderer is the service renderer, not a feed renderer, and only the GET flag is enabled.
     */
    public Service() {
        dataSource = new ServiceSource();
        renderer = new CMISServiceRenderer();
        listMode = EnumListMode.FLAT;
        cmisNoun = EnumCmisNoun.SERVICE;
        methodGet = true;   
        methodPut = false;
        methodPost = false;
        methodDelete = false;
        resourceURI = EnumResourceURI.SERVICE;
    }


    /**
     * DELETE, POST and PUT all fail with the same message key, passing the method name as its
     * argument.
     */
    @Override
    public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response){
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"DELETE"});
    }
    
    @Override
    public void post(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response){
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"POST"});
    }
    
    @Override
    public void put(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response){
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"PUT"});
    }

}
