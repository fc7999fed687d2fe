package com.ibm.ecm.applets.versioning;

/**
 * This interface contains the constants used in the Applets.
 *
 */
public interface AppletConstants
{ 
	// applet command value for a check out
	String APPLET_COMMAND_CHECKOUT = "check_out";
	
	// used to save the pid string for single applet tag
	String APPLET_PID = "applet_pid";
	
	// Thread State
	byte TS_STOP = 0;	
	/**
	 * Thread states are only compared for equality against BaseApplet.threadState. TS_STOP (0) is
	 * final: once it is set, setThreadState ignores any later state and isAppletAlive returns
	 * false. BaseApplet starts in TS_PAUSE.
	 */
	byte TS_PAUSE = 1;	
	byte TS_INITVIEW = 2;	
	byte TS_RUN	 = 3;

	// Token for running java script function
	String STR_TOKEN = ";";
	
	/**String used in the user agent header when applets are part of service requests*/
	String STR_USER_AGENT = "WC-Applet-Servlet";

	/**Defines the name key of the go-to-page parameter passed on applet get a page request*/
	String ACTION_URI = "action_uri"; //get page on applet load
	 
	/**
	 * Every field here is a compile-time constant that Java copies into each class using it, so a
	 * changed value needs all users recompiled. The string values, not the field names, are what
	 * travel in applet parameters and requests.
	 */
	String APPLET_COMMAND = "applet_command"; 

	String APPLET_CONFIG_PROP = "applet_property_Config"; 

	/**Defines the name key of the application command parameter passed on applet get a page request*/
	String APPLET_EDIT_DOCUMENT = "applet_edit_document";
	/**
	 * Command values share the applet_cmd_ prefix. The callback ones add the service and method
	 * name, e.g. applet_cmd_docServiceCallback_getPart.
	 */
	String APPLET_CMD_LOADDOC = "applet_cmd_loadDocument";	
	String APPLET_CMD_LOADDOCSTREAM = "applet_cmd_loadDocumentStream";	
	/**
	 * The value carries the docServiceCallback prefix, unlike the constant's name, so match
	 * incoming commands on the value.
	 */
	String APPLET_CMD_LOADPARTSTREAM = "applet_cmd_docServiceCallback_getPartStream";
	String APPLET_CMD_CLOSEDOC = "applet_cmd_closeDocument";	
	String APPLET_CMD_ANNOSERVICECALLBACK_GETANNO = "applet_cmd_annoServiceCallback_getAnnotationPart";	
	String APPLET_CMD_ANNOSERVICECALLBACK_ADDANNO = "applet_cmd_annoServiceCallback_addAnnotationPart";	
	String APPLET_CMD_ANNOSERVICECALLBACK_UPDATEANNO = "applet_cmd_annoServiceCallback_updateAnnotationPart";
	String APPLET_CMD_ANNOSERVICECALLBACK_REMOVEANNO = "applet_cmd_annoServiceCallback_removeAnnotationPart";	
	String APPLET_CMD_DOCSERVICECALLBACK_GETFORM = "applet_cmd_docServiceCallback_getForm";	
	String APPLET_CMD_DOCSERVICECALLBACK_GETPART = "applet_cmd_docServiceCallback_getPart";
	String APPLET_CMD_DOCSERVICECALLBACK_GETRESOURCE = "applet_cmd_docServiceCallback_getResource";	
    String APPLET_CMD_DOCSERVICECALLBACK_GETANNOTATION = "applet_cmd_docServiceCallback_getAnnotation";	
	/**
	 * These are separate keys from APPLET_COMMAND_CHECKOUT ("check_out"), and their values never
	 * compare equal to it.
	 */
	String APPLET_CMD_CHECKOUTDOC= "applet_cmd_checkoutDocument"; //performs check out on external doc
	String APPLET_CMD_CHECKINDOC= "applet_cmd_checkinDocument"; //performs check in on external doc
	
	/**Defines the name key of the Locale parameter passed on applet get a page request*/
	String APPLET_LOCALE = "applet_locale";

	/**Defines the name key of the Language parameter passed on applet get a page request*/
	String APPLET_LANGUAGE = "applet_language";

	/**Defines the name key of the Country parameter passed on applet get a page request*/
	String APPLET_COUNTRY = "applet_country";

	/**Defines the name key of the Variant parameter passed on applet get a page request*/
	String APPLET_VARIANT = "applet_variant";

	/**Defines the name key of the Help Page parameter used by applets to give launch ONLINE HELP page*/
	String APPLET_HELP = "applet_helpPage";

	/**Defines the value key for MIME Type used for applet requests */
	String PARM_MIME_TYPE = "parm_mime_type";
	
