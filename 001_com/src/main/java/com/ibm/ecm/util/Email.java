/*
 * Builds and sends a multipart email through a mail session that is looked up once from JNDI when
 * the class loads. Callers create it with the servlet request, fill in sender, recipients,
 * subject, HTML body and attachments through the setters, then call send. send checks the settings
 * with ready, converts the address arrays with getInternetAddresses and builds the body with
 * getContent. It consults the request's cancel listener both while attaching and just before
 * transport. All instances share the session, which stays null when the lookup fails or required
 * properties are missing, and then nothing is sent.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.NonServiceLogger;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Helper for sending an email.
 */
public class Email {
  private HttpServletRequest request;
  /**
   * When true, the From header uses the caller's from address; otherwise it uses the session's
   * mail.from property, and from only becomes the reply-to address.
   */
  private boolean useFromEmailAsSender;
  private String from;
  private String[] to;
  private String[] cc;
  private String[] bcc;
  private String subject;
  private String message;
  /**
   * Attachments keep their call order and follow the HTML part in that order; getContent reads and
   * closes each one's stream during send.
   */
  private List<PluginDocumentContent> attachments = new LinkedList<PluginDocumentContent>();
  
  private static final String JNDI_MAIL_SESSION = "mail/CNMailSession";

  /**
   * Shared by all instances; null disables sending, which ready reports as not ready.
   */
  private static final Session mailSession;
  static {
    final String methodName = "static";
    Session session = null;
    try {
      InitialContext ctx = new InitialContext();
      session = (Session)ctx.lookup(JNDI_MAIL_SESSION);
      
      // A session is kept only if it names a transport protocol, a host through mail.host or
      // mail.smtp.host, and a default from address; anything less is discarded so send never tries
      // it.
      if (session == null) {
	NonServiceLogger.logDebug(Email.class, methodName, "Mail session is not configured");
      } else if (session.getProperty("mail.transport.protocol") == null ||
	  (session.getProperty("mail.host") == null && session.getProperty("mail.smtp.host") == null) ||	  
	  session.getProperty("mail.from") == null) {
        NonServiceLogger.logDebug(Email.class, methodName, "Mail session is missing required properties: "+session.getProperties());
        session = null;
      }
    }
    catch (NamingException e) {
      // A lookup failure is logged and leaves the session null instead of failing class loading.
      NonServiceLogger.logError(Email.class, methodName, e);
    }
    finally {
      // Assigning in finally gives the final field exactly one value on every path through the
      // try.
      mailSession = session;
    }
  }
  
  /**
   * Constructor
   * 
   * @param request
   *          the http servlet request
   * @param useFromEmailAsSender use from email as sender
   */
  public Email(HttpServletRequest request, boolean useFromEmailAsSender) {
    this.request = request;
    this.useFromEmailAsSender = useFromEmailAsSender;
  }

  /**
   * Sets the from address
   * 
   * @param from
   *          the from address
   */
  public void setFrom(String from) {
    this.from = from;
  }

  /**
   * Sets the to addresses
   * 
   * @param to
   *          the to addresses
   */
  public void setTo(String[] to) {
    this.to = to;
  }

  /**
   * Sets the cc addresses
   * 
   * @param cc
   *          the cc addresses
   */
  public void setCC(String[] cc) {
    this.cc = cc;
  }

  /**
   * Sets the bcc addresses
   * 
   * @param bcc
   *          the bcc addresses
   */
  public void setBCC(String[] bcc) {
    this.bcc = bcc;
  }

  /**
   * Sets the subject
   * 
   * @param subject
   *          the subject
   */
  public void setSubject(String subject) {
    this.subject = subject;
  }

  /**
   * Sets the message
   * 
   * @param message
   *          the message
   */
  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Adds an attachment
   * 
   * @param documentContent
   *          the attachment
   */
  public void addAttachment(PluginDocumentContent documentContent) {
    attachments.add(documentContent);
  }

