package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.beans.cm.CMQueryService;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMGetDocumentAction;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.SearchCriteria;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Adds to BaseMediator ICM-specific properties.
 */
public class CMItemMediator extends BaseMediator {

	private static final long serialVersionUID = 3496039375197416613L;

	/**
	 * An enumeration of attribute definitions.
	 */
	public transient Enumeration attrDefs = null;

	/**
	 * Collection of all attributes on the template
	 */
	private DKSequentialCollection attrColl = null;

	/**
	 * Collection of reference attributes on the template
	 */
	private dkCollection referenceAttributes = null;

	/**
	 * Collection of sub entities
	 */
	private DKSequentialCollection childComponents = null;

	/**
	 * Collection of foreign keys
	 */
	private DKSequentialCollection foreignKeys = null;

	/**
	 * The ICM item.
	 */
	private CMItem item = null;

	/**
	 * The current Library Server Locale
	 */
	private Locale libraryServerLocale = null;

	/**
	 * The mimetype of the object
	 */
	private String mimeType = null;

	/**
	 * The content size of the object
	 */
	private long contentSize = 0;

	/**
	 * The name of the item template.
	 */
	public String itemTypeName = null;

	/**
	 * The item type.
	 */
	public DKComponentTypeDefICM itemType = null;

	/**
	 * The item type description.
	 */
	public String itemTypeDescription = null;

	/**
	 * Hashtable for storing initial attribute name/value pairs
	 */
	public Hashtable attrNameValuePairs = null;

	/**
	 * Is version control being done by the application or by the library server?
	 */
	public boolean versionDefByApp = false;

	/**
	 * Does this object have saved searches?
	 */
	public boolean hasSavedSearches = false;

	/**
	 * Date formats for this locale.
	 */
	private transient WCDateFormat wcDateFormats = null;

	/**
	 * Show HoverHelp for Fields
	 */
	private boolean showFieldHoverHelp = false;

	/**
	 * Repository configuration
	 */
	private RepositoryConfig repositoryConfig = null;

	/**
	 * Create a CMItemMediator.
	 * 
	 * @param request
	 * @param messageResources
	 * @param currentLocale
	 */
	public CMItemMediator(HttpServletRequest request, MessageResources messageResources, Locale currentLocale) {
		super(request, messageResources, currentLocale);
	}

	/**
	 * Promotion constructor. Make new CMItemMediator from an existing BaseMediator.
	 * 
	 * @param request
	 * @param mediator
	 */
	protected CMItemMediator(HttpServletRequest request, BaseMediator mediator) {
		super(request, mediator);
	}

	/**
	 * Get the attribute definitions.
	 * 
	 * @return attribute definitions
	 */
	public Enumeration getAttrDefs() {
		return attrDefs;
	}

	/**
	 * Get the Hashtable of all attribute/value pairs included in this item's definition
	 * 
	 * @return Hashtable of name/value pairs
	 */
	public Hashtable getAttrNameValuePairs() {
		return this.attrNameValuePairs;
	}

	/**
	 * Set the current item in the mediator
	 * 
	 * @param item
	 */
	public void setItem(CMItem item) {
		// The mime type rewriting below depends on itemTypeName, so setItemTypeName must be called
		// before setItem. Any exception from the item is swallowed, which leaves mimeType and
		// contentSize at whatever was assigned before the failure.
		this.item = item;
		try {
			this.mimeType = item.getMimeType();
			this.contentSize = item.getContentSize();
			// Mark in the javascript mimeType, all search templates
			if (this.mimeType != null) {
				if ("ICMSearch".equals(itemTypeName)) {
					// unified search template
					Object clbSearchType = item.getAttrValue("clbSearchType");
					if (clbSearchType != null) {
						// Integer.equals only matches an Integer, so an attribute value of 1 held
						// as another numeric type falls through to the auto-run checks.
						if (clbSearchType.equals(new Integer(1))) {
							this.mimeType = "application/x-unifiedsearchtemplate";
						}
						else {
							Object clbAutoRun = item.getAttrValue("clbAutoRun");
							if (clbAutoRun != null) {
								if (clbAutoRun.equals(new Integer(1))) {
									this.mimeType = "application/x-searchtemplate.automatic";
								}
								else {
									this.mimeType = "application/x-searchtemplate";
								}
							}
							else {
								this.mimeType = "application/x-searchtemplate";
							}
						}
					}
					else {
						// automatic selection
						Object clbAutoRun = item.getAttrValue("clbAutoRun");
						if (clbAutoRun != null) {
							if (clbAutoRun.equals(new Integer(1))) {
								this.mimeType = "application/x-searchtemplate.automatic";
							}
							else {
								this.mimeType = "application/x-searchtemplate";
							}
						}
						else {
							this.mimeType = "application/x-searchtemplate";
						}
					}
				}
				else if ("ICMEntryTemplate".equals(itemTypeName)) {
					Object clbETType = item.getAttrValue("clbETType");
					if (clbETType != null) {
						// Any other clbETType value leaves the item's own mime type in place.
						if (clbETType.equals("document")) {
							this.mimeType = "application/x-icn-documententrytemplate";
						}
						else if (clbETType.equals("folder")) {
							this.mimeType = "application/x-icn-folderentrytemplate";
						}
					}
				}
			}
		}
		catch (Exception e) {
			// exceptions are ignored
		}
	}

