/*
 * Handles the whole version series of one document: GET lists the versions as a flat feed through
 * a CMISFeedRenderer and an AllversionsSource, and DELETE removes every version. doDelete resolves
 * the addressed object through the data source and accepts only a CMISDocument, rejecting a
 * missing object and any other object type with different exceptions. POST and PUT throw
 * unconditionally. getSelfUrl appends the current request's paging arguments to the inherited URL,
 * so the link keeps those arguments.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.AllversionsSource;
import com.ibm.ecm.cmis.app.render.CMISFeedRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.exceptions.ConstraintViolationException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides access to the versions of an object using a given object-id. url /allversions/object-id
 * methods GET: returns feed of all versions DELETE: deletes all version POST: not supported PUT: not
 * supported
 * 
 * This is an Atom extension.
 */
public class Allversions extends BaseCollection {

	private static Log logger = LogFactory.getLog(Allversions.class);

	/**
	 * Constructor
	 */
	public Allversions() {
		super();
		renderer = new CMISFeedRenderer();
		dataSource = new AllversionsSource();
		listMode = EnumListMode.FLAT;
		cmisNoun = EnumCmisNoun.ALLVERSIONS;
		methodGet = true;
		methodPut = false;
		methodPost = false;
		methodDelete = true;
		resourceURI = EnumResourceURI.ALLVERSIONS;
	}

	@Override
	protected void doDelete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response) {
		if (logger.isTraceEnabled()) {
			logger.trace("entry");
		}
		// getBaseObject is given this bean as its context, and a null result is reported as a
		// missing object rather than as a constraint error.
		CMISRepositoryObject io = dataSource.getBaseObject(this);

		if (io == null) {
			throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_0, new Object[0]);
		} else if (io instanceof CMISDocument) {
			CMISDocument d = (CMISDocument) io;
			// deleteAllVersions acts on the whole series of the resolved document, not only on the
			// version the id names.
			d.deleteAllVersions();
		} else {
			// Any resolved object that is not a CMISDocument ends up here, so a found but
			// unversionable object yields a ConstraintViolationException instead of an
			// ObjectNotFoundException.
			throw new ConstraintViolationException(
					MessageIds.MessageIdEnum.DELETE_NON_VERSION_SERIES_OBJECT_0, new Object[0]);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("exit");
		}

	}

	@Override
	public void post(CMISRequestInfo rs, InputStream postData, OutputStream output,
			HttpServletResponse response) {
		throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1,
				new Object[] { "POST" });

	}

	@Override
	public void put(CMISRequestInfo rs, InputStream putData, OutputStream output,
			HttpServletResponse response) {
		throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1,
				new Object[] { "PUT" });

	}

	@Override
	public String getSelfUrl() {
		// rs is the inherited request info; its paging arguments are appended, as a string, after
		// the inherited self URL without altering that URL.
		return super.getSelfUrl() + getPagingArgumentsAsString(rs);
	}
}
