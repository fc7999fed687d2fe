/*
 * Sends e-mail through a mail session that is looked up by name from a naming context, and all of
 * its state is static and shared by every caller. init must run first: it looks up the session
 * named by ContextParams and sets the enabled flag only when the transport protocol, SMTP host and
 * sender address properties are all set. Until then, every sendMail overload logs and returns
 * without sending. The overloads without a sender fill it in from the session's mail.from property
 * and pass on to the overloads that build and send the message. Send failures are logged and never
 * reach the caller.
 */
package com.ibm.ecm.task.utils;

import com.ibm.ecm.task.ContextParams;
import com.ibm.ecm.task.TaskLogger;

import java.util.List;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.Context;

public class MailSender
{
	/**
	 * Set by init from the naming lookup and used to build every message; it stays null if init
	 * never ran or the lookup threw before assignment.
	 */
	private static Session mailSession = null;
	/**
	 * Gate checked first by every sendMail overload; only init sets it to true, once the three
	 * required session properties are present.
	 */
	private static boolean mailSessionEnabled = false;
    private static Context context = null;
	
	/**
	 * Any exception from the lookup or the cast to Session is caught and logged as severe, so a
	 * failed init leaves sending disabled rather than failing the caller.
	 */
	public static void init(Context context)
	{
		try
		{
			MailSender.context = context;
			ContextParams cp = ContextParams.getShardInstance();
			String mailSessionJNDI = cp.getMailSessionJNDI();
			TaskLogger.info("MailSession", "init", "Initialized JNDI_MAIL_SESSION_NAME: " + mailSessionJNDI + "...");
			// The cast fails with an exception if the bound object is not a javax.mail.Session;
			// that case is handled by the catch below.
			mailSession = (Session) context.lookup(mailSessionJNDI);
			if(mailSession != null)
			{
				TaskLogger.info("MailSession", "init", "Initialized Mail Session: " + mailSessionJNDI);
				// All three properties must be non-null to enable sending; for example, a session
				// with a host and protocol but no mail.from is logged as DISABLING and the flag
				// stays as it was.
				if ( mailSession.getProperty("mail.transport.protocol") != null &&
		             mailSession.getProperty("mail.smtp.host") != null &&
		             mailSession.getProperty("mail.from") != null ) 
				{
					TaskLogger.info("MailSession", "init", "ENABLING Mail Session: " + mailSessionJNDI + " because");
					TaskLogger.info("MailSession", "init", "mail.transport.protocol=" + mailSession.getProperty("mail.transport.protocol") + ", mail.smtp.host=" + mailSession.getProperty("mail.smtp.host") + ", mail.from=" + mailSession.getProperty("mail.from"));
					mailSessionEnabled = true;
				}
				else
				{
					TaskLogger.info("MailSession", "init", "DISABLING Mail Session: " + mailSessionJNDI + " because");
					TaskLogger.info("MailSession", "init", "mail.transport.protocol=" + mailSession.getProperty("mail.transport.protocol") + ", mail.smtp.host=" + mailSession.getProperty("mail.smtp.host") + ", mail.from=" + mailSession.getProperty("mail.from"));					
				}
			}
			else
			{
				TaskLogger.info("MailSession", "init", "No JNDI_MAIL_SESSION_NAME: " + mailSessionJNDI + " available...");
			}
		}
		catch(Exception e)
		{
			TaskLogger.severe("MailSession", "init", "Failed to initialize mail session. E-mail notification will be disabled. This can happen if you have not specified outgoing server parameters in the application server mail session configuration.", e);
		}
	}
	
	public static boolean isMailSessionEnabled()
	{
		return mailSessionEnabled;
	}
	
	/**
	 * Uses the session's mail.from property as the sender. That property is known to be non-null
	 * here, because enabling requires it.
	 */
	public static void sendMail(List<String> recipients, String subject, String body)
	{
		if(!(mailSessionEnabled))
		{
			TaskLogger.info("MailSession", "sendMail", "email notifications disabled! Please check your email server information.");
			return;
		}
		if(mailSession != null)
		{
			sendMail(mailSession.getProperty("mail.from"), recipients, subject, body);
		}
	}

