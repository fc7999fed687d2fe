package com.ibm.ecm.cmis.exceptions;

import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import javax.servlet.http.HttpServletResponse;

/**
 * The CMIS objectNotFound exception: the object, type, repository or resource named by the request
 * does not exist. Answered with HTTP 404.
 */
public class ObjectNotFoundException extends BaseCMISException
{
	private static final long serialVersionUID = 68822486119600L;

	public ObjectNotFoundException(String message)
	{
		super(message);
		setHttpErrorCode(HttpServletResponse.SC_NOT_FOUND);
	}

	public ObjectNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
		setHttpErrorCode(HttpServletResponse.SC_NOT_FOUND);
	}

	public ObjectNotFoundException(Throwable cause)
	{
		super(cause);
		setHttpErrorCode(HttpServletResponse.SC_NOT_FOUND);
	}

	public ObjectNotFoundException(MessageIdEnum messageId, Object... arguments)
	{
		super(messageId, arguments);
		setHttpErrorCode(HttpServletResponse.SC_NOT_FOUND);
	}
}
