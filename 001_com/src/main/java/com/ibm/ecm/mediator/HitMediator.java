package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.json.JSONResultSetRow;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/*
* Abstract base class for mediators that describe a single result item (hit)
*/
public abstract class HitMediator extends BaseMediator {

	// privileges
	public static final long PRIV_EDITPROPERTIES = 0x1; // edit properties

	/**
	 * Each PRIV_ constant is a single distinct bit, so any set of privileges ORs into one long
	 * without overlap. getPrivileges writes these values into the "privileges" field, so
	 * renumbering one changes the emitted mask.
	 */
	public static final long PRIV_EDITDOC = 0x2; // edit doc

	public static final long PRIV_VIEWNOTES = 0x4; // view notes

	public static final long PRIV_ADDDOC = 0x8; // add doc / folder

	public static final long PRIV_ADDITEM = 0x10; // add item

	public static final long PRIV_EMAILDOC = 0x20; // email doc

	public static final long PRIV_EXPORT = 0x40; // export

	public static final long PRIV_ADD_TO_FOLDER = 0x80; // add doc to folder

	public static final long PRIV_REMOVE_FROM_FOLDER = 0x100; // remove doc from folder

	public static final long PRIV_ADD_LINK = 0x200; // add link

	public static final long PRIV_REMOVE_LINK = 0x400; // remove link

	public static final long PRIV_DELEGATE = 0x800; // delegate

	public static final long PRIV_ADDNOTES = 0x1000; // add notes

	public static final long PRIV_PRINTNOTES = 0x2000; // print notes

	public static final long PRIV_PRINTDOC = 0x4000; // print doc

	public static final long PRIV_CHECKINOUTDOC = 0x8000; // check in/out doc

	public static final long PRIV_CHECKINDOC = 0x10000; // check in doc

	public static final long PRIV_CHECKOUTDOC = 0x20000; // check out doc

	public static final long PRIV_CANCELCHECKOUTDOC = 0x40000; // cancel check out doc

	public static final long PRIV_VIEWANNOTATIONS = 0x80000; // view annotations

	public static final long PRIV_EDITANNOTATIONS = 0x100000; // edit annotations

	public static final long PRIV_VIEWDOC = 0x200000; // view doc

	public static final long PRIV_DELETE = 0x400000; // delete

	public static final long PRIV_STARTWORKFLOW = 0x800000; // start workflow

	public static final long PRIV_HOLD = 0x1000000; // put on hold

	public static final long PRIV_MOVE_TO_FOLDER = 0x2000000; // move to
																// folder

	public static final long PRIV_CHANGE_CLASS = 0x4000000; // change class

	public static final long PRIV_MAJOR_VERSION = 0x8000000; // change to a 
																// major version

	public static final long PRIV_MINOR_VERSION = 0x10000000; // change to a 
																// minor version

	public static final long PRIV_DECLARE = 0x20000000; // declare as record

	public static final long PRIV_MODIFYNOTES = 0x40000000; // modify notes

	public static final long PRIV_MODIFYPERMISSIONS = 0x80000000L; // modify 
																	// permissions

	private DesktopConfig desktopConfig = null;

	/**
	 * Constructor.
	 * 
	 * @param request
	 * @param messageResources
	 * @param locale
	 */
	public HitMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	@Override
	public JSONObject toJSONObject() {

		final String methodName = "toJSONObject";

		Logger.logEntry(HitMediator.this, methodName, request);

		// The row is created before the try so that a result object is returned even when filling
		// fails.
		JSONObject jsonObject = new JSONResultSetRow();

		// A failure is logged and recorded with addError instead of being thrown. Keys that
		// fillJSONObject had already put stay in the returned object, so a caller may get
		// attributes without privileges, id or name.
		try{
			// getItemName runs here, for the log message, before fillJSONObject. An exception from
			// it reaches the catch while the row is still empty.
			Logger.logDebug(HitMediator.this, methodName, request, "hit: " + getItemName());
			fillJSONObject(jsonObject);
		}
		catch(Exception e){
			Logger.logError(HitMediator.this, methodName, request, e);
			addError("error.exception.general", e.getMessage());
		}
		
		Logger.logExit(HitMediator.this, methodName, request);
		return jsonObject;
	}

