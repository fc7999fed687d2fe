package com.ibm.ecm.util;

import com.ibm.ecm.serviceability.Logger;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

/**
 * To encapsulate a Simple Mail Transport Protocol (SMTP) mail message with
 * attachments.
 */
public class SendMailUtil implements Serializable
{

    /** to, cc and bcc */
    private transient InternetAddress[] to = null;

    /**
     * Recipient arrays are transient, so after deserialization to, cc and bcc are null until set
     * again. from and replyTo are kept.
     */
    private transient InternetAddress[] cc = null;

    private transient InternetAddress[] bcc = null;

    /** from/replyto */
    private InternetAddress from = null;

    private InternetAddress replyTo = null;

    /** subject and message body */
    private String subject = null;

    private String bodyTxt = null;

    /** smtp server and other mail server related parameters */
    private String mailHost = null;

    /**
     * The port is kept as text and is used directly as the mail.smtp.port property.
     */
    private String mailPort = "25";

    private String mailUser = null;

    private String mailPassword = "";

    private boolean smtpAuthentication = false;

    private boolean mailDebugOn = false;

    /** for a collection of attachments */
    private int numAttachments = 0;

    private Vector attachmentNames = new Vector();

    private Vector attachmentTypes = new Vector();

    // vector of String = existing attachment filenames,
    // or vector of byte[] = actual attachment file bytes
    private Vector attachments = new Vector();

    public static String newline = System.getProperty("line.separator");
    
    private HttpServletRequest request = null;

    private static final long serialVersionUID = 983062132518584559L;

    
    /**
     * Ctor.
     */
    public SendMailUtil()
    {
        // Reply-to starts as null, so send() falls back to the From address.
        setReplyTo((InternetAddress) null);
        setMailHost(null);
        removeAllAttachments();
    }

