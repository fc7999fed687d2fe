/*
 * Static helpers over a datastore definition API: they resolve item-type definitions and their
 * part types, map between internal entity or attribute names and their display names
 * (descriptions), choose the attribute or value that names an entity or a DDO, convert dates
 * between a user format and the yyyy-MM-dd form, test ACL membership and compare dotted version
 * strings. The static nameAttribute, set through setNameAttribute, is read by both
 * getNameAttrForEntity and getNameAndNameTypeForDdo; when it is null or empty, both use ICM$NAME
 * and then findFirstRepresentsAttrOrAttr. Name lookups descend entity trees through _getICMEntity
 * and the recursive _getICMSubEntity, which the display-name and path-mapping methods build on.
 * The three public version checks all delegate to versionAtOrNewer.
 */
package com.ibm.ecm.util.cm;

import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.mm.sdk.common.DKAccessControlListICM;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKAuthorizationMgmtICM;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeViewDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKDate;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKItemTypeRelationDefICM;
import com.ibm.mm.sdk.common.DKItemTypeViewDefICM;
import com.ibm.mm.sdk.common.DKPid;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKTime;
import com.ibm.mm.sdk.common.DKUserGroupDefICM;
import com.ibm.mm.sdk.common.DKUserMgmtICM;
import com.ibm.mm.sdk.common.dkAttrDef;
import com.ibm.mm.sdk.common.dkAttrGroupDef;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastore;
import com.ibm.mm.sdk.common.dkDatastoreIntICM;
import com.ibm.mm.sdk.common.dkEntityDef;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class CMBaseUtil {

	/**
	 * Shared by every caller in the class loader; a null or empty value means no name attribute is
	 * configured, which makes both name-resolving methods fall back to ICM$NAME and then to the
	 * first suitable attribute.
	 */
	private static String nameAttribute = null;


	/**
	* This method returns the classification of the entity def (ItemTypeDef)
	*/
	public static short getClassification(final DKComponentTypeDefICM _entityDef) {

		// Stays -1 for a null definition or one that is neither an item type nor an item type view.
		short classification = -1;

		// Item types are tested first and views second; a definition matching neither leaves the
		// -1 set above.
		if (_entityDef != null && _entityDef instanceof DKItemTypeDefICM) {
			classification = ((DKItemTypeDefICM) _entityDef).getClassification();
		}

		if (_entityDef != null && (Object) _entityDef instanceof DKItemTypeViewDefICM) {
			classification = ((DKItemTypeViewDefICM) (Object) _entityDef).getClassification();
		}

		return classification;
	}

	/**
	 * Determines if the input part type name exists in the array of given
	 * part types
	 */
	public static boolean containsPartType(final DKDatastoreICM _ds, final DKComponentTypeDefICM _entityDef, final String partName) throws Exception {

		// Names match ignoring case, so a part type listed as ICMBASE matches a request for
		// icmbase.
		String[] partTypes = getPartTypes(_ds, _entityDef);

		boolean found = false;
		if (partTypes == null)
			return false;

		for (int i = 0; i < partTypes.length; i++) {
			if (partTypes[i].equalsIgnoreCase(partName)) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Gets all the associated part types of a given item type if any.
	 */
	public static String[] getPartTypes(final DKDatastoreICM _ds, final DKComponentTypeDefICM _entityDef) throws Exception {

		// The lock is taken on the datastore itself, so definition lookups here are serialized
		// with any other code that synchronizes on the same object; the recursive call for views
		// re-enters this monitor, which Java allows because monitors are reentrant.
		synchronized (_ds) {
			DKDatastoreDefICM dsDefICM = null;
			dsDefICM = (DKDatastoreDefICM) _ds.datastoreDef();

			if (_entityDef != null && _entityDef instanceof DKItemTypeDefICM) {

				// Part types are gathered only for item types whose classification equals 2; any
				// other classification gives an empty array, not null.
				if (((DKItemTypeDefICM) _entityDef).getClassification() != 2) {
					return new String[0];
				}

				DKItemTypeDefICM itemtype = (DKItemTypeDefICM) _entityDef;
				dkCollection relations = itemtype.listItemTypeRelations();
				dkIterator relIter = relations.createIterator();

				DKItemTypeDefICM pEnt = null;
				ArrayList<String> partTypes = new ArrayList<String>();
				for (int i = 0; relIter.more(); i++) {
					DKItemTypeRelationDefICM relation = (DKItemTypeRelationDefICM) relIter.next();
					int targettypeid = relation.getTargetItemTypeID();
					// Each relation's target type id is resolved to its definition, and targets
					// that resolve to null are skipped, so the array can be shorter than the
					// relation list.
					pEnt = (DKItemTypeDefICM) dsDefICM.retrieveEntity(targettypeid);
					if (pEnt != null) {
						partTypes.add(pEnt.getName());
					}
				}

				return partTypes.toArray(new String[0]);
			} else if (_entityDef != null && (Object) _entityDef instanceof DKItemTypeViewDefICM) {
				// A view has no part types of its own: its base item type is looked up by name and
				// the recursion answers for it, and a null base definition reaches the final
				// branch and yields an empty array.
				String baseentity = ((DKItemTypeViewDefICM) (Object) _entityDef).getItemTypeName();
				DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(baseentity);
				return getPartTypes(_ds, itemType);

			} else {
				return new String[0];
			}
		}
	}



	/**
	 * This method returns a DKDDO object for an Entity that represents all the attributes
	 * of an Entity that are acceptable to use in our Privilege APIs
	 */
	public static DKDDO getDDO4ICMItemTypePrivilege(final DKComponentTypeDefICM _entityDef) throws Exception {

		DKDDO ddo = null;
		String ACLName = null;
		// For a definition that is neither an item type nor a view this is an empty name, and the
		// DDO is still built with it.
		ACLName = getAclNameICM(_entityDef);

		ddo = new DKDDO((short) 1);
		ddo.setObjectType(_entityDef.getName());
		// The ACL name is stored under the SYSROOTATTRS.ACLCODE property, the same property
		// getNameAndNameTypeForDdo reads for the aclName pseudo attribute.
		ddo.addProperty("SYSROOTATTRS.ACLCODE", ACLName);

		return ddo;

	}

	/**
	 * This method returns a ACL name by the given _entityDef.
	 */
	public static String getAclNameICM(final DKComponentTypeDefICM _entityDef) throws Exception {

		String itemTypeAclName = "";

		if (_entityDef instanceof DKItemTypeDefICM) {
			itemTypeAclName = ((DKItemTypeDefICM) _entityDef).getItemTypeACLName();
		} else if ((Object) _entityDef instanceof DKItemTypeViewDefICM) {
			itemTypeAclName = ((DKItemTypeViewDefICM) (Object) _entityDef).getAclName();

		}

		return itemTypeAclName;
	}


	/**
	 * This method abstracts the DKUserDefICM and DKUserGroupDefICMs central
	 * checkAuthorization modules to return true or false.
	 */
	public static boolean checkAuthorization(final DKCommonPrivilege _priv, final int privType) throws Exception {

		// Only the code 2 grants permission; 0 and 1 deny, and any other value also denies because
		// permission starts false and the switch has no default.
		short privilege = _priv.checkAuthorization(privType);
		boolean permission = false;
		switch (privilege) {
			case 0 :
			case 1 :
				{
					permission = false;
					break;
				}
			case 2 :
				{
					permission = true;
					break;
				}
		}

		return permission;
	}


	/**
	 * Returns a DKPid object from the given pidString
	 */
	public static DKPid makeDKPid(final String pidString) throws DKException {

		DKPid Pid = new DKPidICM(pidString);
		return Pid;

	}

	/**
	 * Returns a DKPid object from the given anotherpid
	 */
	public static DKPid makeDKPid(final DKPid anotherpid) throws DKException {

		// Copies through the PID string, so the result is always a new DKPidICM even when the
		// argument is another DKPid subtype.
		DKPid Pid = new DKPidICM(anotherpid.pidString());
		return Pid;
	}



	/**
	 * Makes a DDO for the given PID string
	 */
	public static DKDDO makeDDOForPid(final String pidString, final DKDatastoreICM dsICM) throws Exception {

		try {
			// Any failure is rethrown as an unchecked RuntimeException that carries only the
			// localized message text, so the original exception type and stack are not attached as
			// a cause.
			return (DKDDO) dsICM.createDDOFromPID(pidString);
		} catch (Exception e) {
			throw new RuntimeException(e.getLocalizedMessage());
		}

	}

	/**
	 * Internal function used to sort children etc.
	 */
	@SuppressWarnings("unchecked")
	static public void _sortItemList(final List<CMItem> list, final Comparator<CMItem> comparator) {

		Iterator<CMItem> iter = list.iterator();

		String sortByAttribute = null;
		// With a CMItemComparator only the attribute it sorts by is touched on each item; with any
		// other comparator every child and multivalue attribute of every root item is sorted.
		if (comparator instanceof CMItemComparator) {
			sortByAttribute = ((CMItemComparator) comparator).getSortAttribute();
		}

		// IMP - sort recursively on:
		// - children
		// - multivalue attributes

		// sort through all the root items
		while (iter.hasNext()) {
			CMItem item = iter.next();
			// An exception on one item abandons the rest of that item's attributes but not the
			// loop, and the item still takes part in the final sort of the list.
			try {
				String[] names = item.getAttrNames();
				short[] types = item.getAttrTypes();

				// sort through all the attributes
				for (int i = 0; i < types.length; i++) {
					// check if the sort attribute is the one we are looking at
					if (sortByAttribute == null || sortByAttribute != null && sortByAttribute.equals(names[i])) {
						// The type code 1072 sends the attribute to sortChildren; 1024, or any
						// attribute the item reports as multivalued, goes to sortMultiValues.
						if (types[i] == 1072) {
							// found a child - sort its children
							item.sortChildren(names[i], comparator);
						} else if (types[i] == 1024 || item.isMultiValuedAttr(names[i])) {
							// found a multivalue attribute - sort it
							item.sortMultiValues(names[i], comparator);
						}
					}
				}
			} catch (Exception e) {}

		}

		// finally sort the root items
		Collections.sort(list, comparator);
	}

	/**
	 * Checks to see if the language is English
	 */
	public static boolean isEnglish() {
		// Uses the JVM default locale, not a request locale, and compares only the language, so
		// en_GB and en_US both count as English.
		return (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()));
	}

	/**
	 * Internal function used to get the DKEntityDef according to input name.
	 * This method will search in the entire datastore.
	 */
	public static dkEntityDef _getICMEntity(final String name, dkDatastore ds, final boolean isDisplayName, final String langCode) throws DKException, Exception {

		// Walks the top-level entities in order; each one that does not match has its whole
		// sub-entity tree searched depth-first before the next top-level entity, and the first hit
		// wins. Matching is exact and case-sensitive, on the description when isDisplayName is
		// true and on the internal name otherwise; a datastore that is not dkDatastoreIntICM
		// always yields null.
		dkEntityDef retEntDef = null;

		if (ds instanceof dkDatastoreIntICM) {
			dkCollection entList = ds.listEntities();
			dkIterator iter = entList.createIterator();
			dkEntityDef entDef = null;
			while (iter.more()) {
				entDef = (dkEntityDef) iter.next();
				if (isDisplayName) {
					String description = ((DKComponentTypeDefICM) entDef).getDescription();
					if (description != null && description.equals(name)) {
						retEntDef = entDef;
						break;
					}
				} else {
					if (entDef.getName().equals(name)) {
						retEntDef = entDef;
						break;
					}
				}

				// A failed subtree search writes null back, so the outer loop continues only while
				// nothing has been found.
				if (entDef.hasSubEntities()) {
					retEntDef = _getICMSubEntity(name, entDef, isDisplayName, langCode);
					if (retEntDef != null)
						break;
				}
			}
		}

		return retEntDef;
	}

	/**
	 * Depth-first search below entDef; entDef itself is never compared. Sub-entities that are not
	 * DKComponentTypeDefICM are skipped along with everything under them, and the loop condition
	 * stops the scan as soon as a recursive call returns a match. Returns null when the subtree
	 * holds no match.
	 */
	public static dkEntityDef _getICMSubEntity(final String name, final dkEntityDef entDef, final boolean isDisplayName, final String langCode) throws DKException, Exception {
		dkCollection subEntList = entDef.listSubEntities();
		dkIterator subiter = subEntList.createIterator();
		dkEntityDef tmpEntDef = null;
		while (subiter.more() && (tmpEntDef == null)) {
			dkEntityDef subEntDef = (dkEntityDef) subiter.next();
			if (!(subEntDef instanceof DKComponentTypeDefICM))
				continue;
			// Searching for "name" among the display names.
			if (isDisplayName) {
				String description = ((DKComponentTypeDefICM) subEntDef).getDescription();
				if (description != null && description.equals(name)) {
					tmpEntDef = subEntDef;
					break;
				} else {
					tmpEntDef = _getICMSubEntity(name, subEntDef, isDisplayName, langCode);
				}

			} else {

				if (subEntDef.getName().equals(name)) {
					tmpEntDef = subEntDef;
					break;
				} else {
					tmpEntDef = _getICMSubEntity(name, subEntDef, isDisplayName, langCode);
				}
			}
		}
		return tmpEntDef;
	}

	/**
	 * Internal function used to get the DKEntityDef according to input pathName that will contain
	 * DisplayNames
	 */
	public static dkEntityDef getICMSubEntityByPath(final String pathName, dkEntityDef entDef, final boolean isDisplayName, final String langCode) throws DKException, Exception {
		// Each path segment is searched in the whole subtree of the previous match, not just among
		// its direct children, starting below the given entDef; for A/B, A is found anywhere under
		// entDef and B anywhere under A. The first segment with no match ends the walk with null,
		// and an empty path also returns null.
		StringTokenizer tokenizer = new StringTokenizer(pathName, "/");
		dkEntityDef tmpEntDef = null;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.equals("/")) {
				continue;
			}
			// searching in a tree for DisplayNames is very expensive
			entDef = _getICMSubEntity(token, entDef, isDisplayName, langCode);
			tmpEntDef = entDef;
			if (entDef == null)
				break;
		}
		return tmpEntDef;

	}

	/**
	 * Get the Entity NonDisplayName from the input DisplayName.
	 * This method will search in the entire datastore.
	 */
	public static String _getEntityNonDisplayName(final String displayName, final dkDatastore ds, final String langCode) throws DKException, Exception {

		// For datastores that are not dkDatastoreIntICM the display name is returned unchanged as
		// if it were the internal name.
		if (!(ds instanceof dkDatastoreIntICM))
			return displayName;

		dkEntityDef entDef = _getICMEntity(displayName, ds, true, langCode);
		return entDef.getName();
	}

	/**
	 * Gets an EntityNonDisplayName given the entity display name and the root entity non display name
	 */
	public static String _getEntityNonDisplayName(final String displayName, final dkDatastore ds, final String rootentitynondispaly, final String langCode) throws DKException, Exception {

		if (!(ds instanceof dkDatastoreIntICM))
			return displayName;

		dkDatastoreIntICM dsicm = (dkDatastoreIntICM) ds;

		// Only the subtree below the named root entity is searched, and the root itself is not
		// compared; null comes back when the root has no sub-entities or nothing matches.
		dkEntityDef rootentity = dsicm.datastoreDef().retrieveEntity(rootentitynondispaly);
		if (rootentity.hasSubEntities()) {
			dkEntityDef retEntDef = _getICMSubEntity(displayName, rootentity, true, langCode);
			if (retEntDef != null)
				return retEntDef.getName();
		}

		return null;
	}

	/**
	 * Get the Entity DisplayName from the input NonDisplayName and entityDef.
	 */
	public static String _getEntityDisplayName(final String entName, final dkEntityDef entDef, final String langCode) throws DKException, Exception {

		// The description is returned only when entDef is a component type whose internal name
		// equals entName, with a null description turned into an empty string; otherwise the
		// internal name comes back unchanged.
		if (entDef instanceof DKComponentTypeDefICM && entDef.getName().equals(entName)) {
			String description = ((DKComponentTypeDefICM) entDef).getDescription();
			if (description == null)
				description = "";
			return description;
		}

		return entName;
	}

	/**
	 * Get the Entity DisplayName from the input NonDisplayName and datastore.
	 */
	public static String _getEntityDisplayName(final String entName, final dkDatastore ds, final String langCode) throws DKException, Exception {

		if (ds instanceof dkDatastoreIntICM) {
			// A name that _getICMEntity does not find gives null here, which fails the instanceof
			// test in the overload and so returns entName itself.
			dkEntityDef entDef = _getICMEntity(entName, ds, false, langCode);
			return _getEntityDisplayName(entName, entDef, langCode);
		}

		return entName;
	}

	/**
	 * Get the Attribute DisplayName from the input Attribute's NonDisplayName and entityDef.
	 */
	public static String _getAttrDisplayName(final String attName, final dkEntityDef entDef, final String langCode) throws DKException, Exception {

		// Search order: the entity's own attributes (their description), then attribute groups,
		// then direct sub-entities one level down (their description); with no match, or for a
		// definition that is not a component type, attName is returned as is.
		if (entDef instanceof DKComponentTypeDefICM) {
			dkCollection attrList = entDef.listAttrs();
			dkIterator iter = attrList.createIterator();
			while (iter.more()) {
				dkAttrDef attrDef = (dkAttrDef) iter.next();
				if (attrDef.getName().equals(attName)) {
					String description = attrDef.getDescription();
					return description;
				}
			}
			// Reference attribute groups match on the group's own name; members of other groups
			// yield the group description and attribute description joined by a dot, so a group
			// described Address holding an attribute described City gives Address.City.
			attrList = ((DKComponentTypeDefICM) entDef).listAttrGroups();
			iter = attrList.createIterator();
			while (iter.more()) {
				dkAttrGroupDef attrGroupDef = (dkAttrGroupDef) iter.next();
				// Special case for Reference Attribute Group which cannot
				// list the attributes
				if (((DKAttrGroupDefICM) attrGroupDef).isReferenceAttributeGroup()) {
					if (((DKAttrGroupDefICM) attrGroupDef).getName().equals(attName)) {
						String description = ((DKAttrGroupDefICM) attrGroupDef).getDescription();
						return description;
					}
				}
				dkCollection attrList1 = attrGroupDef.listAttrs();
				dkIterator iter1 = attrList1.createIterator();
				while (iter1.more()) {
					dkAttrDef attrDef = (dkAttrDef) iter1.next();
					if (attrDef.getName().equals(attName)) {
						String grpDescription = ((DKAttrGroupDefICM) attrGroupDef).getDescription();
						String description = attrDef.getDescription();
						return grpDescription + "." + description;
					}
				}
			}

			if (entDef.hasSubEntities()) {
				dkCollection entList = entDef.listSubEntities();
				dkIterator iter1 = entList.createIterator();
				while (iter1.more()) {
					dkEntityDef subEntDef = (dkEntityDef) iter1.next();
					if (subEntDef.getName().equals(attName)) {
						String description = ((DKComponentTypeDefICM) subEntDef).getDescription();
						return description;
					}
				}
			}
		}

		return attName;
	}

	/**
	 * Get the Attribute DisplayName from a given Attribute's NonDisplayName, the root entity name
	 * and the datastore
	 */
	public static String _getAttrDisplayName(final String attName, final String rootEntityName, final dkDatastore datastore, final String langCode) throws DKException, Exception {

		// The root entity is found by display name across the whole datastore (isDisplayName is
		// true), not by internal name.
		dkEntityDef entDef = _getICMEntity(rootEntityName, datastore, true, langCode);
		return _getAttrDisplayName(attName, entDef, langCode);
	}

	/**
	 * Get the entity from input CM objectType
	 */
	public static String _getEntityName(final String objectType) {
		// Keeps the text before the first semicolon, so Doc;1 becomes Doc; a semicolon at index 0
		// or none at all leaves the string unchanged.
		String entName = objectType;
		int idx = objectType.indexOf(";");
		if (idx > 0) {
			entName = objectType.substring(0, idx);
		}
		return entName;
	}

	/**
	 * Return the user's format of the date in a String from the DKDate value
	 */
	public static String getStringFromDKDate(final DKDate value, final DateFormat userdateformat) {
		Date javadate = null;
		try {
			// The DKDate text is read back in yyyy-MM-dd form and reformatted with the caller's
			// format; any failure in that parse gives an empty string rather than an exception.
			SimpleDateFormat dkjavadate = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
			dkjavadate.applyPattern("yyyy-MM-dd");
			javadate = dkjavadate.parse(value.toString());
		} catch (Exception e) {
			return "";
		}
		return userdateformat.format(javadate);
	}

	/**
	 * Tries three formats in turn: the caller's format, then yyyy-MM-dd, then MM/dd/yy; only a
	 * failure of the last one leaves the method as a ParseException. Whatever parses is formatted
	 * back as yyyy-MM-dd text and handed to DKDate.valueOf, so any time of day from the parse is
	 * dropped.
	 */
	public static java.sql.Date getDKDateFromString(final String value, final DateFormat userdateformat) throws ParseException {
		Date javadate = null;
		DateFormat usreformat = userdateformat;
		SimpleDateFormat another = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
		another.applyPattern("yyyy-MM-dd");
		try {
			javadate = usreformat.parse(value);
		} catch (ParseException exp) {
			try {
				javadate = another.parse(value);
			} catch (ParseException exp1) {
				SimpleDateFormat tryAnother = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
				tryAnother.applyPattern("MM/dd/yy");
				javadate = tryAnother.parse(value);

			}
		}
		return DKDate.valueOf(another.format(javadate));
	}

	public static String mapEntityDisplayNamePath(final String pathName, final dkDatastore ds, final String langCode) throws DKException, Exception {
		StringTokenizer tokenizer;
		String token;
		String mappedPathName;
		boolean isFirstElm = true;
		dkEntityDef entDef = null;

		if (ds instanceof dkDatastoreIntICM) {
			mappedPathName = "";
			// Delimiters are returned as tokens, so each slash is copied into the result and only
			// name tokens are looked up.
			tokenizer = new StringTokenizer(pathName, "/", true);
			while (tokenizer.hasMoreTokens()) {
				token = tokenizer.nextToken();
				if (isFirstElm) {
					// The first token is searched across the whole datastore by display name; each
					// later name token is searched in the subtree of the previous match, which
					// then becomes the new base.
					entDef = _getICMEntity(token, ds, true, langCode);
					isFirstElm = false;
					if (entDef != null) {
						mappedPathName = entDef.getName();
					} else {
						// Any segment that cannot be mapped makes the method return the original
						// path untouched, never a partly mapped one.
						return pathName;
					}
				} else {
					if (token.equals("/")) {
						mappedPathName = mappedPathName + token;
					} else {
						dkEntityDef subEnt = _getICMSubEntity(token, entDef, true, langCode);
						if (subEnt != null) {
							mappedPathName = mappedPathName + subEnt.getName();
							entDef = subEnt;
						} else
							return pathName;
					}
				}
			}
			return mappedPathName;
		} else
			return pathName;
	}

	/**
	 * Sets the name attribute used to search the name attribute
	 */
	public static void setNameAttribute(String name) {
		// Changes the name attribute for every later call of getNameAttrForEntity and
		// getNameAndNameTypeForDdo.
		nameAttribute = name;
	}

	/**
	 * Returns the name attribute used
	 */
	public static String getNameAttribute() {
		return nameAttribute;
	}

	/**
	 * Returns the name attribute for the given entity. ICM$NAME is used as
	 * the default. If it doesnt exist, then we search the entity for the first
	 * RMx attribute marked as representative. If none were found, then we use
	 * the first RMx attribute. If no attribute can be found in the entity, then
	 * we return {NAME}.
	 *
	 */
	public static String getNameAttrForEntity(final HttpServletRequest request, final DKComponentTypeDefICM ent, final boolean forSearch) throws Exception {
		// Returns an attribute name, or the marker {NAME} when none applies: for a null entity,
		// when a configured attribute is missing and forSearch is true, when no fallback attribute
		// exists, or when a DKException is caught and logged. Exceptions other than DKException
		// propagate.
		DKAttrDefICM attr = null;
		DKAttrDefICM attrGroupAttrDef = null;
		DKAttrGroupDefICM attrGroupDef = null;
		dkIterator iter = null;
		Iterator attrGroupAttrIter = null;
		Vector<DKAttrDefICM> attrGroupAttrDefs = null;
		dkCollection attrGroups = null;
		if (ent != null) {
			try {

				String cmNameAttribute = nameAttribute;
				boolean findFirstAttributeIfNull = false;
				// An unset name attribute means ICM$NAME is tried first and, failing that, the
				// first representative or first eligible attribute is chosen below.
				if (cmNameAttribute == null || cmNameAttribute.isEmpty()) {
					cmNameAttribute = "ICM$NAME";
					findFirstAttributeIfNull = true;
				}

				attr = (DKAttrDefICM) ent.getAttr(cmNameAttribute);
				if (attr != null) {
					return attr.getName();
				} else if (cmNameAttribute.contains(".")) {
					attrGroups = ent.listAttrGroups(96);
					if (attrGroups != null) {
						iter = attrGroups.createIterator();
						groupLoop: while (iter.more()) {
							attrGroupDef = (DKAttrGroupDefICM) iter.next();
							if (attrGroupDef.isReferenceAttributeGroup())
								continue groupLoop;
							attrGroupAttrDefs = attrGroupDef.getAttrs();
							attributeLoop: for (attrGroupAttrIter = attrGroupAttrDefs.iterator(); attrGroupAttrIter.hasNext();) {
								attrGroupAttrDef = (DKAttrDefICM) attrGroupAttrIter.next();
								if (cmNameAttribute.equals(attrGroupAttrDef.getName())) {
									return cmNameAttribute;
								} else
									continue attributeLoop;
							}
							continue groupLoop;
						}
					}
				}

				// A configured but absent name attribute gives {NAME} for searches, and falls back
				// to the first suitable attribute otherwise.
				if (!findFirstAttributeIfNull && forSearch) {
					// if the nameAttribute is set and we're searching for
					// folders/items
					// simply return NAME as the name attribute (for sorting
					// purposes)
					return "{NAME}";
				} else {

					attr = findFirstRepresentsAttrOrAttr(ent);
					if (attr == null) {
						// no attribute found: return NAME as the name attribute
						// so the user can still select the item and execute
						// actions on it
						return "{NAME}";
					} else {
						return attr.getName();
					}
				}
			} catch (DKException ex) {
				Logger.logError(CMBaseUtil.class, "getNameAttrForEntity", request, ex);
				return "{NAME}";
			}
		}
		return "{NAME}";
	}

	/**
	 * Returns a mutable two-element list: the name as a String, never null because a missing value
	 * becomes an empty string, and its type code as a Short, which stays 1 unless a branch below
	 * changes it. A null DDO gives an empty name with type 1.
	 */
	public static List<Object> getNameAndNameTypeForDdo(final DKDDO ddo) throws Exception {
		String nameValue = null;
		short nameValueType = 1;
		short dataId = -1;
		boolean findFirstAttributeIfNull = false;

		String objectType = ddo != null ? ddo.getObjectType() : null;
		String cmNameAttribute;

		// Saved-search and entry-template DDOs always use ICM$NAME, whatever name attribute is
		// configured.
		if (ddo != null && ("ICMSearch".equals(objectType) || "ICMEntryTemplate".equals(objectType))) {

			// ddo is for Search/entry templates only
			cmNameAttribute = "ICM$NAME";
		} else {

			cmNameAttribute = nameAttribute;

			if (cmNameAttribute == null || cmNameAttribute.equals("")) {
				cmNameAttribute = "ICM$NAME";
				findFirstAttributeIfNull = true;
			}
		}
		nameLookup: if (ddo != null) {

			// ICM$NAME wins when its value is ICMROOTFOLDER or ICMSYSDEFAULTFOLDER, so those two
			// folders keep that name even when another attribute is configured; it also wins when
			// ICM$NAME is the effective name attribute.
			dataId = ddo.dataId("ATTR", "ICM$NAME");
			if (dataId > 0 && !ddo.isNull(dataId)) {
				String icmNameValue = (String) ddo.getData(dataId);

				if (icmNameValue.equals("ICMROOTFOLDER") || icmNameValue.equals("ICMSYSDEFAULTFOLDER") || cmNameAttribute.contentEquals("ICM$NAME")) {
					nameValueType = (Short) ddo.getDataPropertyByName(dataId, "type");
					nameValue = icmNameValue;
					break nameLookup;
				}
			}

			// A positive data id means the DDO carries the attribute; only then is its type read
			// and its value formatted, and a null value leaves the name empty while keeping that
			// type.
			dataId = ddo.dataId("ATTR", cmNameAttribute);

			if (dataId > 0) {
				nameValueType = (Short) ddo.getDataPropertyByName(dataId, "type");
				if (!ddo.isNull(dataId)) {
					// Values read as DKDate (7) and DKTime (8) are turned into ISO strings with
					// the flag false, values read as Timestamp (9) with the flag true; every other
					// type uses toString.
					switch (nameValueType) {
						case 7 :
							DKDate value = (DKDate) ddo.getData(dataId);
							if (value != null) {
								nameValue = "" + DateUtil.getISODateString(value, false);
							}
							break;
						case 8 :
							DKTime value1 = (DKTime) ddo.getData(dataId);
							if (value1 != null) {
								nameValue = "" + DateUtil.getISODateString(value1, false);
							}
							break;
						case 9 :
							Timestamp value2 = (Timestamp) ddo.getData(dataId);
							if (value2 != null) {
								nameValue = "" + DateUtil.getISODateString(value2, true);
							}
							break;
						default :
							nameValue = ddo.getData(dataId).toString();
					}

				}

			} else {
				// Names that are not attributes of the DDO are checked, ignoring case, against
				// pseudo attribute names whose values come from system properties or from the PID.
				if (cmNameAttribute.equalsIgnoreCase("createdTimestamp")) {
					nameValueType = 9;
					dataId = ddo.propertyId("SYSROOTATTRS.CREATETS");
					if (dataId > 0) {
						Timestamp value = (Timestamp) ddo.getProperty(dataId);
						if (value != null) {
							nameValue = "" + DateUtil.getISODateString(value, true);
						}
					}
				} else if (cmNameAttribute.equalsIgnoreCase(CMSearchConstants.SystemAttribute.icn_sys_version.toString())) {
					nameValueType = 4;
					DKPid pid = ddo.getPidObject();
					// the version is the third id string of the PID
					if (pid.getIdStringCount() >= 3) {
						try {
							nameValue = pid.getIdString(2);
						} catch (DKException e) {
							nameValue = "";
						}
					}

				} else if (cmNameAttribute.equalsIgnoreCase("modifiedTimestamp")) {
					nameValueType = 9;
					dataId = ddo.propertyId("SYSROOTATTRS.LASTCHANGEDTS");
					if (dataId > 0) {
						Timestamp value = (Timestamp) ddo.getProperty(dataId);
						if (value != null) {
							nameValue = "" + DateUtil.getISODateString(value, true);
						}
					}
				} else if (cmNameAttribute.equalsIgnoreCase("modifiedBy")) {
					nameValueType = 1;
					dataId = ddo.propertyId("SYSROOTATTRS.LASTCHANGEDUSERID");
					if (dataId > 0) {
						nameValue = (String) ddo.getProperty(dataId);
					}
				} else if (cmNameAttribute.equalsIgnoreCase("createdBy")) {
					nameValueType = 1;
					dataId = ddo.propertyId("SYSROOTATTRS.CREATEUSERID");
					if (dataId > 0) {
						nameValue = (String) ddo.getProperty(dataId);
					}
				} else if (cmNameAttribute.equalsIgnoreCase("itemID")) {
					nameValueType = 1;
					nameValue = ddo.getPidObject().pidString();
				} else if (cmNameAttribute.equalsIgnoreCase("semanticType")) {
					nameValueType = 4;
					dataId = ddo.propertyId("semantic-type");
					if (dataId > 0) {
						nameValue = ((Integer) ddo.getProperty(dataId)).toString();
					}
				} else if (cmNameAttribute.equalsIgnoreCase("aclName")) {
					nameValueType = 4;
					dataId = ddo.propertyId("SYSROOTATTRS.ACLCODE");
					if (dataId > 0) {
						nameValue = (String) ddo.getProperty(dataId);
					}
				} else {

					// Any other name is tried as a plain DDO property; a hit returns its text with
					// type 1 and skips the representative-attribute fallback below.
					dataId = ddo.propertyId(cmNameAttribute);
					if (dataId > 0) {
						nameValueType = 1;
						Object value = ddo.getProperty(dataId);
						if (value != null)
							nameValue = value.toString();
						break nameLookup;
					}
				}
				// Only process this if no name attribute is configured
				if (findFirstAttributeIfNull) {
					// Check for first representative attribute in the entity
					String entityName = ((DKPidICM) ddo.getPidObject()).getObjectType();
					DKDatastoreICM ds = (DKDatastoreICM) ddo.getDatastore();
					DKDatastoreDefICM dsDef = (DKDatastoreDefICM) ds.datastoreDef();
					DKComponentTypeViewDefICM entityView = (DKComponentTypeViewDefICM) dsDef.retrieveComponentTypeView(entityName);
					if (entityView != null) {
						DKAttrDefICM attr = findFirstRepresentsAttrOrAttr(entityView);
						if (attr != null) {
							dataId = ddo.dataId("ATTR", attr.getName());
							if (dataId > 0) {
								nameValueType = (Short) ddo.getDataPropertyByName(dataId, "type");
								if (!ddo.isNull(dataId)) {
									switch (nameValueType) {
										case 7 :
											DKDate value = (DKDate) ddo.getData(dataId);
											if (value != null) {
												nameValue = "" + DateUtil.getISODateString(value, false);
											}
											break;
										case 8 :
											DKTime value1 = (DKTime) ddo.getData(dataId);
											if (value1 != null) {
												nameValue = "" + DateUtil.getISODateString(value1, false);
											}
											break;
										case 9 :
											Timestamp value2 = (Timestamp) ddo.getData(dataId);
											if (value2 != null) {
												nameValue = "" + DateUtil.getISODateString(value2, true);
											}
											break;
										default :
											nameValue = ddo.getData(dataId).toString();
									}
								}
							}
						}

					}
				}

			}

		}
		if (nameValue == null) {
			nameValue = "";
		}

		// A new ArrayList wraps the fixed-size Arrays.asList result, so callers may add to or
		// remove from the returned list.
		return new ArrayList<Object>(Arrays.asList(nameValue, Short.valueOf(nameValueType)));

	}

	/**
	 * Two passes, returning the first representative attribute found. Pass one looks at
	 * getAttrs(90) entries whose group member id is at least 1000, between 48 and 52, or between
	 * 200 and 300, that are not RM attributes and whose type is not 18, 19 or 25. Pass two looks
	 * at every attribute of the first attribute group only. The first eligible attribute seen is
	 * kept as the answer when neither pass finds a representative one, so a representative
	 * attribute in the group beats an earlier plain attribute from pass one; null when both passes
	 * find nothing.
	 */
	private static DKAttrDefICM findFirstRepresentsAttrOrAttr(final DKComponentTypeDefICM ent) throws Exception {
		Vector<DKAttrDefICM> attrs = null;
		DKAttrDefICM attrDef = null;
		DKAttrDefICM firstAttrDef = null;
		int j;
		// collect all the RMx related attributes and system attribute
		attrs = ent.getAttrs(90);
		if (attrs != null) {
			for (j = 0; j < attrs.size(); j++) {
				attrDef = attrs.elementAt(j);
				if (attrDef != null) {
					// find the first RMx attribute marked representative
					int groupMemberId = attrDef.getGroupMemberId();
					if ((groupMemberId >= 1000)
							|| ((groupMemberId >= 48) && (groupMemberId <= 52))
							|| ((groupMemberId >= 200) && (groupMemberId <= 300))) {

						if (!attrDef.isRMAttr()) {
							short attrType = attrDef.getType();

							if ((attrType != 19) && (attrType != 18) && (attrType != 25)) {
								if (attrDef.isRepresentative())
									return attrDef;
								if (firstAttrDef == null)
									firstAttrDef = attrDef;
							}
						}
					}
				}
			}
		}

		// collect all the attributes in the first available group
		// we are assuming here that the first available group is the one in which the
		// representative attributes exist
		Vector<DKAttrGroupDefICM> groups = ent.getAttrGroups();
		DKAttrGroupDefICM group;
		if (groups != null && groups.size() > 0) {
			group = groups.elementAt(0);
			attrs = group.getAttrs();
			if (attrs != null) {
				for (j = 0; j < attrs.size(); j++) {
					attrDef = attrs.elementAt(j);
					if (attrDef != null) {
						if (attrDef.isRepresentative())
							return attrDef;
						if (firstAttrDef == null)
							firstAttrDef = attrDef;
					}
				}
			}

		}

		return firstAttrDef;
	}

	/**
	 * Returns basic when the datastore reports text search enabled, and an empty string when it is
	 * not, when the connection is null, or when the check throws, the last case being logged at
	 * debug level.
	 */
	public static String getTextSearchType(final Object connection, final HttpServletRequest request) {
		DKDatastoreICM dsICM = null;
		if (connection == null)
			return "";
		else
			dsICM = (DKDatastoreICM) connection;

		String type = "";
		boolean isTSEnabled = false;
		try {
			isTSEnabled = dsICM.textSearchEnabled();
		} catch (Exception e) {
			Logger.logDebug(CMBaseUtil.class, "getTextSearchType", request, "Failed to get the value of SearchType");
			return type;
		}
		if (isTSEnabled) {
			type = "basic";
		}

		return type;
	}

	public static boolean isUserInACL(final DKDatastoreICM datastore, final String user, final String acl) {
		boolean result = false;
		try {
			// Direct users of the ACL are checked first, ignoring case; only when none matches are
			// the ACL's groups fetched and each group's listed user names compared the same way.
			// Any exception along the way makes the answer false.
			DKAuthorizationMgmtICM authMgmt = CMUtil.getAuthorizationMgmt(datastore);
			DKUserMgmtICM userMgmt = CMUtil.getUserMgmt(datastore);

			DKAccessControlListICM aclObj = (DKAccessControlListICM) authMgmt.retrieveAccessControlList(acl);
			String[] users = aclObj.listUsers();
			if (users != null && users.length > 0) {
				for (int i = 0; i < users.length; i++) {
					if (user.equalsIgnoreCase(users[i])) {
						result = true;
						break;
					}
				}
			}
			if (!result) {
				String[] groups = aclObj.listGroups();
				if (groups != null && groups.length > 0) {
					for (int i = 0; i < groups.length; i++) {
						DKUserGroupDefICM groupDef = (DKUserGroupDefICM) userMgmt.retrieveUserGroupDef(groups[i]);
						String[] usersInGroup = groupDef.listUserNames();
						if (usersInGroup != null && usersInGroup.length > 0) {
							for (int j = 0; j < usersInGroup.length; j++) {
								if (user.equalsIgnoreCase(usersInGroup[j])) {
									result = true;
									break;
								}
							}
						}
						// Stops at the first group that contains the user, so later groups are not
						// fetched.
						if (result)
							break;
					}
				}
			}
		} catch (Exception ex) {
			return false;
		}
		return result;
	}
	
	/**
	 * Fields compare in order version, release, csd, fixpack; the first field that is higher
	 * decides true and the first that is lower decides false. The fixpack is only required to be
	 * at least the check value, and a null version string gives false.
	 */
	private static boolean versionAtOrNewer(String versionString, int versionCheck, int releaseCheck, int csdCheck, int fixpackCheck) {
		if (versionString == null) {
			return false;
		}

		StringTokenizer parser = new StringTokenizer(versionString, ".");

		int version = Integer.valueOf(parser.nextToken());
		if (version < versionCheck) {
			return false;
		} else if (version > versionCheck) {
			return true;
		}

		int release = Integer.valueOf(parser.nextToken());
		if (release < releaseCheck) {
			return false;
		} else if (release > releaseCheck) {
			return true;
		}

		int csd = Integer.valueOf(parser.nextToken());
		if (csd < csdCheck) {
			return false;
		} else if (csd > csdCheck) {
			return true;
		}

		// Fixpack checks below 100 are scaled by 100 before comparing, so a check of 3 becomes
		// 300: a fixpack field of 300 or more passes and 250 fails.
		if (fixpackCheck < 100) {
			fixpackCheck *= 100;
		}

		int fixpack = Integer.valueOf(parser.nextToken());
		if (fixpack < fixpackCheck) {
			return false;
		}

		return true;
	}
	
	public static boolean isPrivateChildComponent(String childComponentName) {
		boolean isPrivate = false;
		// private components are named with the ICMAssociatedET prefix
		if (childComponentName.startsWith("ICMAssociatedET")) {
			isPrivate = true;
		}
		return isPrivate;
	}

	/**
	 * Keeps the input order; null input gives null, and an element that throws while being cast or
	 * named is dropped rather than stopping the loop.
	 */
	public static DKSequentialCollection filterPrivateChildComponents(dkCollection childComponents) {
		if (childComponents == null)
			return null;
		DKSequentialCollection filteredChildComponents = new DKSequentialCollection();
		dkIterator iterator = childComponents.createIterator();
		while (iterator.more()) {
			try {
				DKComponentTypeDefICM childComp = (DKComponentTypeDefICM) iterator.next();
				if (!isPrivateChildComponent(childComp.getName())) {
					filteredChildComponents.addElement(childComp);
				}
			} catch (Exception e) { /* skip */}
		}
		return filteredChildComponents;
	}

	public static boolean serverVersionAtOrNewer(DKDatastoreICM datastore, int version, int release, int csd, int fixpack) {
		// Compares against the server version reported by getLSVersion.
		return versionAtOrNewer(datastore.getLSVersion(), version, release, csd, fixpack);
	}
		
	public static boolean apiVersionAtOrNewer(DKDatastoreICM datastore, int version, int release, int csd, int fixpack) {
		return versionAtOrNewer(datastore.getAPIVersion(), version, release, csd, fixpack);
	}
	
	public static boolean apiAndServerVersionAtOrNewer(DKDatastoreICM datastore, int version, int release, int csd, int fixpack) {
		// Both the API and the server version must pass; the API check runs first and && skips the
		// server check when it fails.
		return apiVersionAtOrNewer(datastore, version, release, csd, fixpack) && serverVersionAtOrNewer(datastore, version, release, csd, fixpack);
	}

}
