package com.ibm.ecm.mediators.box;

import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxWebLink;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DocumentInfoMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.ecm.util.box.BoxPropertyConstants.BoxProperty;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * The mediator for objects which represent a single Box content item.  
 * 
 */
public class BoxItemMediator extends DocumentInfoMediator {

	private static final long serialVersionUID = 1L;

	/**
	 * When null, toJSONObject adds nothing beyond the base mediator fields.
	 */
	BoxItem.Info hit = null;
	
	// Metadata for this specific hit.  Contains templates and their attribute values
	JSONArray metadata = null;
	
	// All of the template schemas for the hit.  Needed to make sense of keys and values for each template for the hit.
	JSONObject templateSchemas = null;
	
	// edit or search
	public String formType = null;	
	
	private RepositoryConfig repositoryConfig	= null;	

	/**
	 * Constructor to use for building a complete collaborative content item by
	 * parsing request parms, etc. and/ or explicitly adding metadata, etc. using
	 * the proper 'setter' methods.  This method works in conjunction with the 
	 * 'toJSONObject()' method to control which data are included in the 
	 * representation of the item which is sent to the client
	 * 
	 * @param request
	 * @param messageResources
	 * @param locale
	 */
	public BoxItemMediator(HttpServletRequest request, 
							   MessageResources messageResources, 
							   Locale locale) {

		super(request, messageResources, locale);

		this.formType = "edit";
	}

	/**
	 * Constructor to use for building a new BoxItemMediator which copies base header
	 * information from an existing BaseMediator object.  
	 * 
	 * @param request
	 * @param baseMediator
	 */
	protected BoxItemMediator(HttpServletRequest request, BaseMediator baseMediator) {

		super(request, baseMediator);
	}

	/**
	 * Every value must be a String or null, or the cast throws ClassCastException. Entries are
	 * decoded in place, so an array passed explicitly as the varargs is changed for the caller.
	 */
	public void addError(String key, Object... values) {
		for (int cnt = 0; cnt < values.length ; cnt++) {
			values[cnt] = EncodingUtil.decodeHTML((String) values[cnt]);
		}
		super.addError(key, values);
	}

	public BoxItem.Info getHit() {
		return hit;
	}
	public void setHit(BoxItem.Info hit) {
		this.hit = hit;
	}
	
	public void setMetadata(JSONArray metadata) {
		this.metadata = metadata;
	}
	public JSONArray getMetadata() {
		return metadata;
	}
	
	public void setMetadataTemplateSchemas(JSONObject templateSchemas) {
		this.templateSchemas = templateSchemas;
	}
	public JSONObject getMetadataTemplateSchemas() {
		return templateSchemas;
	}
	
	/**
	 * The request/locale constructor sets "edit". The copying constructor leaves this null, so the
	 * first read settles it to "search".
	 */
	public String getFormType() {
		if (formType == null){
			formType = "search";
		}
		return formType;
	}
	public void setFormType(String formType) {
		this.formType = formType;
	}

	public RepositoryConfig getRepositoryConfig() {
		return repositoryConfig;
	}
	public void setRepositoryConfig(RepositoryConfig repositoryConfig) {
		this.repositoryConfig = repositoryConfig;
	}	

