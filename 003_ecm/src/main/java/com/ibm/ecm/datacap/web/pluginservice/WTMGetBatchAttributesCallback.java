/*
 * Runs after a WTM connection has answered with batch attribute definitions and writes the column
 * list for a batch view. It starts with eighteen built-in attribute names tagged extr "false",
 * then appends the names from the response's "Attributes" array tagged "true". Each name becomes
 * an object whose value is the display name looked up in a customized resource bundle, falling
 * back to the name itself. The result is written as {"attributes":[...]} to the print writer.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCMessage.MessageType;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.datacap.wtm.wrapper.WTMConnectionCallback;
import com.ibm.ecm.extension.datacap.wtm.wrapper.WTMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WTMGetBatchAttributesCallback extends WTMConnectionCallback {
    /**
     * Per-instance logger, not static like in the settings service.
     */
    PluginLogger logger = DCLoggerManager.getLogger();
	private HttpServletResponse response;
	private HttpServletRequest request;
	private String customizedRes;
	private Locale locale;
	private PrintWriter pw;

	/**
	 * Takes the writer from the response, so the response must not already have handed out its
	 * output stream.
	 */
	public WTMGetBatchAttributesCallback(HttpServletRequest request,
			HttpServletResponse response, String customizedRes, Locale loc)
			throws IOException {
		this.request = request;
		this.response = response;
		this.customizedRes = customizedRes;
		this.locale = loc;
		
		this.pw = this.response.getWriter();
	}

	/**
	 * Lets the caller supply the writer. The response stays null, which execute never uses.
	 */
	public WTMGetBatchAttributesCallback(HttpServletRequest request,
			PrintWriter pw, String customizedRes, Locale loc) {
		this.request = request;
		this.pw = pw;
		this.customizedRes = customizedRes;
		this.locale = loc;
	}

	@Override
	public void execute() throws DatacapException {
		final String methodName = "execute()";
		logger.logEntry(this, methodName);
		long startTime = System.currentTimeMillis();

		try {
			// connection is set by the WTM wrapper base class; the repositoryId parameter is
			// passed along to the reader.
			String res = WTMUtil.readStringFromStream(connection.getInputStream(), null, request.getParameter("repositoryId"));
				
			// Built-in columns come first, in this fixed order, ahead of any returned by the
			// server.
			JSONArray attributes = new JSONArray();
			attributes.add("qs_qid");
			attributes.add("pb_batch");
			attributes.add("qu_task");
			attributes.add("qs_start");
			attributes.add("qs_stop");
			attributes.add("qu_job");
			attributes.add("qs_elaps");
			attributes.add("qu_start");
			attributes.add("qs_op");
			attributes.add("qs_station");
			attributes.add("qu_status");
			attributes.add("pb_batchdir");
			attributes.add("pb_pagefile");
			attributes.add("qs_OpSkip");
			attributes.add("qs_StSkip");
			attributes.add("qu_priority");
			attributes.add("pb_ndocs");
			attributes.add("pb_pages");
			
			// If building the URL fails, for example when customizedRes is null, resfileloc stays
			// null and only a warning is logged.
			String resfileloc = null;
			try{
			File resFile = new File(customizedRes);
			resfileloc = resFile.toURL()+File.pathSeparator+ "!/i18n/strings.properties" ;
			}catch(Exception e){
				logger.logWarning(this, "logon", "no customized resource is loaded");
			}

			ResourceBundle ret = DCResources.loadCustomizedResourceBundle(resfileloc, locale);
			// The flag is passed as the string "false" and copied as text into each object's extr
			// field.
			attributes = mappToNewColumnName(ret, attributes,"false");			
			JSONObject attributeObj = JSONObject.parse(res);

			// Each element of "Attributes" must be a String, because the mapping casts every
			// element.
			JSONArray extattributes = (JSONArray) attributeObj.get("Attributes");
			extattributes = mappToNewColumnName(ret, extattributes, "true");
			attributes.addAll(extattributes);

			JSONObject out = new JSONObject();
			out.put("attributes", attributes );
			pw.write(out.serialize());
			pw.flush();
		} catch (Exception ex) {
			logger.logError(this, "execute()", "" + ex.getCause());
			
			DCMessage msg = DCMessage.getDCMessage("DC_GET_ATTR_DEF_ERROR",
					MessageType.ERROR, locale);
			msg.setText(DCResources
					.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", locale));
			msg.setMoreInformation((ex.getCause() != null ? ex.getCause() : ex).getLocalizedMessage());
			throw new DatacapException(msg, ex);
		}
		
		// Elapsed milliseconds are wrapped in a Date for the perf log.
		logger.logPerf(this, methodName, new Date(System.currentTimeMillis() - startTime));
		logger.logExit(this, methodName);
	}

	@SuppressWarnings("rawtypes")
	private JSONArray  mappToNewColumnName(ResourceBundle  res, JSONArray orgAttrs , String flag ){
		logger.logEntry(this, "mappToNewColumnName(ResourceBundle res, JSONArray orgAttrs )");
		JSONArray newAttrs = new JSONArray();
		for (Object att : orgAttrs) {

			String newattname = (String)att;
			try{
				if(res != null)
					newattname = res.getString((String) att);
				}catch(Exception e){
					logger.logWarning(this, "mappToNewColumnName(ResourceBundle res, JSONArray orgAttrs )",
							"Fail to load mapping for orinal attribute " +
							att +
							". Rresouce bundle is not set or is set not correctly? Ignore this error...");
				}

			JSONObject attobj = null;
			try {
				attobj = JSONObject
						.parse(
								new StringBuilder()
								.append("{\"id\":\"").append(jsonEscape(att)).append("\", ")
								.append("\"value\":\"").append(jsonEscape(newattname)).append("\", ")
								.append("\"name\":\"").append(jsonEscape(att)).append("\", ")
								.append("\"lable\":\"").append(jsonEscape(att)).append("\", ")
								.append("\"type\":\"").append("string").append("\", ")
								.append("\"extr\":\"").append(flag).append("\", ")
								.append(" }")
										.toString());
			} catch (IOException e) {
				DCMessage msg = DCMessage.getDCMessage("DC_JSON_BUILD_ERROR",
						MessageType.ERROR, locale);
				msg.setText(DCResources
						.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", locale));
				msg.setMoreInformation((e.getCause() != null ? e.getCause() : e).getLocalizedMessage());
				logger.logWarning(this,"mappToNewColumnName",msg.toString());
				continue;
			}
			newAttrs.add( attobj);
		}

		logger.logExit(this, "mappToNewColumnName(ResourceBundle res, JSONArray orgAttrs )");
		return newAttrs;
	}

	/**
	 * Backslashes are doubled before quotes are escaped. In the other order, the backslash added
	 * before each quote would itself be doubled. Example: a"b\c becomes a\"b\\c.
	 */
	private static String jsonEscape(Object value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}

}
