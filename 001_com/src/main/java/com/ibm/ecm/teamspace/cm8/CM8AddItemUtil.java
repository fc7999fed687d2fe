/*
 * Builds Content Manager data objects from browser input and writes them to the repository.
 * createFolder creates an item, lets setItemTypeAttributes fill its attributes and child-component
 * rows from JSON, and then adds it. createTeamspace fills an item from a map plus one child
 * carrying JSON text and hands it back unsaved. Every attribute value passes through
 * setCriteriaValue, which turns epoch-millisecond input into repository date text for three
 * attribute type codes, and then through getAttributeValue, which builds the typed object. The
 * part-content helpers attach an upload stream to a part, and all methods share the request,
 * datastore and date formats given at construction.
 */
package com.ibm.ecm.teamspace.cm8;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.MimeType;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKChildCollection;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKDate;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKFolder;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKLobICM;
import com.ibm.mm.sdk.common.DKMimeTypeDefICM;
import com.ibm.mm.sdk.common.DKMimeTypeMgmtICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKParts;
import com.ibm.mm.sdk.common.DKPid;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKTime;
import com.ibm.mm.sdk.common.DKTimestamp;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkAttrDef;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastoreExt;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Each instance is bound to the request, datastore connection and client date formats passed to
 * its constructor, so it logs against, and reads default date formats from, the request it was
 * built with.
 */
public class CM8AddItemUtil {

	/**
	 * Returned by getDateFormats; setCriteriaValue asks it for the format matching the attribute
	 * type, and a non-null format there is what turns on the conversion of epoch-millisecond input
	 * into repository format.
	 */
	private WCDateFormat wcDateFormats;
	protected BaseUtil utils = new BaseUtil();
	/**
	 * Used for logging and for the repository default date formats; setPartContent,
	 * setResourcePartContent, addItemToFolder and getMimeTypeDef take a request parameter of the
	 * same name, which shadows this field inside them.
	 */
	protected HttpServletRequest request;
	/**
	 * Every create, retrieve, check-out, check-in and update in the instance methods goes through
	 * this datastore; the static retrieveDDO uses the datastore of the connection it is given
	 * instead.
	 */
	private DKDatastoreICM dsICM;

	/**
	 * Stores the three references as given without checking them; a null datastore surfaces only
	 * as a NullPointerException at the first datastore call.
	 */
	public CM8AddItemUtil(HttpServletRequest request, DKDatastoreICM dsICM,
			WCDateFormat wcDateFormats) {
		this.wcDateFormats = wcDateFormats;
		this.request = request;
		this.dsICM = dsICM;
	}