    /**
     * Ctor.
     * 
     * @param mailHost
     * @param mailUser
     * @param to
     * @param from
     * @param subject
     * @param bodyTxt
     * @throws Exception
     * 
     */
    public SendMailUtil(String mailHost, String mailUser, String to, String from, String subject, String bodyTxt)
            throws Exception
    {
        // A malformed to or from address makes construction throw before the remaining fields are
        // set.
        setTo(to);
        setFrom(from);
        setSubject(subject);
        setBodyTxt(bodyTxt);
        setMailHost(mailHost);
        setMailUser(mailUser);
        removeAllAttachments();
    }
    
    
    /**
     * Build the mail message and send it.
     * 
     * @throws Exception
     */
    public void send() throws Exception
    {
        final String methodName = "send";  //$NON-NLS-1$
        
        try
        {
            Logger.logEntry(this, methodName, request);

            // Get system properties, create mail session.
            Properties props = System.getProperties();
            // These puts write into the JVM-wide system properties object, not a private copy.
            props.put("mail.smtp.host", getMailHost()); //$NON-NLS-1$
            props.put("mail.smtp.port", getMailPort()); //$NON-NLS-1$
            props.put("mail.smtp.auth", Boolean //$NON-NLS-1$
                    .valueOf(isSMTPAuthentication()).toString());
            if (getMailUser() != null)
            {
                props.put("mail.user", getMailUser()); //$NON-NLS-1$
            }
            props.put("mail.host", getMailHost()); //$NON-NLS-1$
            props.put("mail.debug", Boolean.valueOf(isMailDebugOn()).toString()); //$NON-NLS-1$
            Session session = Session.getDefaultInstance(props, null);
            session.setDebug(isMailDebugOn());

            MimeMessage msg = new MimeMessage(session);

            msg.setFrom(getFrom());

            // JavaMail removes the header when the array is null, so an unset cc or bcc simply
            // adds no header.
            msg.setRecipients(Message.RecipientType.TO, getTo());
            msg.setRecipients(Message.RecipientType.CC, getCc());
            msg.setRecipients(Message.RecipientType.BCC, getBcc());
            
            Logger.logDebug(this, methodName, request, "TO=" + getTo()); //$NON-NLS-1$
            Logger.logDebug(this, methodName, request, "CC=" + getCc()); //$NON-NLS-1$
            Logger.logDebug(this, methodName, request, "BCC=" + getBcc()); //$NON-NLS-1$
            
            // With no explicit reply-to, replies go to the sender address.
            if (getReplyTo() == null)
            {
                InternetAddress[] temp =
                { getFrom() };
                msg.setReplyTo(temp);
            }
            else
            {
                InternetAddress[] temp =
                { getReplyTo() };
                msg.setReplyTo(temp);
            }

            msg.setSubject(getSubject(), "UTF-8"); //$NON-NLS-1$
            Logger.logDebug(this, methodName, request, "Subject=" + getSubject()); //$NON-NLS-1$

            // Create the message part 1.
            MimeBodyPart mbp1 = new MimeBodyPart();
            // The body is always labelled HTML in UTF-8, whatever text it holds.
            mbp1.setContent(getBodyTxt(), "text/html; charset=UTF-8"); //$NON-NLS-1$
            Logger.logDebug(this, methodName, request, "Message body=" + getBodyTxt()); //$NON-NLS-1$
            
            // Create the multipart.
            MimeMultipart mp = new MimeMultipart();

            // Add parts to the multipart.
            mp.addBodyPart(mbp1);

            // A plain-text part holding two platform line separators sits between the body and the
            // attachments.
            MimeBodyPart separatorPart = new MimeBodyPart();
            separatorPart.setText(newline + newline);
            mp.addBodyPart(separatorPart);

            // Create an attachment?
            if (getNumAttachments() > 0)
            {
                // Index i addresses the same attachment in all three parallel vectors.
                for (int i = 0; i < getNumAttachments(); i++)
                {
                    InternetHeaders internetHeaders = new InternetHeaders();
                    // create content-type with attachment file name encoded
                    String strTemp = getAttachmentType(i)
                            + "; charset=\"UTF-8\"" + "; name=\"" + MimeUtility.encodeText(getAttachmentName(i), "UTF-8", null) + "\"";

                    internetHeaders.addHeader("Content-Type", strTemp);
                    // create Content-Disposition with attachment file name encoded
                    strTemp = "attachment; filename=\""
                            + MimeUtility.encodeText(getAttachmentName(i), "UTF-8", null) + "\"";
                    internetHeaders.addHeader("Content-Disposition", strTemp);
                    // The bytes handed to this part are already Base64 text, so this header must
                    // stay; it tells readers to decode them back to the attachment bytes.
                    internetHeaders.addHeader("Content-Transfer-Encoding", "base64");

                    // Create the attachment part
                    MimeBodyPart part = null;
                    byte[] attachmentBytes = (attachments.elementAt(i) instanceof String)
                            ? Files.readAllBytes(Paths.get(getAttachmentFileName(i))) : getAttachment(i);
                    StringBuffer buff = new StringBuffer(Base64.encodeBase64String(attachmentBytes));
                    // Base64 output is pure ASCII, so the platform default charset used by
                    // getBytes() cannot change these bytes.
                    part = new MimeBodyPart(internetHeaders, buff.toString().getBytes());                   
                    // This rewrites the filename parameter of the Content-Disposition header built
                    // above with the same encoded name.
                    part.setFileName(MimeUtility.encodeText(getAttachmentName(i), "UTF-8", null));

                    mp.addBodyPart(part);
                }
            }

            // set multipart to be the message content
            msg.setContent(mp);

            // The sent date is the time the message is built, taken just before transport.
            msg.setSentDate(new Date());

            // Send the message

            if (isSMTPAuthentication())
            {
                Transport transport = session.getTransport("smtp"); //$NON-NLS-1$
                // set the password
                transport.connect(getMailHost(), getMailUser(), getMailPassword());
                // sendMessage on an explicitly connected transport does not call saveChanges
                // itself, so headers such as Message-ID and the multipart Content-Type must be
                // finalized here first.
                msg.saveChanges(); // implicit with send()
                try
                {
                    transport.sendMessage(msg, msg.getAllRecipients());
                }
                finally
                {
                    transport.close();
                }
            }
            else
            {
                // Use default transport
                Transport.send(msg);
            }
        }
        catch (Exception mex)
        {
            Logger.logError(this, methodName, request, mex.getMessage());

            // Callers receive only the text of the original exception, not the exception itself.
            throw new Exception(mex.toString());
        }

        // Exit is logged only on success, because the catch block always rethrows.
        Logger.logExit(this, methodName, request);
    }

    /**
     * Let's handle addresses that include semicolons.
     * 
     * @param addresses
     * @throws AddressException
     */
    protected InternetAddress[] parseMultipleAddresses(String addresses) throws AddressException
    {
        // Both ';' and ',' split addresses, so a display name holding either character is cut into
        // separate tokens.
        return parseMultipleAddresses(addresses, ";,"); //$NON-NLS-1$
    }

