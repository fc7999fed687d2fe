package com.ibm.casemgmt.intgimpl.messages.cache;

import com.ibm.casemgmt.intgimpl.messages.Message;

import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Base exception for use within Content Management.
 * 
 */
public class ExtendedException extends Exception
{
	private static final long serialVersionUID = -7617243608521150152L;

	private static final String EndLine = System.getProperty("line.separator");
	/**
	 * One indent unit for console output; causes and their stack lines get two units.
	 */
	private static final String DefaultIndentation = "   ";
	
	/**
	 * Picks line breaks and indent units, plain text for the console or "<br>" and non-breaking
	 * spaces for HTML.
	 */
	private enum IndentationType
	{	
		Console(EndLine, DefaultIndentation),
		Html("<br>" + EndLine, "&nbsp;&nbsp;&nbsp;");
		
		private final String indentUnit;
		private final String lineSeparator;
		
		IndentationType(String lineSeparator, String indentUnit)
		{
			this.lineSeparator = lineSeparator;
			this.indentUnit = indentUnit;
		}
		
		public String lineSeparator()
		{
			return this.lineSeparator;
		}
		
		public String getIndentUnit()
		{
			return this.indentUnit;
		}
	}
	
	private static final Message CAUSES_OF_PROBLEM = new Message("A0011I.nested.exceptions");
	/**
	 * Used when the localized text for CAUSES_OF_PROBLEM comes back null.
	 */
	private static final String CAUSES_OF_PROBLEM_FALL_BACK = "Causes of the problem:";

	protected Message message = null;

	/**
	 * Create an extended exception.
	 * 
	 * @param messageIn
	 *            Specifies the Message with which the exception is associated.
	 *            If null, a default message key is used.
	 * 
	 * @see com.ibm.casemgmt.intgimpl.messages.Message
	 */
	public ExtendedException(Message messageIn)
	{
		// The key, not localized text, goes to Exception, so getMessage() returns a key. A null
		// message falls back to the generic key.
		super((null == messageIn ? "A0006E.EXTERNAL_ERROR_MESSAGE" : messageIn.getKey()));
		message = new Message(messageIn);
	}

	/**
	 * Create an extended exception.
	 * 
	 * @param messageIn
	 *            Specifies the Message with which the exception is associated.
	 *            If null, a default message key is used.
	 * @param cause
	 *            Specifies the cause of this exception.
	 * 
	 * @see com.ibm.casemgmt.intgimpl.messages.Message
	 */
	public ExtendedException(Message messageIn, Throwable cause)
	{
		super((null == messageIn ? "A0006E.EXTERNAL_ERROR_MESSAGE" : messageIn.getKey()), cause);
		message = new Message(messageIn);
	}

	/**
	 * Create an extended exception.
	 * 
	 * @param messageStr
	 *            Specifies the message string with which the exception is
	 *            associated.
	 */
	public ExtendedException(String messageStr)
	{
		this(new Message("A0006E.EXTERNAL_ERROR_MESSAGE", messageStr));
	}

	/**
	 * Create an extended exception.
	 * 
	 * @param cause
	 *            Specifies the cause of this exception.
	 */
	public ExtendedException(Throwable cause)
	{
		// A null cause gives empty message text rather than throwing.
		this(null == cause ? "" : cause.toString(), cause);
	}

	/**
	 * Create an extended exception.
	 * 
	 * @param messageStr
	 *            Specifies the string with which the exception is associated.
	 * @param cause
	 *            Specifies the cause of this exception.
	 */
	public ExtendedException(String messageStr, Throwable cause)
	{
		this(new Message("A0006E.EXTERNAL_ERROR_MESSAGE", messageStr), cause);
	}

	/**
	 * Gets the message held by this exception.
	 * 
	 * @return Copy of the message associated with this extended exception.
	 */
	public Message getNonLocalizedMessage()
	{
		// Returns a new Message object on each call.
		return new Message(message);
	}

	/**
	 * Sets the message associated with the exception.
	 * 
	 * @param msg
	 *            Message exception.
	 */
	public void setNonLocalizedMessage(Message msg)
	{
		// Changes the held message in place; the key given to Exception at construction stays, so
		// getMessage() still returns the old key.
		message.setMessage(msg);
	}

	/**
	 * Returns the localized message for the exception.
	 * 
	 * @see java.lang.Throwable#getLocalizedMessage()
	 */
	@Override
	public String getLocalizedMessage()
	{
		// Default locale, no stack trace, with display key.
		return this.getLocalizedMessage(Locale.getDefault(), false);
	}

	/**
	 * Return the localized message for the exception.
	 * 
	 * @param locale
	 *            Locale to use.
	 * 
	 * @return Localized message.
	 */
	public String getLocalizedMessage(Locale locale)
	{
		return this.getLocalizedMessage(locale, false);
	}

