/*
 * Looks up a JavaMail Session in JNDI once, decides whether e-mail is enabled, and sends HTML or
 * multipart messages through that session. The shared static state is the session plus an enabled
 * flag. Call init before any sendMail; until then the flag is false and every send only logs and
 * returns. The overloads without a sender take the session's mail.from property and delegate to
 * the overload with a sender. Send failures are logged and never thrown, so callers get no signal
 * that a message was not delivered.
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

public class MailSender {
	
	/**
	 * Set by init from the JNDI lookup. If the lookup throws, including when the bound object is
	 * not a Session, the value set before stays.
	 */
	private static Session mailSession = null;
	
	/**
	 * Becomes true only after a non-null session with all three required properties is found. Each
	 * sendMail overload checks it first.
	 */
	private static boolean mailSessionEnabled = false;

	private static Context context;
	
	/**
	 * Any exception from ContextParams, the lookup or the cast is caught and logged here, so a
	 * failed init leaves sending off rather than stopping the caller.
	 */
	public static void init(Context context) {
		try {
			MailSender.context = context;
			ContextParams cp = ContextParams.getShardInstance();
			String mailSessionJNDI = cp.getMailSessionJNDI();
			TaskLogger.info("MailSession", "init", "Initialized JNDI_MAIL_SESSION_NAME: "+mailSessionJNDI+"...");
			
			mailSession = (Session)context.lookup(mailSessionJNDI);
			
			if (mailSession != null) {
				TaskLogger.info("MailSession", "init", "Initialized Mail Session: "+mailSessionJNDI);
				
				// All three properties are needed because the no-sender overloads use mail.from as
				// the From address. For example, a session with protocol and host set but no
				// mail.from is logged as disabled.
				if (    mailSession.getProperty("mail.transport.protocol") != null &&
						mailSession.getProperty("mail.smtp.host") != null &&
						mailSession.getProperty("mail.from") != null) {					
					TaskLogger.info("MailSession", "init", "ENABLING Mail Session: "+mailSessionJNDI+" because");
					TaskLogger.info("MailSession", "init", "mail.transport.protocol="+mailSession.getProperty("mail.transport.protocol")+", mail.smtp.host="+mailSession.getProperty("mail.smtp.host")+", mail.from="+mailSession.getProperty("mail.from"));
					mailSessionEnabled = true;	
				}
				else {
					TaskLogger.info("MailSession", "init", "DISABLING Mail Session: "+mailSessionJNDI+" because");
					TaskLogger.info("MailSession", "init", "mail.transport.protocol="+mailSession.getProperty("mail.transport.protocol")+", mail.smtp.host="+mailSession.getProperty("mail.smtp.host")+", mail.from="+mailSession.getProperty("mail.from"));					
				}
			}
			else {
				TaskLogger.info("MailSession", "init", "No JNDI_MAIL_SESSION_NAME: "+mailSessionJNDI+" available...");
			}
		}
		catch (Exception e) {
			TaskLogger.severe("MailSession", "init", "Failed to initialize mail session. E-mail notification will be disabled." +
					" This can happen if you have not specified outgoing server parameters in the application server mail session configuration.", e);
		}
	}
	
	public static boolean isMailSessionEnabled() {
		return mailSessionEnabled;
	}
	
	/**
	 * The null check keeps the send from going through a session that a later init with a null
	 * lookup result cleared while the flag stayed true.
	 */
	public static void sendMail(List<String> recipients, String subject, String body) {
		if (mailSessionEnabled == false) {
			TaskLogger.info("MailSession", "sendMail", "email notifications disabled! Please check your email server information.");
			return;
		}
		
		if (mailSession != null) {
			 sendMail(mailSession.getProperty("mail.from"), recipients, subject, body);	
		}
	}

	/**
	 * A null or empty recipient list adds no TO address, and the message still goes to
	 * Transport.send. Parsing an address, building the message and sending all happen inside one
	 * try, so a bad address or a transport error is logged and the method returns normally.
	 */
	public static void sendMail(String sender, List<String> recipients, String subject, String body) {
		if (mailSessionEnabled == false) {
			TaskLogger.info("MailSession", "sendMail", "email notifications disabled! Please check your email server information.");
			return;
		}
		
		if (mailSession != null) {
			try {
				MimeMessage message = new MimeMessage(mailSession);
				message.setFrom(new InternetAddress(sender));

			  if(recipients != null && recipients.size()>0){
			  	int numRecipients = recipients.size();
			  	// Both branches add TO recipients. For three recipients, a three-element
			  	// InternetAddress array is added in one call; a single recipient is added
			  	// directly.
			  	if(numRecipients > 1){
			  		InternetAddress[] recipientsArray = new InternetAddress[numRecipients];
			  		for(int i = 0; i < recipients.size();i++){
			  			recipientsArray[i]= new InternetAddress(recipients.get(i));
			  		}
			      message.addRecipients(Message.RecipientType.TO, recipientsArray);
			  	}else{
			  		 message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients.get(0)));
			  	}
			  }  
		    message.setSubject(subject);
		    // The body is always sent as UTF-8 HTML, so plain-text callers must escape or format
		    // it themselves.
		    message.setContent(body,"text/html; charset=utf-8");
		    
		    Transport.send(message);
		    TaskLogger.fine("MailSession", "sendMail", "Sent e-mail notification from \""+sender+"\" to \""+recipients+"\" with subject \""+subject+"\".");
			} catch (Exception e) {
				TaskLogger.severe("MailSession", "sendMail", "Failed to send e-mail!", e);
			}	
		}		
	}
	

	public static void sendMail(List<String> recipients, String subject, MimeMultipart body, String replyTo) {
		if (mailSessionEnabled == false) {
			TaskLogger.info("MailSession", "sendMail", "email notifications disabled! Please check your email server information.");
			return;
		}
		
		if (mailSession != null) {
			 sendMail(mailSession.getProperty("mail.from"), recipients, subject, body, replyTo);	
		}
	}

	/**
	 * Unlike the String overload, the caller's MimeMultipart supplies every part and its content
	 * type.
	 */
	public static void sendMail(String sender, List<String> recipients, String subject, MimeMultipart body, String replyTo) {
		if (mailSessionEnabled == false) {
			TaskLogger.info("MailSession", "sendMail", "email notifications disabled! Please check your email server information.");
			return;
		}
		
		if (mailSession != null) {
			try {
				MimeMessage message = new MimeMessage(mailSession);
				message.setFrom(new InternetAddress(sender));
				
	      if(recipients != null && recipients.size()>0){
		      int numRecipients = recipients.size();
		      if(numRecipients > 1){
		        InternetAddress[] recipientsArray = new InternetAddress[numRecipients];
		        for(int i = 0; i < recipients.size();i++){
		          recipientsArray[i]= new InternetAddress(recipients.get(i));
		        }
		        message.addRecipients(Message.RecipientType.TO, recipientsArray);
		      }else{
		         message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients.get(0)));
		      }
	      }  
		    message.setSubject(subject);
		    message.setContent(body);
		    
		    // When replyTo is null, no Reply-To header is set, so replies go to the From address.
		    if (replyTo != null)
		    	message.setReplyTo(new InternetAddress[]{new InternetAddress(replyTo)});
		    
		    Transport.send(message);
		    TaskLogger.fine("MailSession", "sendMail", "Sent e-mail notification from \""+sender+"\" to \""+recipients+"\" with subject \""+subject+"\".");
			} catch (Exception e) {
				TaskLogger.severe("MailSession", "sendMail", "Failed to send e-mail!", e);
			}	
		}		
	}
	
	
	
}