    /**
     * Let's handle addresses that include delimiters.
     * 
     * @param addresses
     * @param delimiters
     * @throws AddressException
     */
    protected InternetAddress[] parseMultipleAddresses(String addresses, String delimiters)
            throws AddressException
    {
        StringTokenizer st = new StringTokenizer(addresses, delimiters);
        // The array is sized before any token is read. Runs of delimiters collapse, so "a@x;;b@y"
        // gives two entries, and an empty or all-delimiter string gives an empty array.
        InternetAddress[] addressObjs = new InternetAddress[st.countTokens()];

        int RecipientCounter = 0;
        while (st.hasMoreTokens())
        {
            // A malformed token throws AddressException and the whole array is dropped. The
            // caller's field keeps its previous value, since it is assigned only after this
            // returns.
            addressObjs[RecipientCounter] = new InternetAddress(st.nextToken());
            RecipientCounter++; // next
        }

        return addressObjs;
    }

    /**
     * @param to
     *            the to to set
     */
    public void setTo(String to) throws Exception
    {
        this.to = parseMultipleAddresses(to);
    }

    /**
     * Set InternetAddress[] of to.
     * 
     * @param to
     */
    public void setTo(InternetAddress[] to)
    {
        this.to = to;
    }

    /**
     * @return the to
     */
    public InternetAddress[] getTo() throws Exception
    {
        return to;
    }

    /**
     * @param cc
     *            the cc to set
     */
    public void setCc(String cc) throws Exception
    {
        this.cc = parseMultipleAddresses(cc);
    }

    /**
     * Set InternetAddress[] of cc.
     * 
     * @param cc
     */
    public void setCc(InternetAddress[] cc)
    {
        this.cc = cc;
    }

    /**
     * @return the cc
     */
    public InternetAddress[] getCc()
    {
        return cc;
    }

    /**
     * @param bcc
     *            the bcc to set
     */
    public void setBcc(String bcc) throws Exception
    {
        this.bcc = parseMultipleAddresses(bcc);
    }

    /**
     * Set InternetAddress[] of bcc.
     * 
     * @param bcc
     */
    public void setBcc(InternetAddress[] bcc)
    {
        this.bcc = bcc;
    }

    /**
     * @return the bcc
     */
    public InternetAddress[] getBcc()
    {
        return bcc;
    }

    /**
     * @param from
     *            the from to set
     */
    public void setFrom(String from) throws Exception
    {
        // The string must hold one valid address, otherwise AddressException is thrown and the
        // field is unchanged.
        InternetAddress address = new InternetAddress(from);
        this.from = address;
    }

    /**
     * Set InternetAddress of from.
     * 
     * @param from
     */
    public void setFrom(InternetAddress from)
    {
        this.from = from;
    }

    /**
     * @return the from
     */
    public InternetAddress getFrom()
    {
        return from;
    }

    /**
     * @param replyTo
     *            the replyTo to set
     */
    public void setReplyTo(String replyTo) throws Exception
    {
        // The string must hold one valid address, otherwise AddressException is thrown and the
        // field is unchanged.
        InternetAddress address = new InternetAddress(replyTo);
        this.replyTo = address;
    }

    /**
     * Set InternetAddress of replyTo.
     * 
     * @param replyTo
     */
    public void setReplyTo(InternetAddress replyTo)
    {
        this.replyTo = replyTo;
    }

    /**
     * @return the replyTo
     */
    public InternetAddress getReplyTo()
    {
        return replyTo;
    }

    /**
     * @param subject
     *            the subject to set
     */
    public void setSubject(String subject)
    {
        if (subject == null)
        {
            // Passing null stores an empty subject.
            subject = ""; //$NON-NLS-1$
        }
        this.subject = subject;
    }

    /**
     * @return the subject
     */
    public String getSubject()
    {
        return subject;
    }

    /**
     * @param bodyTxt
     *            the bodyTxt to set
     */
    public void setBodyTxt(String bodyTxt)
    {
        if (bodyTxt == null)
        {
            // Passing null stores an empty body.
            bodyTxt = ""; //$NON-NLS-1$
        }
        this.bodyTxt = bodyTxt;
    }

    /**
     * @return the bodyTxt
     */
    public String getBodyTxt()
    {
        return bodyTxt;
    }

    /**
     * @param mailHost
     *            the mailHost to set
     */
    public void setMailHost(String mailHost)
    {
        this.mailHost = mailHost;
    }

