package com.ibm.ecm.cmis.exceptions;

import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import javax.servlet.http.HttpServletResponse;

/**
 * The CMIS constraint exception: the operation would violate a constraint of the repository, such
 * as the versioning state of a document or a name that is taken. Answered with HTTP 409.
 */
public class ConstraintViolationException extends BaseCMISException
{
	private static final long serialVersionUID = 7412752430265L;

	public ConstraintViolationException(String message)
	{
		super(message);
		setHttpErrorCode(HttpServletResponse.SC_CONFLICT);
	}

	public ConstraintViolationException(String message, Throwable cause)
	{
		super(message, cause);
		setHttpErrorCode(HttpServletResponse.SC_CONFLICT);
	}

	public ConstraintViolationException(Throwable cause)
	{
		super(cause);
		setHttpErrorCode(HttpServletResponse.SC_CONFLICT);
	}

	public ConstraintViolationException(MessageIdEnum messageId, Object... arguments)
	{
		super(messageId, arguments);
		setHttpErrorCode(HttpServletResponse.SC_CONFLICT);
	}
}
