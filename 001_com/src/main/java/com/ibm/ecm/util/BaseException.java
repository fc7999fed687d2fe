package com.ibm.ecm.util;

/**
 * Checked exception that carries a string resource key, plus optional substitution parameters,
 * alongside the usual message and cause.
 */
public class BaseException extends Exception
{
	protected String messageKey = null;
	/**
	 * Only the two constructors that take parameters set this; otherwise it stays null.
	 */
	protected Object[] messageParameters = null;

	/**
	 * The constructor to use when the exception has a cause. The message defaults to the
	 * description of the cause, or to the messageKey if there is none.
	 * 
	 * @param cause The error throwable that is the cause of this exception. 
	 * @param messageKey The name of the string resource that contains the error message.
	 */
	public BaseException(Throwable cause, String messageKey)
	{
		super(cause);
		this.messageKey = messageKey;
	}

	/**
	 * The constructor to use when the exception has a message that includes placeholders
	 * that must be formatted but there is no inner exception.
	 * 
	 * @param message The error message or name of the string resource that contains the error message.
	 * @param messageKey The name of the string resource that contains the error message for
	 *            formatting and logging.
	 */
	public BaseException(String message, String messageKey)
	{
		super(message);
		this.messageKey = messageKey;
	}
	
	/**
	 * The constructor to use when an exception has an inner exception and also
	 * has a message that requires formatting.
	 * 
	 * @param message The error message or name of the string resource that contains the error message.
	 * @param cause The error throwable that is the cause of this exception.
	 * @param messageKey The name of the string resource that contains the error message for
	 *            formatting and logging.
	 */
	public BaseException(String message, Throwable cause, String messageKey)
	{
		super(message, cause);
		this.messageKey = messageKey;
	}
	
	/**
	 * The constructor to use when the exception has a cause, a message and message parameters.
	 * 
	 * @param cause The error throwable that is the cause of this exception. 
	 * @param message The error message or name of the string resource that contains the error message.
	 * @param messageKey The name of the string resource that contains the error message.
	 * @param messageParameters The message parameters
	 */
	public BaseException(Throwable cause, String message, String messageKey, Object[] messageParameters )
	{
		super(message, cause);
		this.messageKey = messageKey;
		this.messageParameters = messageParameters;
	}

	/**
	 * The constructor to use when the exception has a message that includes placeholders
	 * that must be formatted but there is no inner exception.
	 * 
	 * @param messageKey The name of the string resource that contains the error message for
	 *            formatting and logging.
	 * @param messageParameters The message parameters
	 */
	public BaseException(String messageKey, Object[] messageParameters)
	{
		// No message is passed to the superclass, so getMessage falls back to the key.
		this.messageKey = messageKey;
		this.messageParameters = messageParameters;
	}
	
	/**
	 * The constructor to use when a string resource is to be localized and no substitution
	 * arguments are needed.
	 * 
	 * @param messageKey The name of the string resource that contains the error message.
	 */
	public BaseException(String messageKey)
	{
		this.messageKey = messageKey;
	}

	public String getMessageKey()
	{
		return this.messageKey;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller show up in this exception.
	 */
	public Object[] getMessageParameters()
	{
		return this.messageParameters;
	}

	@Override
	public String getMessage()
	{
		// With no explicit message and a null cause, the message is null; returning the key keeps
		// logs from showing null. With a non-null cause, the superclass has already used the
		// cause's description.
		String message = super.getMessage();
		if (message == null)
		{
			message = messageKey;
		}
		return message;
	}

	@Override
	public String getLocalizedMessage()
	{
		// Same key fallback as getMessage, for callers that ask for the localized form.
		String message = super.getLocalizedMessage();
		if (message == null)
		{
			message = messageKey;
		}
		return message;
	}

}
