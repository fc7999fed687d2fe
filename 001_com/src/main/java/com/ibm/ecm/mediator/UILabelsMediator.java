package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.InterfaceTextConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator for Labels used by the UI
 *
 */

public class UILabelsMediator extends BaseMediator {
	
	/**
	 * Constructor for a mediator created under a parent mediator. The public constructor instead
	 * takes message resources and a locale.
	 */
	protected UILabelsMediator(HttpServletRequest request,
			BaseMediator parent) {
		super(request, parent);

	}

	static final long serialVersionUID = 1L;

	private  List<InterfaceTextConfig> applicationLabels = null;
	private  List<InterfaceTextConfig> actionLabels = null;
	private  List<InterfaceTextConfig> systemLabels = null;
	private  List<InterfaceTextConfig> desktopLabels = null;
	
	/**
	 * Constructor
	 * 
	 * @param request
	 *            the servlet request
	 * @param messageResources
	 *            the message resources to use
	 * @param locale
	 *            the locale to use
	 */
	public UILabelsMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}
	
	/**
	 * @param uiLabels the Application UI Labels to set
	 */
	public void setApplicationUILabels(List<InterfaceTextConfig> uiLabels) {
		this.applicationLabels = uiLabels;
	}
	
	/**
	 * @param uiLabels the Action UI Labels to set
	 */
	public void setActionUILabels(List<InterfaceTextConfig> uiLabels) {
		this.actionLabels = uiLabels;
	}
	
	/**
	 * @param uiLabels the System UI Labels to set
	 */
	public void setSystemUILabels(List<InterfaceTextConfig> uiLabels) {
		this.systemLabels = uiLabels;
	}

	/**
	 * @param uiLabels the Desktop UI Labels to set
	 */
	public void setDesktopUILabels(List<InterfaceTextConfig> uiLabels) {
		this.desktopLabels = uiLabels;
	}	
	
	/**
	 * @return a JSONObject representing the state of this mediator.
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */	
	@Override
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject"; //$NON-NLS-1$

		// The base JSON comes first. "uiLabels" is added on top of it only if building the array
		// succeeds.
		JSONObject jsonObject = super.toJSONObject();	
		try {
		   // Labels are appended in a fixed order: application, action, system, then desktop. Null
		   // lists are skipped, and duplicates across lists are kept as they are.
		   JSONArray uiLabels = new JSONArray();

		   // Application Labels:
		   if (applicationLabels != null){
			   for (InterfaceTextConfig uiLabelConfig : applicationLabels) {
				    uiLabels.add(uiLabelConfig.toJSON());
			   }
		   }
		
		   // Check each of the individual list types for labels
		   if (actionLabels != null){
			   for (InterfaceTextConfig uiLabelConfig : actionLabels) {
				    uiLabels.add(uiLabelConfig.toJSON());
			   }
		   }
		   if (systemLabels != null){
			   for (InterfaceTextConfig uiLabelConfig : systemLabels) {
				    uiLabels.add(uiLabelConfig.toJSON());
			   }
		   }
		   if (desktopLabels != null){
			   for (InterfaceTextConfig uiLabelConfig : desktopLabels) {
				    uiLabels.add(uiLabelConfig.toJSON());
			   }
		   }
		   jsonObject.put("uiLabels", uiLabels);
		} catch(Exception e) {
			Logger.logError(this, methodName, request, e);
		}
		Logger.logDebug(this, methodName, request, "Returning JSON:" //$NON-NLS-1$
				+ jsonObject.toString());
	
		return jsonObject;
	}		
}
