package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.edms.od.ODUser;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * A Mediator object for handling requests from and to UI on getting user
 * properties from OD.
 */
public class ODUserMediator extends BaseMediator {
	/**
	 * Transient, so the user is not serialized with the mediator; after deserialization it is null
	 * and toJSONObject emits no user_ fields.
	 */
	public transient ODUser user = null;

	
	/**
	 * @param request
	 * @param resources
	 * @param locale
	 */
	public ODUserMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		
		super(request, resources, locale);
	
	}

	/**
	 * @return the user
	 */
	public ODUser getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(ODUser user) {
		this.user = user;
	}

	/**
	 * {@inheritDoc}
	 */
	public JSONObject toJSONObject()
	{
		final String methodName = "toJSONObject"; //$NON-NLS-1$

		JSONObject jsonObject = super.toJSONObject();

		// Without a user, only the base mediator fields are returned.
		if (getUser() != null) {
			jsonObject.put("user_acctinfo", getUser().getAcctInfo()); //$NON-NLS-1$
			jsonObject.put("user_addr1", getUser().getAddr1());		//$NON-NLS-1$
			jsonObject.put("user_addr2",getUser().getAddr2());		//$NON-NLS-1$
			jsonObject.put("user_addr3", getUser().getAddr3());		//$NON-NLS-1$
			jsonObject.put("user_addr4", getUser().getAddr4());		//$NON-NLS-1$
			JSONUtils.put(jsonObject, "user_authority", getUser().getAuthority());	//$NON-NLS-1$
			jsonObject.put("user_building", getUser().getBuilding());	//$NON-NLS-1$
			jsonObject.put("user_company", getUser().getCompany());		//$NON-NLS-1$
			jsonObject.put("user_coverpage", getUser().getCoverPage());	//$NON-NLS-1$
			jsonObject.put("user_dept", getUser().getDept());		//$NON-NLS-1$
			jsonObject.put("user_desc", getUser().getDesc());		//$NON-NLS-1$
			jsonObject.put("user_email", getUser().getEmail());		//$NON-NLS-1$
			jsonObject.put("user_fax", getUser().getFax());			//$NON-NLS-1$
			jsonObject.put("user_fullname", getUser().getFullName());	//$NON-NLS-1$
			jsonObject.put("user_phone", getUser().getPhone());		//$NON-NLS-1$
			jsonObject.put("user_printbanner", getUser().getPrintBanner());	//$NON-NLS-1$
			jsonObject.put("user_printclass", getUser().getPrintClass());	//$NON-NLS-1$
			String userPrinter= "";
			// Only getPrinter is guarded here. An exception from any other ODUser getter
			// propagates out of toJSONObject.
			try
			{
				userPrinter = getUser().getPrinter();
			}
			catch(Exception e)  // getPrinter can throw; fall back to an empty printer name
			{
				userPrinter = "";
			}
			// "user_printer" is always present, even when the printer lookup failed.
			jsonObject.put("user_printer", userPrinter);	//$NON-NLS-1$
			jsonObject.put("user_printerid", getUser().getPrinterID());	//$NON-NLS-1$
			jsonObject.put("user_printformdef", getUser().getPrintFormDef());	//$NON-NLS-1$
			jsonObject.put("user_printforms", getUser().getPrintForms());	//$NON-NLS-1$
			jsonObject.put("user_printnode", getUser().getPrintNode());	//$NON-NLS-1$
			jsonObject.put("user_printpagedef", getUser().getPrintPageDef());	//$NON-NLS-1$
			jsonObject.put("user_printrouting", getUser().getPrintRouting());	//$NON-NLS-1$
			jsonObject.put("user_printwriter", getUser().getPrintWriter());	//$NON-NLS-1$
			jsonObject.put("user_room", getUser().getRoom());		//$NON-NLS-1$
			JSONUtils.put(jsonObject, "user_timeout", getUser().getTimeOut());	//$NON-NLS-1$
			jsonObject.put("user_title", getUser().getTitle());		//$NON-NLS-1$
			JSONUtils.put(jsonObject, "user_uid", getUser().getUid());	//$NON-NLS-1$
			jsonObject.put("user_username", getUser().getUserName());	//$NON-NLS-1$
		}

		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(jsonObject.toString()) //$NON-NLS-1$
				.toString());

		return jsonObject;
	}

	/**
	 * {@inheritDoc}
	 */
	public void fromJSONObject(JSONObject jsonObject)
	{
		// No user fields are read back from JSON, so the user has to be supplied through setUser.
		super.fromJSONObject(jsonObject);
	}
	
}
