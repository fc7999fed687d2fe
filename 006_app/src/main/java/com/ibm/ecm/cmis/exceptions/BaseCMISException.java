package com.ibm.ecm.cmis.exceptions;

import com.ibm.ecm.cmis.nls.NLSStrings;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import javax.servlet.http.HttpServletResponse;

/**
 * Base of the CMIS service exceptions. Each carries the HTTP status code that the servlet answers
 * with when the exception reaches it (see CMISServlet.handleException); subclasses set the code of
 * their CMIS exception kind, and a caller may change it with setHttpErrorCode. The exceptions are
 * unchecked so that they pass through the collection, data source and renderer layers.
 */
public class BaseCMISException extends RuntimeException
{
	private static final long serialVersionUID = 3174428590017713264L;

	private int httpErrorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

	/** The message id and inserts when the message came from the bundle, otherwise null. */
	private MessageIdEnum messageId = null;
	private Object[] arguments = null;

	public BaseCMISException(String message)
	{
		super(message);
	}

	public BaseCMISException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public BaseCMISException(Throwable cause)
	{
		super(cause == null ? null : cause.getMessage(), cause);
	}

	/**
	 * The message is the localized text of the id, with the arguments filling {0}, {1} and so on.
	 */
	public BaseCMISException(MessageIdEnum messageId, Object... arguments)
	{
		super(NLSStrings.getLocalizedString(messageId, arguments));
		this.messageId = messageId;
		this.arguments = arguments;
	}

	public int getHttpErrorCode()
	{
		return httpErrorCode;
	}

	public void setHttpErrorCode(int httpErrorCode)
	{
		this.httpErrorCode = httpErrorCode;
	}

	public MessageIdEnum getMessageId()
	{
		return messageId;
	}

	public Object[] getArguments()
	{
		return arguments;
	}
}
