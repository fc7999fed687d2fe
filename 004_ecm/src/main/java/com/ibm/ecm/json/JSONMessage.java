package com.ibm.ecm.json;

import com.ibm.json.java.JSONObject;

/**
 * JSONMessage is a container used to pass message content to the UI for
 * internationalized display.
 * 
 */
public class JSONMessage extends JSONObject {

	public static final String NUMBER = "number"; //$NON-NLS-1$
	public static final String TEXT = "text"; //$NON-NLS-1$
	public static final String EXPLANATION = "explanation"; //$NON-NLS-1$
	public static final String USER_RESPONSE = "userResponse"; //$NON-NLS-1$
	public static final String ADMIN_RESPONSE = "adminResponse"; //$NON-NLS-1$
	public static final String MORE_INFORMATION = "moreInformation"; //$NON-NLS-1$
	public static final String FOOTER = "footer"; //$NON-NLS-1$

	/**
	 * Represents the message data.
	 * 
	 * @param number the message number
	 * @param text the message text
	 * @param explanation the message explanation
	 * @param userResponse the user response
	 * @param adminResponse the admin response
	 * @param moreInformation the more information text
	 * @param footer the footer text
	 */
	public JSONMessage(int number, String text, String explanation, String userResponse, String adminResponse,
			String moreInformation, String footer) {
		// Only this constructor adds the footer key. Messages built with the six-argument
		// constructor have no footer, so getFooter returns null for them.
		this(number, text, explanation, userResponse, adminResponse, moreInformation);
		put(FOOTER, footer);
	}
	
	/**
	 * Represents the message data.
	 * 
	 * @param number the message number
	 * @param text the message text
	 * @param explanation the message explanation
	 * @param userResponse the user response
	 * @param adminResponse the admin response
	 * @param moreInformation the more information text
	 */
	public JSONMessage(int number, String text, String explanation, String userResponse, String adminResponse,
			String moreInformation) {
		// The number is stored as its decimal string, so getNumber has to parse it back.
		put(NUMBER, String.valueOf(number));
		put(TEXT, text);
		put(EXPLANATION, explanation);
		put(USER_RESPONSE, userResponse);
		put(ADMIN_RESPONSE, adminResponse);
		put(MORE_INFORMATION, moreInformation);
	}

	/**
	 * Returns the number.
	 * 
	 * @return the number
	 */
	public int getNumber() {
		// If NUMBER was removed, parseInt receives null and throws NumberFormatException. If
		// another caller replaced it with a non-String value, the cast throws ClassCastException.
		return Integer.parseInt((String) get(NUMBER));
	}
	
	/**
	 * Returns the text.
	 * 
	 * @return the text
	 */
	public String getText() {
		return (String) get(TEXT);
	}
	
	public String getExplanation() {
		return (String) get(EXPLANATION);
	}

	/**
	 * Returns the user response.
	 * 
	 * @return the user response
	 */
	public String getUserResponse() {
		return (String) get(USER_RESPONSE);
	}

	/**
	 * Returns the admin response.
	 * 
	 * @return the admin response
	 */
	public String getAdminResponse() {
		return (String) get(ADMIN_RESPONSE);
	}

	/**
	 * Returns the more information.
	 * 
	 * @return the more information.
	 */
	public String getMoreInformation() {
		return (String) get(MORE_INFORMATION);
	}

	/**
	 * Returns the footer.
	 * 
	 * @return the footer
	 */
	public String getFooter() {
		return (String) get(FOOTER);
	}
}
