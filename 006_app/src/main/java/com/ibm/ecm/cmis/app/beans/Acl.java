/*
 * Serves the ACL of one object. The constructor wires a CMISAclRenderer and an AclSource into the
 * inherited collection fields, selects single-entry mode, and enables GET and PUT. doPut reads a
 * CMIS ACL document from the request body, checks the Content-Type header against
 * application/cmisacl+xml, picks the propagation mode from the ACLPropagation argument, and passes
 * the ACL and the mode to AclSource.applyACL. DELETE and POST always throw
 * OperationNotSupportedException, and getSelfUrl builds its link from the collection URL plus
 * every request argument.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.Param;
import com.ibm.ecm.cmis.app.datasource.AclSource;
import com.ibm.ecm.cmis.app.render.CMISAclRenderer;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.nls.NLSStrings;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlListType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumACLPropagation;

/**
 * /acl/objectId Supported methods GET: returns a CmisAccessControlListType os specified object PUT:
 * applies (add/replace) the acls in the http body POST: not supported DELETE: not supported
 */
public class Acl extends BaseCollection {

	private static Log logger = LogFactory.getLog(Acl.class);

	/**
	 * The renderer and dataSource set here must stay paired, because doPut casts dataSource to
	 * AclSource and any other source type would fail with a ClassCastException.
	 */
	public Acl() {
		renderer = new CMISAclRenderer();
		dataSource = new AclSource();
		listMode = EnumListMode.SINGLE;
		cmisNoun = EnumCmisNoun.ACL;
		methodGet = true;
		methodPut = true; // used to primarily set the ACL
		methodPost = false;
		methodDelete = false;

		resourceURI = EnumResourceURI.ACL;
	}

	@Override
	// Override the return URL to handle the disparity between
	// http://host/<context>/acl http://host/<context>/acl/objectId
	public String getSelfUrl() {
		return urlBuilder.getUrlCollection() + getAllArgumentsAsString();
	}

	@Override
	public void doPut(CMISRequestInfo rs, InputStream putData, OutputStream output,
			HttpServletResponse response) {

		if (logger.isTraceEnabled()) {
			logger.trace("entry");
		}

		// The body is parsed before any header is checked, so the Content-Type test below runs
		// only when deserializeACL returns an ACL.
		CmisAccessControlListType acl = AtomUtil.deserializeACL(putData);

		if (acl != null) {
			String contentType = (String) rs.getHeaders().get("Content-Type");
			if (contentType == null) {
				throw new InvalidArgumentException(NLSStrings.getLocalizedString(
						MessageIds.MessageIdEnum.MISSING_HEADER_1, "Content-Type"));
			}
			// Trimming and lower-casing before a prefix test lets a value such as "
			// Application/CMISACL+XML; charset=UTF-8" pass: it becomes "application/cmisacl+xml;
			// charset=utf-8", and only its start is compared.
			contentType = contentType.trim().toLowerCase();
			if (!contentType.startsWith("application/cmisacl+xml")) {
				InvalidArgumentException ex = new InvalidArgumentException(
						MessageIds.MessageIdEnum.INVALID_HEADER_VALUE_2, new Object[] { "Content-Type",
								contentType });
				// 415 (UNSUPPORTED MEDIA TYPE) if the content type is not the expected one
				ex.setHttpErrorCode(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
				throw ex;
			} else {
				// The response declares the same media type that the request was required to use.
				response.setContentType("application/cmisacl+xml");
			}
		}

		String strParam = rs.getCMISArgumentAsString(Param.PARAM_ACL_PRAPAGATION, false);
		// REPOSITORYDETERMINED applies when the argument is absent; a supplied value is converted
		// by fromValue, so it has to match one of the enum's defined values.
		EnumACLPropagation aclPropogation = EnumACLPropagation.REPOSITORYDETERMINED;
		if (strParam != null) {
			aclPropogation = EnumACLPropagation.fromValue(strParam);
		}
		((AclSource) dataSource).applyACL(this, acl, aclPropogation);
		// The status is set to 200 only after applyACL returns, so an exception from applyACL
		// leaves the status to whatever code handles that exception.
		response.setStatus(HttpServletResponse.SC_OK);

		if (logger.isTraceEnabled()) {
			logger.trace("exit");
		}
	}

	@Override
	public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response) {
		throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1,
				new Object[] { "DELETE" });
	}

	@Override
	// used to add acl entries - not yet supported
	public void post(CMISRequestInfo rs, InputStream postData, OutputStream output,
			HttpServletResponse response) {
		throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1,
				new Object[] { "POST" });
	}
}
