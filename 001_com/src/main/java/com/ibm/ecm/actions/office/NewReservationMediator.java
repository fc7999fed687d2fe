/*
 * Extends the P8 item mediator so its JSON carries a reservation id under the single key
 * reservationId, next to the parent's own fields. The caller sets the id through the setter before
 * serialization.
 */
package com.ibm.ecm.actions.office;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8ItemMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Item mediator that adds the reservation id to its JSON as "reservationId".
 * Subclass of P8ItemMediator
 */
public class NewReservationMediator extends P8ItemMediator {
	/**
	 * Stays null if the setter is never called, and toJSONObject then writes that null under
	 * reservationId.
	 */
	private String reservationId = null;

	public NewReservationMediator(HttpServletRequest request, MessageResources msgResources, Locale locale) {
		super(request, msgResources, locale);
		Logger.logDebug(this,"new", request,"constructor");
	}
	
	protected NewReservationMediator(HttpServletRequest request, BaseMediator object) {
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

		// Put after the parent builds its object, so this value replaces any reservationId the
		// parent already wrote.
		obj.put("reservationId", reservationId);
		Logger.logDebug(this,"toJSONObject", request,reservationId+" /" + obj.get("reservationId"));
		
		return(obj);
	}

}
