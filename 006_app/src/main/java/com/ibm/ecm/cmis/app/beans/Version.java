package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.DataSourceUtil;
import com.ibm.ecm.cmis.app.datasource.VersionSource;
import com.ibm.ecm.cmis.app.render.CMISFeedRenderer;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.exceptions.ConstraintViolationException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;
import org.w3._2005.atom.EntryType;

//
// DOCUMENT VERSION OPERATIONS
// 		  - DELETE  .. delete the private working copy
//        - GET     .. single node (properties)
//        - PUT     .. single node (properties/content)
//
public class Version extends BaseCollection {
	
	private static Log logger = LogFactory.getLog(Version.class);

	/**
	 * Single document version. GET returns it, PUT updates it and may check it in, and DELETE
	 * removes its private working copy. POST is refused.
	 */
	public Version() {
		super();
		renderer = new CMISFeedRenderer();
		dataSource = new VersionSource();
		// cause to resolve a list as an atom feed with a single atom node 
		listMode = EnumListMode.SINGLE;
		cmisNoun = EnumCmisNoun.DOCUMENT;
		methodGet = true;
		methodPut = true;
		methodPost = false;
		methodDelete = true;
		resourceURI = EnumResourceURI.VERSION;
	}

	
	/**
	 * DELETE the private working copy of the doc.
	 */
    @Override
    protected void doDelete(CMISRequestInfo rs, OutputStream output,
			HttpServletResponse response) {
		if (logger.isTraceEnabled()) logger.trace("entry");

    	// get the document source for this data source
		CMISRepositoryObject io = dataSource.getBaseObject(this);
		
		// verify that we have a document.
		if (io== null || !(io instanceof CMISDocument)) {
			// Anything other than a document, including no object at all, is rejected as a
			// constraint violation.
			throw new ConstraintViolationException(MessageIds.MessageIdEnum.DELETE_NON_VERSION_SERIES_OBJECT_0);
		}
		CMISDocument d = (CMISDocument)io;

		// the document must be checked out
		CMISDocument rev = d.getPrivateWorkingCopy();
		// Only a checked-out document has a private working copy. Without one the delete is
		// refused and nothing is removed.
		if (rev == null) {
			throw new ConstraintViolationException(MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_UNCHECKEDOUT_0);
		}
		
		// The working copy is deleted, not the document it belongs to.
		rev.delete();
		if (logger.isTraceEnabled()) logger.trace("exit");
	}

	/**
	 * PUT this version of the doc.
	 */
    @Override
	public void doPut(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response) {
		if (logger.isTraceEnabled()) logger.trace("entry");
		//
		// validate required content-type header for PUT
		// sets the content-type header to the default for this doc, on success
		validateAndSetContentTypeOnPut(rs.getHeaders(), response);

		CMISDocument docVer = null;
		boolean isCheckin = false;
		boolean isMajor = false;
		// pre-process cmis arguments
		docVer = (CMISDocument)dataSource.getBaseObject(this);
		String checkInComment = rs.getCMISArgumentAsString(EnumArguments.CHECKIN_COMMENT, false);
		Boolean checkInVal = rs.getCMISArgumentAsBoolean(EnumArguments.CHECKIN);
		Boolean isMajorVal = rs.getCMISArgumentAsBoolean(EnumArguments.MAJOR);

		// A missing checkin or major argument leaves its flag false, so a plain PUT updates the
		// document without checking it in or making it major.
		if (checkInVal != null) isCheckin = checkInVal;
		if (isMajorVal != null) isMajor = isMajorVal;		

		// get the data on the put and convert it to a data object
		EntryType et = AtomUtil.deserializeEntryType(putData);
		// When the body yields no entry, nothing is persisted and the data source keeps the
		// document loaded above. The PUT still completes without an error.
		if (et != null) {
			// The returned document replaces the one loaded above and is handed back to the data
			// source, so the response renders the updated object.
			docVer = (CMISDocument)DataSourceUtil.persistChangesToCMISObject(et, docVer, isCheckin, isMajor, checkInComment);
			// set the updated document to our data source
			dataSource.setBaseData(docVer);
		}
		// fill the data the renderer writes
		dataSource.getData(this);
		if (logger.isTraceEnabled()) logger.trace("exit");
	}
	
    @Override
    protected void renderPUTResponse (OutputStream output, HttpServletResponse response) throws IOException {
		 super.renderResponse(output,response);
    }


	
    @Override
    public void post(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response) {
		// POST is refused, in line with methodPost being false in the constructor.
		throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, "POST");
	}
}
