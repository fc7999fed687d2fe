/*
 * Gathers message keys as String constants. A key names a group of bundle entries, and DCResources
 * appends ".id", ".text", ".explanation" and the other suffixes to it. A constant therefore works
 * with the key-based DCMessage constructor only if i18n.DCStrings holds at least the .id and .text
 * entries for its value. For every constant here except the two panel-loading keys, the value
 * equals the constant's name.
 */
package com.ibm.ecm.datacap.web.resources;

public class DCMsgConstants {
	
	public static final String DC_OK 		= "DC_OK";
	public static final String DC_SUCCESS 	= "DC_SUCCESS";
	public static final String COMMON_MSG_CONTACT_ADMIN = "COMMON_MSG_CONTACT_ADMIN";
	public static final String COMMON_MSG_FIND_ERR_LOG = "COMMON_MSG_FIND_ERR_LOG";
	public static final String COMMON_MSG_CANT_PROC_OPERATION = "COMMON_MSG_CANT_PROC_OPERATION";
	public static final String DC_GENERAL_ERROR = "DC_GENERAL_ERROR";
	public static final String DC_WTM_REQUEST_ERROR = "DC_WTM_REQUEST_ERROR";
	public static final String DC_WTM_RESPONSE_ERROR = "DC_WTM_RESPONSE_ERROR";
	public static final String DC_IO_EXCEPTION_ERROR = "DC_IO_EXCEPTION_ERROR";
	public static final String DC_GET_REP_PARA_ERROR = "DC_GET_REP_PARA_ERROR";
	public static final String DC_JSON_BUILD_ERROR = "DC_JSON_BUILD_ERROR";
	public static final String DC_XML_BUILD_ERROR = "DC_XML_BUILD_ERROR";
	public static final String DC_SAVE_PLUGIN_SETTING_ERROR = "DC_SAVE_PLUGIN_SETTING_ERROR";
	public static final String DC_DELETE_FILE_ERROR="DC_DELETE_FILE_ERROR";
	public static final String DC_READ_STR_FROM_FILE_ERROR="DC_READ_STR_FROM_FILE_ERROR";
	public static final String DC_CREATE_XML_TRANSFER_ERROR="DC_CREATE_XML_TRANSFER_ERROR";
	public static final String DC_TRANSFER_TO_XML_ERROR="DC_TRANSFER_TO_XML_ERROR";
	public static final String DC_LOAD_USER_CONFIG_ERROR="DC_LOAD_USER_CONFIG_ERROR";
	public static final String DC_JSON_SERILIZE_ERROR="DC_JSON_SERILIZE_ERROR";
	public static final String DC_SAVE_FILE_ERROR="DC_SAVE_FILE_ERROR";
	public static final String DC_XML_STREAM_PARSE_ERROR="DC_XML_STREAM_PARSE_ERROR";
	public static final String DC_CANT_CREATE_APPCONN_ERROR="DC_CANT_CREATE_APPCONN_ERROR";
	public static final String DC_LOGON_ERROR="DC_LOGON_ERROR";
	public static final String DC_GET_ATTR_DEF_ERROR="DC_GET_ATTR_DEF_ERROR";
	public static final String DC_SCAN_WTM_IMAGE_ERROR="DC_SCAN_WTM_IMAGE_ERROR";
	public static final String DC_WTM_IMAGE_CONVERT_ERROR="DC_WTM_IMAGE_CONVERT_ERROR";
	/**
	 * The value differs from the name by adding _FROM_FILE, so bundle entries must use the value,
	 * as in DC_LOAD_PANEL_FROM_FILE_ERROR.text. The same holds for DC_LOAD_PANEL_LIST_ERROR below.
	 */
	public static final String DC_LOAD_PANEL_ERROR ="DC_LOAD_PANEL_FROM_FILE_ERROR";
	public static final String DC_LOAD_PANEL_LIST_ERROR="DC_LOAD_PANEL_LIST_FROM_FILE_ERROR";
	public static final String DC_SAVE_PANEL_ERROR="DC_SAVE_PANEL_ERROR";

}
