/*
 * Reports an unsupported operation or HTTP method; each constructor passes its input to
 * BaseCMISException, then swaps the default status 500 for 405.
 */
package com.ibm.ecm.cmis.exceptions;

import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import javax.servlet.http.HttpServletResponse;

/**
 * The CMIS notSupported exception: the operation or HTTP method is not supported on the resource.
 * Answered with HTTP 405.
 */
public class OperationNotSupportedException extends BaseCMISException
{
	private static final long serialVersionUID = 11941406818836L;

	public OperationNotSupportedException(String message)
	{
		super(message);
		// Set after super because the base initializer assigns 500 there; callers may still change
		// it later.
		setHttpErrorCode(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public OperationNotSupportedException(String message, Throwable cause)
	{
		super(message, cause);
		setHttpErrorCode(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * The message becomes the cause's message, or null when cause is null.
	 */
	public OperationNotSupportedException(Throwable cause)
	{
		super(cause);
		setHttpErrorCode(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public OperationNotSupportedException(MessageIdEnum messageId, Object... arguments)
	{
		super(messageId, arguments);
		setHttpErrorCode(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}
}
