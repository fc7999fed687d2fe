/*
 * Reports a missing or malformed argument: each of the four constructors hands its input to
 * BaseCMISException and then replaces the inherited status 500 with 400.
 */
package com.ibm.ecm.cmis.exceptions;

import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import javax.servlet.http.HttpServletResponse;

/**
 * The CMIS invalidArgument exception: an argument, header or request body is missing or not valid.
 * Answered with HTTP 400.
 */
public class InvalidArgumentException extends BaseCMISException
{
	private static final long serialVersionUID = 83072646422139L;

	public InvalidArgumentException(String message)
	{
		super(message);
		setHttpErrorCode(HttpServletResponse.SC_BAD_REQUEST);
	}

	public InvalidArgumentException(String message, Throwable cause)
	{
		super(message, cause);
		setHttpErrorCode(HttpServletResponse.SC_BAD_REQUEST);
	}

	public InvalidArgumentException(Throwable cause)
	{
		super(cause);
		setHttpErrorCode(HttpServletResponse.SC_BAD_REQUEST);
	}

	/**
	 * CMISPropertyFilter throws this form with INVALID_FILTER_CHARACTER_1 and the rejected
	 * character as the only insert for the localized message.
	 */
	public InvalidArgumentException(MessageIdEnum messageId, Object... arguments)
	{
		super(messageId, arguments);
		setHttpErrorCode(HttpServletResponse.SC_BAD_REQUEST);
	}
}
