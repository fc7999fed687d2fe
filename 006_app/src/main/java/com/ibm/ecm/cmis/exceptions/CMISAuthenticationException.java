package com.ibm.ecm.cmis.exceptions;

import com.ibm.ecm.integration.common.authentication.exception.AuthenticationException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import javax.servlet.http.HttpServletResponse;

/**
 * Signing in to the repository failed. Answered with HTTP 401; as an AuthenticationException it
 * lets the authentication filter ask the client for credentials again.
 */
public class CMISAuthenticationException extends BaseCMISException implements AuthenticationException
{
	private static final long serialVersionUID = 13661204355915L;

	public CMISAuthenticationException(String message)
	{
		super(message);
		setHttpErrorCode(HttpServletResponse.SC_UNAUTHORIZED);
	}

	public CMISAuthenticationException(String message, Throwable cause)
	{
		super(message, cause);
		setHttpErrorCode(HttpServletResponse.SC_UNAUTHORIZED);
	}

	public CMISAuthenticationException(Throwable cause)
	{
		super(cause);
		setHttpErrorCode(HttpServletResponse.SC_UNAUTHORIZED);
	}

	public CMISAuthenticationException(MessageIdEnum messageId, Object... arguments)
	{
		super(messageId, arguments);
		setHttpErrorCode(HttpServletResponse.SC_UNAUTHORIZED);
	}
}
