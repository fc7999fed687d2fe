package com.ibm.ecm.mediator.container;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Container specific implementation of logout. At some point we will have to
 * rectify the fact that ContainerLogonMediator and ContainerLogoffMediator
 * seperate implementations when they share common information.
 */
public class ContainerLogoffMediator extends BaseMediator {

	// the subset of desktop details we need
	public String desktopName = null;

	public ContainerLogoffMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * @return Returns the desktop name.
	 */
	public String getDesktopName() {
		return this.desktopName;
	}
	/**
	 * @param desktopName The desktop name to set.
	 */
	public void setDesktopName(String desktopName) {
		this.desktopName = desktopName;
	}

	/**
	 * Overrides the basic version to set the JSON properties from variables on
	 * this object.
	 * 
	 * @return a <code>JSONObject</code> representation of the object.
	 */
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		// The base properties come first and "desktop" is added next to them. A null desktop name
		// is still stored under that key.
		JSONObject json = super.toJSONObject();

		json.put( "desktop", getDesktopName() );

		Logger.logDebug( this, methodName, request, "Returning JSON: "
				+ json.toString() );
		return json;
	}

	/**
	 * Overrides the basic version to set variables on the object from JSON
	 * properties.
	 */
	public void fromJSONObject( JSONObject json ) {
        super.fromJSONObject(json);
       
		// Base properties are set before this line runs. If "desktop" is missing or null, toString
		// throws NullPointerException, so incoming JSON must include the key.
		setDesktopName( json.get( "desktop" ).toString() );
	}
}
