/*
 * Serves the GET-only feed of an object's parents: the constructor wires a feed renderer, a
 * ParentsSource and a flat listing, and the inherited request handling drives them. getSelfUrl
 * builds the feed's own link from the data source's base object, so it depends on that object
 * already being set. DELETE, POST and PUT are refused outright with an exception that names the
 * method.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.ParentsSource;
import com.ibm.ecm.cmis.app.render.CMISFeedRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISEnumInstanceType;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;
import com.ibm.ecm.cmis.nls.NLSStrings;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * This class represents a cmisra:atom+xml;type=feed Atom entry collection defined by the CMIS Atom binding
 */
public class Parents extends BaseCollection {

    /**
     * Of the four method flags only GET is enabled, matching the overrides below that throw for
     * the other three methods.
     */
    public Parents() {
        renderer = new CMISFeedRenderer();
        dataSource = new ParentsSource();
        listMode = EnumListMode.FLAT;
        cmisNoun = EnumCmisNoun.PARENTSCOLLECTION;
        methodGet = true;   
        methodPut = false;
        methodPost = false;
        methodDelete = false;
        resourceURI = EnumResourceURI.PARENTS;
    }   

	@Override
	public String getSelfUrl(){
        // Expects the data source to hold a base object by now; the instance-type check below is
        // the only guard before it is used.
        CMISRepositoryObject cro = dataSource.getBaseObject();
        // Only OBJECT instances can be cast to CMISDataObject for the parents URL; anything else
        // fails with a localized message carrying the object's id.
        if(!CMISEnumInstanceType.OBJECT.equals(cro.getInstanceType())) {
            throw new CMISRuntimeException(NLSStrings.getLocalizedString(MessageIdEnum.NOT_OBJECT_1, cro.getId()));		    
        }
        // The request's arguments are appended so the self link reproduces the same listing
        // options.
        return urlBuilder.getUrlParents((CMISDataObject)cro)+getAllArgumentsAsString();
	}

    /**
     * DELETE is not supported 
     * @param rs CMISRequestInfo
     * @param output OutputStream
     * @param response HttpServletResponse
     */
	@Override
	public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response){
        // Each unsupported method fails with the same message key, passing the method name as its
        // single argument.
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"DELETE"});
	}
	@Override
	public void post(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response){
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"POST"});
	}
	@Override
	public void put(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response) {
        throw new OperationNotSupportedException(MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[]{"PUT"});
	}

}
