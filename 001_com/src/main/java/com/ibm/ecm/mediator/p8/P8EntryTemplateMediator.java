/*
 * Builds the client JSON for a P8 entry template from a P8EntryTemplate and a P8Connection that
 * must both be set first, plus optional pre-built JSON parts. toJSONObject runs inside a lock on
 * the connection, so a null connection makes it throw NullPointerException. Without an entry
 * template it returns only the base mediator's JSON. Otherwise it adds identity and object-store
 * data, then takes one of two branches. The custom branch runs when entryTemplateJson was set and
 * embeds that JSON and the optional document row. The standard branch expands file, folder,
 * property options, versioning, classification, security, workflow and record settings.
 */
package com.ibm.ecm.mediator.p8;

import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.security.SecurityPolicy;
import com.filenet.api.security.User;
import com.filenet.api.util.Id;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8EntryTemplate;
import com.ibm.ecm.util.p8.P8Permission;
import com.ibm.ecm.util.p8.P8SecurityPolicy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator that returns the options of a P8 entry template as JSON.
 */
public class P8EntryTemplateMediator extends BaseMediator {

	/**
	 * the entry template object.
	 */
	private P8EntryTemplate entryTemplate = null;

	/**
	 * Used only in the custom-template branch, where it becomes the single element of the "rows"
	 * array; if null, no "rows" key is written.
	 */
	private JSONObject entryTemplateDocJson = null;

	/**
	 * A non-null value makes toJSONObject take the custom-template branch instead of expanding the
	 * standard options.
	 */
	private JSONObject entryTemplateJson = null;

	/**
	 * the connection.
	 */
	private P8Connection connection = null;
	
	/**
	 * Placed as-is under folder.selected in the standard branch; it is not looked up or checked
	 * here.
	 */
	private JSONObject entryTemplateFolder = null;

	/**
	 * @see P8EntryTemplateMediator#getShowFieldHoverHelp()
	 * @see P8EntryTemplateMediator#setShowFieldHoverHelp(boolean)
	 * @see P8EntryTemplateMediator#toJSONObject()
	 */
	public boolean showFieldHoverHelp = false;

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
	public P8EntryTemplateMediator(HttpServletRequest request, MessageResources messages, Locale locale) {
		super(request, messages, locale);
	}
	
	/**
	 * Copy constructor used for inheritance in derived classes
	 * 
	 * @param request
	 *            the HTTP servlet request
	 * @param base
	 *            the mediator to copy
	 */
	protected P8EntryTemplateMediator(HttpServletRequest request, BaseMediator base) {
		super(request, base);
	}
	
	public P8EntryTemplate getEntryTemplate() {
		return entryTemplate;
	}

	public void setEntryTemplate(P8EntryTemplate entryTemplate) {
		this.entryTemplate = entryTemplate;
	}

	/**
	 * @return the connection
	 */
	public P8Connection getConnection() {
		return connection;
	}

	/**
	 * @param connection the connection to set
	 */
	public void setConnection(P8Connection connection) {
		this.connection = connection;
	}

	public void setEntryTemplateDocJson(JSONObject entryTemplateDocJson) {
		this.entryTemplateDocJson = entryTemplateDocJson;
	}

	public void setEntryTemplateJson(JSONObject entryTemplateJson) {
		this.entryTemplateJson = entryTemplateJson;
	}
	