	/**
	 * Attributes are set on the in-memory item before addObject runs, so if setItemTypeAttributes
	 * throws, nothing is written. Each failure, checked or not, is logged and rethrown wrapped in
	 * a RuntimeException, so callers need no throws clause but must expect an unchecked failure.
	 */
	public void createFolder(String itemType, JSONArray criteriasJsonArray,
			JSONArray childCompValuesJsonArray) {

		String methodName = "createFolder";

		try {
			DKDDO icmddo = (DKDDO) dsICM.createDDO(itemType, 2);

			setItemTypeAttributes(itemType, criteriasJsonArray,
					childCompValuesJsonArray, icmddo);

			// Both catch blocks log the error and rethrow it unchecked, so the caller sees that
			// the folder was not created.
			dsICM.addObject(icmddo, 0);

		} catch (DKException e) {
			Logger.logError(this, methodName, request, e);
			throw new RuntimeException(e);

		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the item for a PID string with base attributes loaded and outbound links turned off,
	 * or null when the string is not a valid PID or the retrieve fails; callers must check for
	 * null.
	 */
	public static DKDDO retrieveDDO(String id, HttpServletRequest request,
			CMConnection connection) {
		String methodName = "validateItemId";
		Logger.logEntry(CM8AddItemUtil.class, methodName, request);
		DKDDO icmddo = null;
		try {
			Logger.logDebug(CM8AddItemUtil.class, methodName, request,
					"id= " + id);
			icmddo = null;
			// first assume id is a PID
			icmddo = (DKDDO) connection.getDatastore().createDDOFromPID(id);
			dkDatastoreExt dsExt = (dkDatastoreExt) connection.getDatastore()
					.getExtension("DATASTORE_EXTENSION");
			DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
					.createInstance(connection.getDatastore());
			dkRetrieveOptions.linksOutbound(false);
			dkRetrieveOptions.baseAttributes(true);
			DKPidICM pid = (DKPidICM) icmddo.getPidObject();
			// A PID carrying version "0" is rewritten to version "1" and the retrieve is asked for
			// the latest version; any other version number is used as given with that option left
			// off.
			if (pid.getVersionNumber().equals("0")) {
				pid.setVersionNumber("1");
				dkRetrieveOptions.functionVersionLatest(true);
			}

			icmddo.retrieve(dkRetrieveOptions.dkNVPair());

		} catch (Exception e) {
			// Any failure, from a malformed id to a missing item, is logged only at debug level
			// and turned into a null result rather than an exception.
			Logger.logDebug(CM8AddItemUtil.class, methodName, request,
					"item not valid id= " + id);
			icmddo = null;
		}
		return icmddo;
	}

	/**
	 * Unlike createFolder, nothing is written to the repository: the item is built in memory and
	 * returned, or null is returned after any exception is logged.
	 */
	public DKDDO createTeamspace(String entityName, String childName,
			Hashtable valuesMap, DKDDO parent, String json, String jsonPropName) {

		String methodName = "createTeamspace";

		try {
			DKDDO icmddo = (DKDDO) dsICM.createDDO(entityName, 2);
			DKComponentTypeDefICM entityDef = (DKComponentTypeDefICM) dsICM
					.datastoreDef().retrieveEntity(entityName);
			// Keys are taken in hashtable order; a key that is not a direct attribute of the
			// entity is skipped without error, and no attribute-group lookup is tried here. Values
			// must be Strings, since any other type fails the cast and ends in the null result.
			Enumeration enumerator = valuesMap.keys();
			while (enumerator.hasMoreElements()) {
				String criteriaName = (String) enumerator.nextElement();
				String criteriaValue = (String) valuesMap.get(criteriaName);

				short attrType = 0;

				Object dataObj = null;
				dkAttrDef attrDef = (dkAttrDef) entityDef.getAttr(criteriaName);

				if (attrDef != null) {
					attrType = attrDef.getType();

					Logger.logDebug(this, methodName, request,
							"attribute type = " + attrType);

					// An empty value converts to null and is then not set, so this method leaves
					// that attribute untouched.
					dataObj = setCriteriaValue(criteriaValue, attrType);

					short dataId = icmddo.dataId(criteriaName);
					if (dataObj != null) {
						icmddo.setData(dataId, dataObj);
					}
				}
			}

			Logger.logDebug(this, methodName, request, "set child data" + json);

			DKChildCollection children = new DKChildCollection();
			DKDDO childItem = (DKDDO) dsICM.createChildDDO(entityName,
					childName);

			// Type code 19 skips the date conversion in setCriteriaValue and reaches the default
			// branch of getAttributeValue, so the JSON text is stored unchanged; an empty or null
			// json gives a null object for the child attribute.
			Object obj = setCriteriaValue(json, (short) 19);
			childItem.setData(childItem.dataId("ATTR", jsonPropName), obj);
			children.addElement(childItem);

			// The collection holds exactly one child item and is set as the data of that child
			// component.
			icmddo.setData(icmddo.dataId("CHILD", childName), children);

			// The parent is attached only as an in-memory property named PARENT_FOLDER; no folder
			// link is made here.
			icmddo.addProperty("PARENT_FOLDER", parent);

			return icmddo;
		} catch (DKException e) {
			Logger.logError(this, methodName, request, e);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}
		return null;
	}

	/**
	 * Runs in two passes over one item: top-level criteria first, each looked up as an entity
	 * attribute and, failing that, as a dotted attribute-group name; then each child component,
	 * whose rows become child items. Exceptions are not caught here, so a malformed JSON entry or
	 * a failed conversion aborts the whole call.
	 */
	public void setItemTypeAttributes(String entityName,
			JSONArray criteriasJsonArray, JSONArray childCompValuesJsonArray,
			DKDDO icmddo) throws Exception {

		String methodName = "setItemTypeAttributes";
		Logger.logEntry(this, methodName, request);

		DKComponentTypeDefICM entityDef = (DKComponentTypeDefICM) dsICM
				.datastoreDef().retrieveEntity(entityName);

		JSONObject criteria = null;
		Logger.logDebug(this, methodName, request, "criteriasJsonArray.length()"
				+ criteriasJsonArray.size());
		Logger.logDebug(this, methodName, request,
				"adding the attribute values for the newly created item");
		for (int iCriteriaCounter = 0; iCriteriaCounter < criteriasJsonArray
				.size(); iCriteriaCounter++) {
			criteria = (JSONObject) criteriasJsonArray.get(iCriteriaCounter);
			// Each criteria object must have a "name"; a missing one raises a NullPointerException
			// that ends the method.
			String criteriaName = criteria.get("name").toString();
			// get criteria value without trimming
			String criteriaValue = CMUtil.getCriteriaValue(criteria);

			Logger.logDebug(this, methodName, request, "update Item: attrName="
					+ criteriaName + " attrValue=" + criteriaValue);

			short attrType = 0;

			Object dataObj = null;
			dkAttrDef attrDef = (dkAttrDef) entityDef.getAttr(criteriaName);

			if (attrDef != null) {
				attrType = attrDef.getType();

				Logger.logDebug(this, methodName, request,
						"attribute type = " + attrType);

				// Top-level values are not trimmed, so a value of only spaces reaches the
				// conversion; for the numeric type codes that throws a NumberFormatException out
				// of this method.
				dataObj = setCriteriaValue(criteriaValue, attrType);
				short dataId = icmddo.dataId(criteriaName);
				if (dataObj != null) {
					icmddo.setData(dataId, dataObj);
				}
			} else {
				// try attribute groups
				int index = criteriaName.indexOf('.');
				// Only a dotted name is tried as an attribute group; an undotted name that is not
				// an entity attribute is ignored. For "Addr.City" the group is "Addr", and each
				// group attribute's name is compared with the whole string "Addr.City", which is
				// also the name passed to dataId.
				if (index != -1) {
					String attrGroupName = criteriaName.substring(0, index);

					Logger.logInfo(this, methodName, request, "     - "
							+ attrGroupName);
					DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM
							.datastoreDef();

					DKAttrGroupDefICM attrGroupDef = dsDefICM
							.retrieveAttrGroup(attrGroupName);
					DKSequentialCollection attrs = (DKSequentialCollection) attrGroupDef
							.listAttrs();
					dkIterator iter = attrs.createIterator();
					// The loop does not stop at a match, so every attribute of the group is logged
					// at info level.
					while (iter.more()) {
						DKAttrDefICM attr = (DKAttrDefICM) iter.next();
						Logger.logInfo(
								this,
								methodName,
								request,
								"     - Name: " + attr.getName()
										+ ",  Display name:"
										+ CMUtil.getDisplayName(attr, true));

						if (attr.getName().equals(criteriaName)) {
							attrType = attr.getType();
							Logger.logDebug(this, methodName, request,
									"attribute type = " + attrType);

							dataObj = setCriteriaValue(criteriaValue, attrType);

							short dataId = icmddo.dataId(attr.getName());
							if (dataObj != null) {
								icmddo.setData(dataId, dataObj);
							}
						}
					}

				}
			}
		}
		// The child definitions come from this retrieval of the entity; the resulting subEntities
		// are searched once per child component by getSubEntity, and dsDefICM is reused for child
		// attribute-group lookups.
		DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
		DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM
				.retrieveEntity(entityName);

		// get the sub entities -- the child components
		dkCollection subEntities = itemType.listSubEntities(111);
		// loop through the sub entities
		Logger.logDebug(this, methodName, request, "There are  - "
				+ childCompValuesJsonArray.size() + " child components");

		// Each entry gives a component "name" and a "values" array of rows, and each row has its
		// own "values" array of criteria, so one row maps to one child item.
		for (int iChildCompCounter = 0; iChildCompCounter < childCompValuesJsonArray
				.size(); iChildCompCounter++) {
			JSONObject childComponent = (JSONObject) childCompValuesJsonArray
					.get(iChildCompCounter);
			String childCompName = childComponent.get("name").toString();
			JSONArray childCompCriteriasJsonArray = (JSONArray) childComponent
					.get("values");

			Logger.logDebug(this, methodName, request, "There are  - "
					+ childCompCriteriasJsonArray.size() + " instances for - "
					+ childCompName);

			DKComponentTypeDefICM selectedSubEntity = getSubEntity(subEntities,
					childCompName);

			DKDDO childItem = null;
			JSONObject childJSON = null;

			// check if all values are null
			boolean allValuesAreNull = true;

			// loop through each instance
			DKChildCollection children = new DKChildCollection();

			for (int iRowCounter = 0; iRowCounter < childCompCriteriasJsonArray
					.size(); iRowCounter++) {

				// The flag is reset per row; a row is kept only when at least one of its values is
				// non-empty after trimming. Example: a row with values "" and "   " sets nothing
				// and is dropped.
				allValuesAreNull = true;
				// for each instance create a child item and set the attributes
				childJSON = (JSONObject) childCompCriteriasJsonArray
						.get(iRowCounter);

				// A child item is created for every row, including rows later dropped by the empty
				// check.
				childItem = (DKDDO) dsICM.createChildDDO(entityName,
						childCompName);

				JSONArray valuesJsonArray = (JSONArray) childJSON
						.get("values");

				for (int iValueCounter = 0; iValueCounter < valuesJsonArray
						.size(); iValueCounter++) {
					criteria = (JSONObject) valuesJsonArray.get(iValueCounter);
					// The child criteria name must begin with the component name plus one
					// separator character; for component "Addr", "Addr.Street" becomes "Street". A
					// name shorter than that prefix throws StringIndexOutOfBoundsException.
					String criteriaName = criteria.get("name").toString();
					// child name + "." + criteriaName
					criteriaName = criteriaName.substring(childCompName
							.length() + 1);
					// get criteria value and trim the value
					String criteriaValue = CMUtil.getCriteriaValue(criteria);
					// Child values are trimmed, unlike top-level ones, so a whitespace-only value
					// counts as empty here.
					criteriaValue = criteriaValue.trim();

					Logger.logDebug(this, methodName, request, "ADD Item: "
							+ "attrName=" + criteriaName + " attrValue="
							+ criteriaValue + " attrValueLength="
							+ criteriaValue.length());

					if (criteriaValue != null && criteriaValue.length() > 0) {
						allValuesAreNull = false;
						// selectedSubEntity must be non-null here, which holds as long as the
						// entity has at least one sub-entity.
						dkAttrDef attrDef = selectedSubEntity
								.getAttr(criteriaName);

						Logger.logDebug(this, methodName, request, "attrDef ="
								+ attrDef);

						short attrType = 0;
						Object dataObj = null;
						if (attrDef != null) {
							attrType = attrDef.getType();

							Logger.logDebug(this, methodName, request,
									"child attribute type = " + attrType);

							dataObj = setCriteriaValue(criteriaValue.trim(),
									attrType);

							if (dataObj != null) {
								childItem.setData(
										childItem.dataId("ATTR", criteriaName),
										dataObj);
							}
						} else {
							// The remainder after the component prefix is handled like a top-level
							// name: for "Grp.X" the group "Grp" is searched and each attribute
							// name is compared with "Grp.X", the same string used for the child's
							// dataId.
							int index = criteriaName.indexOf('.');
							if (index != -1) {
								String attrGroupName = criteriaName.substring(
										0, index);

								Logger.logInfo(this, methodName, request,
										"     - " + attrGroupName);

								DKAttrGroupDefICM attrGroupDef = dsDefICM
										.retrieveAttrGroup(attrGroupName);
								DKSequentialCollection attrs = (DKSequentialCollection) attrGroupDef
										.listAttrs();
								dkIterator iter = attrs.createIterator();
								while (iter.more()) {
									DKAttrDefICM attr = (DKAttrDefICM) iter
											.next();

									Logger.logInfo(
											this,
											methodName,
											request,
											"     - Name: "
													+ attr.getName()
													+ ",  Display name:"
													+ CMUtil.getDisplayName(
															attr, true));

									if (attr.getName().equals(criteriaName)) {
										attrType = attr.getType();

										Logger.logDebug(this, methodName,
												request,
												"attribute type = " + attrType);
										dataObj = setCriteriaValue(
												criteriaValue, attrType);
										if (dataObj != null) {
											childItem
													.setData(childItem
															.dataId("ATTR",
																	criteriaName),
															dataObj);
										}
									}
								}
							}
						}
					}
				}
				if (!allValuesAreNull) {
					children.addElement(childItem);
				}
			}
			// The collection is set even when no row was kept, so a listed component whose rows
			// are all empty ends with an empty child collection.
			icmddo.setData(icmddo.dataId("CHILD", childCompName), children);
		}
		Logger.logExit(this, methodName, request);

	}

	/**
	 * Matches case-insensitively and stops at the first hit. When nothing matches, the variable
	 * still holds the last entity visited, so that entity is returned; an empty collection gives
	 * null. Example: entities "Addr" and "Phone" with name "addr" give Addr, with name "Email"
	 * give Phone.
	 */
	private DKComponentTypeDefICM getSubEntity(dkCollection subEntities,
			String childCompName) throws DKUsageError {
		dkIterator entityIterator;
		DKComponentTypeDefICM selectedSubEntity = null;
		entityIterator = subEntities.createIterator();
		while (entityIterator.more()) {
			selectedSubEntity = (DKComponentTypeDefICM) entityIterator.next();
			if (selectedSubEntity.getName().equalsIgnoreCase(childCompName)) {
				break;
			}
		}
		return selectedSubEntity;
	}

	/**
	 * Sets the criteria value.
	 * 
	 * @param criteriaValue
	 *            the criteria value
	 * @param attrType
	 *            the attr type
	 * 
	 * @return the attribute data object
	 */
	private Object setCriteriaValue(String criteriaValue, short attrType)
			throws Exception {
		// change the format of any timestamp, date, or time attributes to the
		// format cm 8 expects.
		SimpleDateFormat dfClient = null;
		SimpleDateFormat dfRepo = null;

		// Codes 7, 8 and 9 choose the date, time and timestamp formats respectively, from both the
		// client formats and the repository defaults for the request; every other code, 18, 19 and
		// 25 included, leaves dfClient null so the value passes through unconverted.
		switch (attrType) {
		case 7:
			dfClient = (SimpleDateFormat) getDateFormats().getDateFormat();
			dfRepo = (SimpleDateFormat) WCDateFormat.getDefaultDateFormats(
					request).getDateFormat();
			break;

		case 8:
			dfClient = (SimpleDateFormat) getDateFormats().getTimeFormat();
			dfRepo = (SimpleDateFormat) WCDateFormat.getDefaultDateFormats(
					request).getTimeFormat();
			break;

		case 9:
			dfClient = (SimpleDateFormat) getDateFormats()
					.getTimestampFormat();
			dfRepo = (SimpleDateFormat) WCDateFormat.getDefaultDateFormats(
					request).getTimestampFormat();
			break;

		case 18:
		case 19:
		case 25:
			dfClient = null;
			break;

		default:
			dfClient = null;
			break;
		}

		// The client format is only checked for null; the value itself is read as epoch
		// milliseconds by new Long, so it must be a plain decimal integer such as "86400000",
		// which becomes a Date rendered in the repository format before getAttributeValue parses
		// it. Any other text, including one with surrounding spaces, throws NumberFormatException
		// to the caller.
		if (dfClient != null && criteriaValue != null
				&& criteriaValue.trim().length() > 0) {
			Date tempDate = new Date(new Long(criteriaValue).longValue());
			criteriaValue = dfRepo.format(tempDate);
		}

		// A null or empty value yields null here, which every caller treats as "do not set".
		Object dataObj = getAttributeValue(attrType, criteriaValue);
		return dataObj;
	}

	/**
	 * Validate item type attributes.
	 * 
	 * @param dsDefICM
	 *            the datastore definition
	 * @param entityName
	 *            the entity name
	 * @param criteriasJsonArray
	 *            the criteria json array
	 * 
	 * @return true, if successful
	 * 
	 * @throws Exception
	 *             the exception
	 */
	private boolean validateItemTypeAttributes(DKDatastoreDefICM dsDefICM,
			String entityName, JSONArray criteriasJsonArray) throws Exception {

		String methodName = "validateItemTypeAttributes";
		Logger.logEntry(this, methodName, request);

		JSONObject criteria = null;
		// Starts true and is cleared when any criterion resolves to an attribute of type 18, 19 or
		// 25, or when anything inside the try fails; the entity lookup just below sits outside the
		// try, so its exceptions propagate instead.
		boolean returnValue = true;
		DKComponentTypeDefICM entityDef = (DKComponentTypeDefICM) dsDefICM
				.retrieveEntity(entityName);
		try {
			Logger.logDebug(this, methodName, request,
					"criteriasJsonArray.length()"
							+ criteriasJsonArray.size());

			for (int iCriteriaCounter = 0; iCriteriaCounter < criteriasJsonArray
					.size(); iCriteriaCounter++) {
				criteria = (JSONObject) criteriasJsonArray.get(iCriteriaCounter);
				String criteriaName = criteria.get("name").toString();
				short attrType = 0;

				dkAttrDef attrDef = (dkAttrDef) entityDef.getAttr(criteriaName);

				if (attrDef != null) {
					attrType = attrDef.getType();

					Logger.logDebug(this, methodName, request,
							"attribute type = " + attrType);
					int attrTypeInt = attrType;
					Logger.logDebug(this, methodName, request,
							"attribute type Int= " + attrTypeInt);
					if (attrType == 19
							|| attrType == 18
							|| attrType == 25) {
						returnValue = false;

					}
				} else {
					// try attribute groups
					int index = criteriaName.indexOf('.');
					if (index != -1) {
						String attrGroupName = criteriaName
								.substring(0, index);
						// Only the part after the first dot is compared here: for "Grp.Attr" the
						// attributes of group "Grp" are matched against "Attr", whereas
						// setItemTypeAttributes compares the whole dotted name.
						String attrName = criteriaName.substring(index + 1);

						DKAttrGroupDefICM attrGroupDef = dsDefICM
								.retrieveAttrGroup(attrGroupName);
						DKSequentialCollection attrs = (DKSequentialCollection) attrGroupDef
								.listAttrs();
						dkIterator iter = attrs.createIterator();
						while (iter.more()) {
							DKAttrDefICM attr = (DKAttrDefICM) iter.next();
							if (attrName.equals(attr.getName())) {
								Logger.logInfo(
										this,
										methodName,
										request,
										"     - Name: " + attr.getName()
												+ ",  Display name:"
												+ CMUtil.getDisplayName(attr,
														true));

								attrType = attr.getType();
								Logger.logDebug(this, methodName, request,
										"attribute type = " + attrType);

								switch (attrType) {
								case 18:
								case 19:
								case 25:
									returnValue = false;
									break;
								}
							}
						}

					}
				}
			}

		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);

			returnValue = false;

		}

		Logger.logExit(this, methodName, request);
		return returnValue;
	}

	/**
	 * Gets the attribute value.
	 * 
	 * @param attrType
	 *            the attr type
	 * @param criteriaValue
	 *            the criteria value
	 * 
	 * @return the attribute value
	 */
	private Object getAttributeValue(short attrType, String criteriaValue) {

		String methodName = "getAttributeValue";

		Object dataObj = null;
		// A null or empty value gives null whatever the type. Non-empty text that does not fit a
		// numeric code, such as "abc" for code 4, throws NumberFormatException, which nothing here
		// catches.
		if (criteriaValue != null && criteriaValue.length() > 0) {
			switch (attrType) {
			case 0:
				dataObj = criteriaValue;
				break;
			case 1:
				dataObj = criteriaValue;
				break;

			case 3:
				dataObj = Short.valueOf(criteriaValue);
				break;

			case 4:
				dataObj = Integer.valueOf(criteriaValue);
				break;

			case 5:
				dataObj = Float.valueOf(criteriaValue);
				break;

			case 6:
				dataObj = new BigDecimal(criteriaValue);
				break;

			case 7:
				dataObj = (DKDate) DKDate.valueOf(criteriaValue);
				break;

			case 8:
				dataObj = (DKTime) DKTime.valueOf(criteriaValue);
				break;

			case 9:
				// A value containing a colon is parsed by java.sql.Timestamp.valueOf, which
				// expects yyyy-[m]m-[d]d hh:mm:ss[.f...], and then wrapped; any other text is left
				// to DKTimestamp.valueOf.
				if (criteriaValue.indexOf(':') != -1) {
					dataObj = new DKTimestamp(Timestamp.valueOf(criteriaValue));
				} else {
					dataObj = DKTimestamp.valueOf(criteriaValue);
				}
				break;

			case 10:
				dataObj = Double.valueOf(criteriaValue);
				break;

			case 11:
			case 18:
				Logger.logDebug(this, methodName, request,
						"type is byte array");
				// getBytes uses the platform default charset, so the stored bytes depend on the
				// JVM's encoding.
				byte[] bytes = criteriaValue.getBytes();
				dataObj = bytes;
				break;
			case 13:
				dataObj = Integer.valueOf(criteriaValue);
				break;

			// Code 1024 yields null, so attributes of that type are never set through these
			// helpers.
			case 1024:
				break;

			// Any code not listed, including 19 and 25, keeps the value as a String.
			default:
				Logger.logDebug(this, methodName, request,
						"Using default type");
				dataObj = criteriaValue;
				break;

			}

		}
		return dataObj;
	}

	/**
	 * Sets the part content. Content is taken from the uploaded FormFile if
	 * available, otherwise from the request stream.
	 * 
	 * @param request
	 *            the request
	 * @param icmddo
	 *            the icmddo
	 * @param entityName
	 *            the entity name
	 * @param form
	 *            the upload form
	 * 
	 * @throws Exception
	 *             the exception
	 */
	private void setPartContent(HttpServletRequest request, DKDDO icmddo,
			String entityName, ActionForm form) throws Exception {

		String methodName = "setPartContent";
		Logger.logEntry(this, methodName, request);

		DKParts partColl = null;
		// A data id of 0 means the item has no DKParts attribute yet; it is added with its type
		// property and an empty DKParts. An existing attribute whose value is null also gets a new
		// empty collection, so partColl is non-null below.
		short data_id = icmddo.dataId("ATTR", "DKParts");

		if (data_id == 0) {
			data_id = icmddo.addData("ATTR", "DKParts");
			icmddo.addDataProperty(data_id, "type",
					new Short((short) 1073));

			partColl = new DKParts();
			icmddo.setData(data_id, partColl);
		} else {
			partColl = (DKParts) icmddo.getData(data_id);
			if (partColl == null) {
				partColl = new DKParts();
				icmddo.setData(data_id, partColl);
			}
		}

		DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
		DKComponentTypeDefICM componentTypeDef = (DKComponentTypeDefICM) dsDefICM
				.retrieveEntity(entityName);
		DKItemTypeDefICM itemType = (DKItemTypeDefICM) dsDefICM
				.retrieveEntity(componentTypeDef.getItemTypeName());

		// ICMBASE is the fallback: it stays when the mime type is unknown to the repository or
		// when none of the preferred part types exist on the item type.
		String partType = "ICMBASE";
		String requestedPartType = request.getParameter("parm_part_type");
		Logger.logDebug(this, methodName, request,
				"part type of the new item is =" + requestedPartType);

		String partMimeType = (String) request.getAttribute("mimetype");
		Logger.logDebug(this, methodName, request,
				"part mime type of the new item is = " + partMimeType);

		MimeType mimetype = getMimeTypeDef(request, partMimeType);

		if (mimetype != null) {
			// The flag comes from the repository's definition of the mime type. Flag 1 prefers
			// ICMBASETEXT when the component is text searchable and the item type has it (the
			// inner break leaves the switch); flag 2 prefers ICMBASESTREAM. After that, and for
			// every other flag, the requested part type is used if the item type has it, else
			// ICMBASE. Example: flag 2, no ICMBASESTREAM, requested type present gives the
			// requested type.
			switch (mimetype.getMimetypeFlag()) {
			case 1:
				if (componentTypeDef.isTextSearchable()) {
					if (CMUtil.hasPartType(itemType, "ICMBASETEXT")) {
						partType = "ICMBASETEXT";
						break;
					}
				}
				if (CMUtil.hasPartType(itemType, requestedPartType)) {
					partType = requestedPartType;
				} else {
					if (CMUtil.hasPartType(itemType, "ICMBASE")) {
						partType = "ICMBASE";
					}
				}
				break;
			case 2:
				if (CMUtil.hasPartType(itemType, "ICMBASESTREAM")) {
					partType = "ICMBASESTREAM";
				} else if (CMUtil.hasPartType(itemType, requestedPartType)) {
					partType = requestedPartType;
				} else {
					if (CMUtil.hasPartType(itemType, "ICMBASE")) {
						partType = "ICMBASE";
					}
				}
				break;
			default:
				if (CMUtil.hasPartType(itemType, requestedPartType)) {
					partType = requestedPartType;
				} else {
					if (CMUtil.hasPartType(itemType, "ICMBASE")) {
						partType = "ICMBASE";
					}
				}
			}
		}

		String partFilePath = request.getParameter("parm_part_filename");
		String partFileName = Util.getFileNameFromPath(request, partFilePath);
		Logger.logDebug(this, methodName, request,
				"file name of the new item is =" + partFileName);

		// The part object is created under the chosen part type name, upper-cased.
		DKLobICM xdo = (DKLobICM) dsICM.createDDO(partType.toUpperCase(), 13);

		Logger.logDebug(this, methodName, request,
				"min cardinality is =" + componentTypeDef.getCardinalityMin());
		Logger.logDebug(this, methodName, request,
				"max cardinality is = " + componentTypeDef.getCardinalityMax());
		Logger.logDebug(this, methodName, request,
				"parts cardinality is = " + partColl.cardinality());

		// The new part is numbered one past the current count, so an item holding two parts gets
		// part 3; numbers stay consecutive only while existing parts are numbered 1 to n.
		xdo.setPartNumber(partColl.cardinality() + 1);
		partColl.addElement(xdo);

		//Content can be set using FormFile.getInputStream() if available.
		InputStream is;
		int contentLen;
		// An uploaded form file supplies both stream and size; otherwise the raw request body is
		// used with the request's content length, which the servlet API reports as -1 when
		// unknown.
		FormFile ff = getFormFile(form);
		if(ff != null) {
			is = ff.getInputStream();
			contentLen = ff.getFileSize();
		}
		else {
			is = request.getInputStream();
			contentLen = request.getContentLength();
		}
		setDataStream(xdo, is, contentLen);

		xdo.setMimeType(partMimeType);
		xdo.setOrgFileName(partFileName);

		// The part's PID is given the same primary id as the item it is being added to.
		DKPid ddopid = icmddo.getPidObject();
		String primaryId = ddopid.getPrimaryId();
		DKPid xdopid = xdo.getPidObject();
		xdopid.setPrimaryId(primaryId);
		xdo.setPidObject(xdopid);

		icmddo.setData(data_id, partColl);
		Logger.logDebug(this, methodName, request,
				"parts cardinality is = " + partColl.cardinality());

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Gets a FormFile from an ActionForm.
	 * FormFile stores part content if uploaded. 
	 * @param form
	 *            the upload form
	 * @return the uploaded file, or null if there is none
	 */
	private FormFile getFormFile(ActionForm form) {
		// The form must be a FileUploadActionForm, or the cast throws. When it has no upload file,
		// the first non-null file among the multipart handler's file elements is taken, in that
		// map's iteration order; if there is none, null is returned and callers read the request
		// stream instead.
		FormFile formFile = ((FileUploadActionForm) form).getUploadFile();
		
		if(formFile == null){
			// if the form file is uploaded from the client side then the multipart request handler holds it
		    Map fileElements = form.getMultipartRequestHandler().getFileElements();
		    Iterator it = fileElements.values().iterator();
		    while (it.hasNext()) {
				formFile = (FormFile)it.next();
		     if (formFile!=null){
				break;
			 }
		    }
		}
		return formFile;
	}
	
	/**
	 * A null part is ignored. The stream and its length are handed to the part as two name-value
	 * pairs, STREAM and LENGTH; the stream is neither read nor closed here.
	 */
	public void setDataStream(DKLobICM _xdoObj, InputStream data, long length)
			throws Exception {

		if (_xdoObj != null) {
			DKNVPair dknv[] = (new DKNVPair[2]);
			dknv[0] = new DKNVPair("STREAM", data);
			dknv[1] = new DKNVPair("LENGTH", new Long(length));
			_xdoObj.setAddLocation(dknv);
		}
	}

	/**
	 * Sets the content of a resource item.
	 * 
	 * @param request
	 *            the request
	 * @param xdo
	 *            the resource item
	 * @param dsICM
	 *            the datastore
	 * @param entityName
	 *            the entity name
	 * @param form
	 *            the upload form
	 * 
	 * @throws Exception
	 *             the exception
	 */
	private DKDDO setResourcePartContent(HttpServletRequest request,
			DKDDO xdo, DKDatastoreICM dsICM, String entityName,
			ActionForm form) throws Exception {

		String methodName = "setResourcePartContent";
		Logger.logEntry(this, methodName, request);

		// The requested part type is only logged: unlike setPartContent, this method keeps the
		// given object's own type and chooses nothing.
		String partType = request.getParameter("parm_part_type");
		Logger.logDebug(this, methodName, request,
				"part type of the new item is =" + partType);

		String partFilePath = request.getParameter("parm_part_filename");
		String partFileName = Util.getFileNameFromPath(request, partFilePath);
		Logger.logDebug(this, methodName, request,
				"file name of the new item is =" + partFileName);

		String partMimeType = (String) request.getAttribute("mimetype");
		Logger.logDebug(this, methodName, request,
				"part mime type of the new item is = " + partMimeType);

		// Only a DKLobICM receives the stream, mime type and file name; any other item passes
		// through untouched.
		if (xdo instanceof DKLobICM) {
			
			//Content can be set using FormFile.getInputStream() if available.
			InputStream is;
			int contentLen;
			FormFile ff = getFormFile(form);
			if(ff != null) {
				is = ff.getInputStream();
				contentLen = ff.getFileSize();
			}
			else {
				is = request.getInputStream();
				contentLen = request.getContentLength();
			}
			setDataStream((DKLobICM) xdo, is, contentLen);
			((DKLobICM) xdo).setMimeType(partMimeType);
			((DKLobICM) xdo).setOrgFileName(partFileName);
		}
		Logger.logExit(this, methodName, request);
		// The same object passed in is returned.
		return xdo;
	}

	/**
	 * Add item to folder.
	 * 
	 * @param folderDDO
	 *            the folder ddo
	 * @param ddoObj
	 *            the ddo obj
	 * @param request
	 *            the request
	 * 
	 * @throws DKException
	 *             the DK exception
	 * @throws DKUsageError
	 *             the DK usage error
	 * @throws Exception
	 *             the exception
	 */
	public void addItemToFolder(DKDDO folderDDO, DKDDO ddoObj,
			HttpServletRequest request) throws DKException, DKUsageError,
			Exception {
		String methodName = "addItemToFolder";
		Logger.logEntry(this, methodName, request);

		// The retrieval loads the folder's outbound DKFolder links, child data and check-out
		// details, so the member list can be extended and the check-out owner read from the same
		// object.
		short data_id = 0;
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
				.createInstance(dsICM);
		dkRetrieveOptions.linksOutbound(true);
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.childAttributes(true);
		dkRetrieveOptions.childListOneLevel(true);
		dkRetrieveOptions.linksTypeFilter("DKFolder");
		dkRetrieveOptions.basePropertyCheckedOutDetails(true);
		DKPidICM pid = (DKPidICM) folderDDO.getPidObject();
		// Same version rule as retrieveDDO: version "0" becomes "1" with the latest-version option
		// set.
		if (pid.getVersionNumber().equals("0")) {
			pid.setVersionNumber("1");
			dkRetrieveOptions.functionVersionLatest(true);
		}

		folderDDO.retrieve(dkRetrieveOptions.dkNVPair());

		data_id = folderDDO.dataId("ATTR", "DKFolder");
		Logger.logInfo(this, methodName, request, "data id = " + data_id);

		// A folder without a DKFolder attribute is left unchanged and the method returns without
		// updating anything.
		if (data_id != 0) {
			DKFolder f = null;
			f = (DKFolder) folderDDO.getData(data_id);

			// A null member list is replaced by a new one holding just this item; adding does not
			// check whether the item is already a member.
			if (f == null) {
				f = new DKFolder();
				f.addElement(ddoObj);
				folderDDO.setData(data_id, f);
			} else {
				f.addElement(ddoObj);
			}

			// If the property cannot be read, the error is logged and the folder is treated as not
			// checked out.
			String userid = null;
			try {
				userid = (String) folderDDO
						.getPropertyByName("Checked_Out_UserID");
			} catch (DKUsageError e) {
				Logger.logError(this, methodName, request, e);
			}

			// When some user already has the folder checked out, no check-out or check-in is done
			// here and the update is attempted as is; otherwise the method checks the folder out
			// itself.
			boolean wasCheckedOut = (userid != null);
			if (!wasCheckedOut) {
				dsICM.checkOut(folderDDO);
			}
			// The finally block checks the folder back in even when update throws, but only when
			// this method did the check-out, so a folder checked out beforehand stays checked out.
			try {
				folderDDO.update();
			} finally {
				if (!wasCheckedOut) {
					dsICM.checkIn(folderDDO);
				}
			}
		}

		Logger.logExit(this, methodName, request);

	}

	/**
	 * Gets the date format.
	 * 
	 * @return the date format
	 */
	public WCDateFormat getDateFormats() {
		return wcDateFormats;
	}

	/*
	 * returns all the mime type definitions configured in the repository.
	 */
	public MimeType[] getMimeTypeDefs() {

		String methodName = "getMimeTypeDefs";
		Logger.logEntry(this, methodName, request);

		MimeType[] mimeTypes = null;

		try {

			DKMimeTypeMgmtICM mime_mgmt = CMUtil.getMimeTypeMgmt(dsICM);
			dkCollection clo = mime_mgmt.listMimeTypes();
			// The array is sized from the collection first. If any step throws, an empty array
			// is returned instead.
			mimeTypes = new MimeType[clo.cardinality()];

			DKMimeTypeDefICM mimetypedef = null;
			dkIterator iterator = clo.createIterator();
			int i = 0;

			// Loop over datastore mimetypes collection,
			// and create WC mimetype objects as we go.
			while (iterator.more()) {

				mimetypedef = (DKMimeTypeDefICM) iterator.next();
				MimeType mimeType = new MimeType();

				mimeType.setName(mimetypedef.getName());
				mimeType.setDescription(mimetypedef.getDisplayName());
				mimeType.setType(mimetypedef.getMimeType());
				mimeType.setMimetypeFlag(mimetypedef.getMimeTypeFlag());

				// Split the DK String of suffixes
				// into a Javascript friendly string array
				String dkSuffixes = mimetypedef.getSuffixes();
				// Suffixes are split on single spaces, so "jpg jpeg" gives ["jpg","jpeg"], a null
				// string gives an empty array, and two consecutive spaces leave an empty element.
				String[] suffixes = null;
				if (dkSuffixes != null) {
					suffixes = dkSuffixes.split(" ");
				} else {
					suffixes = new String[0];
				}
				mimeType.setFileExtensions(suffixes);
				mimeTypes[i] = mimeType;
				i = i + 1;
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			mimeTypes = new MimeType[0];
		}

		Logger.logExit(this, methodName, request);
		return mimeTypes;
	}

	/**
	 * Here we use the file's mime type to look up the mime type definition in
	 * the content server.
	 */
	public MimeType getMimeTypeDef(HttpServletRequest request,
			String partMimeType) throws Exception {

		// The repository's full list is fetched on every call. The match is case-insensitive and
		// the first hit wins; a null partMimeType matches nothing, so null is returned and
		// setPartContent keeps ICMBASE.
		MimeType wcMimeType = null;
		MimeType[] mimeTypes = getMimeTypeDefs();

		for (int i = 0; i < mimeTypes.length; i++) {

			MimeType mimeType = mimeTypes[i];
			if (mimeType.getType().equalsIgnoreCase(partMimeType)) {
				wcMimeType = mimeType;
				break;
			}
		}

		return wcMimeType;
	}

	/**
	 * Gets the utils.
	 * 
	 * @return the utils
	 */
	public BaseUtil getUtils() {
		return utils;
	}

	/**
	 * Sets the utils.
	 * 
	 * @param utils
	 *            the new utils
	 */
	public void setUtils(BaseUtil utils) {
		this.utils = utils;
	}

	/**
	 * Test isResource.
	 * 
	 * @param ddo
	 *            the ddo
	 * 
	 * @return true, if is resource
	 * 
	 * @throws DKUsageError
	 *             the DK usage error
	 * @throws Exception
	 *             the exception
	 */
	private boolean isResource(DKDDO ddo) throws DKUsageError, Exception {
		boolean retval = false;

		if (ddo instanceof DKLobICM) {
			retval = true;
		} else {
			retval = false;
		}

		return retval;
	}

	/**
	 * Test isDocModel.
	 * 
	 * @param ddo
	 *            the ddo
	 * 
	 * @return true, if is doc model
	 * 
	 * @throws DKUsageError
	 *             the DK usage error
	 * @throws Exception
	 *             the exception
	 */
	private boolean isDocModel(DKDDO ddo) throws DKUsageError, Exception {
		boolean retval = false;

		// Use the presence of the DKParts attribute to discern
		// if this is a doc model item or not.
		short dataid = (short) ddo.dataId("ATTR", "DKParts");
		if (dataid == 0) {
			retval = false;
		} else {
			retval = true;
		}

		return retval;
	}

	/**
	 * Copies the stream.
	 * 
	 * @param inStream
	 *            the in stream
	 * @param outStream
	 *            the out stream
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private static void copyStream(InputStream inStream, OutputStream outStream)
			throws IOException {
		// Copies in 4 KB chunks until end of stream, then closes the output and then the input; if
		// a read or write throws, neither stream is closed here.
		byte[] buf = new byte[1024 * 4];
		int len;
		while ((len = inStream.read(buf)) != -1)
			outStream.write(buf, 0, len);
		outStream.close();
		inStream.close();
	}

	/**
	 * Sets the given stream as the content to add to the target ddo.
	 * 
	 * @param inStream
	 *            the source stream
	 * @param sourceLength
	 *            the source length
	 * @param targetDDO
	 *            the target ddo
	 * @throws Exception
	 */
	private void copyStream(InputStream inStream, long sourceLength,
			DKDDO targetDDO) throws Exception {

		String methodName = "copyStream";

		// Same pair layout as setDataStream, but the target is cast to DKLobICM, so any other kind
		// of item throws ClassCastException.
		DKNVPair dknv[] = (new DKNVPair[2]);
		dknv[0] = new DKNVPair("STREAM", inStream);
		dknv[1] = new DKNVPair("LENGTH", new Long(sourceLength));

		Logger.logDebug(this, methodName, request, "dknv: " + dknv);
		Logger.logDebug(this, methodName, request,
				"((DKLobICM) targetDDO): " + (DKLobICM) targetDDO);

		((DKLobICM) targetDDO).setAddLocation(dknv);

	}

	/**
	 * Supports both resource and doc model source and target content. Note we
	 * are ignoring multi-values in the source parts.
	 * 
	 * @param sourceDDO
	 * @param targetDDO
	 * @throws DKException
	 * @throws Exception
	 */
	public void copyResourceAndPartContent(DKDDO sourceDDO, DKDDO targetDDO)
			throws DKException, Exception {

		String methodName = "copyResourceAndPartContent";
		Logger.logEntry(this, methodName, request);

		boolean resource = false;
		boolean docModel = false;

		Logger.logDebug(this, methodName, request,
				"isResource(sourceDDO): " + isResource(sourceDDO));
		Logger.logDebug(this, methodName, request,
				"isDocModel(sourceDDO): " + isDocModel(sourceDDO));
		// The short-circuit matters: when the source is a DKLobICM, isDocModel is not called and
		// docModel stays false, so an item that is both takes the resource branch.
		if (((resource = isResource(sourceDDO)) || (docModel = isDocModel(sourceDDO)))) {

			DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
					.createInstance(dsICM);
			dkRetrieveOptions.resourceContent(true);
			dkRetrieveOptions.partsList(true);
			dkRetrieveOptions.partsAttributes(true);

			if (resource) {

				Logger.logDebug(this, methodName, request, "Is resource item");
				DKLobICM sourceLob = (DKLobICM) sourceDDO;
				DKLobICM targetLob = (DKLobICM) targetDDO;

				// Content and mime type move directly between the two objects; the target must
				// also be a DKLobICM or the cast throws. The original file name is not copied in
				// this branch.
				targetLob.setContent(sourceLob.getContent());
				targetLob.setMimeType(sourceLob.getMimeType());

			} else if (docModel) {

				Logger.logDebug(this, methodName, request, "Is doc model item");
				short sourceDDODataId = (short) sourceDDO.dataId("ATTR",
						"DKParts");
				short targetDDODataId = (short) targetDDO.dataId("ATTR",
						"DKParts");

				Logger.logDebug(this, methodName, request,
						"sourceDDODataId: " + sourceDDODataId);
				Logger.logDebug(this, methodName, request,
						"targetDDODataId: " + targetDDODataId);

				if (sourceDDODataId != 0) {
					DKParts sourceDkParts = (DKParts) sourceDDO
							.getData(sourceDDODataId);
					DKDDO sourceDdo;
					DKLobICM sourceLob;
					DKParts partColl = null;
					short data_id;

					Logger.logDebug(this, methodName, request,
							"Setting target parts");

					dkIterator sourceIter = sourceDkParts.createIterator();
					// only the first source part is copied
					if (sourceIter.more()) {

						sourceDdo = (DKDDO) sourceIter.next();
						sourceLob = (DKLobICM) sourceDdo;

						// The target's DKParts attribute is found or created exactly as in
						// setPartContent, so partColl is non-null below.
						data_id = (short) targetDDO.dataId("ATTR", "DKParts");

						if (data_id == 0) {

							data_id = targetDDO.addData("ATTR", "DKParts");
							targetDDO.addDataProperty(data_id, "type",
									new Short((short) 1073));

							partColl = new DKParts();
							targetDDO.setData(data_id, partColl);
						} else {
							partColl = (DKParts) targetDDO.getData(data_id);
							if (partColl == null) {
								partColl = new DKParts();
								targetDDO.setData(data_id, partColl);
							}
						}

						// The copy always uses part type ICMBASE, whatever type the source part
						// had, and is numbered one past the target's current part count.
						DKLobICM xdo = (DKLobICM) dsICM.createDDO("ICMBASE", 13);
						xdo.setPartNumber((int) partColl.cardinality() + 1);
						partColl.addElement(xdo);

						xdo.setMimeType((String) sourceLob.getMimeType());
						xdo.setOrgFileName((String) sourceLob.getOrgFileName());
						xdo.setContent(sourceLob.getContent());

						// As in setPartContent, the new part takes the target item's primary id.
						DKPid ddopid = targetDDO.getPidObject();
						String primaryId = ddopid.getPrimaryId();
						DKPid xdopid = xdo.getPidObject();
						xdopid.setPrimaryId(primaryId);
						xdo.setPidObject(xdopid);

						targetDDO.setData(data_id, partColl);

					}
				}
			} else {
				throw new Exception(
						"Internal Error!  Item should have been a resource or a document model item since already detected it as such.");
			}
		}

		Logger.logExit(this, methodName, request);
	}

}