	/**
	 * Populates the time zones to the JSON which is fetched from the Hit
	 * attributes.
	 * 
	 * @param attributes
	 *            The JSON object whose key values are the attributes of the Hit
	 */
	protected void populateTimeZoneOffsets(JSONObject attributes) {
		DateUtil.populateTimeZoneOffsetsToHitAttributesJson(attributes.values(), request, false);
	}

	/**
	 * Fills the JSON object with item attributes (if any).
	 * 
	 * @param jsonObject
	 * @throws Exception
	 */
	public final void fillJSONObject(JSONObject jsonObject) throws Exception {

		// build the attributes
		JSONObject attributes = buildAttributes();
		// Keys are put in the order the abstract methods run: buildAttributes,
		// getKeepAttributeNames, the can* checks, getItemId, then getItemName.
		jsonObject.put("attributes", attributes);
		
		// optional keep attribute names in order
		JSONArray keepAttributeNames = getKeepAttributeNames();
		// With the default null from getKeepAttributeNames, the key is left out entirely rather
		// than written as null.
		if (keepAttributeNames != null) {
			jsonObject.put("keepAttributeNames", keepAttributeNames);
		}
		
		// privileges
		jsonObject.put("privileges", getPrivileges());
		// id
		jsonObject.put("id", getItemId());
		// name
		jsonObject.put("name", getItemName());

	}

	/**
	 * Returns the item's id.
	 * 
	 * @return item's id
	 * @throws Exception
	 */
	public abstract String getItemId() throws Exception;

	/**
	 * Returns the item's name
	 * 
	 * @return item's name
	 * @throws Exception
	 */
	public abstract String getItemName() throws Exception;

	/**
	 * Builds the attributes for this item. The attribute key is an id
	 * representing the item attribute. The value is an array containing the
	 * following: (index) meaning 0 value 1 (optional) layout 2 (optional) display name.
	 * 
	 * @return attributes
	 * @throws Exception
	 */
	public abstract JSONObject buildAttributes() throws Exception;

	/**
	 * Returns attribute names to keep in order. Implementors override this
	 * method if attribute order must be kept
	 * 
	 * @return
	 */
	public JSONArray getKeepAttributeNames() {
		// Null means no order is required, and fillJSONObject then omits the keepAttributeNames
		// key.
		return null;
	}

	/**
	 * Convenience method for adding attributes.
	 * 
	 * @param attributesJSON
	 * @param id
	 * @param value
	 * @param layout
	 * @param displayName
	 */
	public final static void addAttribute(JSONObject attributesJSON, String id, String value, String layout, String displayName) {

		JSONArray attributeJSON = new JSONArray();

		attributeJSON.add(value);

		// The layout slot is also added when only displayName is given, so the display name always
		// sits at index 2. Example: value "v", layout null, displayName "Doc" gives ["v", null,
		// "Doc"]. Value "v" with layout "grid" gives ["v", "grid"], and value alone gives ["v"].
		if ((layout != null) || (displayName != null)) {
			attributeJSON.add(layout);
		}

		if (displayName != null) {
			attributeJSON.add(displayName);
		}

		// A second call with the same id replaces the earlier entry.
		attributesJSON.put(id, attributeJSON);
	}

	/**
	 * Convenience method for adding attributes.
	 * 
	 * @param attributesJSON
	 * @param id
	 * @param value
	 * @param layout
	 */
	public final static void addAttribute(JSONObject attributesJSON, String id, String value, String layout) {
		addAttribute(attributesJSON, id, value, layout, null);
	}

	/**
	 * Convenience method for adding attributes.
	 * 
	 * @param attributesJSON
	 * @param id
	 * @param value
	 */
	public final static void addAttribute(JSONObject attributesJSON, String id, String value) {
		addAttribute(attributesJSON, id, value, null, null);
	}

