package com.ibm.ecm.mediator.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DocumentInfoMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.cmis.CMISPropertiesUtils;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.json.java.JSONObject;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.struts.util.MessageResources;

/**
 * CMIS implementation for the document mediator
 *
 */
public class CMISDocumentMediator extends DocumentInfoMediator {

	public String serverDisplayName = null;
	public Document document = null;
	public String docID = null;
	Document hit = null;
	public String formType = null;
	public boolean showFieldHoverHelp = false;

	/**
	 * Constructor
	 */
	public CMISDocumentMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
		// Only this constructor presets "edit". The protected one leaves formType null, which
		// getFormType then turns into "search".
		formType = "edit";
	}

	/**
	 * Constructor
	 */
	protected CMISDocumentMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	/**
	 * Returns the hit.
	 * @return Hit
	 */
	public Document getHit() {
		return hit;
	}

	/**
	 * @return Returns the docID.
	 */
	public String getDocID() {
		return docID;
	}

	/**
	 * @param docID The docID to set.
	 */
	public void setDocID(String docID) {
		this.docID = docID;
	}

	/**
	 * Sets the hit.
	 * @param doc the document to set
	 */
	public void setHit(Document doc) {
		hit = doc;
	}

	/** 
	 * Get the Search | Edit type
	 * @return String
	 */
	public String getFormType() {
		// The default is stored, so after the first call formType stays non-null unless
		// setFormType(null) is called.
		if (formType == null)
			formType = "search";
		return formType;
	}

	/** 
	 * Set the Search | Edit type
	 * @param formType String
	 */
	public void setFormType(String formType) {
		this.formType = formType;
	}
	
	protected Enumeration criterias = null;
	
	/**
	 * Returns the criterias.
	 * @return Enumeration
	 */
	public Enumeration getCriterias() {
		return criterias;
	}

	/**
	 * Set the criterias to the mediator
	 */
	public void setCriterias(Enumeration criterias) {
		this.criterias = criterias;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#addError(java.lang.String,
	 *      java.lang.Object[])
	 */
	public void addError(String key, Object ... inserts)
	{
		// decode each insert and replace it with a value that can be used.
		for (int i = 0; i < inserts.length; i++) {
			inserts[i] = EncodingUtil.decodeHTML((String)inserts[i]);
		}
		super.addError(key, inserts);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@SuppressWarnings("rawtypes")
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		JSONObject jsonObject = super.toJSONObject();
		
		if (getHit() != null ) {
			// Both the name and the label come from the type's query name, not from its display
			// name.
			jsonObject.put("template_name", getHit().getType().getQueryName());
			jsonObject.put("template_label", getHit().getType().getQueryName());
			jsonObject.put("template_desc", getHit().getType().getDescription());
			jsonObject.put("docid", getHit().getId());
			jsonObject.put("mimetype", getHit().getContentStreamMimeType());
			jsonObject.put("file_ext", getHit().getName());
		}
		jsonObject.put("showFieldHoverHelp", new Boolean(getShowFieldHoverHelp()));
		
		boolean editMode = true;
		Document document = getHit();

		if (document != null) {
			// Criteria are written in the order of the document's property list.
			List<Property<?>> properties = document.getProperties();
			Iterator iterator = properties.iterator();
			
			while (iterator.hasNext() ) {
				Property property = (Property)iterator.next();
				PropertyDefinition propertyDescription = CMISUtil.getPropertyDescription(property);
				JSONObject jsonCriteria = new JSONObject();
				jsonCriteria.put("name", propertyDescription.getQueryName());       
				jsonCriteria.put("dataType", CMISUtil.getDataType(propertyDescription));
				jsonCriteria.put("required", propertyDescription.isRequired());   
				jsonCriteria.put("label", propertyDescription.getDisplayName());
				// validValues is always written empty for document properties.
				putValueArrayInJSONObject(jsonCriteria, "validValues", new String[0]);
				
				Object value = CMISPropertiesUtils.getValue(property);
				// A value that the JSON object rejects is logged and left out, but the criterion
				// is still accumulated, just without "values".
				try {
					jsonCriteria.put("values", value);
				}
				catch (IllegalArgumentException iae) {
	    			// Most likely an illegal String value - do not write this property
	    			Logger.logError(this, methodName, request, "Bad value for property " + propertyDescription.getQueryName());
	    			Logger.logError(this, methodName, request, iae);
	    		}
				
				JSONUtils.accumulate(jsonObject, "criterias", jsonCriteria);
				jsonCriteria = null;
			}
		}
		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());
		Logger.logExit(this, methodName, request);
		return jsonObject;
	}
	
	/**
	 * Returns the showFieldHoverHelp.
	 * @return boolean
	 */
	public boolean getShowFieldHoverHelp() {
		return showFieldHoverHelp;
	}

	/**
	 * Sets the showFieldHoverHelp.
	 * @param showFieldHoverHelp The showFieldHoverHelp to set
	 */
	public void setShowFieldHoverHelp(boolean showFieldHoverHelp) {
		this.showFieldHoverHelp = showFieldHoverHelp;
	}
}