	/**
	 * Create JSON object representing this item
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject() {

		String methodName = "toJSONObject";

		Logger.logEntry(this, methodName, request);

		// Without a hit, only the base fields and log output are produced.
		JSONObject jsonObject = super.toJSONObject();

		if (hit != null){
			
			jsonObject.put("docid", hit.getID());
			
			// Construct fields for this hit
			JSONArray jsonCriteria = new JSONArray();
			JSONArray jsonSystemPropsCriteria = new JSONArray();
			JSONArray jsonTemplateMetadata = new JSONArray();
			jsonObject.put("criterias", jsonCriteria);
			jsonObject.put("systemProperties", jsonSystemPropsCriteria);
			jsonObject.put("templateMetadata", jsonTemplateMetadata);		
			
			// Add some system properties to the hit to control authoring template behavior
			addPropertyToJSON(jsonCriteria, BoxProperty.name, hit.getName());
			addPropertyToJSON(jsonCriteria, BoxProperty.description, hit.getDescription());
			
			// Set type-specific behavior for this Box item
			if (hit instanceof BoxFile.Info){
				jsonObject.put("template_name", BoxClass.file.toString());
				jsonObject.put("template", BoxClass.file.toString());
				jsonObject.put("template_label", messageResources.getMessage(getLocale(), BoxClass.file.getMessageKey()));
				// The client gets a MIME type derived from the file extension, while folders and
				// web links get fixed markers. Template metadata is attached only for files.
				jsonObject.put("mimetype", MimeTypeUtil.getMimeType(((BoxFile.Info) hit).getExtension()));
				if (metadata != null){
					addMetadataToJSON(jsonTemplateMetadata);
				}
			} else if (hit instanceof BoxFolder.Info){
				jsonObject.put("template_name", BoxClass.folder.toString());
				jsonObject.put("template", BoxClass.folder.toString());
				jsonObject.put("template_label", messageResources.getMessage(getLocale(), BoxClass.folder.getMessageKey()));
				jsonObject.put("mimetype", "folder");
			} else if ((Object) hit instanceof BoxWebLink.Info){				
				jsonObject.put("template_name", BoxClass.web_link.toString());
				jsonObject.put("template", BoxClass.web_link.toString());
				jsonObject.put("template_label", messageResources.getMessage(getLocale(), BoxClass.web_link.getMessageKey()));
				jsonObject.put("mimetype", "application/x-box-web-link");
				addPropertyToJSON(jsonCriteria, BoxPropertyConstants.BoxProperty.url, ((BoxWebLink.Info) (Object) hit).getLinkURL() != null ? ((BoxWebLink.Info) (Object) hit).getLinkURL().toString() : "");
			}
			// This runs for every item type and needs repositoryConfig to be set first. A null
			// config throws NullPointerException in addSystemProperties.
			addSystemProperties(jsonSystemPropsCriteria);
		}

		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());		
		Logger.logExit(this, methodName, request);

		return jsonObject;
	}

	/**
	 * Look through the properties for this Items and add any system properties that are configured.  
	 * System properties are properties that are specific to Box items but are not managed as metadata
	 */
	private void addSystemProperties(JSONArray jsonArray){

		String methodName = "addSystemProperties";

		String[] propNames = null;
		// Folders use the folder list. Files, web links and any other Info type use the document
		// list.
		if (hit instanceof BoxFolder.Info){
			propNames = repositoryConfig.getFolderSystemProperties();
		} else {
			propNames = repositoryConfig.getDocumentSystemProperties();
		}

		if ((propNames == null) || (propNames.length == 0)){
			Logger.logDebug(this, methodName, request, "No system properties are configured");			
			return;
		}
		
		for (String propName : propNames){			
			
			// Skip any properties which are not valid Box properties
			BoxProperty prop = null;
			// valueOf throws for names that are not enum constants and for a null entry. Either
			// case is logged and skipped, so one bad configuration entry does not drop the rest.
			try {
				prop = BoxProperty.valueOf(propName);
			} catch (Exception e){
				Logger.logDebug(this, methodName, request, "Unknown property: " + propName);
				continue;
			}
			// Only use BoxMediator to resolve system-owned properties
			if (!prop.isSystemOwned()){
				Logger.logDebug(this, methodName, request, "Non-system property: " + propName);
				continue;
			}
			
			Object value = null;
			// There is no default case. A system-owned property without a case keeps a null value
			// and is still emitted.
			switch (prop){
			case id:
				value = hit.getID();
				break;
			case owned_by:
				if (hit.getOwnedBy() != null){
					value = hit.getOwnedBy().getName();
				}
				break;				
			case created_by:
				if (hit.getCreatedBy() != null){
					value = hit.getCreatedBy().getName();
				}
				break;	
			case modified_by:
				if (hit.getModifiedBy() != null){
					value = hit.getModifiedBy().getName();
				}
				break;
			case created_at:
				if (hit.getCreatedAt() != null){
					value = DateUtil.getISODateString(hit.getCreatedAt(), true);
				}
				break;	
			case modified_at:
				if (hit.getModifiedAt() != null){
					value = DateUtil.getISODateString(hit.getModifiedAt(), true);
				}
				break;
			case content_created_at:
				// Content dates are reported only for files, even if other types carry them.
				if ((hit instanceof BoxFile.Info) && (hit.getContentCreatedAt() != null)){
					value = DateUtil.getISODateString(hit.getContentCreatedAt(), true);
				}
				break;
			case content_modified_at:
				if ((hit instanceof BoxFile.Info) && (hit.getContentModifiedAt() != null)){
					value = DateUtil.getISODateString(hit.getContentModifiedAt(), true);
				}
				break;
			case size:
				if (hit instanceof BoxFile.Info){
					value = ((BoxFile.Info) hit).getSize();
				} else if (hit instanceof BoxFolder.Info){
					value = ((BoxFolder.Info) hit).getSize();
				}
				break;
			case version_number:
				if (hit instanceof BoxFile.Info){
					value = ((BoxFile.Info) hit).getVersionNumber();
				}
				break;
			case tags:
				List<String> tags = null;	
				if (hit instanceof BoxFile.Info){
					tags = ((BoxFile.Info) hit).getTags();
				} else if (hit instanceof BoxFolder.Info){
					tags = ((BoxFolder.Info) hit).getTags();
				}
				if (tags != null){
					// Collator.getInstance() uses the JVM default locale, not getLocale(), so tag
					// order follows server collation.
					Collections.sort(tags, Collator.getInstance());
					value = new JSONArray(tags.size());
					((JSONArray) value).addAll(tags);
				}
				break;				
			case comment_count:
				if (hit instanceof BoxFile.Info){
					value = ((BoxFile.Info) hit).getCommentCount();
				}
				break;				
			case $mime_type:
				if (hit instanceof BoxFile.Info){
					value = MimeTypeUtil.getMimeType(((BoxFile.Info) hit).getExtension());
				} else if ((Object) hit instanceof BoxWebLink.Info){
					value = "application/x-box-web-link";
				}
				break;
			}			
			
			// The value is put directly and may be null, which gives "values": null for the
			// client.
			addPropertyToJSON(jsonArray, prop, value);
		}	
	}
	
