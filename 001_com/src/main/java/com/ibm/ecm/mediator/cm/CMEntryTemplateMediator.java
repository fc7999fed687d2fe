/*
 * Builds the JSON description of one Content Manager entry template from a stored item, its parsed
 * template JSON and an optional document JSON. Callers set the connection, the item and both JSON
 * objects through the setters before toJSONObject runs, since the connection is read first.
 * toJSONObject holds the datastore's monitor while it merges the base mediator's JSON with the
 * item's identifiers, name and description, a MIME type chosen from the template type, and a class
 * block resolved through the connection. When no item is set, only the base JSON comes back.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMEntryTemplateMediator extends BaseMediator {

	private static final long serialVersionUID = 5470654812424089056L;

	/**
	 * Supplies both the datastore whose monitor toJSONObject holds and the entity lookup for the
	 * template's target class.
	 */
	private CMConnection connection = null;
	
	private CMItem entryTemplate = null;
	
	/**
	 * Optional; when set it becomes the single element of the "rows" array in the output.
	 */
	private JSONObject entryTemplateDocJson = null;
	
	/**
	 * Parsed template definition whose "type", "addClassName" and "addClassLabel" values drive the
	 * mimetype and class block; the object itself is also returned under "json".
	 */
	private JSONObject entryTemplateJson = null;

	/**
	 * Copied into the output as showFieldHoverHelp; being public, it can be set directly as well
	 * as through the setter.
	 */
	public boolean showFieldHoverHelp = false;

	public void setConnection(CMConnection connection) {
		this.connection = connection;
	}
	
	public CMEntryTemplateMediator(HttpServletRequest request,
			MessageResources messages, Locale locale) {
		super(request, messages, locale);
	}
	
	public CMItem getEntryTemplate() {
		return this.entryTemplate;
	}
	
	public void setEntryTemplate(CMItem entryTemplate) {
		this.entryTemplate = entryTemplate;
	}

	public void setEntryTemplateDocJson(JSONObject entryTemplateDocJson) {
		this.entryTemplateDocJson = entryTemplateDocJson;
	}	

	public void setEntryTemplateJson(JSONObject entryTemplateJson) {
		this.entryTemplateJson = entryTemplateJson;
	}
	
	// Returns null if the attribute cannot be read
	private Object getAttrValue(CMItem cmItem, String attrName){
		// Any exception from the item lookup is dropped, so value stays null and toJSONObject puts
		// that null under displayName or description.
		Object value = null;
		try {
			value = cmItem.getAttrValue(attrName);
		} catch (Exception e) {
			
		}
			
		return value;
	}
	
	
	
	@Override
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, this.request);

		OrderedJSONObject jsonEntryTemplate = new OrderedJSONObject();

		DKDatastoreICM dsICM = connection.getDatastore();
		// Holding the datastore's monitor keeps other code that locks the same datastore from
		// using it while attributes and the entity are read.
		synchronized (dsICM) {
			JSONObject jsonObject = super.toJSONObject();

			// Without an item there is nothing to describe, so the base JSON is returned as is and
			// every later step is skipped.
			if(this.entryTemplate == null) {
				Logger.logExit(this, methodName, this.request, "The entry template could not be retrieved"); //$NON-NLS-1$
				return jsonObject;
			}

			// Copying the base entries first puts them ahead of the template keys in the ordered
			// object.
			jsonEntryTemplate.putAll( jsonObject );
						
			jsonEntryTemplate.put("showFieldHoverHelp", new Boolean(this.getShowFieldHoverHelp())); //$NON-NLS-1$

			jsonEntryTemplate.put("id", this.entryTemplate.getPidString()); //$NON-NLS-1$

			jsonEntryTemplate.put("itemId", this.entryTemplate.getItemIdString()); //$NON-NLS-1$

			jsonEntryTemplate.put("displayName", (String)getAttrValue(this.entryTemplate, "ICM$NAME"));

			jsonEntryTemplate.put("description", (String)getAttrValue(this.entryTemplate, "clbDescription"));
	
			String type = (String) this.entryTemplateJson.get("type");
			
			String mimeType = "";
			// DOCUMENT, FOLDER and RECORD each map to their own MIME type; any other type string
			// leaves mimetype empty while entrytemplate_type still carries the raw type.
			if( type.equals("DOCUMENT")) {
				mimeType = "application/x-icn-documententrytemplate";
			} else if( type.equals("FOLDER")) {
				mimeType = "application/x-icn-folderentrytemplate";
			} else if( type.equals("RECORD")) {
				mimeType = "application/x-icn-declarerecordentrytemplate";
			}
			jsonEntryTemplate.put("mimetype", mimeType); //$NON-NLS-1$
			
			jsonEntryTemplate.put("entrytemplate_type", type ); //$NON-NLS-1$

			CMEntity itemType = null;
			// The target class is looked up by addClassName; if the lookup throws, the trace is
			// printed and itemType stays null so the fallback below is used.
			try {
				itemType = this.connection.getEntity((String)this.entryTemplateJson.get("addClassName"));
			} catch(Exception e) {
				e.printStackTrace();
			}

			
			OrderedJSONObject jsonClass = new OrderedJSONObject();
			// A resolved entity supplies its name as both id and name plus its display label;
			// otherwise the raw addClassName and addClassLabel values fill the same three keys.
			if( itemType != null ) {
				jsonClass.put("template_id", itemType.getName()); //$NON-NLS-1$
				jsonClass.put("template_name", itemType.getName()); //$NON-NLS-1$
				jsonClass.put("template_label", itemType.getDisplayName()); //$NON-NLS-1$
			} else {
				jsonClass.put("template_id", this.entryTemplateJson.get("addClassName") ); //$NON-NLS-1$
				jsonClass.put("template_name", this.entryTemplateJson.get("addClassName")); //$NON-NLS-1$
				jsonClass.put("template_label", this.entryTemplateJson.get("addClassLabel")); //$NON-NLS-1$				
			}

			jsonClass.put("template_desc", ""); //$NON-NLS-1$

			jsonEntryTemplate.put("template", jsonClass); //$NON-NLS-1$

			jsonEntryTemplate.put("json", this.entryTemplateJson); //$NON-NLS-1$
			

			if(this.entryTemplateDocJson != null) {
				JSONArray rows = new JSONArray();
				rows.add( this.entryTemplateDocJson );
				jsonEntryTemplate.put("rows", rows); //$NON-NLS-1$
			}
			
		}

		Logger.logExit(this, methodName, this.request);
		return jsonEntryTemplate;
	}

	public boolean getShowFieldHoverHelp() {
		return this.showFieldHoverHelp;
	}
	
	public void setShowFieldHoverHelp(boolean showFieldHoverHelp) {
		this.showFieldHoverHelp = showFieldHoverHelp;
	}	
	
}
