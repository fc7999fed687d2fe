/*
 * Turns one FileNet P8 document, set beforehand with setHit, into JSON that describes its class
 * and its user-editable properties. toJSONObject starts from the base mediator's JSON, adds
 * document-level fields, then walks each property of the document. It skips read-only,
 * system-owned and system-generated properties and adds one criteria object per remaining property
 * under "criterias". If no document was set, it records a general error (only when no error exists
 * yet) and returns just the base JSON. The request constructor sets the form type to "edit", and
 * getFormType falls back to "search" whenever the field is null.
 */
package com.ibm.ecm.mediator.p8;

import com.filenet.api.constants.TypeID;
import com.filenet.api.core.Document;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DocumentInfoMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONObject;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8DocumentMediator extends DocumentInfoMediator {

	public String serverDisplayName = null;
	public Document document = null;
	public String docID = null;
	/**
	 * The document that toJSONObject serializes; it is read through getHit, so a subclass
	 * overriding getHit changes what is output.
	 */
	Document hit = null;
	public String formType = null;
	
	/**
	 * @see P8DocumentMediator#getShowFieldHoverHelp()
	 * @see P8DocumentMediator#setShowFieldHoverHelp(boolean)
	 * @see P8DocumentMediator#toJSONObject()
	 */
	public boolean showFieldHoverHelp = false;
	
	/** 
	 * @see P8DocumentMediator#getCriterias()
	 * @see P8DocumentMediator#setCriterias(Enumeration)
	 */
	protected Enumeration criterias = null;

	/**
	 * Creates a new instance with the specified request, message resources and
	 * locale.
	 * 
	 * @param request
	 *            the HTTP servlet request
	 * @param messages
	 *            the message resources that represent the localized messages
	 * @param locale
	 *            the client locale
	 */
	public P8DocumentMediator(HttpServletRequest request,
			MessageResources messages, Locale locale) {
		super(request, messages, locale);
		formType = "edit";
	}

	/**
	 * Copy constructor used for inheritance base class.
	 * 
	 * @param request
	 *            the HTTP servlet request
	 * @param base
	 *            base mediator
	 */
	protected P8DocumentMediator(HttpServletRequest request,
			BaseMediator base) {
		// This constructor leaves formType null, so getFormType on a copy-built instance returns
		// "search", not "edit".
		super(request, base);
	}
	
	/**
	 * @return Returns the hit.
	 */
	public Document getHit() {
		return hit;
	}
	
	public String getDocID() {
		return docID;	
	}

	public void setDocID(String docID) {
		this.docID = docID;
	}	
	/**
	 * @param hit
	 *            The hit to set.
	 */
	public void setHit(Document hit) {
		this.hit = hit;
	}	

	public String getFormType() {
		// The fallback is stored in the field, so later calls return "search" even without a
		// setter call.
		if (formType == null)
			formType = "search";
		return formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}

	public Enumeration getCriterias() {
		return criterias;
	}

	/**
	 * @param criterias
	 *            The criterias to set.
	 */
	public void setCriterias(Enumeration criterias) {
		this.criterias = criterias;
	}

	  public JSONObject toJSONObject() {
			final String methodName = "toJSONObject";
			Logger.logEntry(this, methodName, request);
			Document document;

			JSONObject result = super.toJSONObject();
			document = getHit();

			if (document == null) {
				Logger.logDebug(this, methodName, request, "document: null");				
				// Only an empty error list gets the general error, so a more specific error added
				// earlier is not joined by a second one.
				if (getErrors() == null || getErrors().isEmpty())
					addError("error.exception.general", "document: null");				
				return result;
			}
			
			result.put("template_name", document.getClassName());	
			// The label is the class name too, the same value as template_name.
			result.put("template_label", document.getClassName());	
			result.put("template_desc", document.get_ClassDescription().get_DescriptiveText());	
			result.put("docid", document.get_Id().toString());
			result.put("mimetype", document.get_MimeType());
			// The key says extension, but the value is the whole document name from get_Name.
			result.put("file_ext", document.get_Name());
			result.put("showFieldHoverHelp", new Boolean(getShowFieldHoverHelp()));

			JSONObject criteria;
			String dataType = null;
			// Set true here and never changed in this method, so the filter block below runs for
			// every property.
			boolean isMap = true;
			
			ClassDescription classDescription = document.get_ClassDescription();
			Properties properties = document.getProperties();
			Iterator iterator = properties.iterator();
			while(iterator.hasNext()){

				Property property = (Property) iterator.next();
				// The class description is used to read metadata such as settability and display
				// name, which the Property object alone does not supply here.
				PropertyDescription propertyDescription = P8Util.getPropertyDescription(classDescription, property);

				criteria = new JSONObject();
				if(isMap) {
					// skip read-only properties (settability 3)
					if(propertyDescription.get_Settability().getValue() == 3){
						Logger.logDebug(this, methodName, request, "name: " + propertyDescription.get_Name() +
								"  propertyDescription.get_Settability(): " + propertyDescription.get_Settability());	
						continue;
					}else if(propertyDescription.get_IsSystemOwned() || propertyDescription.get_IsSystemGenerated()){
						Logger.logDebug(this, methodName, request, "name: " + propertyDescription.get_Name() +
								"  propertyDescription.get_IsSystemOwned(): " + propertyDescription.get_IsSystemOwned());	
						continue;
					}else if(propertyDescription.get_IsHidden() || propertyDescription.get_DataType() == TypeID.GUID) {
						Logger.logDebug(this, methodName, request, "name: " + propertyDescription.get_Name() +
								" is hidden or a GUID");	
					}
				}

				criteria.put("name", propertyDescription.get_Name());

				criteria.put("dataType", P8Util.getDataType(propertyDescription));
				criteria.put("required", propertyDescription.get_IsValueRequired());
				criteria.put("label", propertyDescription.get_DisplayName());
				// Every criteria gets an empty validValues array, so no choice list is sent for
				// any property.
				putValueArrayInJSONObject(criteria,"validValues", new String[]{});

				Object value = P8Util.getValue(property);
				// If the JSON object rejects the value's type with IllegalArgumentException, the
				// error is logged and the criteria is still added, just without a "values" key.
				try {
					criteria.put("values", value);
				} catch(IllegalArgumentException iae) {
					Logger.logError(this, methodName, request, "Bad value for property " + propertyDescription.get_DisplayName());
					Logger.logError(this, methodName, request, iae);
				}

				// One criteria per kept property is gathered under the single "criterias" key of
				// the result.
				JSONUtils.accumulate(result, "criterias", criteria);
				criteria = null;
			}
			
			Logger.logDebug(this, methodName, request, "Returning JSON: " + result.toString());
			Logger.logExit(this, methodName, request);


			return result;


	}

	public boolean getShowFieldHoverHelp() {
		return showFieldHoverHelp;
	}
	
	public void setShowFieldHoverHelp(boolean show) {
		showFieldHoverHelp = show;
	}
}
