package com.ibm.ecm.cmis.exceptions;

import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import javax.servlet.http.HttpServletResponse;

/**
 * The CMIS runtime exception: a failure of the server or the repository that is not the caller's
 * fault. Answered with HTTP 500.
 */
public class CMISRuntimeException extends BaseCMISException
{
	private static final long serialVersionUID = 174172074428326L;

	public CMISRuntimeException(String message)
	{
		super(message);
		setHttpErrorCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	public CMISRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
		setHttpErrorCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	public CMISRuntimeException(Throwable cause)
	{
		super(cause);
		setHttpErrorCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	public CMISRuntimeException(MessageIdEnum messageId, Object... arguments)
	{
		super(messageId, arguments);
		setHttpErrorCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
}