	/**
	 * Return the localized message for the exception.
	 * 
	 * @param locale
	 *            Locale to use.
	 * @param printStackTrace
	 *            If True, include the stack trace in the output buffer.
	 * 
	 * @return Localized message.
	 */
	public String getLocalizedMessage(Locale locale, boolean printStackTrace)
	{
		return this.getLocalizedMessage(locale, printStackTrace, true);
	}

	/**
	 * Return a string that represents the localized message for the exception.
	 * 
	 * @param locale
	 *            Locale to use.
	 * @param printStackTrace
	 *            If True, include the stack trace in the output buffer.
	 * @param withDisplayKey
	 *            If True, include the display key in the output buffer.
	 * 
	 * @return String.
	 */
	public String getLocalizedMessage(Locale locale, boolean printStackTrace, boolean withDisplayKey)
	{
		StringBuilder toAppend = new StringBuilder();
		ExtendedException.appendFormattedText(toAppend, this, locale, printStackTrace, withDisplayKey);

		return toAppend.toString();
	}

	public String getHTMLFormattedText(Locale locale, boolean printStackTrace)
	{
		StringBuilder toAppend = new StringBuilder();
		ExtendedException.appendFormattedText(toAppend, this, locale, printStackTrace, true/*withDisplayKey*/, IndentationType.Html);

		return toAppend.toString();
	}
	
	/**
	 * Searches the causes of this exception for the specified exception class.
	 * Returns true if the exception is found and false othwise
	 * 
	 * @param causeClass
	 *            Class of the desired cause.
	 * 
	 * @return True or False.
	 */
	public boolean isACause(Class<?> causeClass)
	{
		return this.getCauseOfType(causeClass) != null;
	}
	
	/**
	 * Checks only the causes, never this exception itself. Returns null when causeClass is null or
	 * no cause has exactly that class.
	 */
	public Throwable getCauseOfType(Class<?> causeClass)
	{
		if (null == causeClass)
		{
			return null;
		}

		Throwable currentCause;
		for (currentCause = this.getCause(); null != currentCause; currentCause = currentCause.getCause())
		{
			//Note: equals used because we don't want to return subclasses of causeClass.
			if (currentCause.getClass().equals(causeClass))
			{
				break;
			}
		}
		
		return currentCause;
	}

