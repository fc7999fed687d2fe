/*
 * Handles the unfiled collection. GET lists it as a flat atom feed from an UnfiledSource, and POST
 * removes the posted object from its folder. doPost checks the content type and then has the data
 * source read the body and unfile the object. renderPOSTResponse then reads that object back from
 * the data source, so it relies on doPost having run first on the same instance. DELETE and PUT
 * throw OperationNotSupportedException.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.UnfiledSource;
import com.ibm.ecm.cmis.app.render.CMISEntryRenderer;
import com.ibm.ecm.cmis.app.render.CMISFeedRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//
// UNFILED OPERATIONS
// 		  - POST   .. remove from folder (unfile)
//        - GET    .. flat     (properties)
//
public class Unfiled extends BaseCollection {
	
	private static Log logger = LogFactory.getLog(Unfiled.class);

	public Unfiled() {
		super();
		renderer = new CMISFeedRenderer();
		dataSource = new UnfiledSource();
		listMode = EnumListMode.FLAT;
		cmisNoun = EnumCmisNoun.UNFILEDCOLLECTION;
		methodGet = true;
		methodPut = false;
		methodPost = true;
		methodDelete = false;
		resourceURI = EnumResourceURI.UNFILED;
	}
	

    /**
     * Removes the posted object from its folder.
     */
    @Override
	public void doPost(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response) {
		if (logger.isTraceEnabled()) logger.trace("entry");
		// Runs before the body is handed to the data source, so the content-type check comes ahead
		// of any folder change.
		validateContentTypeOnPost(rs.getHeaders());

		// call the removeFromFolder method on the unfiled source class
        ((UnfiledSource) dataSource).removeFromFolder(this,  postData);
		if (logger.isTraceEnabled()) logger.trace("exit");
	}
    
    /**
     * For the POST response, set the location headers and render
     * the unfiled object as an atom entry.
     */
	@Override
	public void renderPOSTResponse(OutputStream output, HttpServletResponse response) throws UnsupportedEncodingException, IOException {
		if (logger.isTraceEnabled()) logger.trace("entry");

		// The 201 status is set first, before the object is checked, so it is already on the
		// response when the null branch throws.
		response.setStatus(HttpServletResponse.SC_CREATED);

		// A null here is reported as a posted object that could not be parsed as a CMIS object,
		// and no headers or body are written.
		CMISDataObject objToMove = (CMISDataObject) dataSource.getBaseObject();
		if (objToMove != null) {
			// Location and Content-Location carry the same value, the content url of the unfiled
			// object.
			String locationUrl = urlBuilder.getUrlContent(objToMove);
			response.addHeader("Location", locationUrl);
			response.addHeader("Content-Location", locationUrl);
			objToMove.getETag();
			// Swaps the feed renderer from the constructor for an entry renderer, and sets the
			// entry mime type, so the object is written as a single atom entry. The renderer field
			// stays replaced on this instance afterwards.
			renderer = new CMISEntryRenderer();
			rs.setMimeType("application/atom+xml;type=entry");
			super.renderPOSTResponse(output, response);
			if (logger.isTraceEnabled()) logger.trace("exit");
		} else {
			throw new CMISRuntimeException(MessageIds.MessageIdEnum.INTERNAL_ERROR_1, "Object posted was not parseable as a valid CMIS object.");
		}
	}
	
	/**
	 * DELETE/self Not allowed.
	 */
    @Override
	public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response) {
		throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, "DELETE");
	}

	/**
	 * PUT on this container is not supported.
	 */
    @Override
	public void put(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response) {
		throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, "PUT");
	}
    
	/**
	 * Compute Self link: the collection url followed by the paging arguments.
	 */
	@Override
	public String getSelfUrl() {
        // The self link is the collection url followed by the paging arguments taken from the
        // current request.
        String url = urlBuilder.getUrlCollection() + getPagingArgumentsAsString(rs);
        return url;
	}
}
