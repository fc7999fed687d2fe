/*
 * Builds a JSON response that adds a sequence id and a count to the base mediator's messages,
 * warnings and errors.
 */
package com.ibm.ecm.mediator;

import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CancelRequestMediator extends BaseMediator {
	private static final long serialVersionUID = 1L;

	/**
	 * Both defaults are written as they are when the setters are not called before toJSONObject.
	 */
	private String seqId = "undefined";
	private int count = 0;

	public CancelRequestMediator(HttpServletRequest request, MessageResources bundle, Locale locale) {
		super(request, bundle, locale);
	}
	
	public void setSeqId(String seqId) {
		this.seqId = seqId;
	}
	
	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = super.toJSONObject();
		json.put("seqId", seqId);
		json.put("count", count);
		return json;
	}

}
