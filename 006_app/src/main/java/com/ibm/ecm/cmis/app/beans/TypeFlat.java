/*
 * Serves type definitions as a flat atom feed, read through a TypeSource and written by a
 * CMISTypeRenderer. Of the method flags only GET is enabled, and the DELETE, POST and PUT
 * overrides each throw OperationNotSupportedException naming the verb.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.TypeSource;
import com.ibm.ecm.cmis.app.render.CMISTypeRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

//
// TYPE DEFINTION OPERATIONS for GET
//     - GET .. a flat list (atom-feed)
//
public class TypeFlat extends BaseCollection {
	public TypeFlat() {
		super();
		renderer = new CMISTypeRenderer();
		dataSource = new TypeSource();
		// TypeTree uses the same source, renderer and noun, so the FLAT list mode and the
		// TYPE_FLAT resource URI are what set this collection apart.
		listMode = EnumListMode.FLAT;
		cmisNoun = EnumCmisNoun.TYPESCOLLECTION;
		methodGet = true;
		methodPut = false;
		methodPost = false;
		methodDelete = false;
		resourceURI = EnumResourceURI.TYPE_FLAT;
	}

    @Override
	public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response) {
		throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, "DELETE");
	}

    @Override
	public void post(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response) {
    	throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, "POST");
	}

    @Override
	public void put(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response) {
    	throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, "PUT");
	}

    /**
     * The self link is the collection url followed by the paging arguments.
     */
	@Override
	public String getSelfUrl() {
        // Only the string from getPagingArgumentsAsString(rs) is appended, not every request
        // argument as in the stored search self link.
        return urlBuilder.getUrlCollection() + getPagingArgumentsAsString(rs); 
	}
}