	/**
	 * Returns bitmask representing what actions can be performed on this item.
	 * 
	 * @return bitmask representing privileges.
	 * @throws Exception
	 */
	public final long getPrivileges() throws Exception {

		// The mask starts at 0, so an item for which every check returns false yields 0.
		long privileges = 0;

		// Each can* check runs once, in this order. The first one that throws aborts the whole
		// mask, and nothing partial is returned. The order does not change the result, since OR is
		// order-independent. Example: only canEditProperties and canViewDoc true gives 0x1 |
		// 0x200000 = 0x200001.
		if (canEditProperties()) {

			privileges = privileges | PRIV_EDITPROPERTIES;
		}

		if (canEditDoc()) {

			privileges = privileges | PRIV_EDITDOC;
		}

		if (canViewNotes()) {

			privileges = privileges | PRIV_VIEWNOTES;
		}

		if (canAddDoc()) {

			privileges = privileges | PRIV_ADDDOC;
		}

		if (canAddItem()) {

			privileges = privileges | PRIV_ADDITEM;
		}

		if (canEmailDoc()) {

			privileges = privileges | PRIV_EMAILDOC;
		}

		if (canExport()) {

			privileges = privileges | PRIV_EXPORT;
		}
		if (canAddToFolder()) {

			privileges = privileges | PRIV_ADD_TO_FOLDER;
		}

		if (canRemoveFromFolder()) {

			privileges = privileges | PRIV_REMOVE_FROM_FOLDER;
		}

		if (canAddLink()) {

			privileges = privileges | PRIV_ADD_LINK;
		}

		if (canRemoveLink()) {

			privileges = privileges | PRIV_REMOVE_LINK;
		}


		if (canAddNotes()) {

			privileges = privileges | PRIV_ADDNOTES;
		}

		if (canModifyNotes()) {

			privileges = privileges | PRIV_MODIFYNOTES;
		}

		if (canPrintNotes()) {

			privileges = privileges | PRIV_PRINTNOTES;
		}

		if (canPrintDoc()) {

			privileges = privileges | PRIV_PRINTDOC;
		}

		// The combined check-in/out bit is set independently of the separate check-in and
		// check-out bits below, so a subclass may report any mix of the three.
		if (canCheckInOutDoc()) {

			privileges = privileges | PRIV_CHECKINOUTDOC;
		}

		if (canCheckInDoc()) {

			privileges = privileges | PRIV_CHECKINDOC;
		}

		if (canCheckOutDoc()) {

			privileges = privileges | PRIV_CHECKOUTDOC;
		}

		if (canCancelCheckOutDoc()) {

			privileges = privileges | PRIV_CANCELCHECKOUTDOC;
		}

		if (canViewAnnotations()) {

			privileges = privileges | PRIV_VIEWANNOTATIONS;
		}

		if (canEditAnnotations()) {

			privileges = privileges | PRIV_EDITANNOTATIONS;
		}

		if (canViewDoc()) {

			privileges = privileges | PRIV_VIEWDOC;
		}

		if (canDelete()) {

			privileges = privileges | PRIV_DELETE;
		}

		if (canStartWorkflow()) {

			privileges = privileges | PRIV_STARTWORKFLOW;
		}

		if (canHold()) {

			privileges = privileges | PRIV_HOLD;
		}

		if (canMoveToFolder()) {

			privileges = privileges | PRIV_MOVE_TO_FOLDER;
		}

		if (canChangeClass()) {

			privileges = privileges | PRIV_CHANGE_CLASS;
		}

		if (canMajorVersion()) {

			privileges = privileges | PRIV_MAJOR_VERSION;
		}

		if (canMinorVersion()) {

			privileges = privileges | PRIV_MINOR_VERSION;
		}

		if (canDeclare()) {

			privileges = privileges | PRIV_DECLARE;
		}

		if (canModifyPermissions()) {

			privileges = privileges | PRIV_MODIFYPERMISSIONS;
		}

		if (canDelegate()) {

			privileges = privileges | PRIV_DELEGATE;
		}

		return privileges;
	}

	/**
	 * Returns true if the item properties can be edited.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canEditProperties() throws Exception;

	/**
	 * Returns true if the doc can be edited.
	 * 
	 * @return return true/false
	 * @throws Exception
	 */
	public abstract boolean canEditDoc() throws Exception;

	/**
	 * Returns true if the notes can be viewed.
	 * 
	 * @return return true/false
	 * @throws Exception
	 */
	public abstract boolean canViewNotes() throws Exception;

