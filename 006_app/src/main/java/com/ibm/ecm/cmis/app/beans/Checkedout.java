/*
 * Defines a collection bean for checked-out documents. GET lists them as a flat feed through
 * CheckedoutSource, and POST checks out the posted document. doPost validates the content type,
 * checks out the document, stores it as the data source's base data and reuses the GET handling.
 * renderPOSTResponse answers with status 201, a Content-Location header holding the document's
 * content URL, and an entry or feed rendering. PUT and DELETE throw
 * OperationNotSupportedException.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.CheckedoutSource;
import com.ibm.ecm.cmis.app.render.CMISEntryRenderer;
import com.ibm.ecm.cmis.app.render.CMISFeedRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Get repository level Checked out documents. GET returns
* documents that are currently in "checked out" state.
* <p>
* POST checks out the posted document and returns the checked out document with
* its content location. PUT and DELETE are not supported.
*/
public class Checkedout extends BaseCollection {
	private static Log logger = LogFactory.getLog(Checkedout.class);
	/**
	 * Only GET and POST are enabled; POST is served by the doPost override below.
	 */
	public Checkedout() {
		this.renderer = new CMISFeedRenderer();
		this.dataSource = new CheckedoutSource();
		this.listMode = EnumListMode.FLAT;
		this.cmisNoun = EnumCmisNoun.CHECKEDOUTCOLLECTION;
		this.resourceURI = EnumResourceURI.CHECKEDOUT;
		this.methodGet = true;
		this.methodPut = false;
		this.methodPost = true;
		this.methodDelete = false;
	}

	@Override
	protected void doPost(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response) {
		if (logger.isTraceEnabled())
			logger.trace("entry");
		// The request headers are checked before the body stream is read.
		validateContentTypeOnPost(rs.getHeaders());
		// The checkout receives this collection and the raw body; the returned document becomes
		// the base data, so the GET path renders that document rather than the whole listing.
		CMISDocument doc = ((CheckedoutSource) dataSource).checkOut(this, postData);
		dataSource.setBaseData(doc);
		// Reuses the GET handling to produce the response for the checked-out document.
		super.doGet(rs, output, response);
		if (logger.isTraceEnabled())
			logger.trace("exit");
	}

	@Override
	protected void renderPOSTResponse(OutputStream output, HttpServletResponse response) throws UnsupportedEncodingException, IOException {
		if (logger.isTraceEnabled())
			logger.trace("entry");
		response.setStatus(HttpServletResponse.SC_CREATED);
		// The header uses the content URL of the base object, which must be a CMISDataObject, and
		// needs the builder's repository base to be set.
		response.addHeader("Content-Location", urlBuilder.getUrlContent((CMISDataObject) dataSource.getBaseObject()));
		response.setContentType(rs.getMimeType());
		// The renderer follows the list mode: SINGLE gives an entry renderer, and any other mode
		// gives a feed renderer, replacing the one set in the constructor.
		if (EnumListMode.SINGLE.equals(listMode)) {
			renderer = new CMISEntryRenderer();
		} else {
			renderer = new CMISFeedRenderer();
		}
		super.renderGETResponse(output, response);
		if (logger.isTraceEnabled())
			logger.trace("exit");
	}

	@Override
	public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response) {
		throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[] {"DELETE"});
	}

	@Override
	public void put(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response) {
		throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[] {"PUT"});
	}

	@Override
	public String getSelfUrl() {
		// Same form as the Changes self link: the cached collection URL plus the paging arguments
		// of the current request.
		String url = urlBuilder.getUrlCollection() + getPagingArgumentsAsString(rs);
		return url;
	}

}
