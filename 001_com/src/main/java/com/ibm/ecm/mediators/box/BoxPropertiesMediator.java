/*
 * Builds the JSON list of attribute definitions for one or more Box item types, for use as search
 * criteria. A caller sets a comma-separated item-type string and, optionally, the current user,
 * then calls toJSONObject. That method splits the string and gathers the properties of each
 * recognized type into one ordered set, so a property shared by several types appears once. It
 * turns each property into a definition through createPropertyJSON. The stored user's role decides
 * whether owned_by is offered as searchable, so setUser has to come before toJSONObject.
 */
package com.ibm.ecm.mediators.box;

import com.box.sdk.BoxUser;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * The mediator to provide properties information of item types.
 */
public class BoxPropertiesMediator extends BaseMediator {

	private static final long serialVersionUID = -1193707572131393094L;
	
	/**
	 * A null user counts as non-admin, so owned_by is then never searchable.
	 */
	private BoxUser.Info user = null;
	/**
	 * Comma-separated type names such as "file,folder"; while null, toJSONObject adds no template
	 * or criteria keys.
	 */
	private String itemType = null;

	public BoxPropertiesMediator( HttpServletRequest request, MessageResources messageResources, Locale locale ) {
		super(request, messageResources, locale);
	}

	/**
	 * Reuses another instance's message resources and locale but binds to a new request; the user
	 * and item type are not carried over.
	 */
	private BoxPropertiesMediator( HttpServletRequest request, BoxPropertiesMediator propertiesMediator ) {
		super( request, propertiesMediator.messageResources, propertiesMediator.locale );
	}
	
	public void setUser(BoxUser.Info user) {
		this.user = user;
	}

	public BoxUser.Info getUser() {
		return user;
	}
	
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getItemType() {
		return itemType;
	}

	@Override
	public JSONObject toJSONObject() {
		final String METHOD_NAME = "toJSONObject";
		Logger.logEntry(this, METHOD_NAME, request);

		JSONObject jsonProperties = super.toJSONObject();
		if(itemType != null) {
			jsonProperties.put( "template_name", itemType );
			// The whole item-type string, commas included, is used as the message key for the
			// label.
			jsonProperties.put( "template_label", messageResources.getMessage( getLocale(), itemType ) );
			
			// Names are compared exactly, so "file, folder" yields " folder" with a leading space,
			// which matches nothing and is only logged at debug level.
			String types[] = itemType.split(",");
			// LinkedHashSet keeps first-seen order and drops repeats: for "file,folder", a
			// property that both types share stays where the file list put it and is not added
			// again for folder.
			Set<BoxPropertyConstants.BoxProperty> properties = new LinkedHashSet<BoxPropertyConstants.BoxProperty>();
			for(int i=0; i<types.length; i++) {
				String type = types[i];
				if(type.equals(BoxClass.file.toString()))
					properties.addAll(BoxClass.file.getProperties());
				else if(type.equals(BoxClass.folder.toString()))
					properties.addAll(BoxClass.folder.getProperties());
				else if(type.equals(BoxClass.web_link.toString()))
					properties.addAll(BoxClass.web_link.getProperties());
				else
					Logger.logDebug( this, METHOD_NAME, request, "Unknown type: " + type );
			}
	
			//Now, loop through the properties and add attribute definitions to the JSON
			JSONArray jsonAttributeDefsArray = new JSONArray();
			for(BoxPropertyConstants.BoxProperty prop : properties)
			{			
				jsonAttributeDefsArray.add(createPropertyJSON(prop));
			}
			
			jsonProperties.put( "criterias", jsonAttributeDefsArray );
		}

		Logger.logExit( this, METHOD_NAME, request );
		return jsonProperties;
	}

	public JSONObject createPropertyJSON(BoxPropertyConstants.BoxProperty prop) {
		// Both ADMIN and COADMIN count as admin.
		boolean isAdminUser = user != null && (user.getRole() == BoxUser.Role.ADMIN || user.getRole() == BoxUser.Role.COADMIN);
		// Example: owned_by whose own flag is true is searchable only for an admin or co-admin
		// user; every other property follows its own isSearchable flag.
		boolean searchable = prop.isSearchable() && (prop != BoxPropertyConstants.BoxProperty.owned_by || isAdminUser);
		
		JSONObject jsonProp = new JSONObject();
		jsonProp.put( "name", prop.toString() );
		jsonProp.put( "label", messageResources.getMessage( getLocale(), prop.getMessageKey() ) );
		jsonProp.put( "dataType", prop.getDataType() );
		jsonProp.put( "maxEntry", prop.getMaxLength() );
		jsonProp.put( "system", prop.isSystemOwned());
		jsonProp.put( "hidden", prop.isHidden());
		jsonProp.put( "required", prop.isRequired());
		jsonProp.put( "readOnly", prop.isReadOnly());
		jsonProp.put( "orderable", prop.isOrderable());
		jsonProp.put( "searchable", searchable);
		jsonProp.put( "format", prop.getFormat());

		// Operators are attached only to searchable definitions, so non-searchable fields carry no
		// availableOperators key.
		if(searchable) {
			JSONArray jsonArray = new JSONArray();
			jsonArray.addAll(prop.getOperators());
			jsonProp.put("availableOperators", jsonArray);
		}

		return jsonProp;			
	}
}
