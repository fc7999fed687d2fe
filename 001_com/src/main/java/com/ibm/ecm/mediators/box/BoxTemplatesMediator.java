/*
 * Describes two Box content classes, folder and file, as template entries for the client, each
 * with a map of property names to localized labels. Both label maps are filled while the
 * instance's fields initialize. They are identical except that the file map also lists
 * version_number. toJSONObject wraps the two entries in a JSONStore keyed by template_name and
 * template_label and puts it under "datastore". It also reports num_templates as a fixed 2, and
 * web links are not listed.
 */
package com.ibm.ecm.mediators.box;

import com.ibm.ecm.json.JSONContentClassesResponse;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONItem;
import com.ibm.ecm.util.JSONStore;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * The mediator to provide templates information.
 */
public class BoxTemplatesMediator extends BaseMediator {

	private static final long serialVersionUID = -1193707572131393094L;
	
	/**
	 * The anonymous HashMap's initializer block runs during field initialization, after the
	 * superclass constructor returns. It reads messageResources and getLocale(), so those are
	 * already set by then, and the labels use the locale in effect at construction. The "name"
	 * entry takes its label from a fixed message key rather than a BoxProperty.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>(){
		private static final long serialVersionUID = -5694516881823419408L;

		{
			put("name", messageResources.getMessage( getLocale(), "retrieve.doc.name.label" ) );
			put(BoxPropertyConstants.BoxProperty.description.toString(), messageResources.getMessage( getLocale(), BoxPropertyConstants.BoxProperty.description.getMessageKey() ));
			put(BoxPropertyConstants.BoxProperty.created_by.toString(), messageResources.getMessage( getLocale(), BoxPropertyConstants.BoxProperty.created_by.getMessageKey() ));
			put(BoxPropertyConstants.BoxProperty.created_at.toString(), messageResources.getMessage( getLocale(), BoxPropertyConstants.BoxProperty.created_at.getMessageKey() ));
			put(BoxPropertyConstants.BoxProperty.modified_by.toString(), messageResources.getMessage( getLocale(), BoxPropertyConstants.BoxProperty.modified_by.getMessageKey() ));
			put(BoxPropertyConstants.BoxProperty.modified_at.toString(), messageResources.getMessage( getLocale(), BoxPropertyConstants.BoxProperty.modified_at.getMessageKey() ));
		}
	};

	/**
	 * Same labels as the folder map plus version_number. It is kept separate so the folder entry
	 * does not list a version property.
	 */
	private Map<String, Object> fileProperties = new HashMap<String, Object>(){
		private static final long serialVersionUID = -5694516881823419408L;

		{
			put("name", messageResources.getMessage( getLocale(), "retrieve.doc.name.label" ) );
			put(BoxPropertyConstants.BoxProperty.description.toString(), messageResources.getMessage( getLocale(), BoxPropertyConstants.BoxProperty.description.getMessageKey() ));
			put(BoxPropertyConstants.BoxProperty.created_by.toString(), messageResources.getMessage( getLocale(), BoxPropertyConstants.BoxProperty.created_by.getMessageKey() ));
			put(BoxPropertyConstants.BoxProperty.created_at.toString(), messageResources.getMessage( getLocale(), BoxPropertyConstants.BoxProperty.created_at.getMessageKey() ));
			put(BoxPropertyConstants.BoxProperty.modified_by.toString(), messageResources.getMessage( getLocale(), BoxPropertyConstants.BoxProperty.modified_by.getMessageKey() ));
			put(BoxPropertyConstants.BoxProperty.modified_at.toString(), messageResources.getMessage( getLocale(), BoxPropertyConstants.BoxProperty.modified_at.getMessageKey() ));
			put(BoxPropertyConstants.BoxProperty.version_number.toString(), messageResources.getMessage( getLocale(), BoxPropertyConstants.BoxProperty.version_number.getMessageKey() ));
		}
	};
	
	
	public BoxTemplatesMediator( HttpServletRequest request, MessageResources messageResources, Locale locale ) {
		super(request, messageResources, locale);
	}

	/**
	 * Takes message resources and locale from another instance but binds to a new request; both
	 * label maps are rebuilt from those resources.
	 */
	private BoxTemplatesMediator( HttpServletRequest request, BoxTemplatesMediator propertiesMediator ) {
		super( request, propertiesMediator.messageResources, propertiesMediator.locale );
	}

	@Override
	public JSONObject toJSONObject() {
		final String METHOD_NAME = "toJSONObject";
		Logger.logEntry(this, METHOD_NAME, request);

		JSONContentClassesResponse jsonObject = new JSONContentClassesResponse();
		// Fills the base mediator fields into the content-classes response before the template
		// data is added.
		super.toJSONObject( jsonObject );
		
		// The fixed 2 must match the number of items added to the store below; adding a class
		// means updating this count.
		JSONUtils.put( jsonObject, "num_templates", (Integer) 2 );
		
		JSONStore DataStore = new JSONStore( "template_name", "template_label", locale );

		// Each entry is keyed by the class's string form and labeled with the class's localized
		// message.
		JSONItem DataItem = DataStore.createDataItem( BoxClass.folder.toString(), messageResources.getMessage( getLocale(), BoxClass.folder.getMessageKey() ) );
		DataItem.setProperties( properties );
		DataStore.addItem( DataItem );

		DataItem = DataStore.createDataItem( BoxClass.file.toString(), messageResources.getMessage( getLocale(), BoxClass.file.getMessageKey() ) );
		DataItem.setProperties( fileProperties );
		DataStore.addItem( DataItem );
		
		// The store is serialized only after both items are added, so the JSON holds the folder
		// entry followed by the file entry.
		jsonObject.put( "datastore", DataStore.toJson() );

		Logger.logExit(this, METHOD_NAME, request);
		return jsonObject;
	}
}
