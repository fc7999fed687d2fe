/*
 * Serves the allowable-actions document of one object, using a CMISAllowableActionsRenderer and an
 * AllowableActionsSource in single-entry mode. GET is the only method flag set to true. The
 * delete, post and put entry points are overridden to throw OperationNotSupportedException with
 * the HTTP method's name. For GET, renderGETResponse only adds the CMIS allowable-actions media
 * type and leaves the rendering itself to the inherited implementation.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.AllowableActionsSource;
import com.ibm.ecm.cmis.app.render.CMISAllowableActionsRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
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
 * The resource /alowableactions/objectId Supported methods GET: returns allow actions for the
 * resource POST not applicable DELETE not supported
 * 
 */
public class AllowableActions extends BaseCollection {
	
	private static Log logger = LogFactory.getLog(AllowableActions.class);

	public AllowableActions() {
		renderer = new CMISAllowableActionsRenderer();
		dataSource = new AllowableActionsSource();
		listMode = EnumListMode.SINGLE;
		cmisNoun = EnumCmisNoun.ALLOWABLEACTIONS;
		methodGet = true;
		methodPut = false;
		methodPost = false;
		methodDelete = false;

		resourceURI = EnumResourceURI.ALLOWABLE_ACTIONS;
	}

	@Override
	protected void renderGETResponse(OutputStream output, HttpServletResponse response)
			throws UnsupportedEncodingException, IOException {
		if (logger.isTraceEnabled()) {
			logger.trace("entry");
		}

		// The content type is set before super writes the body, because a servlet response ignores
		// content-type changes once it has been committed.
		response.setContentType("application/cmisallowableactions+xml");

		super.renderGETResponse(output, response);

		if (logger.isTraceEnabled()) {
			logger.trace("exit");
		}
	}

	/**
	 * Each unsupported method throws with its HTTP verb as the single message argument, so the
	 * error text names the verb that was refused.
	 */
	@Override
	public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response) {
		throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1,
				new Object[] { "DELETE" });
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
}