	/**
	 * Add properties for metadata templates (related to the {@param hit}) to be used for form authoring
	 * 
	 * JSONObject in JSONArray
	 * [
	 *     {"name":"attr1","dataType": "xs:string","label":"Attr 1","required":"false","readOnly":"false","values":[]},
	 *     ...
	 * ]
	 */
	@SuppressWarnings("unchecked")
	private void addMetadataToJSON(JSONArray jsonTemplateProperties){
		
		if (metadata != null){
			
			JSONObject customMetadataValues = null;
			
			// Every entry must carry "$type", or the equals call throws NullPointerException.
			for (int cnt = 0; cnt < metadata.size(); cnt++){
				JSONObject jsonMetadata = (JSONObject) metadata.get(cnt);
				String templateType = (String) jsonMetadata.get("$type");
				
				// Only the last "properties" instance is kept. Its group is appended after all
				// template groups.
				if (templateType.equals("properties")) {
					// This is the "properties" metadata template.  Add attributes into a separate "Custom Metadata" group
					customMetadataValues = getCustomMetadataValues(jsonMetadata);
					continue;
				}
				
				// This is a metadata template instance on the file (not "properties), so add it to the templateMetadata for this object.				
				JSONObject jsonTemplateValues = new JSONObject();
				
				JSONArray templateCriterias = new JSONArray();
				jsonTemplateValues.put("criterias", templateCriterias);
				
				// Find the JSON object representing the metadata template for the metadata values
				String templateId = (String) jsonMetadata.get("$id");
				// templateSchemas must be set whenever metadata holds a non-"properties" instance.
				JSONObject templateSchema = (JSONObject) templateSchemas.get(templateId);
									
				JSONArray fields = new JSONArray();
				
				// Without a schema, fields are inferred from the instance keys and sorted by
				// default-locale collation.
				if (templateSchema == null){
					// This is a Box metadata template, but we don't have information about the template
					// Add the object name and template name, but must rely on the metadata instance to get the field names

					String templateName = (String) jsonMetadata.get("$template");
					jsonTemplateValues.put("name", templateName);
					jsonTemplateValues.put("displayName", templateName);
					
					// Grab all the metadata attribute keys so they can be sorted
					List<String> keys = new ArrayList<String>();
					keys.addAll(jsonMetadata.keySet());
					Collections.sort(keys, Collator.getInstance());
					
					for (String key : keys){
						
						if (key.startsWith("$")){							
							// This field name is a Box reserved field, skip it.
							continue;
						}
						
						JSONObject field = new JSONObject();
						field.put("key", key);
						field.put("displayName", key);
						
						Object value = jsonMetadata.get(key);
						field.put(key, value);
						
						// Numeric values become "float". Any other value must be a non-null
						// String, or the cast or matches call throws.
						String dataType = "string";						
						if ((value instanceof Integer) ||
							(value instanceof Long) ||
							(value instanceof Short) ||
							(value instanceof Float) ||
							(value instanceof Double)){
							dataType = "float";
						} else {
							// Determine if this is a date string
							// Example: "2015-04-28T16:20:07.547Z"
							String sValue = (String) jsonMetadata.get(key);
							// This is a shape check only. It needs UTC "Z" and exactly three
							// millisecond digits, so "2015-04-28T16:20:07Z" stays "string", while
							// an impossible month such as 19 still passes.
							if (sValue.matches("\\d{4}-[01]\\d-[0-3]\\dT[0-2]\\d:[0-5]\\d:[0-5]\\d\\.\\d\\d\\dZ")){
								dataType = "date";
							}
						}						
						field.put("type", dataType);
						
						fields.add(field);
					}
				} else {
					jsonTemplateValues.put("name", templateSchema.get("templateKey"));
					jsonTemplateValues.put("displayName", templateSchema.get("displayName"));
					fields = (JSONArray) templateSchema.get("fields");
				}
				
				// Create JSON properties that represent this template instance in the client.
				for (int fldIdx = 0; fldIdx < fields.size(); fldIdx++){
					JSONObject field = (JSONObject) fields.get(fldIdx);	
					
					String key = (String) field.get("key");
					String name = key;
					String label = (String) field.get("displayName");
					String type = (String) field.get("type");
					
					String dataType = "xs:string";
					Object value = jsonMetadata.get(key);
					// A missing value becomes "", which also skips the date parse below.
					if (value == null){
						value = "";
					}
					
					if (type.equals("date")){
						dataType = "xs:date";
						// Date fields are expected to be in this ISO date format.
						// Example: "2015-04-28T16:20:07.547Z"
						try {
							// Date values must be Strings. An empty string is passed through
							// unchanged.
							if (((String) value).length() > 0){
								Date dateValue = DateUtil.parseISODate((String) value, false);
								value = DateUtil.getISODateString(dateValue, false);
							}
						} catch (Exception ex){
							addError("error.exception.general", ex.getMessage());
						}
					} else if (type.equals("float")){
						dataType = "xs:double";
					}
					
					// Template fields are always requested read-only here.
					addPropertyToJSON(templateCriterias, name, label, dataType, value, true);
				}
				
				jsonTemplateProperties.add(jsonTemplateValues);					
			}			
            
			// Appended last, so the custom metadata group always follows the template groups.
			if (customMetadataValues != null){
				jsonTemplateProperties.add(customMetadataValues);
			}
		}						
	}