	public static void sendMail(String sender, List<String> recipients, String subject, String body)
	{
		if(!(mailSessionEnabled))
		{
			TaskLogger.info("MailSession", "sendMail", "email notifications disabled! Please check your email server information.");
			return;
		}
		if(mailSession != null)
		{
			try
			{
				MimeMessage message = new MimeMessage(mailSession);
				message.setFrom(new InternetAddress(sender));
				// With two or more addresses, all are added in one addRecipients call; with
				// exactly one, a single addRecipient is used. A null or empty list adds no TO
				// address at all before sending.
				if(recipients != null && recipients.size() > 0)
				{
					int numRecipients = recipients.size();
					if(numRecipients > 1)
					{
						InternetAddress[] recipientsArray = new InternetAddress[numRecipients];
						for(int i=0;i<recipients.size(); i++)
						{
							// The InternetAddress constructor parses the string and throws on a
							// malformed address, which aborts the whole send through the catch
							// below.
							recipientsArray[i] = new InternetAddress(recipients.get(i));
						}
						message.addRecipients(Message.RecipientType.TO, recipientsArray);
					}
					else
					{
						message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients.get(0)));
					}
				}
				message.setSubject(subject);
				// The plain-string body is always sent as UTF-8 HTML, so callers must pass HTML
				// markup rather than plain text.
				message.setContent(body, "text/html; charset=utf-8");
				Transport.send(message);
				TaskLogger.fine("MailSession", "sendMail", "Sent e-mail notification from \"" + sender + "\" to \"" + recipients + "\" with subject \"" + subject + "\".");
			}
			catch (Exception e)
			{
				// The failure is written both to standard error and to the task log; nothing is
				// rethrown, so callers cannot tell whether the mail went out.
				e.printStackTrace();
				TaskLogger.severe("MailSession", "sendMail", "Failed to send e-mail!", e);
			}
		}
	}
	
	/**
	 * Same defaulting of the sender to mail.from as the string-body overload, but it keeps the
	 * multipart body and optional reply-to address.
	 */
	public static void sendMail(List<String> recipients, String subject, MimeMultipart body, String replyTo)
	{
		if(!(mailSessionEnabled))
		{
			TaskLogger.info("MailSession", "sendMail", "email notifications disabled! Please check your email server information.");
			return;
		}
		
		if(mailSession != null)
		{
			sendMail(mailSession.getProperty("mail.from"), recipients, subject, body, replyTo);
		}
	}

	public static void sendMail(String sender, List<String> recipients, String subject, MimeMultipart body, String replyTo)
	{
		if(!(mailSessionEnabled))
		{
			TaskLogger.info("MailSession", "sendMail", "email notifications disabled! Please check your email server information.");
			return;
		}
		if(mailSession != null)
		{
			try
			{
				MimeMessage message = new MimeMessage(mailSession);
				message.setFrom(new InternetAddress(sender));
				if(recipients != null && recipients.size() > 0)
				{
					int numRecipients = recipients.size();
					if(numRecipients > 1)
					{
						InternetAddress[] recipientsArray = new InternetAddress[numRecipients];
						for(int i=0;i<recipients.size(); i++)
						{
							recipientsArray[i] = new InternetAddress(recipients.get(i));
						}
						message.addRecipients(Message.RecipientType.TO, recipientsArray);
					}
					else
					{
						message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients.get(0)));
					}
				}
				message.setSubject(subject);
				// The multipart body carries its own part content types, unlike the string
				// overload, which fixes text/html.
				message.setContent(body);
				
				// Set reply-to if one is given
				if(replyTo!=null)
				{
					message.setReplyTo(new InternetAddress[] {new InternetAddress(replyTo)});
				}
				
				Transport.send(message);
				TaskLogger.fine("MailSession", "sendMail", "Sent e-mail notification from \"" + sender + "\" to \"" + recipients + "\" with subject \"" + subject + "\".");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				TaskLogger.severe("MailSession", "sendMail", "Failed to send e-mail!", e);
			}
		}
	}
}