    /**
     * @return the mailHost
     */
    public String getMailHost()
    {
        return mailHost;
    }

    /**
     * @return the mailUser
     */
    public String getMailUser()
    {
        return mailUser;
    }

    /**
     * @param mailUser
     *            the mailUser to set
     */
    public void setMailUser(String mailUser)
    {
        this.mailUser = mailUser;
    }

    /**
     * @return the mailPassword
     */
    public String getMailPassword()
    {
        return mailPassword;
    }

    /**
     * @param mailPassword
     *            the mailPassword to set
     */
    public void setMailPassword(String mailPassword)
    {
        if (mailPassword == null)
        {
            // Passing null stores an empty string, so the getter never returns null afterwards.
            mailPassword = ""; //$NON-NLS-1$
        }
        this.mailPassword = mailPassword;
    }

    /**
     * @return the mailPort
     */
    public String getMailPort()
    {
        return mailPort;
    }

    /**
     * @param mailPort
     *            the mailPort to set
     */
    public void setMailPort(String mailPort)
    {
        if (mailPort == null)
        {
            // Passing null restores the default port "25".
            mailPort = "25"; //$NON-NLS-1$
        }
        this.mailPort = mailPort;
    }

    /**
     * @return whether SMTP authentication is used
     */
    public boolean isSMTPAuthentication()
    {
        return smtpAuthentication;
    }

    /**
     * @param smtpAuthentication
     *            the smtpAuthentication to set
     */
    public void setSMTPAuthentication(boolean smtpAuthentication)
    {
        this.smtpAuthentication = smtpAuthentication;
    }

    /**
     * @return whether mail debugging is on
     */
    public boolean isMailDebugOn()
    {
        return mailDebugOn;
    }

    /**
     * @param mailDebugOn
     *            the mailDebugOn to set
     */
    public void setMailDebugOn(boolean mailDebugOn)
    {
        this.mailDebugOn = mailDebugOn;
    }

    // **********************************************************
    // ** methods for attachments managing
    // **********************************************************

    /**
     * Retrieves the file name for an attachment.
     * 
     * @param attachmentIndex
     * @return the file name.
     */
    public String getAttachmentFileName(int attachmentIndex)
    {
        return (String) attachments.elementAt(attachmentIndex);
    }

    /**
     * Retrieves the friendly name for an attachment.
     * 
     * @param attachmentIndex
     * @return the simple file name.
     */
    public String getAttachmentName(int attachmentIndex)
    {
        return (String) attachmentNames.elementAt(attachmentIndex);
    }

    /**
     * Retrieves the type for an attachment.
     * 
     * @param attachmentIndex
     * @return the content type.
     */
    public String getAttachmentType(int attachmentIndex)
    {
        return (String) attachmentTypes.elementAt(attachmentIndex);
    }

    /**
     * Add an attachment.
     * 
     * @param fileName
     * @param simpleFileName
     * @param attachmentType
     */
    public void addAttachmentFile(String fileName, String simpleFileName, String attachmentType)
    {
        // numAttachments and the three vectors must grow together so that one index describes one
        // attachment.
        this.numAttachments++;
        this.attachments.addElement(fileName);
        this.attachmentNames.addElement(simpleFileName);
        this.attachmentTypes.addElement(attachmentType);
    }

    /**
     * Add an attachment
     * 
     * @param attachment
     * @param attachmentName
     * @param attachmentType
     */
    public void addAttachment(byte[] attachment, String attachmentName, String attachmentType)
    {
        this.numAttachments++;
        this.attachments.addElement(attachment);
        this.attachmentNames.addElement(attachmentName);
        this.attachmentTypes.addElement(attachmentType);
    }

    /**
     * Retrieves an attachment.
     * 
     * @param attachmentIndex
     * @return the attachment content.
     */
    public byte[] getAttachment(int attachmentIndex)
    {
        return (byte[]) this.attachments.elementAt(attachmentIndex);
    }

    /**
     * Remove all attachments.
     */
    public void removeAllAttachments()
    {
        // The count and all three vectors are reset together to keep them in step.
        this.numAttachments = 0;
        this.attachments.removeAllElements();
        this.attachmentNames.removeAllElements();
        this.attachmentTypes.removeAllElements();
    }

    /**
     * @return the numAttachments
     */
    public int getNumAttachments()
    {
        return this.numAttachments;
    }
}