	/**
	 * Builds the custom metadata group from a "properties" instance. It returns null when the
	 * instance has only "$" keys, so no empty group is shown.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject getCustomMetadataValues(JSONObject jsonMetadata) {
		
		JSONObject customMetadataValues = null;
		JSONArray customMetadataCriterias = null;
		
		// Grab all the metadata attribute keys so they can be sorted
		List<String> keys = new ArrayList<String>();
		keys.addAll(jsonMetadata.keySet());
		Collections.sort(keys, Collator.getInstance());
		
		// Used to remember that Custom Metadata attributes are detected on this object and the container group
		// has been initialized.
		boolean initialized = false;

		for (Object key : keys){
			if (((String) key).startsWith("$")){
				// This is a Box reserved field, skip it.
				continue;
			} 
			if (!initialized){
				customMetadataValues = new JSONObject();
				customMetadataCriterias = new JSONArray();
				customMetadataValues.put("criterias", customMetadataCriterias);		
				customMetadataValues.put("name", "$customMetadata");
				customMetadataValues.put("displayName", messageResources.getMessage(getLocale(),"box.custom.metadata.name"));
				initialized = true;
			}
			
			// Custom attributes are implemented as pure string fields
			String sKey = (String) key;
			
			// Make random UUID for key
			UUID attributeId = UUID.randomUUID();
                        
                        // A fresh random name is generated on each call, so names are not stable
                        // across serializations. The attribute key survives only as the label.
                        // Values must be Strings or the cast throws.
                        addPropertyToJSON(customMetadataCriterias, attributeId.toString(), sKey, "xs:string", (String) jsonMetadata.get(key), true);
		}			
		
		return customMetadataValues;
	}
	
	// Add basic items that control object properties, such as form fields, types, etc.
	@SuppressWarnings("unchecked")
	private void addPropertyToJSON(JSONArray jsonCriteria, String propertyName, String label, String dataType, Object value, boolean isReadOnly) {
	
		JSONObject jsonProp = new JSONObject();
		jsonProp.put("name", propertyName);
		jsonProp.put("dataType", dataType);
		boolean readOnly = isReadOnly;
		if (!getFormType().equals("edit")) { readOnly = true; }
		jsonProp.put("readOnly", readOnly);
		jsonProp.put("required", false);
		jsonProp.put("label", label);
                
                Object[] values = { value };
		putValueArrayInJSONObject(jsonProp, "values", values);		
		
		jsonCriteria.add(jsonProp);		
	}
	/**
	 * Unlike the other overload, the value is stored as-is rather than wrapped in an array.
	 * Read-only comes from the property definition only in "edit" mode. A null formType reads as "search".
	 */
	@SuppressWarnings("unchecked")
	private void addPropertyToJSON(JSONArray jsonCriteria, BoxProperty property, Object value) {
		
		JSONObject jsonProp = new JSONObject();
		jsonProp.put("name", property.toString());
		jsonProp.put("dataType", property.getDataType());
		jsonProp.put("readOnly", getFormType().equals("edit") ? property.isReadOnly() : true);
		jsonProp.put("required", property.isRequired());
		
		jsonProp.put("label", messageResources.getMessage(getLocale(), property.getMessageKey()));
		jsonProp.put("values", value);
		
		jsonCriteria.add(jsonProp);	
	}

}