	/**Defines the value key for export file name used for applet requests */
	String PARM_EXPORT_FILENAME = "exportFileName";
	
	/**Defines the value key for the pid used for applet requests */
	String PARM_APPLET_PID = "parm_pid";

	/**Defines the value key for Export document size used for applet requests */
	String PARM_EXPORT_DOC_SIZE = "parm_export_doc_size";
	
	/**Defines the value key for Export key used for applet requests */
	String PARM_EXPORT_KEY = "parm_export_key";
	
	/**Defines the key for the user cookie used for the session*/
	String BROWSER_COOKIE="browserCookie";
	
	/** sting Map Index ...*/
	public  static final String STR_INDEX = "index";
	
	/**Defines the The potential values of the Mime Type request parameter*/
	String MIME_APPLET = "applet";
	
	/**Defines the The potential values of the Mime Type request parameter for usefstream*/
	String MIME_APPLET_STREAM = "applet.useStream";
	
	/**Defines the The potential values of the Mime Type request parameter for object*/
	String MIME_APPLET_OBJECT = "applet.useObject";

	/**Defines the name of the applet command for creating a new part ONLY*/
	String APPLET_CREATE_NEW_PART = "applet_create_new_part";

	/** name of the REQUEST attribute for passing the document name to the Resources.jsp file to get the proper resources...*/
	String STR_DOC_NAME		= "DOC_NAME";
	/**Defines a constants for the name of the JavaScript open window function */
	String JS_OPEN_WINDOW = "openWin";
	
	/**Defines a constants for the name of the JavaScript applet alive function */
	String JS_APPLET_ALIVE = "appletAlive";
	
	/**Defines a constants for the name of the JavaScript get pid string function */
	String JS_PID = "getPidString";

	/**Defines a constants for the name of the oject string */
	String STR_OBJECT = "sObject";
	
	/**Defines a constants for the integration type of the Applet set to 1 i.e. applet*/
	String PARM_INTEGRATION_TYPE1 = "1";

	/**Defines a constants for the name of the JavaScript function name to call upon successfull export of document to file system */
	String PARM_JS_EXPORTSUCCESS = "wc.parm.js.exportsuccess";
	
	/** Copyright notice text */
	String COPY_RIGHT_NOTICE =
		"Licensed Materials - Property of Sample Vendor\n" +
		"(C) Copyright Sample Vendor 1994, 2005. All Rights Reserved.\n\n" +
		"US Government Users Restricted Rights\n" +
		"Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
		"Contract with Sample Vendor.\n\n" +
		"DISCLAIMER OF WARRANTIES :\n\n" +
		"Permission is granted to copy and modify this Sample code, and to\n" + 
		"distribute modified versions provided that both the copyright\n" +
		"notice and this permission notice and warranty disclaimer\n" +
		"appear in all copies and modified versions.\n\n" +
		"THIS SAMPLE CODE IS LICENSED TO YOU AS-IS.\n" +
		"Sample Vendor AND ITS SUPPLIERS AND LICENSORS DISCLAIM\n" +
		"ALL WARRANTIES, EITHER EXPRESS OR IMPLIED, IN SUCH SAMPLE CODE,\n" +
		"INCLUDING THE WARRANTY OF NON-INFRINGEMENT AND THE IMPLIED WARRANTIES\n" +
		"OF MERCHANTABILITY OR FITNESS FOR A PARTICULAR PURPOSE. IN NO EVENT\n" +
		"WILL Sample Vendor OR ITS LICENSORS OR SUPPLIERS BE LIABLE FOR ANY DAMAGES\n" +
		"ARISING OUT OF THE USE OF OR INABILITY TO USE THE SAMPLE CODE,\n" +
		"DISTRIBUTION OF THE SAMPLE CODE, OR COMBINATION OF THE SAMPLE CODE\n" +
		"WITH ANY OTHER CODE. IN NO EVENT SHALL Sample Vendor OR ITS LICENSORS AND\n" +
		"SUPPLIERS BE LIABLE FOR ANY LOST REVENUE, LOST PROFITS OR DATA, OR\n" +
		"FOR DIRECT, INDIRECT, SPECIAL, CONSEQUENTIAL, INCIDENTAL OR PUNITIVE\n" +
		"DAMAGES, HOWEVER CAUSED AND REGARDLESS OF THE THEORY OF LIABILITY,\n" +
		"EVEN IF Sample Vendor OR ITS LICENSORS OR SUPPLIERS HAVE BEEN ADVISED OF THE\n" +
		"POSSIBILITY OF SUCH DAMAGES.";
}
