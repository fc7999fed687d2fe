package com.ibm.ecm.extension.ivs.util;

import com.ibm.ecm.json.JSONMessage;

import java.util.Locale;
import java.util.ResourceBundle;

public class MessageGenerator{
	/**
	 * Each key needs its text plus .id, .explanation and .adminResponse entries. A missing entry
	 * throws MissingResourceException, and a non-numeric .id throws NumberFormatException.
	 */
	static final String RESOURCE_BUNDLE_STR = "com.ibm.ecm.extension.ivs.nls.ServicesMessages";
	
	/* 
	 * Creates a JSONMessage from a base message key.
	 * 
	 * @see com.ibm.ecm.json.JSONMessage
	 */
	public static JSONMessage getJSONMessage(Locale locale, String srcString) {
		//Load a resource bundle and the message keys.
		final ResourceBundle _resource =  ResourceBundle.getBundle(
				RESOURCE_BUNDLE_STR, locale);
		// create message
		JSONMessage msg = new JSONMessage(
				Integer.parseInt(_resource.getString(srcString + ".id")),_resource.getString(srcString),
				_resource.getString(srcString + ".explanation"),null,
				_resource.getString(srcString + ".adminResponse"),null);
		return msg;
	}
	
	/* 
	 * Creates a String message from a base message key.
	 *
	 */
	public static String getStringMessage(Locale locale, String srcString) {
			// Only the base key is read, so the suffixed entries are not needed here.
			final ResourceBundle _resource =  ResourceBundle.getBundle(
				RESOURCE_BUNDLE_STR, locale);
			return _resource.getString(srcString);
	}
}