  /**
   * Sends the email
   * 
   * @return true if the email was sent, otherwise false
   */
  public boolean send() throws Exception {
    final String methodName = "send";
    Logger.logEntry(this, methodName, request);
    if (Logger.isDebugLogged()) {
      Logger.logDebug(this, methodName, request, "from: "+from+
	  ""+StringUtils.join(to)+
          ""+StringUtils.join(cc)+
          ""+StringUtils.join(bcc)+
          ", subject: "+subject+
          ", message: "+message+
          ", attachments: "+attachments.size());
    }
    boolean sent = false;
    // When ready fails, nothing is built and the method returns false instead of throwing.
    if (ready()) {
      MimeMessage mimeMessage = new MimeMessage(mailSession);
      mimeMessage.setFrom(new InternetAddress(useFromEmailAsSender ? from : mailSession.getProperty("mail.from")));
      mimeMessage.setReplyTo(new InternetAddress[] { new InternetAddress(from) });
      // An address that cannot be parsed throws AddressException out of send.
      mimeMessage.setRecipients(Message.RecipientType.TO, getInternetAddresses(to));
      mimeMessage.setRecipients(Message.RecipientType.CC, getInternetAddresses(cc));
      mimeMessage.setRecipients(Message.RecipientType.BCC, getInternetAddresses(bcc));
      mimeMessage.setSubject(subject);
      // getContent may stop attaching early on cancel, so the check below also keeps a message
      // with only some attachments from going out.
      mimeMessage.setContent(getContent());      
      BaseCancelListener cancelListener = BaseCancelListener.get(request);
      if(!cancelListener.isCancelled()){
    	  Transport.send(mimeMessage);
          sent = true;
      }
      else{
         Logger.logDebug(this, methodName, request, "Email cancelled");
      }
      
    }
    Logger.logExit(this, methodName, request, "Email sent? "+sent);
    return sent;
  }

  /**
   * Returns whether the settings are sufficient for sending an email
   * 
   * @return true if the email can be sent, otherwise false
   */
  private boolean ready() {
    final String methodName = "ready";
    if (mailSession==null) {
      Logger.logDebug(this, methodName, request, "Mail session is not configured");
      return false;
    }
    if (from==null || from.isEmpty()) {
      Logger.logDebug(this, methodName, request, "\"from\" is required to send an email");
      return false;
    }
    if ((to==null || to.length == 0 || to[0] == null || to[0].isEmpty()) &&
        (cc==null || cc.length == 0 || cc[0] == null || cc[0].isEmpty()) &&
        (bcc==null || bcc.length == 0 || bcc[0] == null || bcc[0].isEmpty())) {
      Logger.logDebug(this, methodName, request, "\"to\", \"cc\", or \"bcc\" is required to send an email");
      return false;
    }
    return true;
  }

  /**
   * Returns the internet addresses for the specified email addresses
   * 
   * @param addresses
   *          the email addresses
   * @return the internet addresses
   */
  private InternetAddress[] getInternetAddresses(String[] addresses)
    throws AddressException {
    InternetAddress[] internetAddresses = null;
    // Null or empty input yields null rather than an empty array, and send passes that straight to
    // setRecipients for an unset field.
    if (addresses!=null && addresses.length > 0) {
      internetAddresses = new InternetAddress[addresses.length];
      for (int i=0; i<addresses.length; i++)
        internetAddresses[i] = new InternetAddress(addresses[i]);
    }
    return internetAddresses;
  }

  /**
   * Returns the content of the email
   * 
   * @return the content of the email
   */
  private MimeMultipart getContent() 
  		throws Exception
  {
    final String methodName = "getContent";
    BaseCancelListener cancelListener = BaseCancelListener.get(request);
    MimeMultipart content = new MimeMultipart();
    
    // Add html part
    //
    MimeBodyPart textPart = new MimeBodyPart();
    
    // The message goes in as a UTF-8 text/html part and is always the first body part.
    textPart.setText(message, "utf-8", "html");
    content.addBodyPart(textPart);
    
    // Add attachments
    //
    for (PluginDocumentContent attachment: attachments) {
      //
      // Check for cancel before each attachment
      //
      if(cancelListener.isCancelled()){
    	  break;
      }
      
      InputStream is =  attachment.getInputStream();
      
      if (is != null) {
    	  try {
    		  MimeBodyPart attachPart = new MimeBodyPart();
    		  
    		  // ByteArrayDataSource reads the whole stream into memory, so the stream can be
    		  // closed right afterwards.
    		  DataSource ds = new ByteArrayDataSource(is, attachment.getContentType());
    		  
    		  attachPart.setDataHandler(new DataHandler(ds));
    		  attachPart.setFileName(attachment.getFileName());
    		  attachPart.setDisposition("attachment");
    		  content.addBodyPart(attachPart);
    		  
    		  Logger.logDebug(this, methodName, request, "Attached " + attachment.getFileName());
    	  }
    	  finally {
    		  // Closing in finally releases the stream and the attachment even when building the
    		  // part throws.
    		  is.close();
    		  attachment.close();
    	  }
      } else {    	  
    	  // A null stream skips that attachment without failing the send.
    	  Logger.logDebug(this, methodName, request, "Missing input stream for " + attachment.getFileName());
      }
    }
    
    Logger.logExit(this, methodName, request);
    return(content);
  }  
}