	/**
	 * Returns true if a root document/(sub)folder can be added to this item.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canAddDoc() throws Exception;

	/**
	 * Returns true if a subitem can be added to the item.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canAddItem() throws Exception;

	/**
	 * Returns true if the doc can be emailed.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canEmailDoc() throws Exception;

	public abstract boolean canExport() throws Exception;

	/**
	 * Returns true if the doc can be added to a repository folder. (This folder may be the user's personal folder)
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canAddToFolder() throws Exception;

	/**
	 * Returns true if the doc can be removed from a repository folder. (This folder may be the user's personal folder)
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canRemoveFromFolder() throws Exception;

	/**
	 * Returns true if a link can be added to this item.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canAddLink() throws Exception;

	/**
	 * Returns true if a link can be removed from this item.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canRemoveLink() throws Exception;

	/**
	 * Returns true if this user is allowed to add notes.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canAddNotes() throws Exception;

	/**
	 * Returns true if this user is allowed to modify his own notes.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canModifyNotes() throws Exception;

	/**
	 * Returns true if the notes can be printed.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canPrintNotes() throws Exception;

	/**
	 * Returns true if the doc can be printed.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canPrintDoc() throws Exception;

	/**
	 * Returns true if the doc can be checked out/in.
	 * 
	 * @return return true/false
	 * @throws Exception
	 */
	public abstract boolean canCheckInOutDoc() throws Exception;

	/**
	 * Returns true if the doc can be explicitly checked in.
	 * 
	 * @return return true/false
	 * @throws Exception
	 */
	public abstract boolean canCheckInDoc() throws Exception;

	/**
	 * Returns true if the doc can be explicitly checked out.
	 * 
	 * @return return true/false
	 * @throws Exception
	 */
	public abstract boolean canCheckOutDoc() throws Exception;

	/**
	 * Returns true if the doc can be cancel checked out.
	 * 
	 * @return return true/false
	 * @throws Exception
	 */
	public abstract boolean canCancelCheckOutDoc() throws Exception;

	/**
	 * Returns true if the annotations can be viewed.
	 * 
	 * @return return true/false
	 * @throws Exception
	 */
	public abstract boolean canViewAnnotations() throws Exception;

	/**
	 * Returns true if the annotations can be modified.
	 * 
	 * @return return true/false
	 * @throws Exception
	 */
	public abstract boolean canEditAnnotations() throws Exception;

	/**
	 * Returns true if the doc can be viewed.
	 * 
	 * @return return true/false
	 * @throws Exception
	 */
	public abstract boolean canViewDoc() throws Exception;

	/**
	 * Returns true if the item can be deleted.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canDelete() throws Exception;

	/**
	 * Returns true if the item can be sent to workflow.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canStartWorkflow() throws Exception;

	/**
	 * Returns true if privilege "hold" is supported for this item.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canHold() throws Exception;

	/**
	 * Returns true if item can be moved to a folder.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canMoveToFolder() throws Exception;

	/**
	 * Returns true if a change class privilege is applicable.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canChangeClass() throws Exception;

	/**
	 * Returns true if a change to a major version privilege is applicable.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canMajorVersion() throws Exception;

	/**
	 * Returns true if a change to a minor version privilege is applicable.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canMinorVersion() throws Exception;

	/**
	 * Returns true if a declare as a record privilege is applicable.
	 * 
	 * @return true/false
	 * @throws Exception
	 */
	public abstract boolean canDeclare() throws Exception;

	public abstract boolean canModifyPermissions() throws Exception;

	/**
	 * Unlike the other checks this one is not abstract. It defaults to false, so subclasses need
	 * not implement it, and unless one overrides it the PRIV_DELEGATE bit stays clear.
	 */
	protected boolean canDelegate() throws Exception {
		return false;
	}

	/**
	 * @return the desktopConfig
	 */
	public DesktopConfig getDesktopConfig() {
		// Null until setDesktopConfig is called, since nothing in this class sets it otherwise.
		return desktopConfig;
	}

	/**
	 * @param desktopConfig
	 *            the desktopConfig to set
	 */
	public void setDesktopConfig(DesktopConfig desktopConfig) {
		this.desktopConfig = desktopConfig;
	}
}
