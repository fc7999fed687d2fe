/*
 * Builds and sends an HTML email that shares a link to a file. send sets the addresses and hands
 * the message to the mail transport, taking its subject from getSubject and its body from
 * getContent. getContent fills a classpath HTML template in two passes: first theme colors from
 * the optional ThemeConfig, then the locale, localized labels and HTML-encoded sender, file,
 * message and URL values. The body is a multipart/related message that pairs this HTML with an
 * inline PNG icon chosen from the file's MIME type. The template text is cached in a static field
 * after its first successful read and shared by every instance.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.Constants;
import com.ibm.ecm.configuration.ThemeConfig;
import com.ibm.ecm.serviceability.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

public class ShareEmail {
	
	private static final String FILE_IMAGE_CID = "<file.image@icn.ibm.com>";
	/**
	 * Icon lookup table keyed both by literal MIME types and by icon.mime.* names;
	 * getMimeImageFileName tries the literal type first, then the name derived from it.
	 */
	private static Map<String, String> MIME_IMAGE_FILE_NAMES = Collections.unmodifiableMap(
			new HashMap<String, String>(){ {
				put("text/plain", "m_plain_128.png");
				put("application/csbundled", "m_mail_128.png");
				put("application/iccxit", "m_mail_128.png");
				put("message/rfc822", "m_mail_128.png");
				put("application/icccsn", "m_notesmail_128.png");
				put("application/vnd.google-apps.document", "m_gdoc_128.png");
				put("application/vnd.google-apps.spreadsheet", "m_gsheet_128.png");
				put("icon.mime.image", "m_graphic_128.png");
				put("icon.mime.audio", "m_audio_128.png");
				put("icon.mime.streaming.video", "m_video_128.png");
				put("icon.mime.boxnote", "m_boxnote_128.png");
				put("icon.mime.afp", "m_afp_128.png");
				put("icon.mime.linedata", "m_data_128.png");
				put("icon.mime.msexcel", "m_data_128.png");
				put("icon.mime.msoutlook", "m_outlook_128.png");
				put("icon.mime.mspp", "m_prz_128.png");
				put("icon.mime.msword", "m_word_128.png");
				put("icon.mime.pdf", "m_pdf_128.png");
				put("icon.mime.web", "m_web_128.png");
				put("icon.mime.xml", "m_code_128.png");
				put("icon.mime.tar", "m_compressed_128.png");
				put("icon.mime.zip", "m_compressed_128.png");
			}});
	
	private HttpServletRequest request;
	private ThemeConfig themeConfig;

	/**
	 * Because this is static, the template is read once and shared by all instances; it stays null
	 * if a read fails, so the next call tries again.
	 */
	private static String template;
	
	public ShareEmail(HttpServletRequest request, ThemeConfig themeConfig) {
		this.request = request;
		this.themeConfig = themeConfig;
	}
	
	/**
	 * The From address comes from the session's mail.from property, not from the sender, who only
	 * becomes Reply-To. Replies therefore reach the sender while the mail goes out from the
	 * configured account. Throws on a malformed address or a transport failure.
	 */
	public void send(Session session, String senderEmail, String senderName,  
			String recipientEmail, String fileName, String mimeType, String url, String message) throws Exception{
		final String methodName = "send";
		
		Logger.logEntry(this, methodName, request);
		
		Message mimeMessage = new MimeMessage(session);
		mimeMessage.setFrom(new InternetAddress(session.getProperty("mail.from")));
		mimeMessage.setReplyTo(new javax.mail.Address[] {new InternetAddress(senderEmail)});
		mimeMessage.setRecipients(Message.RecipientType.TO, new javax.mail.Address[] {new InternetAddress(recipientEmail)});
		mimeMessage.setSubject(getSubject(senderName));
		mimeMessage.setContent(getContent(senderName, fileName, mimeType, url, message));

		Transport.send(mimeMessage);
		
		Logger.logDebug(this, methodName, request, "Email sent to: " + recipientEmail);
		Logger.logExit(this, methodName, request);
	}

	public String getSubject(String senderName){
		final String methodName = "getSubject";
		Logger.logEntry(this, methodName, request, "senderName: " + senderName);
		
		// Uses the raw sender name because a subject header is plain text; getContent HTML-encodes
		// the same name for the body.
		String subject = MessageUtil.getMessage(request, "share.email.header", new String[]{senderName});
		
		Logger.logDebug(this, methodName, request, "subject: " + subject);
		Logger.logExit(this, methodName, request);
		
		return subject;
	}
	
	public MimeMultipart getContent(String senderName, String fileName, String mimeType, String url, String message) throws Exception{
		final String methodName = "getContent";
		Logger.logEntry(this, methodName, request, "senderName: " + senderName +	"; fileName: " + fileName + 
				"; mimeType: " + mimeType + "; url: " + url + "; message: " + message);
		
		// create multi-part for content
		MimeMultipart content = new MimeMultipart("related");
		
		// add text part to content
		MimeBodyPart textPart = new MimeBodyPart();
		// Theme colors are substituted into the bare template before any user value goes in, so
		// color placeholders can only come from the template itself.
		String text = applyThemeColors(getTemplate());
		text = text.replace("${HTML_LANG}", request.getLocale().getLanguage());
		// Direction is rtl when the request locale's language code is in Constants.RTL_LANGUAGES,
		// and ltr otherwise.
		text = text.replace("${HTML_DIR}", Constants.RTL_LANGUAGES.contains(request.getLocale().getLanguage()) ? "rtl" : "ltr");
		// Null inputs become empty strings, and every user-supplied value is HTML-encoded before
		// it enters the markup.
		String encodedSenderName = senderName != null ? EncodingUtil.htmlEncode(senderName) : "";
		String encodedUrl = url != null ? EncodingUtil.htmlEncode(url) : "";
		text = text.replace("${HEADER}", MessageUtil.getMessage(request, "share.email.header", new String[]{encodedSenderName}));
		// Falls back from the file name to the MIME type and then to an empty string, so the
		// placeholder is always replaced.
		text = text.replace("${FILE_NAME}", fileName != null ? EncodingUtil.htmlEncode(fileName) : (mimeType != null ? EncodingUtil.htmlEncode(mimeType) : ""));
		text = text.replace("${MESSAGE}", message != null ? EncodingUtil.htmlEncode(message) : "");
		text = text.replace("${LINK_URL}", encodedUrl);
		text = text.replace("${LINK_LABEL}", MessageUtil.getMessage(request, "share.email.link"));
		text = text.replace("${ALTERNATE_LINK_LABEL}", MessageUtil.getMessage(request, "share.email.link.alternate", new String[]{encodedUrl}));
		text = text.replace("${TAGLINE}", MessageUtil.getMessage(request, "share.email.tagline"));
		text = text.replace("${COPYRIGHT}", MessageUtil.getMessage(request, "share.email.copyright"));
		
		// Sent as a UTF-8 text/html part.
		textPart.setText(text, "utf-8", "html");	
		content.addBodyPart(textPart);
		
		Logger.logDebug(this, methodName, request, "text: " + text);

		// add image part to content
		MimeBodyPart imagePart = new MimeBodyPart();
		String imageFileName = getMimeImageFileName(mimeType);

		Logger.logDebug(this, methodName, request, "imageFileName: " + imageFileName);
		
		// The relative path resolves against this class's package on the classpath, and
		// ByteArrayDataSource reads the whole stream into memory.
		InputStream is = ShareEmail.class.getResourceAsStream("images/" + imageFileName);
		DataSource ds = new ByteArrayDataSource(is, "image/png");
		imagePart.setDataHandler(new DataHandler(ds));
		imagePart.setFileName(imageFileName);
		// The inline image carries this fixed Content-ID inside the related multipart.
		imagePart.setContentID(FILE_IMAGE_CID);
		imagePart.setDisposition(MimeBodyPart.INLINE);
		
		content.addBodyPart(imagePart);
		
		Logger.logExit(this, methodName, request);
		
		return content;
	}
	
	private String getTemplate() throws Exception{
		final String methodName = "getTemplate";
		
		if ( template == null){
			InputStream is = ShareEmail.class.getResourceAsStream("templates/shareEmailTemplate.html");

			try {
				template = IOUtils.toString(is, "UTF-8");;
			} catch (Exception e) {
				// Logs and rethrows the original exception, leaving template null.
				Logger.logError(this, methodName, request, "Unable to retrieve template", e);
				throw e;
			}
			finally{
				// The finally block releases the stream whether the read succeeded or failed.
				// Close errors are ignored because by then the text has been read or the original
				// exception is already propagating.
				if ( is != null )
					try {
						is.close();
					} catch (IOException e) {
						// do nothing
					}
			}
		}
		
		return template;
	}
	
	/**
	 * Each color falls back to its default when ThemeConfig is absent or returns null or an empty
	 * string; for example, with no ThemeConfig, ${BANNER_COLOR} becomes #3362AB.
	 */
	private String applyThemeColors(String text){	
		final String methodName = "applyThemeColors";
		
		String bannerColor = null;
		String bannerTextColor = null;
		String linkColor = null;
		
		if (themeConfig != null){
			bannerColor = themeConfig.getBannerColor();
			Logger.logDebug(this, methodName, request, "bannerColor: " + bannerColor);
			
			bannerTextColor = themeConfig.getBannerTextIconColor();
			Logger.logDebug(this, methodName, request, "bannerTextColor: " + bannerTextColor);
			
			linkColor = themeConfig.getLinkColor();
			Logger.logDebug(this, methodName, request, "linkColor: " + linkColor);
		}
		// Use default colors if none were found
		if (bannerColor == null || bannerColor.isEmpty()){
			bannerColor = "#3362AB";
		}
		
		if (bannerTextColor == null || bannerTextColor.isEmpty()){
			bannerTextColor = "#FFFFFF";
		}
		
		if (linkColor == null || linkColor.isEmpty()){
			linkColor = "#5495E5";
		}
		
		text = text.replace("${BANNER_COLOR}", bannerColor);
		text = text.replace("${BANNER_TEXT_COLOR}", bannerTextColor);
		text = text.replace("${LINK_COLOR}", linkColor);
		
		return text;
	}
	
	/**
	 * Uses a three-step lookup. "text/plain" maps directly to m_plain_128.png. A type missing from
	 * the map is converted by MimeTypeUtil to an icon name and looked up again, and anything still
	 * unmatched gets m_default_128.png.
	 */
	private String getMimeImageFileName(String mimeType) {
		String fileName = MIME_IMAGE_FILE_NAMES.get(mimeType);
		
		if (fileName == null){
			fileName = MIME_IMAGE_FILE_NAMES.get(MimeTypeUtil.getIconNameFromMimeType(mimeType));
		}
		
		if (fileName == null){
			fileName = "m_default_128.png";
		}
		
		return fileName;
	}
}
