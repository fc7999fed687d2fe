package com.ibm.ecm.mediator.cmis;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DocumentInfoMediator;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.cmis.CMISDefinitionUtil;
import com.ibm.ecm.util.cmis.CMISPropertiesUtils;
import com.ibm.ecm.util.cmis.CMISPropertyDefinition;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumPropertiesBase;
import org.apache.struts.util.MessageResources;

/**
 * 
 * This is the documents hit mediator.
 */
public class CMISItemMediator extends DocumentInfoMediator
{
	private static final long serialVersionUID = 1L;

	public String serverDisplayName = null;	
	public String docID = null;

	// Document Hit object
	CmisObject hit = null;
	// ACL for the item
	private AccessControlList acl = null;
	
	public String formType = null;
	public boolean showFieldHoverHelp = false;
	
	private RepositoryConfig repositoryConfig = null;
	protected Enumeration<SearchCriterion> criterias = null;


	/**
	 * Constructor.
	 * @param request the <code>HttpServletRequest</code> object.
	 * @param messageResources the <code>MessageResources</code> object.
	 * @param locale the <code>Locale</code> object.
	 */
	public CMISItemMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)
	{
		super(request,messageResources,locale);
		this.formType = "edit";
	}
	
	/**
	 * Constructor.
	 * 
	 * @param request the <code>HttpServletRequest</code> object.
	 * @param baseMediator the base mediator.
	 */
	protected CMISItemMediator(HttpServletRequest request, BaseMediator baseMediator)
	{
		super(request,baseMediator);
	}
	
	/**
	 * Adds an error, decoding any HTML encoding that came from
	 * resolving the encoded version of an object name.
	 * 
	 * @param 	messageId the message ID.
	 * @param 	inserts any message inserts.
	 */
	public void addError(String messageId, Object... inserts)
	{
		// Special case... decode any HTML encoding that came from
		// resolving the encoded version of an object name.
		// Decode any inserts
		for (int i=0; i < inserts.length; i++) {
			// Each insert is cast to String, so a non-String insert throws ClassCastException. The
			// decoded value is written back into the array, so a caller passing its own Object[]
			// sees it changed.
			inserts[i] = EncodingUtil.decodeHTML((String)inserts[i]);
		}
		super.addError(messageId, inserts);
	}
	
	public CmisObject getHit() {
		return hit;
	}
	
	public String getDocID() {
		return docID;
	}
	
	public void setDocID(String value) {
		this.docID = value;
	}
	
	public void setHit(CmisObject value) {
		this.hit = value;
	}
	
	public AccessControlList getAcl() {
		return acl;
	}

	public void setAcl(AccessControlList acl) {
		this.acl = acl;
	}

	/**
	 * @return the formType
	 */
	public String getFormType() {
		if (formType == null) {
			// A null form type falls back to "search" and is stored. The public constructor sets
			// "edit", while the protected one leaves it null until this runs.
			formType = "search";
		}	
		return formType;
	}

	/**
	 * @param formType the formType to set
	 */
	public void setFormType(String formType) {
		this.formType = formType;
	}

	public Enumeration<SearchCriterion> getCriterias() {
		return criterias;
	}

	public void setCriterias(Enumeration<SearchCriterion> criterias) {
		this.criterias = criterias;
	}
	
	/**
	 * Sets the repository configuration
	 * 
	 * @param config the repository configuration
	 */
	public void setRepositoryConfig(RepositoryConfig config) {		
		this.repositoryConfig = config;		
	}
	
	/**
	 * Return the repository configuration
	 * 
	 * @return the repository configuration
	 */
	public RepositoryConfig getRepositoryConfig() {
		return repositoryConfig;
	}

	/**
	 * Override the base class to implement the actual object data.
	 * This method will create a JSON object of all of the settings defined
	 * for this item.
	 * 
	 * @return a JSON data object.
	 */
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		// Get the json object from the parent
		JSONObject object = super.toJSONObject();		
		
		String systemPropertiesJson[] = null;
		// Maps each configured system property id to its position in the configuration list. For
		// ["cmis:createdBy","cmis:lastModifiedBy"] this gives {cmis:createdBy=0,
		// cmis:lastModifiedBy=1}. A duplicated id keeps its last position.
		HashMap<String, Integer> configuraedSystemPropertiesMap = new HashMap<String, Integer>();
		TreeMap<Integer, Property> systemTreeMap = new TreeMap<Integer, Property>();
		// A hit that is neither a Document nor a Folder leaves the map empty, so no system
		// properties are emitted for it.
		if(getHit() != null){
			object.put("template_name", getHit().getType().getId());
			object.put("template_label", getHit().getType().getDisplayName());
			object.put("template_desc", getHit().getType().getDescription());
			object.put("template_hidden", false);
			
			if(getHit() instanceof Document) {
				// repositoryConfig must be set before toJSONObject runs whenever a hit is present,
				// or this throws NullPointerException.
				systemPropertiesJson = repositoryConfig.getDocumentSystemProperties();
				if(systemPropertiesJson != null){
					for (int i = 0; i < systemPropertiesJson.length; i++) {
						Logger.logInfo(this, methodName, request, (i+1) + ":" + systemPropertiesJson[i]);
						configuraedSystemPropertiesMap.put(systemPropertiesJson[i], i);
					}
				}	
				
				Document doc = (Document)getHit();
				object.put("docid", doc.getId());
				//assuming there exists an associated content stream with this document.
				object.put("mimetype", doc.getContentStreamMimeType());
				object.put("file_ext", doc.getContentStreamFileName());

			}else if(getHit() instanceof Folder) {
				systemPropertiesJson = repositoryConfig.getFolderSystemProperties();
				if(systemPropertiesJson != null){
					for (int i = 0; i < systemPropertiesJson.length; i++) {
						Logger.logInfo(this, methodName, request, (i+1) + ":" +systemPropertiesJson[i]);
						configuraedSystemPropertiesMap.put(systemPropertiesJson[i], i);
					}
				}
				Folder folder = (Folder)getHit();
				object.put("docid", folder.getId());
				object.put("mimetype", "folder");
				object.put("file_ext", folder.getName());
			}
		}

		// Always written, even when there is no hit.
		object.put("showFieldHoverHelp", new Boolean(getShowFieldHoverHelp()));
		
		// Get the criteria
		CmisObject item = getHit();
		if (item != null) {			
			List<Property> attributes = new ArrayList<Property>();
			List<Property> systemAttributes = new ArrayList<Property>();			
			for (Property<?> property : item.getProperties()) {
				CMISPropertyDefinition propDef = new CMISPropertyDefinition(property);
				if(propDef.isSystemProperty()){
					// Keep only configured system properties, ordered by their configured position
					if(configuraedSystemPropertiesMap.get(propDef.getId()) != null){
						// Keyed by configured position, so system properties come out in
						// configuration order rather than repository order. A system property
						// missing from the configuration is dropped.
						systemTreeMap.put(configuraedSystemPropertiesMap.get(propDef.getId()), property);						
					}
				}else{
					// Put property in attributes otherwise
					attributes.add(property);
				}
			}
			
			systemAttributes.addAll(systemTreeMap.values());
			//Accumulate the required information for each attribute
			createJSONForProperties(object, attributes, "criterias");
			createJSONForProperties(object, systemAttributes, "systemProperties");			
		}
		
		JSONArray jsonAcls = new JSONArray();
		// "acl" is always present. It stays an empty array when no ACL was set.
		object.put("acl", jsonAcls);
		if (acl != null) {
			for(AccessControlListData aclData : acl.getAclData()) {
				jsonAcls.add(aclData.toJSON());
			}
		}
		Logger.logDebug(this, methodName, request, "Returning JSON: " + object.toString());
		Logger.logExit(this, methodName, request);
		return object;
	}
	
	private void createJSONForProperties(JSONObject object, List<Property> attributes, String name) {
		
		Object maxLen = null;
		Object min = null;
		Object max = null;
		repositoryConfig.getDocumentSystemProperties();
		for (Property<?> property : attributes) {

			CMISPropertyDefinition propDef = new CMISPropertyDefinition(property);
				
			JSONObject jsCriteria = new JSONObject();

			maxLen = propDef.getMaxLength();
			min = propDef.getMinValue();
			max = propDef.getMaxValue();

			String[] values = propDef.getChoiceListAsArray();
					
			PropertyDefinition<?> nativePD = property.getDefinition();
			CMISDefinitionUtil.addChoiceList(request, nativePD, jsCriteria);

			jsCriteria.put("cardinality", propDef.getCardinality());
			jsCriteria.put("name", propDef.getId());
			jsCriteria.put("dataType", propDef.getDataType());
			boolean readOnly;
			// On the edit form, anything not read-write (for example on-create only) is locked. On
			// other forms only properties whose updatability is read-only are locked.
			if (getFormType().equals("edit"))
				readOnly = !propDef.isUpdatabilityReadWrite();
			else
				readOnly = (propDef.isUpdatabilityReadOnly());
			jsCriteria.put("readOnly", readOnly);
			jsCriteria.put("required", propDef.isRequired());
			jsCriteria.put("label", propDef.getDisplayName());
			jsCriteria.put("minValue", min);
			jsCriteria.put("maxValue", max);
			jsCriteria.put("maxEntry", maxLen);
			
			putValueArrayInJSONObject(jsCriteria, "validValues", values);
			Object value = CMISPropertiesUtils.getValue(property);

			//For multivalue, we need to create an array
			if (value != null && value.getClass().isArray()) {
				putValueArrayInJSONObject(jsCriteria, "values", (Object[])value);
			} else {
				jsCriteria.put("values", value);							
			}

			JSONUtils.accumulate(object, name, jsCriteria);

			// The name property is emitted a second time under the "{NAME}" alias. It is cloned so
			// that renaming the copy does not rename the entry already accumulated.
			if (propDef.getId().equals(EnumPropertiesBase.CMIS_NAME.value())) {
				jsCriteria = (JSONObject)jsCriteria.clone();
				jsCriteria.put("name", "{NAME}");
				JSONUtils.accumulate(object, name, jsCriteria);
			}
			jsCriteria = null;
			
		}
		// Runs after every property has been accumulated, so it sees all entries under this key.
		DateUtil.populateTimeZoneOffsetsToItemAttributesJson((JSONArray)object.get(name), request);
	}
	
	public boolean getShowFieldHoverHelp()
	{
		return showFieldHoverHelp;
	}
	
	public void setShowFieldHoverHelp(boolean state)
	{
		showFieldHoverHelp = state;
	}
}