	/**
	 * Set the Hashtable of all attribute/value pairs included in this item's definition
	 * 
	 * @param attrNameValuePairs
	 */
	public void setAttrNameValuePairs(Hashtable attrNameValuePairs) {
		this.attrNameValuePairs = attrNameValuePairs;
	}

	/**
	 * Get flag indicating whether this object has saved searches.
	 * 
	 * @return hasSavedSearches
	 */
	public boolean getHasSavedSearches() {
		return this.hasSavedSearches;
	}

	/**
	 * Set flag indicating whether this object has saved searches.
	 * 
	 * @param hasSavedSearches
	 */
	public void setHasSavedSearches(boolean hasSavedSearches) {
		this.hasSavedSearches = hasSavedSearches;
	}

	/**
	 * Get flag indicating whether version control is done by the application or by the library server.
	 * 
	 * @return versionDefByApp
	 */
	public boolean getVersionDefByApp() {
		return this.versionDefByApp;
	}

	/**
	 * Set flag indicating whether version control is done by the application or by the library server.
	 * 
	 * @param versionDefByApp
	 */
	public void setVersionDefByApp(boolean versionDefByApp) {
		this.versionDefByApp = versionDefByApp;
	}

	/**
	 * Set the attribute definitions.
	 * 
	 * @param attrDefs
	 */
	public void setAttrDefs(Enumeration attrDefs) {
		this.attrDefs = attrDefs;
	}

	/**
	 * Get the item type name.
	 * 
	 * @return item Type Name
	 */
	public String getItemTypeName() {
		return itemTypeName;
	}

	/**
	 * Set the item type name.
	 * 
	 * @param foldername
	 */
	public void setItemTypeName(String foldername) {
		this.itemTypeName = foldername;
	}

	/**
	 * Get the item type description.
	 * 
	 * @return
	 */
	public String getItemTypeDescription() {
		return itemTypeDescription;
	}

	/**
	 * Set the item type description.
	 * 
	 * @param foldername
	 */
	public void setItemTypeDescription(String foldername) {
		this.itemTypeDescription = foldername;
	}