	public void setEntryTemplateFolder(JSONObject entryTemplateFolder) {
		this.entryTemplateFolder = entryTemplateFolder;
	}
	
	
	/*
	 *  (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";		
		Logger.logEntry(this, methodName, request);
		
		OrderedJSONObject result = new OrderedJSONObject();
		// All Content Engine fetches below run while holding the connection's monitor, so callers
		// that lock the same connection object are serialized with this build.
		synchronized (connection) {
			JSONObject json = super.toJSONObject();
			if (entryTemplate == null) {
				// The early return hands back the base JSON itself, so the caller gets any error
				// information but no template fields.
				Logger.logExit(this, methodName, request, "The entry template could not be retrieved" );				
				return json;
			}

			// Copying the base JSON first keeps its keys ahead of the template fields in the
			// ordered output.
			result.putAll(json); // preserve the error information added to json

			result.put("showFieldHoverHelp", new Boolean(getShowFieldHoverHelp()));
			result.put("id", P8Util.getDocId(entryTemplate.getTemplateReference()));
			result.put("vsId", entryTemplate.getTemplateVersionSeriesReference().getObjectIdentity());
			result.put("displayName", entryTemplate.getDisplayName());
			result.put("description", entryTemplate.getDescription());
			result.put("mimetype", entryTemplate.getMimeTypeString());
			result.put("entrytemplate_type", entryTemplate.getTypeName());
			
			// object store
			String objectStoreId = entryTemplate.getObjectStore().getId();
			// This object store is reused below for class descriptions and the security policy
			// fetch.
			ObjectStore objectStore = P8Util.getObjectStore(connection, objectStoreId);
			OrderedJSONObject jsonObjectStore = new OrderedJSONObject();
			jsonObjectStore.put("id", objectStoreId);
			jsonObjectStore.put("symbolicName", objectStore.get_SymbolicName());
			jsonObjectStore.put("displayName", objectStore.get_DisplayName());
			result.put("objectStore", jsonObjectStore);

			// class of the items added with the entry template
			ClassDescription classDescription = P8Util.getCachedCD(objectStore, entryTemplate.getAddClassId());
			OrderedJSONObject jsonClass = new OrderedJSONObject();
			jsonClass.put("template_id", classDescription.get_Id().toString());
			jsonClass.put("template_name", classDescription.getProperties().getStringValue("SymbolicName"));
			jsonClass.put("template_label", classDescription.getProperties().getStringValue("DisplayName"));
			jsonClass.put("template_desc", classDescription.getProperties().getStringValue("DescriptiveText"));

			// In the custom branch, jsonClass carries only the four class fields, without
			// allowUserSetPropertyValues or propertiesOptions.
			if (entryTemplateJson != null) { // custom entry template

				result.put("template", jsonClass);
				
				result.put("json", entryTemplateJson);

				if (entryTemplateDocJson != null) {
					JSONArray rows = new JSONArray();
					rows.add(entryTemplateDocJson);
					result.put("rows", rows);
				}
				
			} else { // standard entry template

				result.put("useForCheckin", entryTemplate.isUseForCheckin());

				// file
				OrderedJSONObject jsonFile = new OrderedJSONObject();
				jsonFile.put("allowUserSelect", entryTemplate.isSelectFile());
				jsonFile.put("allowDuplicateFileNames", entryTemplate.isAllowDuplicateFileNames());
				result.put("file", jsonFile);
				
				// folder
				OrderedJSONObject jsonFolder = new OrderedJSONObject();
				jsonFolder.put("selected", entryTemplateFolder);
				jsonFolder.put("allowUserSelect", entryTemplate.isSelectFolder());
				jsonFolder.put("restrictToSelectedFolderOrDescendant", entryTemplate.isConstrainFolder());
				result.put("folder", jsonFolder);
	
				// properties
				jsonClass.put("allowUserSetPropertyValues", entryTemplate.isSetProperties());
				JSONArray jsonProperties = new JSONArray();
				// Output order follows the order of the options map's values collection.
				Collection propsOptions = entryTemplate.getPropertiesOptions().values();
				for (Iterator iter = propsOptions.iterator(); iter.hasNext();) {
					P8EntryTemplate.PropertyOptions propOptions = (P8EntryTemplate.PropertyOptions) iter.next();
	
					JSONObject jsonPropertyOpts = new OrderedJSONObject();
					jsonPropertyOpts.put("name", propOptions.getName());
					jsonPropertyOpts.put("required", propOptions.isRequired());
					jsonPropertyOpts.put("readOnly", propOptions.isReadOnly());
					jsonPropertyOpts.put("hidden", propOptions.isHidden());
					jsonPropertyOpts.put("cardinality", propOptions.getCardinalityName());
					jsonPropertyOpts.put("dataType", propOptions.getDataTypeName());
	
					TypeID dataType = propOptions.getDataType();  
					// Object-valued properties get a required class and a default object reference
					// instead of a default value list.
					if (dataType == TypeID.OBJECT) { // object datatype
	
						OrderedJSONObject jsonRequiredClass = new OrderedJSONObject();
						
						String requiredClassName = propOptions.getRequiredClassName();
						// With an empty required class name, required_template is written as an
						// empty object.
						if (!requiredClassName.isEmpty()) {
							// Reassigning classDescription does not change jsonClass, whose fields
							// were already copied out above.
							classDescription = P8Util.getCachedCD(objectStore, requiredClassName);
							jsonRequiredClass.put("template_id", classDescription.get_Id().toString());
							jsonRequiredClass.put("template_name", classDescription.getProperties().getStringValue("SymbolicName"));
							jsonRequiredClass.put("template_label", classDescription.getProperties().getStringValue("DisplayName"));
							jsonRequiredClass.put("template_desc", classDescription.getProperties().getStringValue("DescriptiveText"));
						}
						
						jsonPropertyOpts.put("required_template", jsonRequiredClass);
						
						P8EntryTemplate.Reference defObjValue = propOptions.getDefaultObjectValue();
						if (defObjValue != null) {
							String defObjId = defObjValue.getId();
							
							// A default object is resolved only when both the reference and its id
							// are present; otherwise no defaultValue key is written for this
							// property.
							if (!defObjId.isEmpty()) {
								// add the object pointed to by the default object value
								OrderedJSONObject defaultObject = new OrderedJSONObject();
								
								P8EntryTemplate.Reference defObjObjectStore = propOptions.getDefaultObjectValueObjectStore();
								// The store is looked up by id when that is non-empty, else by
								// name; for example, an empty id and name "OS1" look up "OS1".
								ObjectStore defObjectStore = P8Util.getObjectStore(connection, (defObjObjectStore.getId() != null && !defObjObjectStore.getId().isEmpty()) ? defObjObjectStore.getId() : defObjObjectStore.getName());
								IndependentlyPersistableObject defObj = P8Util.getPersistableObject(defObjectStore, connection, defObjId);
								// For object properties, defaultValue is a single document id
								// string, while other types get an array.
								jsonPropertyOpts.put("defaultValue", P8Util.getDocId(defObj.getObjectReference()));
							}
						}
					}
					else { // not an object data type
						// default value
						Object defValue = propOptions.getDefaultValue();
						JSONArray jsonValues = new JSONArray();
						// A null default yields an empty defaultValue array rather than no key.
						if (defValue != null) {
												
							// Null list elements are dropped; for example, a date list holding one
							// date and one null gives a one-element array with one ISO string.
							if (propOptions.getCardinality() == Cardinality.LIST) { 
								List values = (List) defValue;
								for (Iterator it = values.iterator(); it.hasNext();) {
									Object value = it.next();
									if (value != null) {
										// Type codes 2, 4 and 6 keep their raw objects in the
										// JSON, code 3 becomes an ISO string, and every other type
										// is sent as its toString text.
										switch (dataType.getValue()) {
									    // handle the date as a JSON string conforming to the ISO-8601 specification.
										case 3:
											jsonValues.add(DateUtil.getISODateString((Date) value, true));
											break;
										case 2:
										case 4:
										case 6:
											jsonValues.add(value);
											break;
										default:
											jsonValues.add(value.toString());
										}
	
									}
								}
							}
							else {
								// A single-valued default is converted the same way as list
								// elements but still sent as a one-element array.
								switch (dataType.getValue()) {
							    // handle the date as a JSON string conforming to the ISO-8601 specification.
								case 3:
									jsonValues.add(DateUtil.getISODateString((Date) defValue, true));
									break;
								case 2:
								case 4:
								case 6:
									jsonValues.add(defValue);
									break;
								default:
									jsonValues.add(defValue.toString());
								}
							}
						}
						jsonPropertyOpts.put("defaultValue", jsonValues);
					}
					jsonProperties.add(jsonPropertyOpts);
				}
				jsonClass.put("propertiesOptions", jsonProperties);
				result.put("template", jsonClass);
	
				// add as minor
				P8EntryTemplate.Option addAsMinor = entryTemplate.getAddAsMinorVersion();
				OrderedJSONObject jsonAddAsMinor = new OrderedJSONObject();
				jsonAddAsMinor.put("on", addAsMinor.isOn());
				jsonAddAsMinor.put("readOnly", addAsMinor.isReadOnly());
				jsonAddAsMinor.put("hidden", addAsMinor.isHidden());
				result.put("asMinorVersion", jsonAddAsMinor);
	
				// auto classify
				P8EntryTemplate.Option autoClassify = entryTemplate.getAutoClassify();
				OrderedJSONObject jsonAutoClassify = new OrderedJSONObject();
				jsonAutoClassify.put("on", autoClassify.isOn());
				jsonAutoClassify.put("readOnly", autoClassify.isReadOnly());
				jsonAutoClassify.put("hidden", autoClassify.isHidden());
				result.put("autoClassify", jsonAutoClassify);
	
				// security
				OrderedJSONObject jsonSecurity = new OrderedJSONObject();
				jsonSecurity.put("allowUserSelect", entryTemplate.isSetSecurity());
				String secPolicyId = entryTemplate.getSecurityPolicy().getId();
				// The policy is emitted only for a non-empty policy id; otherwise the security
				// object has no "policy" key.
				if ((secPolicyId != null) && (!secPolicyId.isEmpty())) {
					P8SecurityPolicy sp = null;
					// Any failure fetching the policy from the server is caught, and a policy is
					// built from the template's stored id and name instead, with the name used for
					// both name fields.
					try { //try fetching object on server
						SecurityPolicy secPolicy = Factory.SecurityPolicy.fetchInstance(objectStore, new Id(secPolicyId), null);
						sp = new P8SecurityPolicy(connection, secPolicy);
					}catch (Exception e) {
						//create object on client
						P8EntryTemplate.Reference secPolicyReference = entryTemplate.getSecurityPolicy();
						sp = new P8SecurityPolicy(secPolicyReference.getId(),secPolicyReference.getName(),secPolicyReference.getName());
					}
					jsonSecurity.put("policy", sp.toJSONObject());
				}
								
				// The current user's account information is fetched on each call and added next to
				// the ACL.
				User currentUser = Factory.User.fetchCurrent(connection.getCEConnection(), null);
				jsonSecurity.put("user_acctinfo", P8GetItemPermissionMediator.userAcctInfoToJSONObject(currentUser));
								
				// The ACL comes from the permissions stored in the template, not from any fetched
				// object.
				jsonSecurity.put("acl", P8Permission.permissionsToJSONObject(entryTemplate.getPermissions()));
	
				// This output always reports inheritSecurityFromParentFolder as false.
				jsonSecurity.put("inheritSecurityFromParentFolder", false);
				result.put("security", jsonSecurity);
	
				// workflow
				P8EntryTemplate.Workflow workflow = entryTemplate.getWorkflow();
				// The "workflow" key is present only when the template defines a workflow.
				if (workflow != null) {
					OrderedJSONObject jsonWorkflow = new OrderedJSONObject();
					jsonWorkflow.put("id", workflow.getId());
					jsonWorkflow.put("vsId", workflow.getVersionSeriesId());
					jsonWorkflow.put("name", workflow.getName());
					jsonWorkflow.put("objectStoreName", workflow.getObjectStoreName());
					jsonWorkflow.put("styleName", workflow.getStyleName());
					jsonWorkflow.put("promptToLaunchWorkflow", entryTemplate.isPromptToLaunchWorkflow());
					jsonWorkflow.put("runWorkflow", entryTemplate.isRunWorkflow());
					jsonWorkflow.put("selectParticipant", entryTemplate.isSelectParticipant());				
					
					result.put("workflow", jsonWorkflow);
				}
	
				// record
				OrderedJSONObject jsonRecord = new OrderedJSONObject();
				// The declare-record setting is sent as its string form.
				jsonRecord.put("declare", entryTemplate.getDeclareRecord().toString());
				result.put("record", jsonRecord);
			}
		}
		
		// Only the full path reaches this exit log; the early return logs its own exit with a
		// message.
		Logger.logExit(this, methodName, request);

		return result;
	}

	
	/**
	 * Adds nothing to the base class; parsing is left entirely to BaseMediator.
	 */
	public void fromJSONObject(JSONObject object) {
		super.fromJSONObject(object);
	}

	public boolean getShowFieldHoverHelp() {
		return showFieldHoverHelp;
	}
	
	public void setShowFieldHoverHelp(boolean show) {
		showFieldHoverHelp = show;
	}

}
