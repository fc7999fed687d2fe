/*
 * Wraps the CM item mediator so its JSON also carries a reservation id, which the caller supplies
 * through the setter before the object is serialized. The id is written into the parent's JSON
 * under two keys at once.
 */
package com.ibm.ecm.actions.office;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMItemMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Item mediator that adds the reservation id to its JSON,
 * both as "reservationId" and as "docid".
 * Subclass of CMItemMediator
 */
public class NewDraftMediator extends CMItemMediator {
	/**
	 * Null until setReservationId is called; toJSONObject writes whatever value this holds at the
	 * moment it runs.
	 */
	private String reservationId = null;

	public NewDraftMediator(HttpServletRequest request, MessageResources msgResources, Locale locale) {
		super(request, msgResources, locale);
		Logger.logDebug(this,"new", request,"constructor");
	}
	
	protected NewDraftMediator(HttpServletRequest request, BaseMediator object) {
		super(request, object);
		Logger.logDebug(this,"new", request,"constructor");
	}

	public void setReservationId(String id) {
		reservationId = id;
		Logger.logDebug(this,"setReservationId", request, id);
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject obj = super.toJSONObject();

		// Both keys get the same id and are put after the parent builds its object, so any docid
		// the parent already wrote is replaced by the reservation id.
		obj.put("reservationId", reservationId);
		obj.put("docid",reservationId);
		Logger.logDebug(this,"toJSONObject", request,reservationId+" /" + obj.get("reservationId"));
		
		return(obj);
	}

}