	/**
	 * Get the item name.
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getItemName() throws Exception {
		String itemName = item.getName();
		// If Item Name is ICMROOTFOLDER, return a localized root name
		if (itemName.equals("ICMROOTFOLDER")) {
			itemName = messageResources.getMessage(getLocale(), "folder.root.name");
		}
		else if (itemName.equals("ICMSYSDEFAULTFOLDER")) {
			itemName = messageResources.getMessage(getLocale(), "folder.sysdefault.name");
		}
		return itemName;
	}

	public DKSequentialCollection getAttrColl() {
		return attrColl;
	}

	public void setAttrColl(DKSequentialCollection attrColl) {
		this.attrColl = attrColl;
	}

	public RepositoryConfig getRepositoryConfig() {
		return repositoryConfig;
	}

	public void setRepositoryConfig(RepositoryConfig repositoryConfig) {
		this.repositoryConfig = repositoryConfig;
	}

	/**
	 * Convert the mediator to a JSON object.
	 * 
	 * @return
	 */
	@Override
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";//$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		JSONObject jsonObject = super.toJSONObject();
		try {
			// add the template, label and description
			jsonObject.put("template", getItemTypeName());//$NON-NLS-1$
			jsonObject.put("template_label", getItemTypeDescription());//$NON-NLS-1$
			jsonObject.put("template_desc", getItemTypeDescription());//$NON-NLS-1$

			// add the lock details for the document, if any
			jsonObject.put("locked", item.isCheckedOut());//$NON-NLS-1$
			jsonObject.put("lockedUser", item.getCheckedOutUserid());//$NON-NLS-1$

			// does this item have a hold?
			boolean hasHold = item.hasHold();
			jsonObject.put("hasHold", hasHold); //$NON-NLS-1$

			// add whether the version control is done by the application
			jsonObject.put("isVersionControlByApp", item.getVersionControlByApp()); //$NON-NLS-1$
			jsonObject.put("isFirstPartVersionControlByApp", item.getFirstPartVersionControlByApp()); //$NON-NLS-1$

			//add the mimetype
			jsonObject.put("mimetype", mimeType);//$NON-NLS-1$
			// A null mimeType, such as for a folder, reports no contentSize. The synthetic
			// template types from setItem also contain "/", so those items still report contentSize.
			if (mimeType != null && mimeType.contains("/")) {
				jsonObject.put("contentSize", contentSize);//$NON-NLS-1$
			}
			jsonObject.put("dataObject", item.isNoContentItem());//$NON-NLS-1$

			// add bookmarks indication
			jsonObject.put("hasBookmarks", item.hasBookmarks()); //$NON-NLS-1$

			// add versionControl property
			jsonObject.put("versionControl", item.getVersionControl() != 0);

			// add filename property
			int contentCount = item.getContentCount();
			if (contentCount > 0) {
				// The filename comes from the base content part, and the repository config for
				// this request decides whether the part file name is used.
				CMObject content = item.getContent(item.getBaseContentPartNumber());
				CMGetDocumentAction action = new CMGetDocumentAction();
				RepositoryConfig config = GlobalConfigHelper.getConfigInterface(this.request).getRepositoryConfig(
						this.request);
				action.usePartFileName = config.isUsePartFileName();
				String filename = action.getFileName(this.request, this.item, content, contentCount, 0, 0);
				if (filename != null && filename.length() > 0) {
					jsonObject.put("filename", filename);
				}
			}

			// Errors recorded so far, including any from the superclass, cut the output short. In
			// that case the result has the basic item flags and filename, but no system properties
			// and no criteria.
			if (getErrors().size() > 0) {
				// Short-circuit
				Logger.logExit(this, methodName, request);
				return jsonObject;
			}

			// add the system properties
			setSystemProperties(jsonObject, item);

			// add the attributes
			jsonObject = convertAttrCollectionToJSON(jsonObject, getAttrColl(), null, true);

			//add Reference Attributes
			if (referenceAttributes != null) {
				Logger.logDebug(this, methodName, request, "Reference Attributes of '" + getItemTypeName() + "':"); //$NON-NLS-1$

				//Build reference Attributes from referenceAttributes dkCollection
				dkIterator iter = referenceAttributes.createIterator();
				if (iter != null) {
					while (iter.more()) {
						DKComponentTypeAttrGroupDefICM attrGroup = (DKComponentTypeAttrGroupDefICM) iter.next();

						// Build the search criteria for the reference attributes search
						JSONObject jsonCriteria = new JSONObject();
						jsonCriteria.put("name", attrGroup.getName());
						Logger.logDebug(this, methodName, request, "attrName: " + attrGroup.getName()); //$NON-NLS-1$

						jsonCriteria.put("dataType", "xs:reference");
						JSONUtils.put(jsonCriteria, "required", false);
						JSONUtils.put(jsonCriteria, "fixedValue", false);
						JSONUtils.put(jsonCriteria, "ascending", false);
						jsonCriteria.put("label", attrGroup.getName());
						jsonCriteria.put("label2", attrGroup.getName());
						putValueArrayInJSONObject(jsonCriteria, "validValues", new String[0]);

						// Reference attribute values are looked up by the attribute group name
						// alone and cast to String. Without stored pairs, the value is an empty
						// string.
						if (attrNameValuePairs == null) {
							jsonCriteria.put("values", "");
						}
						else {
							String val = (String) attrNameValuePairs.get(attrGroup.getName());
							jsonCriteria.put("values", val);
						}

						JSONUtils.accumulate(jsonObject, "criterias", jsonCriteria);
					}
				}
			}

			// add ContentElementsPresent criteria
			int contPartCount = item.getContentCount();
			if (contPartCount > 0) {
				// Parts are read by index 0 to count-1, so the list keeps part order. One entry
				// per part, duplicates included.
				String[] mimetypes = new String[contPartCount];
				for (int i = 0; i < contPartCount; ++i) {
					CMObject partn = item.getContent(i);
					mimetypes[i] = partn.getMimeType();
				}

				JSONObject jsonCriteria = new JSONObject();
				jsonCriteria.put("name", "ContentElementsPresent");
				Logger.logDebug(this, methodName, request, "attrName: ContentElementsPresent"); //$NON-NLS-1$

				jsonCriteria.put("dataType", "xs:string");
				JSONUtils.put(jsonCriteria, "required", false);
				JSONUtils.put(jsonCriteria, "fixedValue", false);
				JSONUtils.put(jsonCriteria, "ascending", false);
				jsonCriteria.put("label", "ContentElementsPresent");
				putValueArrayInJSONObject(jsonCriteria, "validValues", new String[0]);
				putValueArrayInJSONObject(jsonCriteria, "values", mimetypes);
				jsonCriteria.put("cardinality", "LIST");

				JSONUtils.accumulate(jsonObject, "criterias", jsonCriteria);
			}

			//build subentity properties
			Logger.logDebug(this, methodName, request, "Sub Entities of '" + getItemTypeName() + "':"); //$NON-NLS-1$

			// Child components must have been set before this runs. The setter already removed
			// private components.
			dkIterator iter = getChildComponents().createIterator();
			while (iter.more()) {
				DKComponentTypeDefICM compType = (DKComponentTypeDefICM) iter.next();
				Logger.logDebug(this, methodName, request, "     - " + compType.getName() + ":  " //$NON-NLS-1$
						+ compType.getDescription());

				// Build JSON object of query criteria for this sub entity
				JSONObject childComp = new JSONObject();
				childComp.put("template_name", compType.getName()); //$NON-NLS-1$
				childComp.put("template_label", compType.getDescription());//$NON-NLS-1$
				childComp.put("template_desc", compType.getDescription());//$NON-NLS-1$

				JSONUtils.put(childComp, "parm_minCardinality", compType.getCardinalityMin());
				JSONUtils.put(childComp, "parm_maxCardinality", compType.getCardinalityMax());

				// Build subentity attributes
				DKSequentialCollection childCompAttrColl = (DKSequentialCollection) compType.listAllAttributes();
				convertAttrCollectionToJSON(childComp, childCompAttrColl, compType.getName(), false);

				//Build reference Attributes from referenceAttributes dkCollection
				dkCollection referenceAttributes = compType.listAttrGroups(99);
				dkIterator refIter = referenceAttributes.createIterator();
				if (refIter != null) {
					while (refIter.more()) {
						DKComponentTypeAttrGroupDefICM attrGroup = (DKComponentTypeAttrGroupDefICM) refIter.next();

						// Build the search criteria for the reference attributes search
						JSONObject jsonCriteria = new JSONObject();
						jsonCriteria.put("name", attrGroup.getName());
						Logger.logDebug(this, methodName, request, "referenceAttrName: " + attrGroup.getName()); //$NON-NLS-1$

						jsonCriteria.put("dataType", "xs:reference");
						JSONUtils.put(jsonCriteria, "required", false);
						JSONUtils.put(jsonCriteria, "fixedValue", false);
						JSONUtils.put(jsonCriteria, "ascending", false);
						jsonCriteria.put("label", attrGroup.getName());
						jsonCriteria.put("label2", attrGroup.getName());

						// existing values of the reference attribute, if any
						String key = compType.getName() + "@$" + attrGroup.getName();
						Object[] childCompRefAttrValues = null;
						if (attrNameValuePairs != null && attrNameValuePairs.containsKey(key)) {
							childCompRefAttrValues = (Object[]) attrNameValuePairs.get(key);
						}
						if (childCompRefAttrValues == null) {
							childCompRefAttrValues = new Object[0];
						}

						// The existing values are written as validValues, not as values. A missing
						// key gives an empty array.
						putValueArrayInJSONObject(jsonCriteria, "validValues", childCompRefAttrValues);

						JSONUtils.accumulate(childComp, "criterias", jsonCriteria);
					}
				}

				JSONUtils.accumulate(jsonObject, "parm_childcomponents", childComp);
			}
		}
		catch (DKException e) {
			Logger.logError(this, methodName, request, e);
			addError("error.exception.general", CMUtil.getUserFriendlyDkErrorMessage(e, getMessageResources()));//$NON-NLS-1$
		}
		catch (Throwable t) {
			Logger.logError(this, methodName, request, t);
			addError("error.exception.general", t.getLocalizedMessage());//$NON-NLS-1$
		}
		Logger.logExit(this, methodName, request);
		return jsonObject;
	}

	public JSONObject convertAttrCollectionToJSON(JSONObject jsonObject,
			DKSequentialCollection attributeCollection, String childCompName, boolean includeName)
			throws DKException, Exception {
		final String methodName = "convertAttrCollectionToJSON";//$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		JSONObject jsonCriteria = null;
		// add the attributes for the search
		dkIterator iter = attributeCollection.createIterator();
		while (iter.more()) {
			DKAttrDefICM attr = (DKAttrDefICM) iter.next();

			// Only these attribute type codes become criteria. Every other type is skipped without
			// output.
			if (attr.getType() == 4 || attr.getType() == 3
					|| attr.getType() == 10 || attr.getType() == 5
					|| attr.getType() == 6 || attr.getType() == 7
					|| attr.getType() == 9
					|| attr.getType() == 8
					|| attr.getType() == 2
					|| attr.getType() == 1) {
				// A fresh object is made for every listed type, even if it turns out not
				// queryable. The closing debug log shows the last one made, whether or not it was
				// added.
				jsonCriteria = new JSONObject();
				if (attr.isQueryable()) {
					String attrName = attr.getName();
					jsonCriteria.put("name", attrName);
					Logger.logDebug(this, methodName, request, "attrName: " + attrName); //$NON-NLS-1$
					String type = CMUtil.getCriteriaType(attr);
					Logger.logDebug(this, methodName, request, "type: " + type); //$NON-NLS-1$
					jsonCriteria.put("dataType", type);

					JSONUtils.put(jsonCriteria, "required", !attr.isNullable());
					JSONUtils.put(jsonCriteria, "readOnly", !attr.isWriteable());
					Logger.logDebug(this, methodName, request, "is required: " + !attr.isNullable()); //$NON-NLS-1$
					JSONUtils.put(jsonCriteria, "fixedValue", false);
					JSONUtils.put(jsonCriteria, "ascending", false);

					String attrDisplayName = CMUtil.getDisplayName(attr,
							this.repositoryConfig.getIncludeAttrGroupInAttrDisplayName());
					jsonCriteria.put("label", attrDisplayName);
					jsonCriteria.put("label2", attrDisplayName);
					Logger.logDebug(this, methodName, request, "display label: " + attrDisplayName); //$NON-NLS-1$

					// add format information
					String format = CMUtil.getFormat(attr, request);
					if (format != null) {
						jsonCriteria.put("format", format);
					}

					jsonCriteria.put("minValue", CMUtil.getMin(attr));
					Logger.logDebug(this, methodName, request, "attr.getMin(): " + CMUtil.getMin(attr)); //$NON-NLS-1$

					jsonCriteria.put("maxValue", CMUtil.getMax(attr));
					Logger.logDebug(this, methodName, request, "attr.getMax(): " + CMUtil.getMax(attr)); //$NON-NLS-1$

					// set the size
					int maxEntrySize = attr.getSize();
					// type 6 gets room for two extra characters
					if (attr.getType() == 6) {
						// Type 6 gets two extra characters of room; for example, a size of 10
						// gives a maxEntry of 12. maxEntry is omitted when the result is 0.
						maxEntrySize++;
						maxEntrySize++;
					}
					if (maxEntrySize != 0) {
						JSONUtils.put(jsonCriteria, "maxEntry", maxEntrySize);
						Logger.logDebug(this, methodName, request, "attr.getSize(): " + //$NON-NLS-1$
								maxEntrySize);
					}

					// type 1 uses its scale as the minimum entry size
					int minEntrySize = 0;
					if (attr.getType() == 1) {
						// Only type 1 takes its scale as minEntry. All other types send 0.
						minEntrySize = attr.getScale();
					}
					JSONUtils.put(jsonCriteria, "minEntry", minEntrySize);
					Logger.logDebug(this, methodName, request,
							"minEntry = attr.getScale(): " + minEntrySize); //$NON-NLS-1$

					// set the valid values
					Object[] validValues = CMUtil.getValidValues(this.request, attr, getForeignKeys(), jsonObject);
					Logger.logDebug(this, methodName, request, //$NON-NLS-1$
							"validValues: " + Arrays.asList(validValues).toString()); //$NON-NLS-1$
					putValueArrayInJSONObject(jsonCriteria, "validValues", validValues);

					Logger.logDebug(this, methodName, request, "locale: " + getLocale()); //$NON-NLS-1$
					String[] operators = getOperatorSymbols(attr, getMessageResources(), getLocale());
					Logger.logDebug(this, methodName, request, "operators: " + Arrays.asList(operators).toString()); //$NON-NLS-1$
					// The first operator in the list becomes the default operator, so the order in
					// getOperatorSymbols decides it. That list always has at least two entries, so
					// operators[0] exists.
					putValueArrayInJSONObject(jsonCriteria, "availableOperators", operators);
					// set the default operator
					jsonCriteria.put("defaultOperator", operators[0]);

					//add any existing values
					if (attrNameValuePairs == null) {
						Logger.logDebug(this, methodName, request,
								"Adding default values: " + attr.getDefaultValue()); //$NON-NLS-1$
						// With no stored pairs at all, the attribute's own default value is shown.
						jsonCriteria.put("values", attr.getDefaultValue());
					}
					else if (childCompName != null) {
						Logger.logDebug(this, methodName, request, "Adding Attribute Values - " + //$NON-NLS-1$
								"attribName: " + childCompName + "@$" + attr.getName()); //$NON-NLS-1$
						Object childCompAttrValues = attrNameValuePairs.get(childCompName + "@$" + attr.getName());
						// For child component attributes, the stored Object[] from key
						// "component@$attribute" replaces the validValues set above. The values
						// key is not written.
						putValueArrayInJSONObject(jsonCriteria, "validValues", (Object[]) childCompAttrValues);
					}
					else {
						Logger.logDebug(
								this,
								methodName,
								request,
								"Adding Attribute Values - " + "attribName: " + attr.getName() + " Value: " //$NON-NLS-1$
										+ attrNameValuePairs.get(attr.getName()));
						// Top-level attributes are looked up by their plain name. A missing name
						// puts null.
						Object val = attrNameValuePairs.get(attr.getName());
						jsonCriteria.put("values", val);
					}

					// add this search parameter object
					JSONUtils.accumulate(jsonObject, "criterias", jsonCriteria);

					// clear out object
					attr = null;
				}
			}
		}

		if (includeName) {
			// add the name criterion
			JSONObject jsonCriteriaName = new JSONObject();
			jsonCriteriaName.put("name", "{NAME}");
			String nameDisplayName = messageResources.getMessage(getLocale(), "name");
			jsonCriteriaName.put("label", nameDisplayName);
			// The name criterion is added after all attributes and needs item to be set.
			jsonCriteriaName.put("values", getItemName());
			JSONUtils.accumulate(jsonObject, "criterias", jsonCriteriaName);
		}

		// set the time zone time on all date attributes of type timestamp
		DateUtil.populateTimeZoneOffsetsToItemAttributesJson((JSONArray) jsonObject.get("criterias"),
				request);

		Logger.logDebug(this, methodName, request, "Returning JSON: " + (jsonCriteria != null? jsonCriteria.toString():""));
		Logger.logExit(this, methodName, request);

		return jsonObject;
	}

	/**
	 * Get the valid operators for the attribute.
	 * 
	 * @param attr
	 * @param messageResources
	 * @param locale
	 * @return
	 */
	public String[] getOperatorSymbols(DKAttrDefICM attr, MessageResources messageResources, Locale locale) {
		final String methodName = "getOperatorSymbols";//$NON-NLS-1$

		// The largest list, from the default branch with CONTAINS and null checks, has 13 entries,
		// so it fits in this capacity.
		ArrayList arrayListReturn = new ArrayList(15);

		// add the text contains operator if applicable
		if (attr.isTextSearchable()) {
			// When the attribute is text searchable, CONTAINS goes first and so becomes the
			// default operator.
			arrayListReturn.add("CONTAINS");
		}

		// select default operands from specific type
		switch (attr.getType()) {

		case 1:
		case 2:
			// add equals and not equals
			arrayListReturn.add("EQUAL");
			arrayListReturn.add("NOTEQUAL");
			// add LIKE and NOT LIKE
			arrayListReturn.add("LIKE");
			arrayListReturn.add("NOTLIKE");
			// add is null and is not null if applicable
			if (attr.isNullable()) {
				arrayListReturn.add("NULL");
				arrayListReturn.add("NOTNULL");
			}
			// add less than, less or equal, greater than, greater or equal, between and not between.
			arrayListReturn.add("LESS");
			arrayListReturn.add("LESSOREQUAL");
			arrayListReturn.add("GREATER");
			arrayListReturn.add("GREATEROREQUAL");
			arrayListReturn.add("BETWEEN");
			arrayListReturn.add("NOTBETWEEN");
			break;

		case 7:
		case 8:
		case 9:
			// add equals and not equals
			arrayListReturn.add("EQUAL");
			arrayListReturn.add("NOTEQUAL");
			// add is null and is not null if applicable
			if (attr.isNullable()) {
				arrayListReturn.add("NULL");
				arrayListReturn.add("NOTNULL");
			}
			// add less than, less or equal, greater than, greater or equal, between and not between.
			arrayListReturn.add("LESS");
			arrayListReturn.add("LESSOREQUAL");
			arrayListReturn.add("GREATER");
			arrayListReturn.add("GREATEROREQUAL");
			arrayListReturn.add("BETWEEN");
			arrayListReturn.add("NOTBETWEEN");
			break;

		case 19:
			// add LIKE and NOT LIKE
			arrayListReturn.add("LIKE");
			arrayListReturn.add("NOTLIKE");
			// add is null and is not null if applicable
			if (attr.isNullable()) {
				arrayListReturn.add("NULL");
				arrayListReturn.add("NOTNULL");
			}
			break;

		default:
			// add equals and not equals
			arrayListReturn.add("EQUAL");
			arrayListReturn.add("NOTEQUAL");
			// IN and NOT IN are offered only for types that reach the default branch.
			arrayListReturn.add("IN");
			arrayListReturn.add("NOTIN");
			// add is null and is not null if applicable
			if (attr.isNullable()) {
				arrayListReturn.add("NULL");
				arrayListReturn.add("NOTNULL");
			}
			// add less than, less or equal, greater than, greater or equal, between and not between.
			arrayListReturn.add("LESS");
			arrayListReturn.add("LESSOREQUAL");
			arrayListReturn.add("GREATER");
			arrayListReturn.add("GREATEROREQUAL");
			arrayListReturn.add("BETWEEN");
			arrayListReturn.add("NOTBETWEEN");
			break;
		}

		return (String[]) arrayListReturn.toArray(new String[0]);
	}

	/**
	 * Get query operator from display value
	 * 
	 * @param value
	 * @param messageResources
	 * @param locale
	 * @return
	 */
	private static String getOperatorFromDisplayValue(String value, MessageResources messageResources, Locale locale) {
		// Names are matched without regard to case. Any name not listed returns null.
		String op = null;

		if (value.equalsIgnoreCase("EQUAL")) {
			op = "=";
		}
		else if (value.equalsIgnoreCase("NOTEQUAL")) {
			op = "!=";
		}
		else if (value.equalsIgnoreCase("LIKE")) {
			op = "LIKE";
		}
		else if (value.equalsIgnoreCase("NOTLIKE")) {
			op = "NOT LIKE";
		}
		else if (value.equalsIgnoreCase("NOTIN")) {
			op = "NOT IN";
		}
		else if (value.equalsIgnoreCase("NULL")) {
			op = "IS NULL";
		}
		else if (value.equalsIgnoreCase("NOTNULL")) {
			op = "IS NOT NULL";
		}
		else if (value.equalsIgnoreCase("CONTAINS")) {
			op = "contains-text-basic";
		}
		else if (value.equalsIgnoreCase("IN")) {
			op = "IN";
		}
		else if (value.equalsIgnoreCase("LESS")) {
			op = "<";
		}
		else if (value.equalsIgnoreCase("LESSOREQUAL")) {
			op = "<=";
		}
		else if (value.equalsIgnoreCase("GREATEROREQUAL")) {
			op = ">=";
		}
		else if (value.equalsIgnoreCase("GREATER")) {
			op = ">";
		}
		else if (value.equalsIgnoreCase("BETWEEN")) {
			op = "BETWEEN";
		}
		else if (value.equalsIgnoreCase("NOTBETWEEN")) {
			op = "NOT BETWEEN";
		}
		return op;
	}

	/**
	 * Get the Query criteria.
	 * 
	 * @param request
	 * @param searchTemplate
	 * @param queryService
	 * @param messageResources
	 * @param locale
	 * @return
	 * @throws IOException
	 */
	public static CMQueryService.QueryCriterion[] getQueryCriteria(HttpServletRequest request, SearchTemplate searchTemplate,
			CMQueryService queryService, MessageResources messageResources, Locale locale) throws IOException {
		final String methodName = "getFromJSONString";//$NON-NLS-1$
		Logger.logEntry(CMItemMediator.class, methodName, request);

		List<SearchCriteria> list = searchTemplate.getSearchCriteria();
		Iterator<SearchCriteria> i = list.iterator();
		// The array is sized for every entry, but only SearchCriterion entries fill it, in order.
		// Slots for other kinds of entries stay null at the end.
		CMQueryService.QueryCriterion[] retCrit = new CMQueryService.QueryCriterion[list.size()];
		int count = 0;

		while (i.hasNext()) {
			SearchCriteria criteriaEntry = i.next();

			if (criteriaEntry instanceof SearchCriterion) {
				SearchCriterion criterion = (SearchCriterion) criteriaEntry;

				String criteriaName = criterion.getName();
				Logger.logDebug(CMItemMediator.class, methodName, request, "criteriaName : " + criteriaName); //$NON-NLS-1$

				String displayOperator = criterion.getOperator();
				String queryOperator = getOperatorFromDisplayValue(displayOperator, messageResources, locale);
				Logger.logDebug(CMItemMediator.class, methodName, request, "displayOperator : " + displayOperator); //$NON-NLS-1$
				Logger.logDebug(CMItemMediator.class, methodName, request, "queryOperator : " + queryOperator); //$NON-NLS-1$

				String[] values = criterion.getValues();
				for (int j = 0; j < values.length; j++) {
					String value = replaceWildCardChars(values[j], queryOperator);
					// The converted value is written back into the array returned by getValues.
					values[j] = value;
					Logger.logDebug(CMItemMediator.class, methodName, request, "value " + j + " = " + value); //$NON-NLS-1$
				}

				retCrit[count++] = queryService.new QueryCriterion(criteriaName, queryOperator, values);
			}
		}

		Logger.logExit(CMItemMediator.class, methodName, request);

		return retCrit;
	}

	/*
	 * Substitute user wildcard characters (? and *) with SQL wildcards if needed
	 */
	private static String replaceWildCardChars(String value, String operator) {
		if (operator.equalsIgnoreCase("LIKE")
				|| operator.equalsIgnoreCase("NOT LIKE")) {
			// Only for LIKE and NOT LIKE: "a*b?" becomes "a%b_". All other characters pass through
			// unchanged.
			value = value.replace('*', '%');
			value = value.replace('?', '_');
		}
		return value;
	}

	/**
	 * Set the system properties into the JSON object
	 * 
	 * @param jsonObject
	 * @param item
	 */
	private void setSystemProperties(JSONObject jsonObject, CMItem item) {
		final String methodName = "setSystemProperties";//$NON-NLS-1$
		Logger.logEntry(CMItemMediator.class, methodName, request);

		String[] configuredSystemProperties = null;
		// Item type 2 uses the configured folder properties. Every other type uses the document
		// properties.
		if (item.getItemType() == 2) {
			configuredSystemProperties = repositoryConfig.getFolderSystemProperties();
		}
		else {
			configuredSystemProperties = repositoryConfig.getDocumentSystemProperties();
		}

		if (configuredSystemProperties != null) {
			for (String prop : configuredSystemProperties) {
				if (!CMUtil.isSystemProperty(prop)) {
					// Prevent a non-system property from being passed on
					Logger.logDebug(this, methodName, request, "Skipping non-system property: " + prop);
					continue;
				}
				// Enum.valueOf throws for a name that is not a SystemAttribute constant, which is
				// why non-system names are filtered out first.
				CMSearchConstants.SystemAttribute sa = CMSearchConstants.SystemAttribute.valueOf(prop);
				JSONObject json = CMUtil.getJSONSystemAttrDef(request, sa, true);
				switch (sa) {
					case icn_sys_version:
						json.put("values", item.getVersion());
						break;
					case createdTimestamp:
						json.put("values", "" + DateUtil.getISODateString(item.getCreateTimestamp(), true));
						break;
					case createdBy:
						json.put("values", item.getCreateUserid());
						break;
					case modifiedTimestamp:
						json.put("values", "" + DateUtil.getISODateString(item.getLastChangedTimestamp(), true));
						break;
					case modifiedBy:
						json.put("values", item.getLastChangedUserid());
						break;
					case idValue:
					case itemID:
						json.put("values", item.getPidString());
						break;
					case aclName:
						json.put("values", item.getAclName());
						break;
					case semanticType:
						json.put("values", item.getSemanticType());
						break;
					case mimeType:
						// Only real mime types containing "/" are shown. A null mime type gives an
						// empty value.
						json.put("values", this.mimeType != null && this.mimeType.contains("/") ? this.mimeType : "");
						break;
					case contentSize:
						// A size of 0 or less is shown as an empty value.
						json.put("values", this.contentSize > 0 ? Long.toString(this.contentSize) : "");
						break;
					// Configured properties with no case here are still added, but without values.
					default:
						break;
				}
				JSONUtils.accumulate(jsonObject, "systemProperties", json);
			}
			// Time zone offsets are applied after all properties have been accumulated.
			DateUtil.populateTimeZoneOffsetsToItemAttributesJson((JSONArray) jsonObject.get("systemProperties"),
					request);
			if (Logger.isDebugLogged()) {
				Logger.logDebug(this, methodName, request, "jsonObject: " + //$NON-NLS-1$
						jsonObject.toString());
			}
			Logger.logExit(CMItemMediator.class, methodName, request);
		}
	}

	/**
	 * Get Library Server Locale.
	 * 
	 * @return
	 */
	public Locale getLibraryServerLocale() {
		return libraryServerLocale;
	}

	/**
	 * Set the Library Server Locale.
	 * 
	 * @param libraryServerLocale
	 */
	public void setLibraryServerLocale(Locale libraryServerLocale) {
		this.libraryServerLocale = libraryServerLocale;
	}

	/**
	 * Get the date formats.
	 * 
	 * @return
	 */
	public WCDateFormat getDateFormats() {
		return wcDateFormats;
	}

	/**
	 * Set the date formats.
	 * 
	 * @param wcDateFormats
	 */
	public void setDateFormats(WCDateFormat wcDateFormats) {
		// This setter changes the date formats for this instance only.
		this.wcDateFormats = wcDateFormats;
	}

	/**
	 * Get the item type.
	 * 
	 * @return
	 */
	public DKComponentTypeDefICM getItemType() {
		return itemType;
	}

	/**
	 * Set the item type.
	 * 
	 * @param itemType
	 */
	public void setItemType(DKComponentTypeDefICM itemType) {
		this.itemType = itemType;
	}

	/**
	 * Get flag indicating whether field hover help should be shown.
	 * 
	 * @return showFieldHoverHelp
	 */
	public boolean getShowFieldHoverHelp() {
		return showFieldHoverHelp;
	}

	/**
	 * Set flag indicating whether field hover help should be shown.
	 * 
	 * @param showFieldHoverHelp
	 */
	public void setShowFieldHoverHelp(boolean showFieldHoverHelp) {
		this.showFieldHoverHelp = showFieldHoverHelp;
	}

	/**
	 * Set Reference attribute collection
	 * 
	 * @param referenceAttributes
	 */
	public void setReferenceAttributes(dkCollection referenceAttributes) {
		this.referenceAttributes = referenceAttributes;
	}

	/**
	 * Get the child components for this item.
	 * 
	 * @return the child components
	 */
	public DKSequentialCollection getChildComponents() {
		return this.childComponents;
	}

	/**
	 * Set child components for this item, without the private ones.
	 * 
	 * @param subEntities
	 */
	public void setChildComponents(DKSequentialCollection subEntities) {
		// Private child components are removed on the way in, so getChildComponents never returns
		// them.
		this.childComponents = CMBaseUtil.filterPrivateChildComponents(subEntities);
	}

	/**
	 * Get foreign keys.
	 * @return
	 */
	public DKSequentialCollection getForeignKeys() {
		return foreignKeys;
	}

	/**
	 * Set foreign keys.
	 * @param foreignKeys
	 */
	public void setForeignKeys(DKSequentialCollection foreignKeys) {
		this.foreignKeys = foreignKeys;
	}
}
