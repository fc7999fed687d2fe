package com.ibm.ecm.util;

import com.ibm.ecm.serviceability.Logger;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/** 
 * Utility class for the Error page.
 *
 */
public class ErrorPageUtil {
	
	private static final Set allowedTags = new HashSet();
	static
	{
		allowedTags.add("");
		allowedTags.add("");
		allowedTags.add("");
		allowedTags.add("");
		allowedTags.add("");
	}
	
	private String message;
	private String explanation;
	private String userResponse;
	private String errorId;
	private String htmlLocale;
	private String direction;
	private String bodyClasses;

	/**
	 * Gets the message for the given key
	 * 
	 * @param request
	 * @param messageKey
	 * @return
	 */
	public static String getMessage(HttpServletRequest request, String messageKey) {
		return MessageUtil.getMessage(request, messageKey);
	}

	/**
	 * Constructor.
	 * 
	 * @param request
	 */
	public ErrorPageUtil(HttpServletRequest request) {
		message = (String) request.getAttribute("ecmErrorMessage");
		explanation = "";
		userResponse = "";
		errorId = "";
		
		try {
			// Document retrieve errors
			String docConversion = (String) request.getAttribute("downloadConversion");
			if(docConversion != null && docConversion.equals("true"))
			{
				String downloadCannotConvert = (String) request.getAttribute("downloadCannotConvert");
				
				String downloadConvertTimedOut = (String) request.getAttribute("downloadConvertTimedOut");
				
				if (downloadCannotConvert != null)
				{
					message = MessageUtil.getMessage(request, "viewingServices.convertDocError");
					explanation = MessageUtil.getMessage(request, "viewingServices.convertDocError.explanation");
					userResponse = MessageUtil.getMessage(request, "viewingServices.convertDocError.userResponse", new String[]{downloadCannotConvert});
				}
				else 
				{
					if(downloadConvertTimedOut != null)
					{
						String fileName = (String) request.getAttribute("downloadFileName");
						message = MessageUtil.getMessage(request, "download.convertTimedOut", new String[]{fileName});
						explanation = MessageUtil.getMessage(request, "download.convertTimedOut.explanation");
						userResponse = MessageUtil.getMessage(request, "download.convertTimedOut.userResponse");
					}
					else
					{
						String fileName = (String) request.getAttribute("downloadFileName");
						String fileType = (String) request.getAttribute("downloadFileType");
						message = MessageUtil.getMessage(request, "download.cannotConvert", new String[]{fileName});
						explanation = MessageUtil.getMessage(request, "download.cannotConvert.explanation", new String[]{fileName, fileType});
						userResponse = MessageUtil.getMessage(request, "download.cannotConvert.userResponse");
					}
				}
				Logger.logError(this, "error.jsp", request, message + " - " + explanation);
			}
			else
			{
				if(message != null)
				{
					// a message defined previously
					explanation = (String) request.getAttribute("ecmErrorExplanation");
					userResponse = (String) request.getAttribute("ecmErrorUserResponse");
					errorId = (String) request.getAttribute("");
				}
				else
				{
					// a default JSP error
					message = (String) request.getAttribute("javax.servlet.error.message");
				}
			}
		} catch (Exception e) {
			Logger.logError(this, "error.jsp", request, "Unexpected exception: " + e.getMessage());
		}
		
		// take out any encoded html tags
		message = EncodingUtil.decodeHTML(message);
		// escape any html using the free text set of allowed tags
		message = EncodingUtil.htmlEncode(message, allowedTags);
		
		// take out any encoded html tags
		explanation = EncodingUtil.decodeHTML(explanation);
		// escape any html using the free text set of allowed tags
		explanation = EncodingUtil.htmlEncode(explanation, allowedTags);
		
		// take out any encoded html tags
		userResponse = EncodingUtil.decodeHTML(userResponse);
		// escape any html using the free text set of allowed tags
		userResponse = EncodingUtil.htmlEncode(userResponse, allowedTags);
		
		// take out any encoded html tags
		errorId = EncodingUtil.decodeHTML(errorId);
		// escape any html using the free text set of allowed tags
		errorId = EncodingUtil.htmlEncode(errorId != null ? errorId : "", allowedTags);
		
		htmlLocale = Util.getClientLocaleName(request);
		if(htmlLocale.startsWith("") || htmlLocale.startsWith("") || htmlLocale.startsWith("")) {
			direction = "rtl";
		} else {
			direction = "";
		}
		final String CLASS_LOCALE = "";
		bodyClasses = CLASS_LOCALE + htmlLocale.substring(0, 2);
	}

	/**
	 * Return the error message.
	 * 
	 * @return
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Return the error explanation.
	 * 
	 * @return
	 */
	public String getExplanation() {
		return explanation;
	}
	
	/**
	 * Return the user response string.
	 * 
	 * @return
	 */
	public String getUserResponse() {
		return userResponse;
	}

	/**
	 * Return the error identifier.
	 * 
	 * @return
	 */
	public String getErrorId() {
		return errorId;
	}

	/**
	 * Returns currently used locale.
	 * 
	 * @return the valid locale for HTML
	 */
	public String getHtmlLocale() {
		return htmlLocale;
	}

	/**
	 * Returns the text direction
	 * 
	 * @return rtl for right-to-left locales
	 */
	public String getDirection() {
		return direction;
	}

	/**
	 * Returns classes which need to be applied to the BODY tag in JSP
	 * @return
	 */
	public String getBodyClasses() {
		return bodyClasses;
	}
}
