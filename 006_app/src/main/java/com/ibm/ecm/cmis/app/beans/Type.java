package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.TypeSource;
import com.ibm.ecm.cmis.app.render.CMISTypeRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;

//
// TYPE OPERATIONS
//     - GET .. a type feed (a degenerate "feed" that contains a single type,
//              the standard "feed" format is used however).
//
public class Type extends BaseCollection {
	/**
	 * Single-mode feed: a GET on one type id returns a feed holding only that type. GET is the
	 * only verb allowed.
	 */
	public Type() {
		super();
		renderer = new CMISTypeRenderer();
		dataSource = new TypeSource();
		// cause to resolve a list as an atom feed with a single atom node 
		listMode = EnumListMode.SINGLE;
		cmisNoun = EnumCmisNoun.TYPE;
		methodGet = true;
		methodPut = false;
		methodPost = false;
		methodDelete = false;
		resourceURI = EnumResourceURI.TYPE;
	}
	
	@Override
	public void doGet(CMISRequestInfo rs, OutputStream output, 	HttpServletResponse response) {
		// Validate the uri, which should be formatted -
		//					 /servicedocName/ typeId
		if (rs.isRoot() && EnumListMode.SINGLE.equals(listMode) ) {
			// A root request carries no type id, so it is rejected here rather than listing every
			// type.
			InvalidArgumentException e = new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARG_MISSING_ARG_1, "typeId");
			throw e;
		}

		// always return the entire type definition
		if (rs != null)
			rs.getProperties().put(EnumArguments.INCLUDE_PROPERTY_DEFINITIONS.value(), "true");
			
		// Property definitions are forced to "true" before delegating, overwriting any value the
		// client sent, so the type definition comes back in full.
		super.doGet(rs, output, response);
	}

 	/**
	 * For the GET response, set the content type from the request's
	 * mime type before rendering.
	 */
	@Override
	public void renderGETResponse(OutputStream output, HttpServletResponse response) throws UnsupportedEncodingException, IOException {
		// The content type is taken from the request's mime type and set before the base class
		// writes any output.
		response.setContentType(rs.getMimeType());
		super.renderGETResponse(output, response);
	}

    @Override
	public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response) {
		// Entry verbs are refused, in line with the method flags set in the constructor.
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
}