	/**
	 * Searches the causes of this exception for the specified message.
	 * Returns true if the exception is found and false othwise
	 * 
	 * @param msgKey
	 *            Key of the message whose entire causality is being inspected.
	 * 
	 * @return True or False.
	 */
	public boolean isACause(String msgKey)
	{
		// Compares keys only on ExtendedException causes; other causes and this exception's own
		// key are ignored.
		if (null == msgKey)
		{
			return false;
		}

		Throwable currentCause;
		for (currentCause = this.getCause(); null != currentCause; currentCause = currentCause.getCause())
		{
			if (currentCause instanceof ExtendedException)
			{
				ExtendedException ee = (ExtendedException) currentCause;
				if (ee.getNonLocalizedMessage().getKey().equals(msgKey))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Collects and returns all the messages associated with this exception and
	 * any nested exceptions.
	 * 
	 * @return List of all the messages in the chain.
	 * 
	 * @see for Message class for details on messages at this level.
	 */
	public ArrayList<Message> getChainedMessages()
	{
		ArrayList<Message> messages = new ArrayList<Message>();
		// The first entry is always this exception's own message, followed by one entry per cause
		// in chain order.
		messages.add(this.message);

		for (Throwable thrown = this.getCause(); null != thrown; thrown = thrown.getCause())
		{
			ExtendedException ee = null;
			if (!(thrown instanceof ExtendedException))
			{
				// A foreign cause is wrapped so its toString() text appears under the generic key.
				ee = new ExtendedException(thrown.toString());
				ee.setStackTrace(thrown.getStackTrace());
				ee.initCause(thrown.getCause());
			}
			else
			{
				ee = (ExtendedException) thrown;
			}

			messages.add(ee.message);
		}

		return messages;
	}

	/**
	 * Formats the exception with the specified locale. This method visits each
	 * exception level down to the original error and formats all of the
	 * exceptions.
	 * <p>
	 * Stack traces can be a considerable amount of text, so the caller can
	 * specify whether or not to print the stack trace of each exception in the
	 * chain.
	 * <p>
	 * Note that is the exception is not of type ExtendedException, the
	 * original exception toString() text will be used.
	 * 
	 * @param toAppend
	 *            Buffer to which formatted text is to be appended.
	 * @param thrown
	 *            ExtendedException whose cause levels are to be walked to
	 *            obtain messages.
	 * @param locale
	 *            Locale to use.
	 * @param printStackTrace
	 *            If True, includes the stack trace in the formatted text.
	 */
	public static void appendFormattedText(StringBuffer toAppend, Throwable thrown, Locale locale,
			boolean printStackTrace)
	{
		// Builds into a StringBuilder and appends to the StringBuffer once.
		StringBuilder toAppendBuffer = new StringBuilder();
		ExtendedException.appendFormattedText(toAppendBuffer, thrown, locale, printStackTrace);
		toAppend.append(toAppendBuffer);
	}

	/**
	 * Formats the exception with the specified locale. This method visits each
	 * exception level down to the original error and formats all of the
	 * exceptions.
	 * <p>
	 * Stack traces can be a considerable amount of text, so the caller can
	 * specify whether or not to print the stack trace of each exception in the
	 * chain.
	 * <p>
	 * Note that is the exception is not of type ExtendedException, the
	 * original exception toString() text will be used.
	 * 
	 * @param toAppend
	 *            Buffer to which formatted text is to be appended.
	 * @param thrown
	 *            ExtendedException whose cause levels are to be walked to
	 *            obtain messages.
	 * @param locale
	 *            Locale to use.
	 * @param printStackTrace
	 *            If True, includes the stack trace in the formatted text.
	 */
	public static void appendFormattedText(StringBuilder toAppend, Throwable thrown, Locale locale,
			boolean printStackTrace)
	{
		appendFormattedText(toAppend, thrown, locale, printStackTrace, true/*withDisplayKey*/);
	}

	/**
	 * Formats the exception with the specified locale. This method visits each
	 * exception level down to the original error and formats all of the
	 * exceptions.
	 * <p>
	 * Stack traces can be a considerable amount of text, so the caller can
	 * specify whether or not to print the stack trace of each exception in the
	 * chain.
	 * <p>
	 * Note that is the exception is not of type ExtendedException, the
	 * original exception toString() text will be used.
	 * 
	 * @param toAppend
	 *            Buffer to which formatted text is to be appended.
	 * @param thrown
	 *            ExtendedException whose cause levels are to be walked to
	 *            obtain messages.
	 * @param locale
	 *            Locale to use.
	 * @param printStackTrace
	 *            If True, includes the stack trace in the formatted text.
	 * @param withDisplayKey
	 *            If True, includes the display key in the formatted text.
	 */
	public static void appendFormattedText(StringBuilder toAppend, Throwable thrown, Locale locale,
			boolean printStackTrace, boolean withDisplayKey)
	{
		appendFormattedText(toAppend, thrown, locale, printStackTrace, withDisplayKey, IndentationType.Console);
	}
	
	private static void appendFormattedText(StringBuilder toAppend, Throwable thrown, Locale locale,
			boolean printStackTrace, boolean withDisplayKey, IndentationType indenType)
	{
		// The "causes" header is written only once, before the first cause; stack lines after it
		// get a double indent.
		boolean printedCausedBy = false;

		while (null != thrown)
		{
			ExtendedException ee = null;
			if (!(thrown instanceof ExtendedException))
			{
				ee = new ExtendedException(thrown.toString());
				ee.setStackTrace(thrown.getStackTrace());
				// Keeps the chain going, so the walk continues past a foreign exception to its own
				// causes.
				ee.initCause(thrown.getCause());
			}
			else
			{
				ee = (ExtendedException) thrown;
			}

			// Format the log text.
			if (withDisplayKey)
			{
				toAppend.append(ee.message.getFormattedTextWithDisplayKey(locale));
			}
			else
			{
				toAppend.append(ee.message.getFormattedText(locale));
			}

			if (printStackTrace)
			{
				StackTraceElement[] stes = ee.getStackTrace();
				for (int i = 0; i < stes.length; i++)
				{
					// Each stack frame goes on its own line, indented one unit, or two for causes.
					toAppend.append(indenType.lineSeparator());
					toAppend.append(indenType.getIndentUnit());
					if (printedCausedBy)
					{
						toAppend.append(indenType.getIndentUnit());
					}
					
					toAppend.append(stes[i]);
				}
			}

			thrown = ee.getCause();
			if (thrown != null)
			{
				if (!printedCausedBy)
				{
					printedCausedBy = true;

					String causedByText = null;
					causedByText = CAUSES_OF_PROBLEM.getFormattedText(locale);
					// Falls back to the fixed English text if the message resource gives nothing.
					if (null == causedByText) // Last minute fall back
					{
						causedByText = CAUSES_OF_PROBLEM_FALL_BACK;
					}

					toAppend.append(indenType.lineSeparator());
					toAppend.append(causedByText);
				}

				// Each cause's message starts on a new line after one indent unit.
				toAppend.append(indenType.lineSeparator());
				toAppend.append(indenType.getIndentUnit());
			}
		}
	}

	/**
	 * Convert this object to a LogRecord.
	 * 
	 * @return a LogRecord carrying the contents of this object.
	 * 
	 * @see java.util.logging.LogRecord
	 */
	public LogRecord toLogRecord()
	{
		// getMessage() here is the message key passed to the superclass, not localized text.
		LogRecord logRecord = new LogRecord(Level.SEVERE, getMessage());
		logRecord.setThrown(this);
		return logRecord;
	}

	/**
	 * Create the string representation of this exception class.
	 * 
	 * @return Formatted exception.
	 */
	@Override
	public String toString()
	{
		// Formatted without a locale argument.
		return getClass().getSimpleName() + ": " + message.getFormattedText();
	}
}
