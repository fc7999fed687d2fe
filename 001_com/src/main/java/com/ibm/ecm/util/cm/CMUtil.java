package com.ibm.ecm.util.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.cm.CMShareStatusMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAdminDomainsMgmtICM;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKAuthorizationMgmtICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeViewDefICM;
import com.ibm.mm.sdk.common.DKConfigurationMgmtICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreAccessError;
import com.ibm.mm.sdk.common.DKDatastoreAdminICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKDate;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKForeignKeyDefICM;
import com.ibm.mm.sdk.common.DKInvalidPasswordException;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKItemTypeRelationDefICM;
import com.ibm.mm.sdk.common.DKItemTypeViewDefICM;
import com.ibm.mm.sdk.common.DKLSCfgDefICM;
import com.ibm.mm.sdk.common.DKLSConfigurationMgmtICM;
import com.ibm.mm.sdk.common.DKLogonFailure;
import com.ibm.mm.sdk.common.DKLogonPromptException;
import com.ibm.mm.sdk.common.DKMimeTypeMgmtICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKPid;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKQueryException;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKTime;
import com.ibm.mm.sdk.common.DKTimestamp;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.DKUserMgmtICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastore;
import com.ibm.mm.sdk.common.dkDatastoreExt;
import com.ibm.mm.sdk.common.dkDatastoreIntICM;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Utility methods for accessing the Content Manager repository through the Content Manager SDK
 */
public class CMUtil extends Util {

	/**
	 * Gets the connection of the repository (see CMBaseAction.getConnection).
	 */
	public static CMConnection getConnection(HttpServletRequest request, String repositoryId) {
		return CMBaseAction.getConnection(request, repositoryId);
	}

	/**
	 * Filters out the entities that don't meet the specified filter. The filter can be:<ul>
	 * <li>null, "" or "navigation" - no filtering is done
	 * <li>"search" or "editItem" - all item types except system item types (ICMSearch is allowed)
	 * <li>"createDocument" - all item types that allow documents
	 * <li>"createFolder" - all item types that aren't otherwise excluded
	 * <li>"hierarchicalCreateDocument" - all hierarchical item types that allow documents
	 * <li>"hierarchicalCreateFolder" - all hierarchical item types that allow folders
	 * <li>"nonHierarchicalDocument" - all non-hierarchical item types
	 * </ul>
	 * Doc model part item types and system item types are always skipped when filtering.
	 * @param dsICM Content Manager datastore for retrieving item type information
	 * @param filterType the filter string, or null or "" for no filtering
	 * @param entities list of entities
	 * @param request the servlet request
	 * @param isDocModelOnly indicates whether only doc model item types should be returned
	 * @return the filtered item classes Vector
	 * @throws Exception
	 */
	public static Vector<CMEntity> getFilteredEntities (DKDatastoreICM dsICM, String filterType, CMEntity[] entities, 
			HttpServletRequest request, boolean isDocModelOnly) throws Exception {

		final String methodName = "getItemClasses";
		Logger.logEntry(CMUtil.class, methodName, request);

		// start with the whole list and remove any we have to skip
		Vector<CMEntity> entityList = new Vector<CMEntity>(entities.length);
		DKComponentTypeDefICM componentType=null;
		
		for (int i=0; i<entities.length; i++) {
			boolean skipItemType = false;

			// if there's a filter type, apply the filter
			if (filterType != null && filterType.length()!=0 && !filterType.equalsIgnoreCase("navigation")) {
				// Reached only with a real filter. A null, empty or "navigation" filter keeps
				// every entity without looking it up. Filter names match ignoring case.
				componentType = (DKComponentTypeDefICM) 
				dsICM.datastoreDef().retrieveEntity(entities[i].getName());

				DKItemTypeDefICM itemType = null;

				// For item type entities, the entities themselves are retrieved.
				// For component view entities, the base item type is retrieved and used instead. 
				if (componentType instanceof DKItemTypeDefICM) {
					itemType = (DKItemTypeDefICM) componentType;
				}
				else if (componentType instanceof DKComponentTypeViewDefICM) {
					// For a view, the tests use its base item type, but the view entity itself is
					// what gets added.
					itemType = (DKItemTypeDefICM) dsICM.datastoreDef (). 
					retrieveEntity(((DKItemTypeViewDefICM) componentType).getItemTypeName ());
				}

				if (itemType != null) {
					String name = itemType.getName();
					
					// Skip entities with classification = 3, which are part item types
					// that belong to a doc model.  They can't be used by themselves to
					// create an item.
					if (itemType.getClassification() == 3)
					{
						// The classification test runs first, so a doc model part is skipped even
						// when every later test would keep it.
						skipItemType = true;
						Logger.logDebug(CMUtil.class, methodName, request,
								"Entity \"" + itemType.getName() + " is skipped because it is a doc model part item type");
					}					
					// Skip system item types
					else if (name.startsWith("ICM") && !name.equals("ICM$FOLDER") &&                          
							( ( !filterType.equalsIgnoreCase("search")  &&                     
									!filterType.equalsIgnoreCase("editItem") ) ||                
									( !name.equals("ICMSearch") &&  !name.equals("ICMEntryTemplate"))) &&
							!name.equals("ICMEntryTemplate")) {                   
						// Names starting with "ICM" are system item types and are skipped, with
						// three exceptions. ICM$FOLDER and ICMEntryTemplate are always kept.
						// ICMSearch is kept only for the "search" and "editItem" filters.
						skipItemType = true;   
						Logger.logDebug(CMUtil.class, methodName, request,
								"Entity \"" + itemType.getName() + "\" is a system item type (skipped)");     
					}
					// For document modelling, skip item types that aren't doc model item types
					// (classification = 2) when we're calling for valid item types for creating
					// new documents or folders
					else if(isDocModelOnly && 
							(filterType.equalsIgnoreCase("createDocument") ||
							filterType.equalsIgnoreCase("createFolder") ) &&
							itemType.getClassification() != 2) {
						// isDocModelOnly affects only "createDocument" and "createFolder". Under
						// it, only classification 2 item types pass, and the other filters ignore
						// the flag.
						skipItemType = true;   
						Logger.logDebug(CMUtil.class, methodName, request,
								"Entity \"" + itemType.getName() + " is skipped for filter type " +
								filterType + " because doc model item types are required and it's not a doc model item type");     

					}
					else if (filterType.equalsIgnoreCase("createDocument")) {
						skipItemType = itemType.foldersOnly();     
						Logger.logDebug(CMUtil.class, methodName, request,
								"Entity \"" + itemType.getName() + "\" allows documents = " + 
								!skipItemType + (skipItemType ? " (skipped)" : ""));     
					}
					else if (filterType.equalsIgnoreCase("createFolder")) {
						// skipItemType stays false here, so every item type that passed the
						// earlier tests is kept for folders.
						Logger.logDebug(CMUtil.class, methodName, request,
								"Entity \"" + itemType.getName() + "\" allows folders = " + 
								!skipItemType);
					}
					else if (filterType.equalsIgnoreCase("hierarchicalCreateDocument")) {
						// skip if item type isn't foldering or if folder only
						skipItemType = (!itemType.isHierarchical() || itemType.foldersOnly());
						Logger.logDebug(CMUtil.class, methodName, request,
								"Entity \"" + itemType.getName() + "\" is hierarchical and allows documents = " + 
								!skipItemType + (skipItemType ? " (skipped)" : ""));
					}
					else if (filterType.equalsIgnoreCase("hierarchicalCreateFolder")) {
						// skip if item type isn't foldering or if folder not allowed
						skipItemType = (!itemType.isHierarchical() || itemType.foldersNotAllowed());
						Logger.logDebug(CMUtil.class, methodName, request,
								"Entity \"" + itemType.getName() + "\" is hierarchical and allows folders = " + 
								!skipItemType + (skipItemType ? " (skipped)" : ""));

					}
					else if (filterType.equalsIgnoreCase("nonHierarchicalDocument")) {
						// skip if item type is foldering
						skipItemType = itemType.isHierarchical();
						Logger.logDebug(CMUtil.class, methodName, request,
								"Entity \"" + itemType.getName() + "\" is hierarchical and allows folders = " + 
								!skipItemType + (skipItemType ? " (skipped)" : ""));
					}
					
					else {
						// An unrecognized filter name still gets the classification and system
						// tests, then keeps the entity.
						Logger.logDebug(CMUtil.class, methodName, request,
								"Entity \"" + itemType.getName() + "\" is allowed");
					}

				}
				else {
					// Don't know what kind of entity it is, so skip it
					skipItemType = true;
					Logger.logDebug(CMUtil.class, methodName, request,
							"Entity \"" + componentType.getName() + "\" unknown component type = " + skipItemType + (skipItemType ? " (skipped)" : ""));     
				}
			}

			// Add the entity to the list only if it should not be skipped.
			if (!skipItemType) {
				entityList.add(entities[i]);
				Logger.logDebug(CMUtil.class, methodName, request,
						"Including item class = " + entities[i].getDisplayName());
			}
		}


		// sort by display name 
		Collections.sort(entityList, new ItemClassDisplayNameComparator());
		Logger.logExit(CMUtil.class, methodName, request);

		// return the list
		return entityList;
	}

	/**
	 * Comparator that compares the display name of two entities, ignoring case.
	 */
	static class ItemClassDisplayNameComparator implements Comparator<CMEntity> {

		/**
		 * Compares two entities by display name, ignoring case differences.
		 */
		@Override
		public int compare(CMEntity class1, CMEntity class2) {
			// compareToIgnoreCase compares case-folded char values, not locale collation.
			return class1.getDisplayName().compareToIgnoreCase(class2.getDisplayName());
		}
	}

	/**
	 * Gets the worklists data.
	 * @param searchString search sub string
	 * @param worklists array of worklist names
	 * @param request the servlet request
	 * @return final list of the filtered worklists Vector
	 * @throws Exception
	 */
	public static Vector getFilteredWorklists (String searchString, String[] worklists, HttpServletRequest request) throws Exception 
	{
		final String methodName = "getFilteredWorklists";
		Logger.logEntry(CMUtil.class, methodName, request);

		// true when the worklists have to be matched against the search pattern
		boolean isNotFilter = true;
		String searchPrefix = "*";
		String searchSufix = "*";
		
		// A blank search or a lone "%" returns every worklist in input order.
		if(searchString == null || searchString.trim().length()<1) {
			isNotFilter = false;
		}
		else {
			if(searchString.trim().length() == 1 && searchString.trim().equals("%")) {
				isNotFilter = false;
			}
			// "%" is the user wildcard. It becomes "*" and the pattern is wrapped in "*" so a
			// match anywhere counts, e.g. "ab%" becomes "*ab**".
			searchString = searchString.replaceAll("%", "*");

			searchString = searchPrefix + searchString + searchSufix;

		}
	
		Logger.logDebug(CMUtil.class, methodName, request, 
				" the worklist search with proper pattern is : " + searchString);
		
		List workItemsList = new ArrayList();
		for (int i=0; i<worklists.length; i++) {
			
			if (!isNotFilter) {
				workItemsList.add(worklists[i]); 
				Logger.logDebug(CMUtil.class, methodName, request,
						"Worklists \"" + i + "\" = " + worklists[i]);
			} else {
				if ( BaseUtil.isMatch(worklists[i],searchString) ) {
					workItemsList.add(worklists[i]);
					Logger.logDebug(CMUtil.class, methodName, request,
							"Worklists \"" + i + "\" = " + worklists[i]);
				}
		
			}
		
		}

		// copy the matching worklists into a Vector
		Object[] arrayWorklists = workItemsList.toArray();
        
		// Matches keep the input order; nothing is sorted.
		Vector sortedWorklists = new Vector(workItemsList.size());

        for (int i = 0; i < workItemsList.size(); i++) {
        	sortedWorklists.add(arrayWorklists[i]);
        }
		Logger.logExit(CMUtil.class, methodName, request);

		// return the list
		return sortedWorklists;
	}

	/**
	 * Gets a user-visible name for an attribute definition.
	 * @param attrDef the attribute definition
	 * @param includeAttrGroupInAttrDisplayName specify whether to display the attribute group followed 
	 * by the attribute name (to disambiguate any duplicate attributes)
	 * @return the name to display
	 */
	public static String getDisplayName (DKAttrDefICM attrDef, boolean includeAttrGroupInAttrDisplayName) {
		if (attrDef instanceof DKAttrDefICM) {
			try {
				String attrGroupName = attrDef.getAttrGroupName();
				// An attribute with no group uses its own description regardless of the flag.
				if (null == attrGroupName || attrGroupName.isEmpty())
					return attrDef.getDescription();

				// The group is looked up even when its name will not be shown, so a lookup failure
				// throws whatever the flag. SDK exceptions come out wrapped in RuntimeException.
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)((DKDatastoreICM)attrDef.getDatastore()).datastoreDef();
				DKAttrGroupDefICM attrGroupDef = (DKAttrGroupDefICM) dsDefICM.retrieveAttrGroup(attrGroupName);

				return (includeAttrGroupInAttrDisplayName
						? attrGroupDef.getDescription() + "." + attrDef.getDescription()
						: attrDef.getDescription());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			return attrDef.getNLSKeywordObject().getName();
		}
	}

	/**
	 * Gets a DKDatastoreICM-specific criteria type
	 * @param criteria attribute definition for the field whose criteria type to check
	 * @return the field's criteria type (will be one of the criteria types for which it can be searched)
	 */
	public static String getCriteriaType (DKAttrDefICM criteria) {

		// Get the base attribute type
		short type = criteria.getType();

		// Get the RESTful criteria type for this attribute type
		String returnType = getCriteriaType(type);

		// If the base type is string, then check whether it is a more specific string type
		if (returnType.equals("xs:string")) {

			int stringType = (int) criteria.getStringType();

			// Only string types 1, 2, 4 and 8 get a subtype; any other value stays "xs:string".
			switch (stringType) {
			case 1:
				returnType = "xs:string:alpha";
				break;

			case 2:
				returnType = "xs:string:alphanum";
				break;

			case 4:
				returnType = "xs:string:ext";
				break;

			case 8:
				returnType = "xs:string:num";
				break;

			default: // keep return type as "xs:string"
			}

		}

		// Return the type
		return returnType;
	}

	/**
	 * Gets a DKDatastoreICM-specific criteria type
	 * @param type criteria type for the field whose criteria type to check
	 * @return the field's criteria type (will be one of the criteria types for which it can be searched)
	 */
	public static String getCriteriaType (short type) {

		String returnType =null;

		// Codes 3 and 4 both map to integer, and 5 and 10 to double. Every unlisted code is a
		// plain string, so the result is never null.
		switch (type) {
		case 3:
		case 4:
			returnType = "xs:integer";
			break;
		case 5:
		case 10:
			returnType = "xs:double";
			break;
		case 6:
			returnType = "xs:decimal";
			break;
		case 7:
			returnType = "xs:date";
			break;
		case 8:
			returnType = "xs:time";
			break;
		case 9:
			returnType = "xs:timestamp";
			break;
		case 19:
			returnType = "xs:string:clob";
			break;
		case 48:
			returnType = "xs:reference";
			break;
		default:
			returnType = "xs:string";
			break;
		}

		return returnType;
	}

	/**
	 * Does this field support a numeric search?
	 * @param criteria attribute definition for the field whose criteria type to check
	 * @return true if numeric search is supported
	 */
	public static boolean isNumericCriteriaType (DKAttrDefICM criteria) {
		// Get the RESTful criteria type
		String criteriaType = CMUtil.getCriteriaType(criteria);
		// "xs:string:num" counts as numeric here alongside the true number types.
		if (criteriaType != null && 
				(criteriaType.equals("xs:integer")
						|| criteriaType.equals("xs:double")
						|| criteriaType.equals("xs:decimal")
						|| criteriaType.equals("xs:string:num")))
		{
			return true;
		}
		return false;
	}

	/**
	 * Gets the maximum value of the specified field.
	 * @param criteria attribute definition for the field whose maximum value to retrieve
	 * @return the maximum value of the field (either a Short, Integer, Double or String).  Note:<ul>
	 * <li>For short and integer fields the maximum value of the data definition is returned if a range is
	 * specified there, otherwise Short.MAX_VALUE or Integer.MAX_VALUE.
	 * <li>For decimal fields the largest number fitting the precision and scale is returned as a string.
	 * <li>Double.MAX_VALUE is returned for double fields.
	 * <li>An empty string will be returned in all other cases.
	 * </ul>
	 */
	public static Object getMax (DKAttrDefICM criteria) {
		return getMax(criteria, false);
	}
	
	/**
	 * Gets the maximum value of the specified field.
	 * @param criteria attribute definition for the field whose maximum value to retrieve
	 * @param ignoreAttrMinMax set to true to return the default maximum value for the field, instead of the maximum value in the field definition
	 * @return the maximum value of the field (either a Short, Integer, Double or String).  Note:<ul>
	 * <li>For short and integer fields the maximum value of the data definition is returned if a range is
	 * specified there, otherwise Short.MAX_VALUE or Integer.MAX_VALUE.
	 * <li>For decimal fields the largest number fitting the precision and scale is returned as a string.
	 * <li>Double.MAX_VALUE is returned for double fields.
	 * <li>An empty string will be returned in all other cases.
	 * </ul>
	 */
	public static Object getMax (DKAttrDefICM criteria, boolean ignoreAttrMinMax) {

		short type = criteria.getType();
		
		Object returnType = null;

		switch (type) {
		case 6:
			// Integer digits are precision minus scale. Precision 5 and scale 2 give "999.99".
			// Precision equal to scale gives ".99" with no leading digit, and scale 0 gives no
			// point.
			int scaleValue = (int)criteria.getScale();
			int precisionValue = (int) criteria.getPrecision();
			precisionValue -= scaleValue;
			StringBuffer maxNumber = new StringBuffer();
			while (precisionValue > 0) {
				maxNumber.append("9");
				precisionValue--;
			}
			if (scaleValue > 0) {
				maxNumber.append(".");	
			}
			while (scaleValue > 0) {
				maxNumber.append("9");
				scaleValue--;
			}
			returnType = maxNumber.toString();
			break;
		case 3:
			// A range counts as set when either bound is non-zero, so a 0..0 definition falls back
			// to the type limit. The short case narrows the int bound with a cast.
			if ( ignoreAttrMinMax == false
				 && (criteria.getMax() != 0 || criteria.getMin() != 0) ) {
				returnType = new Short((short)criteria.getMax());
				break;
			}
			returnType = Short.MAX_VALUE;
			break;
		case 4:
			if ( ignoreAttrMinMax == false
 				 && (criteria.getMax() != 0 || criteria.getMin() != 0) ) {
				returnType = new Integer(criteria.getMax());
				break;
			}
			returnType = Integer.MAX_VALUE;
			break;
		case 10:
			returnType = new Double(Double.MAX_VALUE);
			break;
		default:
			returnType = "";
		}
		return returnType;
	}

	/**
	 * Gets the minimum value of the specified field.
	 * @param criteria attribute definition for the field whose minimum value to retrieve
	 * @return the minimum value of the field (either a Short, Integer, Double or String).  Note:<ul>
	 * <li>For short and integer fields the minimum value of the data definition is returned if a range is
	 * specified there, otherwise Short.MIN_VALUE or Integer.MIN_VALUE.
	 * <li>For decimal fields the smallest number fitting the precision and scale is returned as a string.
	 * <li>-Double.MAX_VALUE is returned for double fields.
	 * <li>An empty string will be returned in all other cases.
	 * </ul>
	 */
	public static Object getMin (DKAttrDefICM criteria) {
		return getMin(criteria, false);
	}

	/**
	 * Gets the minimum value of the specified field.
	 * @param criteria attribute definition for the field whose minimum value to retrieve
	 * @param ignoreAttrMinMax set to true to return the default minimum value for the field, instead of the minimum value in the field definition
	 * @return the minimum value of the field (either a Short, Integer, Double or String).  Note:<ul>
	 * <li>For short and integer fields the minimum value of the data definition is returned if a range is
	 * specified there, otherwise Short.MIN_VALUE or Integer.MIN_VALUE.
	 * <li>For decimal fields the smallest number fitting the precision and scale is returned as a string.
	 * <li>-Double.MAX_VALUE is returned for double fields.
	 * <li>An empty string will be returned in all other cases.
	 * </ul>
	 */
	public static Object getMin (DKAttrDefICM criteria, boolean ignoreAttrMinMax) {

		short type = criteria.getType();
		
		Object returnType = null;

		switch (type) {
		case 6:
			// Same digit layout as getMax with a leading minus, e.g. "-999.99".
			int scaleValue = (int)criteria.getScale();
			int precisionValue = (int) criteria.getPrecision();
			precisionValue -= scaleValue;
			StringBuffer maxNumber = new StringBuffer("-");
			while (precisionValue > 0) {
				maxNumber.append("9");
				precisionValue--;
			}
			if (scaleValue > 0) {
				maxNumber.append(".");	
			}
			while (scaleValue > 0) {
				maxNumber.append("9");
				scaleValue--;
			}
			returnType = maxNumber.toString();
			break;
		case 3:
			if ( ignoreAttrMinMax == false
				 && (criteria.getMax() != 0 || criteria.getMin() != 0) ) {
				returnType = new Short((short)criteria.getMin());
				break;
			}
			returnType = Short.MIN_VALUE;
			break;
		case 4:
			if ( ignoreAttrMinMax == false
				 && (criteria.getMax() != 0 || criteria.getMin() != 0) ) {
				returnType = new Integer((criteria.getMin()));
				break;
			}
			returnType = Integer.MIN_VALUE;
			break;
		case 10:
			returnType = new Double(-Double.MAX_VALUE);
			break;
		default:
			returnType = "";
		}
		return returnType;
	}

	/**
	 * Gets attribute value to send as JSON
	 * @param request the servlet request, used for trace/logging only
	 * @param attr definition of the attribute whose value needs to be formatted. If the attribute is
	 * numeric, date or time, the stringValue will be validated and parsed, and the typed value will be
	 * returned.
	 * @param stringValue string value of the attribute.
	 * @return value as an object that can be sent as JSON
	 */
	public static Object getJSONValue (HttpServletRequest request, DKAttrDefICM attr, String stringValue) {

		String methodName = "getJSONValue";

		// return null if there is no value
		Object value=null;
		// A null input gives null. For the numeric, decimal, date and time types an empty string
		// also gives null, while the string types keep "".
		if(stringValue!=null) {

			// get the attribute definition's type
			short type = attr.getType();    

			switch (type) {
			case 1:
			case 2:
				value = stringValue;
				break;
			case 3:
				// Numbers are parsed with the wrapper constructors, so malformed text throws
				// NumberFormatException to the caller. Only date and time parse failures are
				// caught.
				if (stringValue.length() > 0) value =  new Short(stringValue);
				break;
			case 4:
				if (stringValue.length() > 0) value =  new Integer(stringValue);
				break;
			case 5:
				if (stringValue.length() > 0) value =  new Float(stringValue);
				break;
			case 10:
				if (stringValue.length() > 0) value =  new Double(stringValue);
				break;
			case 6:
				// Decimals stay as the original text, keeping their exact digits.
				if (stringValue.length() > 0) value =  stringValue;
				break;
			case 7:
				// Reformat the date into an ISO8601 date (this will validate the date)
				if (stringValue.length() > 0) {
					DKDate date = null;
					try {
						// A date that does not parse is logged and yields null.
						date = (DKDate) DKDate.valueOf(stringValue.trim());
					} catch (Exception e) {
						Logger.logError(CMUtil.class, methodName, request, e);
					}
					if (date != null) 	value =  DateUtil.getISODateString(date, false);
				}
				break;
			case 8:
				// Reformat the time into an ISO8601 time (this will validate the time)
				if (stringValue.length() > 0) {
					// Colons become dots before parsing, e.g. "10:30:00" is passed as "10.30.00".
					stringValue = stringValue.replaceAll(":", ".");
					DKTime time = null;
					try {
						time = (DKTime) DKTime.valueOf(stringValue.trim());
					} catch (Exception e) {
						Logger.logError(CMUtil.class, methodName, request, e);
					}
					if (time != null) 	value =  DateUtil.getISODateString(time, false);
				}
				break;
			case 9:
				// Reformat the timestamp into an ISO8601 timestamp (this will validate the timestamp)
				if (stringValue.length() > 0) {
					// Same separator change as for times, applied to the whole timestamp string.
					stringValue = stringValue.replaceAll(":", ".");
					DKTimestamp timestamp = null;
					try {
						timestamp = (DKTimestamp) DKTimestamp.valueOf(stringValue.trim());
					} catch (Exception e) {
						Logger.logError(CMUtil.class, methodName, request, e);
					}
					if (timestamp != null) 	value =  DateUtil.getISODateString(timestamp, true);
				}
				break;
			case 19:
				value = stringValue;
				break;
			default:
				value = stringValue;
			}
		}

		return value;
	}

	/**
	 * Returns a user-friendly message for the specified Content Manager SDK error. No messages are
	 * mapped at present, so null is returned.
	 * @param t the DK error to be mapped to a message
	 * @param resources the resource bundle
	 * @return a user-friendly message, or null
	 */
	public static String getUserFriendlyDkErrorMessage(Throwable t, MessageResources resources) {

		String message = null;

		if ((Object) t instanceof DKLogonPromptException ||
				t instanceof DKLogonFailure ||
				t instanceof DKDatastoreAccessError ||
				t instanceof DKInvalidPasswordException ||
				(Object) t instanceof DKQueryException ||
				t instanceof DKUsageError) {
			// no message is mapped for these errors
		}

		return message;
	}

	static String getDKDescription(DKAttrGroupDefICM attrGroupDef, String langCode) throws Exception {
		String description = null;
		dkDatastore ds = attrGroupDef.getDatastore();

		if (ds instanceof dkDatastoreIntICM) {
			// The datastore language is compared ignoring case. For another language the localized
			// description is used when it is non-empty, otherwise the default one. langCode must
			// not be null for an ICM datastore.
			if (langCode.equalsIgnoreCase(((dkDatastoreIntICM) ds).languageCode())) {
				description = attrGroupDef.getDescription();
			} else {
				description = attrGroupDef.getDescription(langCode);
				if (description == null || description.length() == 0) {
					description = attrGroupDef.getDescription();
				} 
			}
		} else {
			description = attrGroupDef.getDescription();
		}
		return description;
	}

	/**
	 * Determines the part type that will be used when creating a new item.
	 * @param itemTypeDef item type definition
	 * @param mimeTypeFlag the type of part to get: 1 for text (used if the item type is text-searchable),
	 * 2 for stream, any other value otherwise
	 * @param requestedPartTypeName if not null, specifies the requested part type name to be returned.
	 * @return the part type that will be used
	 * @throws Exception
	 */
	public static DKItemTypeRelationDefICM getContentPart(
			DKItemTypeDefICM itemTypeDef, int mimeTypeFlag, String requestedPartTypeName) throws Exception
	{
		DKItemTypeRelationDefICM defaultPartType = null;
		DKItemTypeRelationDefICM firstPartType = null;
		DKItemTypeRelationDefICM requestedPartType = null;
		DKItemTypeRelationDefICM icmbasePartType = null;
		DKItemTypeRelationDefICM icmbasetextPartType = null;
		DKItemTypeRelationDefICM icmbasestreamPartType = null;
		DKItemTypeRelationDefICM icmbasecsPartType = null;
		DKItemTypeRelationDefICM icmbasetextcsPartType = null;
		dkCollection parts = null;
		dkIterator iterPartTypes = null;
		DKItemTypeRelationDefICM partType = null;
		String partName = null;

		parts = itemTypeDef.listItemTypeRelations();
		iterPartTypes = parts.createIterator();
		while (iterPartTypes.more()) {
			partType = (DKItemTypeRelationDefICM) iterPartTypes.next();
			partName = partType.getTargetItemTypeName();
			// Candidates are collected in one pass. Names compare ignoring case, and a later
			// relation with the same name replaces an earlier one. A null requested name never
			// matches.
			if (firstPartType == null) {
				firstPartType = partType;
			}
			if (partName.equalsIgnoreCase(requestedPartTypeName)) {
				requestedPartType = partType; 
			}
			if (partName.equalsIgnoreCase("ICMBASE")) {
				icmbasePartType = partType;
			} else if (partName.equalsIgnoreCase("ICMBASETEXT")) {
				icmbasetextPartType = partType;
			} else if (partName.equalsIgnoreCase("ICMBASESTREAM")) {
				icmbasestreamPartType = partType;
			} else if (partName.equalsIgnoreCase("ICMBASECS")) {
				icmbasecsPartType = partType;
			} else if (partName.equalsIgnoreCase("ICMBASETEXTCS")) {
				icmbasetextcsPartType = partType;
			}
		}

		// Get the default content class part type based on the requested type
		switch (mimeTypeFlag) {
		// Flag 1 picks ICMBASETEXT, then ICMBASETEXTCS, only for text-searchable item types. Flag
		// 2 picks ICMBASESTREAM. A part found here wins over requestedPartTypeName.
		case 1 :
			// Text is requested; only used if the item type is text searchable
			if (itemTypeDef.isTextSearchable()) {
				if (icmbasetextPartType != null) {
					defaultPartType = icmbasetextPartType;
				}
				else if (icmbasetextcsPartType != null) {
					defaultPartType = icmbasetextcsPartType;
				}
			}
			break;
		case 2 : 
			// Stream is requested; only used if there is an ICMBASESTREAM part
			if (icmbasestreamPartType != null) {
				defaultPartType = icmbasestreamPartType;
			}
			break;
		default :
			defaultPartType = null;
			break;
		}

		// Get a part type
		if (defaultPartType == null) {
			// Fallback order is the requested part, ICMBASE, ICMBASETEXT, ICMBASECS,
			// ICMBASETEXTCS, then the first relation listed. ICMBASESTREAM is reached only through
			// flag 2. The result is null only when the item type has no relations.
			if (requestedPartType != null) {
				defaultPartType = requestedPartType;
			}
			else if (icmbasePartType != null) {
				defaultPartType = icmbasePartType;
			}
			else if (icmbasetextPartType != null) {
				defaultPartType = icmbasetextPartType;
			}
			else if (icmbasecsPartType != null) {
				defaultPartType = icmbasecsPartType;
			}
			else if (icmbasetextcsPartType != null) {
				defaultPartType = icmbasetextcsPartType;
			}
			else if (firstPartType != null) {
				defaultPartType = firstPartType;
			}
		}
		return defaultPartType;
	}


	/**
	 * Return the String[] list of part type names for an item type for
	 * default content design
	 */
	public static String [] listPartTypes(DKItemTypeDefICM itemType)
	throws Exception {
		dkCollection parts = null;
		parts = itemType.listItemTypeRelations();
		// The array is sized from cardinality and filled in iteration order.
		String [] partTypes = new String[parts.cardinality()];
		int partTypesCounter = 0;
		dkIterator iterParts = parts.createIterator();
		DKItemTypeRelationDefICM oneRelation = null;
		while (iterParts.more()) {
			oneRelation = (DKItemTypeRelationDefICM)iterParts.next();
			partTypes[partTypesCounter] =
				oneRelation.getTargetItemTypeName();
			partTypesCounter++;
		}
		return partTypes;
	}

	/**
	 * Returns true if the specified part type is part of the item type
	 */
	public static boolean hasPartType(DKItemTypeDefICM itemType, String
			partTypeRequested) throws Exception
	{
		boolean answer = false;
		int iPartCounter = 0;
		String [] partTypes = CMUtil.listPartTypes(itemType);
		// Unlike getContentPart, names compare case-sensitively. A null name gives false.
		while (partTypeRequested != null &&
				partTypes != null &&
				iPartCounter < partTypes.length)
		{
			if (partTypes[iPartCounter] != null &&
					partTypes[iPartCounter].equals(partTypeRequested))
			{
				answer = true;
				break;
			}
			iPartCounter++;
		}
		return answer;
	}

	/**
	 * Determines whether the specified is one of the foreign key attributes.
	 * @param request the servlet request, used for trace and logging only
	 * @param attr attribute definition to be tested
	 * @param foreignKeys list of foreign key collections
	 * @return true if is a foreign key attribute
	 */
	public static boolean isForeignKeyAttr (HttpServletRequest request, DKAttrDefICM attr, dkCollection foreignKeys) {

		String methodName = "isForeignKeyAttr";

		boolean found = false;

		if (foreignKeys != null) {
			// get attribute names from CM Foreign Key definition
			dkIterator iterator = foreignKeys.createIterator();

			DKForeignKeyDefICM foreignKey = null;
			try {
				// The search stops at the first matching source attribute name. An SDK error is
				// logged and the match state reached so far is returned.
				while (iterator.more()  &&  !found) {					
					foreignKey = (DKForeignKeyDefICM)iterator.next();
					String[] attrInfo = foreignKey.listSourceAttrNames();
					for (int i=0; i<attrInfo.length && !found; i++) {
						if (attrInfo[i].equals(attr.getName())) {
							// Found
							found = true;
						}
					} 
				}
			} catch (Exception e) {
				Logger.logError(CMUtil.class, methodName, request, e);
			}		
		}

		return found;
	}

	/**
	 * Returns the String representation of a criteria value. The value is taken from "value" if present,
	 * otherwise the first entry of the "values" array is returned.
	 * @param criteria Criteria for which there is a valid values request.
	 * @return The String value representation.
	 */
	public static String getCriteriaValue(JSONObject criteria) {
		String value = null;

		// "value" wins over "values". With neither present, the result is "" rather than null.
		if (criteria.get("value") != null) {
			value = criteria.get("value").toString();
		}
		else {
			// the value is inside "values":[value]
			JSONArray values = (JSONArray)criteria.get("values");
			if (values != null  &&  values.get(0) != null) {
				value = (values.get(0)).toString();
			}
			else {
				value = "";
			}
		}
		return value;
	}

	/**
	 * Gets a foreign key attribute's valid values
	 * @param request the servlet request, used only for trace and logging
	 * @param attr the foreign key attribute whose values are to be retrieved
	 * @param foreignKeys list of all foreign keys
	 * @param currentValues current values of all attributes in the sourceAttrs to be sent to http
	 * if this is for a source attribute
	 * @return a JSONObject with a property "choices" whose contents are the values for the specified
	 * foreign key attribute, or null if there are no values to show.
	 */
	public static JSONObject getValidValuesAsChoiceList(HttpServletRequest request, DKAttrDefICM attr,
			dkCollection foreignKeys, Map<String, Object> currentValues) {

		Object[] valueArray = CMUtil.getValidValuesM(request,attr,foreignKeys,currentValues);
		// A null from the lookup is passed on, so callers can tell "no list" from an empty one.
		// Every choice is marked valid.
		if(valueArray==null)
			return null;
		
		JSONObject choiceList = new JSONObject();
		JSONArray choices = new JSONArray();
		for (int iArrayItem=0; iArrayItem<valueArray.length; iArrayItem++) {
			JSONObject choice = new JSONObject();
			choice.put("valid", true);
			choice.put("value", valueArray[iArrayItem]);
			choices.add(choice);
		}
		choiceList.put("choices", choices);
		choiceList.put("displayName", "");
		choiceList.put("valid", true);

		return choiceList;
	}
	
	
	/**
	 * Gets a foreign key attribute's valid values as Java Object 
	 * @param request the servlet request, used only for trace and logging
	 * @param attr the foreign key attribute whose values are to be retrieved
	 * @param foreignKeys list of all foreign keys
	 * @param currentValues current values of all attributes in the sourceAttrs to be sent to http
	 * if this is for a source attribute
	 * @return an Object[] whose contents are the values for the specified
	 * foreign key attribute, or null if there was an error or there are no values to show.
	 */
	public static Object[] getValidValuesM(HttpServletRequest request, DKAttrDefICM attr,
			dkCollection foreignKeys, Map<String, Object> currentValues) {

		String methodName = "getValidValues";
		ArrayList values = null;
		Object[] returnArray;

		// get attribute names from CM Foreign Key definition
		String attrName = attr.getName();
		DKForeignKeyDefICM foreignKey = null;
		String criteriaColumnSequence = "";
		int columnSequence = -1;

		try {
			boolean found = false;
			Vector attrInfo = new Vector();

			if (foreignKeys != null) {
				dkIterator iterator = foreignKeys.createIterator();
				while (iterator.more() && !found) {
					foreignKey = (DKForeignKeyDefICM)iterator.next();
					attrInfo = foreignKey.listForeignKeyAttrInfo();
					for (int i=0; i<attrInfo.size() && !found; i++) {
						String[] attrInfoArray = (String[])attrInfo.elementAt(i);
						// Element 1 of the attribute info is matched here. Element 0 is the column
						// sequence, parsed as an int for the display flag. Element 2 is the name
						// looked up in currentValues.
						if (attrInfoArray[1].equals(attrName)) {
							// Found
							found = true;
							criteriaColumnSequence = attrInfoArray[0];
							Logger.logDebug(CMUtil.class, methodName, request,
									"criteriaColumnSequence: "+criteriaColumnSequence);
							columnSequence = (new Integer(criteriaColumnSequence)).intValue();
						}
					} 
				}
			}

			if (found) {
				JSONObject criteria = null;
				ArrayList keysVector = new ArrayList();
				ArrayList valuesVector = new ArrayList();

				// Only source attributes whose sequence sorts before the matched column, and that
				// have a current value, narrow the lookup. currentValues must not be null.
				if (!currentValues.isEmpty()) {
					for (int j=0; j<attrInfo.size(); j++) {
						String[] attrInfoArray = (String[])attrInfo.elementAt(j);
						if (attrInfoArray!=null && attrInfoArray[0].compareTo(criteriaColumnSequence) < 0)
							if(attrInfoArray[2]!=null && currentValues.get(attrInfoArray[2])!=null){
								keysVector.add(attrInfoArray[2]);
								valuesVector.add(getSQLValue(currentValues.get(attrInfoArray[2])));
								Logger.logDebug(CMUtil.class, methodName, request,
										"criteriaNameValue: " + currentValues.get(attrInfoArray[2]));
							}
					}
				}

				DKNVPair[] foreignKeyValues = null;
				if (!keysVector.isEmpty()) {
					foreignKeyValues = new DKNVPair[keysVector.size()];
					for (int i=0; i<foreignKeyValues.length; i++) {
						String value = (String)valuesVector.get(i);
						if (value == null) {
							value = "";
						}
						foreignKeyValues[i] = new DKNVPair((String)keysVector.get(i), value);
						Logger.logDebug(CMUtil.class, methodName, request,
								"foreignKeyValues["+i+"]: "+value);
					}
				} 

				String[] columnNames = new String[1];
				columnNames[0] = attrName; 
				Logger.logDebug(CMUtil.class, methodName, request,
						"get foreignKey values for attr: " + attrName);
				values = (ArrayList)foreignKey.getSpecificAttrsForForeignKey(foreignKeyValues, columnNames);
			}
		}catch (Exception e) {
			Logger.logError(CMUtil.class, methodName, request, e);			
		}

		if (values != null  &&  values.size() > 0) {
			// sort the values according to the current locale
			try {
				// When the display flag for the column is off, no list is returned. That is null
				// here and an empty array in getValidValues.
				if((columnSequence == -1) || (foreignKey == null) || (foreignKey.getDisplayFlag(columnSequence))){
				// One column is requested, so the first element of the result holds its values.
				Object[] valuesArrayList = values.toArray();
				String[] valuesArray = (String[])valuesArrayList[0];
				Arrays.sort(valuesArray, Collator.getInstance(request.getLocale()));
				Logger.logDebug(CMUtil.class, methodName, request,
						"foreignKey values: "+Arrays.asList(valuesArray).toString());

				returnArray = new Object[valuesArray.length];
				// convert each value to its JSON form
				for (int i=0; i<valuesArray.length; i++) {
					// A value that does not parse for the attribute's numeric type throws. The
					// catch below then turns the whole result into null.
					returnArray[i] = getJSONValue(request,attr,valuesArray[i]);
				}
			}else{
				Logger.logDebug(CMUtil.class, methodName, request,
				"foreignKey display choice list flag: false");
				returnArray=null;
			}
			} catch (Exception e) {
				Logger.logWarning(CMUtil.class, methodName, request, e.getMessage());
				returnArray = null;
			}
		}
		else {
			returnArray = null;
		}
		return returnArray;

	}
	
	
	static String getSQLValue(Object value)
	{
		// A null current value becomes the literal text "NULL". Non-string values use their
		// toString.
		if (value == null)
		{
			return "NULL";
		}
		else if (value instanceof String)
		{
			String stringValue = (String) value;
			// Only an exact "yyyy-mm-ddThh:mm:ss" string, with no zone or fraction, is converted.
			// A value on the epoch day tested below becomes a Time, one at T00:00:00 a Date,
			// anything else a Timestamp. The returned text is that java.sql type's string form.
			if (stringValue.matches("\\d{4}-[01]\\d-[0-3]\\dT[0-2]\\d:[0-5]\\d:[0-5]\\d"))
			{
				try
				{
					java.util.Date date = DateUtil.parseISODate((String) value, false);
					if (stringValue.startsWith("1970-01-01T"))
						value = new Time(date.getTime());
					else if (stringValue.contains("T00:00:00"))
						value = new java.sql.Date(date.getTime());
					else
						value = new Timestamp(date.getTime());
				}
				catch (Exception e)
				{
					// If the ISO parse fails, the original string is used as is.
					return "" + value;
				}
			}
		}
		return "" + value;
	}

	
	public static Object[] getValidValues(HttpServletRequest request, DKAttrDefICM attr,
			dkCollection foreignKeys, JSONObject jsonObject) {
		
		String methodName = "getValidValues";
		ArrayList values = null;
		Object [] returnArray;
		
		// get attribute names from CM Foreign Key definition
		String attrName = attr.getName();
		DKForeignKeyDefICM foreignKey = null;
		String criteriaColumnSequence = "";
		int columnSequence = -1;
		try {
			boolean found = false;
			Vector attrInfo = new Vector();

			
			if (foreignKeys != null) {
				dkIterator iterator = foreignKeys.createIterator();
				while (iterator.more() && !found) {
					foreignKey = (DKForeignKeyDefICM)iterator.next();
					
					attrInfo = foreignKey.listForeignKeyAttrInfo();
					for (int i=0; i<attrInfo.size() && !found; i++) {
						String[] attrInfoArray = (String[])attrInfo.elementAt(i);
						// Here the match is on element 2, the source attribute name, not element 1
						// as in getValidValuesM.
						if (attrInfoArray[2].equals(attrName)) {
							// Found
							found = true;
							criteriaColumnSequence = attrInfoArray[0];
							Logger.logDebug(CMUtil.class, methodName, request,
								"criteriaColumnSequence: "+criteriaColumnSequence);
							columnSequence = (new Integer(criteriaColumnSequence)).intValue();
							
						}
					} // for
				}					// while
			}						// if
			
			if (found) {
				JSONObject criteria = null;
				Hashtable criteriaNamesValues = new Hashtable();

				if (jsonObject != null) {
					JSONArray criteriasJsonArray = (JSONArray)jsonObject.get("criterias");
					if (criteriasJsonArray != null) {
						for (int iCriteriaCounter=0; 
								iCriteriaCounter<criteriasJsonArray.size(); 
								iCriteriaCounter++) {

							criteria = (JSONObject)criteriasJsonArray.get(
									iCriteriaCounter);
							String criteriaName = criteria.get("name").toString();

							Object obj = criteria.get("values");
							// Only criteria with a non-empty "values" entry are kept, stored as
							// that entry's toString.
							if (obj != null) { // explore for "values"
								String criteriaValue = criteria.get("values").toString();
								if (criteriaValue.length() > 0) {
									criteriaNamesValues.put(criteriaName, criteriaValue);
									Logger.logDebug(CMUtil.class, methodName, request,
											"criteriaValue: "+criteriaValue);
								}
							}
						}	// for each criteria
					}			// if criterias
				}				// if jsonObject

				Vector keysVector = new Vector();
				Vector valuesVector = new Vector();

				// take the value of each source attribute whose column comes before
				// the foreign key field and that has a criteria value
				if (!criteriaNamesValues.isEmpty()) {
					for (int j = 0; j < attrInfo.size(); j++) {
						String[] attrInfoArray = (String[])attrInfo.elementAt(j);
						if (attrInfoArray[0].compareTo(criteriaColumnSequence) < 0
								&& criteriaNamesValues.get(attrInfoArray[2]) != null) {
							// This is a source attr left to the current foreign key field
							keysVector.addElement(attrInfoArray[2]);
							valuesVector.addElement(
									criteriaNamesValues.get(attrInfoArray[2]).toString());
							Logger.logDebug(CMUtil.class, methodName, request,
									"criteriaNameValue: " + 
									criteriaNamesValues.get(attrInfoArray[2]).toString());
						}
					}
				}

				DKNVPair[] foreignKeyValues = null;
				if (!keysVector.isEmpty()) {
					foreignKeyValues = new DKNVPair[keysVector.size()];
					for (int i=0; i<foreignKeyValues.length; i++) {
						String value = (String)valuesVector.elementAt(i);
						if (value.length() > 0) {
							foreignKeyValues[i] = new DKNVPair(
									(String)keysVector.elementAt(i), value);
							Logger.logDebug(CMUtil.class, methodName, request,
									"foreignKeyValues["+i+"]: "+value);
						}
					}
				} 
				
				String[] columnNames = new String[1];
				columnNames[0] = attrName; 
				Logger.logDebug(CMUtil.class, methodName, request,
						"get foreignKey values for attr: " + attrName);
				values = (ArrayList)foreignKey.getSpecificAttrsForForeignKey(foreignKeyValues, columnNames);
			}			// if found
		}	 catch (Exception e) {
			// log the error 
			Logger.logError(CMUtil.class, methodName, request, e);			
		}
		if (values != null  &&  values.size() > 0) {
			// sort the values according to the current locale
			try {
				if((columnSequence == -1) || (foreignKey == null) || (foreignKey.getDisplayFlag(columnSequence))){
				Object[] valuesArrayList = values.toArray();
				String[] valuesArray = (String[])valuesArrayList[0];
				Arrays.sort(valuesArray, Collator.getInstance(request.getLocale()));
				Logger.logDebug(CMUtil.class, methodName, request,
						"foreignKey values: "+Arrays.asList(valuesArray).toString());

				returnArray = new Object[valuesArray.length];
				// convert each value to its JSON form
				for (int i=0; i<valuesArray.length; i++) {
					returnArray[i] = getJSONValue(request,attr,valuesArray[i]);
				}
			}else{
				Logger.logDebug(CMUtil.class, methodName, request,
				"foreignKey display choice list flag: false");
				// A display flag that is off, an error and an empty lookup all give an empty array
				// here, never null.
				returnArray= new Object [0];
			}
			} catch (Exception e) {
				Logger.logWarning(CMUtil.class, methodName, request, e.getMessage());
				returnArray = new Object [0];
			}
		}
		else {
			returnArray = new Object [0];
		}
		return returnArray;
	}

	/**
	 * Changes a time from one Time Zone to another.
	 * @param tmStr The user-visible time in string format.
	 * @param tmFormat Format of the tmStr
	 * @param fromTimeZone Current Time Zone of the tmStr
	 * @param toTimeZone New Time Zone of the tmStr
	 * @return The new time.
	 */
	public static String changeTimeZone(String tmStr, String tmFormat, 
			TimeZone fromTimeZone, TimeZone toTimeZone) {

		try {
			tmStr = tmStr.substring(0, tmFormat.length()-1);
			// The string is parsed in the source zone and the same instant is formatted in the
			// target zone with the same pattern.
			SimpleDateFormat dateFormat = new SimpleDateFormat(tmFormat);
			dateFormat.setTimeZone(fromTimeZone);
			Date convertedDate = dateFormat.parse(tmStr);
			dateFormat.setTimeZone(toTimeZone);
			return dateFormat.format(convertedDate);

		} catch (Exception e) {
			return tmStr;
		}
	}


	public static boolean isRecordsManagerEnabled(DKDatastoreICM datastore) 
	{
		try
		{
			DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)datastore.datastoreDef();
			DKDatastoreAdminICM dsAdmin = (DKDatastoreAdminICM) dsDefICM.datastoreAdmin();
			DKConfigurationMgmtICM cfgMgmt = (DKConfigurationMgmtICM) dsAdmin.configurationManagement();
			DKLSConfigurationMgmtICM lsCfgMgmt = (DKLSConfigurationMgmtICM) cfgMgmt.lsConfigurationMgmt();
			DKLSCfgDefICM configParms = (DKLSCfgDefICM) lsCfgMgmt.retrieveConfigParameters();
			// Either records manager flag counts. Any failure while reading the configuration
			// gives false.
			boolean isRecordsManagerEnabled =  configParms != null && (configParms.isRecordsManagerEnabled() || configParms.isP8RecordsManagerEnabled());
			return isRecordsManagerEnabled;
		}
		catch(Exception exp)
		{
			return false;
		}	
	}
	
	public static String getRootFolderId(HttpServletRequest request, String repositoryId, DKDatastoreICM dataStore) {
		String methodName = "getRootFolderId";
		String rootFolderId=null;
		// use the root folder ID from the repository configuration
		RepositoryConfig repoConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfigUsingIdOrServerName(request, repositoryId);
		// A matching repository configuration supplies the id directly.
		if (repoConfig!=null) {
			rootFolderId = repoConfig.getRootFolderId();
		}
		// otherwise check whether the root folder can be retrieved
		else {
			try {
				DKDDO ddoItem = (DKDDO) dataStore.getRootFolder();
				if (ddoItem != null) {
					try {
						ddoItem.retrieve();
						rootFolderId = ddoItem.getPidObject().pidString();
					} catch (Exception e) {
						Logger.logDebug(CMBaseAction.class, methodName, request, "Attempting to retrieve root folder for user failed, assuming no root folder privilege: " + e.getMessage());
					}
				}
			} catch (Exception de) {
				rootFolderId = null;
			}
		}
		return rootFolderId;
	}
	
	/**
	 * Determines whether an attribute name is a Legacy System Attribute name
	 * @param propertyName name of the system attribute to check
	 * @return true if it's in the CMSearchConstants.LegacySystemAttribute enum, false otherwise
	 */
	public static boolean isLegacySystemProperty(String propertyName) {
		// If null or empty, not a system attribute
		if (propertyName == null || propertyName.isEmpty())
		{
			return false;
		}
		try
		{
			// valueOf throws if the name is not in the enum
			CMSearchConstants.LegacySystemAttribute lsa = CMSearchConstants.LegacySystemAttribute.valueOf(propertyName);
			return lsa != null;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Determines whether an attribute name is a System Attribute name
	 * @param propertyName name of the system attribute to check
	 * @return true if it's in the CMSearchConstants.SystemAttribute enum, false otherwise
	 */
	public static boolean isSystemProperty(String propertyName) {
		// If null or empty, not a system attribute
		if (propertyName == null || propertyName.isEmpty()) 
		{
			return false;
		}
		try
		{
			// valueOf throws if the name is not in the enum
			CMSearchConstants.SystemAttribute sa = CMSearchConstants.SystemAttribute.valueOf(propertyName);
			return sa != null;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Gets the JSON system attribute definition
	 * @param request the request to use for localizing the system attribute label
	 * @param sa the SystemAttribute enum based on the property name
	 * @param minimal true to just set the name, label, data type and system flag, and ignore other properties such as format,
	 * search and orderable flags, etc.
	 * @return the JSON definition of the system attribute
	 */
	public static JSONObject getJSONSystemAttrDef (HttpServletRequest request, CMSearchConstants.SystemAttribute sa, boolean minimal) {
		if (sa == null)
			return null;

		String propertyName = sa.toString();
		// get the label from the resources
		String label = MessageUtil.getMessage(request.getLocale(), sa.getMessageKey());
		
		// Retrieves the custom label value if one exists.
		String customLabel = BaseUtil.getCustomLabelValue(request, sa.getCustomLabelId());
		
		// If a custom label exists, replace the default label with it.
		if (customLabel != null)
		{
			// A defined custom label replaces the localized one.
			label = customLabel;
		}
		JSONObject json = new JSONObject();
		json.put("name",propertyName);
		json.put("label",label);
		json.put("dataType",sa.getDataType());
		json.put("system", new Boolean(true));
		// Minimal output carries only name, label, dataType and system.
		if (minimal == false) {
			String format = sa.getFormat();
			if (format != null)
			{
				json.put("format",format);
			}
			json.put("searchable", sa.getSearchable());
			json.put("orderable", sa.getOrderable());
			
			List<String> operators = sa.getOperators();
			if(operators != null)
			{	
				JSONArray jsonArray = new JSONArray();
				jsonArray.addAll(operators);
				json.put("availableOperators",jsonArray);
			}
		}
		return json;		


	}

	/**
	 * Gets the authorization management object of the datastore.
	 */
	public static DKAuthorizationMgmtICM getAuthorizationMgmt(DKDatastoreICM dsICM) throws DKException, Exception {
		DKDatastoreDefICM dataStoreDef = (DKDatastoreDefICM) dsICM.datastoreDef();
		DKDatastoreAdminICM dataStoreAdmin = (DKDatastoreAdminICM) dataStoreDef.datastoreAdmin();
		return (DKAuthorizationMgmtICM) dataStoreAdmin.authorizationMgmt();
	}

	/**
	 * Gets the user management object of the datastore.
	 */
	public static DKUserMgmtICM getUserMgmt(DKDatastoreICM dsICM) throws DKException, Exception {
		DKDatastoreDefICM dataStoreDef = (DKDatastoreDefICM) dsICM.datastoreDef();
		DKDatastoreAdminICM dataStoreAdmin = (DKDatastoreAdminICM) dataStoreDef.datastoreAdmin();
		return (DKUserMgmtICM) dataStoreAdmin.userManagement();
	}

	/**
	 * Gets the administrative domains management object of the datastore.
	 */
	public static DKAdminDomainsMgmtICM getAdminDomainsMgmt(DKDatastoreICM dsICM) throws DKException, Exception {
		DKDatastoreDefICM dataStoreDef = (DKDatastoreDefICM) dsICM.datastoreDef();
		DKDatastoreAdminICM dataStoreAdmin = (DKDatastoreAdminICM) dataStoreDef.datastoreAdmin();
		return (DKAdminDomainsMgmtICM) dataStoreAdmin.adminDomainsMgmt();
	}

	/**
	 * Gets the MIME type management object of the datastore.
	 */
	public static DKMimeTypeMgmtICM getMimeTypeMgmt(DKDatastoreICM dsICM) throws DKException, Exception {
		DKDatastoreDefICM dataStoreDef = (DKDatastoreDefICM) dsICM.datastoreDef();
		DKDatastoreAdminICM dataStoreAdmin = (DKDatastoreAdminICM) dataStoreDef.datastoreAdmin();
		return dataStoreAdmin.mimeTypeMgmt();
	}

	/**
	 * Gets the search operators available for a property.
	 * @param dataType the criteria type of the property
	 * @param nullable true to add the null operators
	 * @param textSearchable true to add the contains operator
	 * @return the list of operators
	 */
	public static List<String> getPropertyOperators(String dataType, boolean nullable, boolean textSearchable) {
		List<String> operators = new LinkedList<String>();
		// When added, CONTAINS is always first, and the null operators are always last.
		if (textSearchable) {
			operators.add("CONTAINS");
		}
		// CLOB is tested before the other string types and gets only the pattern operators, no
		// comparisons.
		if (dataType.equals("xs:string:clob")) {
			operators.add("STARTSWITH");
			operators.add("ENDSWITH");
			operators.add("LIKE");
			operators.add("NOTLIKE");
		} else if (!dataType.equals("xs:string") && !dataType.equals("xs:string:alpha")
				&& !dataType.equals("xs:string:alphanum") && !dataType.equals("xs:string:ext")
				&& !dataType.equals("xs:string:num")) {
			// Date, time and numeric types share one comparison set. Any other type, e.g.
			// "xs:reference", gets none, so a non-nullable, non-text-searchable reference yields
			// an empty list.
			if (!dataType.equals("xs:date") && !dataType.equals("xs:time") && !dataType.equals("xs:timestamp")) {
				if (dataType.equals("xs:decimal") || dataType.equals("xs:double") || dataType.equals("xs:integer")) {
					operators.add("EQUAL");
					operators.add("NOTEQUAL");
					operators.add("LESS");
					operators.add("LESSOREQUAL");
					operators.add("GREATER");
					operators.add("GREATEROREQUAL");
					operators.add("BETWEEN");
					operators.add("NOTBETWEEN");
					operators.add("INANY");
					operators.add("NOTIN");
				}
			} else {
				operators.add("EQUAL");
				operators.add("NOTEQUAL");
				operators.add("LESS");
				operators.add("LESSOREQUAL");
				operators.add("GREATER");
				operators.add("GREATEROREQUAL");
				operators.add("BETWEEN");
				operators.add("NOTBETWEEN");
				operators.add("INANY");
				operators.add("NOTIN");
			}
		} else {
			// The string types get both the pattern and the comparison operators.
			operators.add("STARTSWITH");
			operators.add("ENDSWITH");
			operators.add("LIKE");
			operators.add("NOTLIKE");
			operators.add("EQUAL");
			operators.add("NOTEQUAL");
			operators.add("LESS");
			operators.add("LESSOREQUAL");
			operators.add("GREATER");
			operators.add("GREATEROREQUAL");
			operators.add("BETWEEN");
			operators.add("NOTBETWEEN");
			operators.add("INANY");
			operators.add("NOTIN");
		}
		if (nullable) {
			operators.add("NULL");
			operators.add("NOTNULL");
		}
		return operators;
	}

	/**
	 * Retrieves the current share record for the supplied document
	 */
	synchronized public static JSONObject getShareRecords(String docId, DKDatastoreICM dataStore, HttpServletRequest request) {
		String methodName = "getShareRecords";

		Logger.logEntry(CMUtil.class, methodName, request);
		Logger.logDebug(CMUtil.class, methodName, request, "docId = " + docId);

		// The result is an empty object when the document has no record or anything fails. The DDO
		// is read without forcing the latest version.
		JSONObject shareRecord = new JSONObject();

		try {
			// Retrieve the DDO.
			DKDDO ddo = getDDO(docId, dataStore, request, false);
			
			// Retrieve the share record.
			shareRecord = CMUtil.getShareRecords(ddo, dataStore, request);
		} catch (Exception e) {		
			Logger.logError(CMUtil.class, methodName, request, e);
		} 

		Logger.logExit(CMUtil.class, methodName, request);
		return shareRecord;
	}
	
	/**
	 * Retrieves the current share record for the supplied document
	 */
	synchronized public static JSONObject getShareRecords(DKDDO ddo, DKDatastoreICM dataStore, HttpServletRequest request) {
		String methodName = "getShareRecords";

		Logger.logEntry(CMUtil.class, methodName, request);

		JSONObject shareRecord = new JSONObject();

		try {
			// Retrieve the document share record.
			String shareId = (String)ddo.getDataByName("clbShareId");
			Logger.logDebug(CMUtil.class, methodName, request, "shareId = " + shareId);
			
			// If a share record already exists, then we return it.
			if (shareId != null && shareId.length() > 0) {
				// clbShareId holds the whole record as JSON text. A value that is not a JSON
				// object fails the cast, which is logged.
				shareRecord = (JSONObject)JSON.parse(shareId);
			} else
				Logger.logDebug(CMUtil.class, methodName, request, "No share record found for the document");
		} catch (Exception e) {		
			Logger.logError(CMUtil.class, methodName, request, e);
		} 

		Logger.logExit(CMUtil.class, methodName, request);
		return shareRecord;
	}

	/**
	 * Sets the share status of the document for the Box client.
	*/ 
	@SuppressWarnings("unchecked")
	synchronized public static JSONObject setSharingStatus(String docId, CMConnection connection, 
							HttpServletRequest request, String boxClientId, 
							String boxFileId, String shareOriginator, CMShareStatusMediator shareStatusMediator, String shareMode, boolean checkout) {
		// These share methods are static synchronized, so they all lock CMUtil.class. Reads and
		// read-modify-writes of clbShareId cannot interleave between threads of this process;
		// other processes are not covered.
		String methodName = "setSharingStatus";

		JSONObject shareRecord = new JSONObject();
		JSONObject shareClientRecordObject = new JSONObject();

		Logger.logDebug(CMUtil.class, methodName, request, "boxClientId = " + boxClientId);
		Logger.logDebug(CMUtil.class, methodName, request, "boxFileId = " + boxFileId);
		Logger.logDebug(CMUtil.class, methodName, request, "shareOriginator = " + shareOriginator);

		dkDatastoreExt dsExt = null;
		DKDatastoreICM dataStore = connection.getDatastore();

		try {
			// If the extension cannot be obtained, dsExt stays null and the first check-out test
			// below fails into the catch.
			dsExt = (dkDatastoreExt) dataStore.getExtension( "DATASTORE_EXTENSION" );
		} catch (Exception e1) {
			Logger.logError(CMUtil.class, methodName, request, e1);
		}
		DKDDO ddo = null;
		boolean checkoutConflict = false;
		boolean errorOccured = false;
		boolean checkedOutByUs = false;
		try {

			// Retrieve the DDO.
			ddo = getDDO(docId, dataStore, request, true);

			// Check to make sure the document item is not checked out by someone else.
			// Then check if the repo is version controlled.
			CMItem item = new CMItem (request, connection, ddo, null, true, false, true);
			int versionControl = item.getVersionControl();

			// A check-out by another user (user ids compared ignoring case) is a conflict, and
			// such an item is never checked out or updated here. Otherwise the item is checked out
			// now so the attribute change can be saved.
			if (dsExt.isCheckedOut(ddo)) {
				Logger.logDebug(CMUtil.class, methodName, request, "item is checked out.");
				String checkedOutUserid = dsExt.checkedOutUserid(ddo);
				Logger.logDebug(CMUtil.class, methodName, request, "Checked out user is "+checkedOutUserid);

				String loggedOnUserid = dsExt.getDatastore().userName();
				Logger.logDebug(CMUtil.class, methodName, request, "Logged on user is "+loggedOnUserid);

				if (!checkedOutUserid.equalsIgnoreCase(loggedOnUserid)) {
					checkoutConflict = true;
					if (shareStatusMediator == null) {
						// Without a mediator every rejection is thrown and lands in the catch
						// below, so the method still returns normally. With a mediator the error
						// key is recorded and processing goes on.
						throw new Exception("The document is checked out by another user.");
					} else {
						shareStatusMediator.addError("error.document.share.checkedout");
					}
				}
			} else {
				Logger.logDebug(CMUtil.class, methodName, request, "item not checked out.  About to check it out ");
				dataStore.checkOut(ddo);
				checkedOutByUs = true;
			}

			if (!checkoutConflict) {
		
				String version = "";
				DKPid pid = ddo.getPidObject();
				// The version is the third id string of the PID. When versionControl is 1 it is
				// raised to the number the update will produce, e.g. "3" becomes "4". If the id
				// string cannot be read, the version stays empty.
				if (pid.getIdStringCount() >= 3) {
					try {
						version = pid.getIdString(2);
						// If the item is version controlled, then we need to set
						// the version to the next version number.
						if (versionControl == 1) {
							int versionInt = Integer.parseInt(version);
							versionInt++;
							version = String.valueOf(versionInt);
						}
					} catch (DKException e) {
						version = "";
					}
				}

				String shareId = (String)ddo.getDataByName("clbShareId");
				Logger.logDebug(CMUtil.class, methodName, request, "shareId = " + shareId);

				if (shareId != null && shareId.length() > 0) {

					shareRecord = (JSONObject)JSON.parse(shareId);
					shareClientRecordObject = (JSONObject)shareRecord.get(boxClientId);
					if (shareClientRecordObject == null) {
						shareClientRecordObject = new JSONObject();
					}
					String currentBoxFileId = (String)shareClientRecordObject.get("b");

					// Check for valid state changes.
					if (shareClientRecordObject.containsKey("b") && currentBoxFileId == null && boxFileId == null) {
						Logger.logDebug(CMUtil.class, methodName, request, "Error - attempting to set state to pending when state is already pending.");
						errorOccured = true;
						if (shareStatusMediator == null) {
							throw new Exception("This document has a share already in progress");
						} else {
							shareStatusMediator.addError("error.share.pending");
						}
					} else if (shareMode.equals("0") && boxFileId == null && currentBoxFileId != null && currentBoxFileId.length() > 0) {
						Logger.logDebug(CMUtil.class, methodName, request, "Error - attempting an initial share on a document that has already been shared..");
						errorOccured = true;
						if (shareStatusMediator == null) {
							throw new Exception("This document has been shared by someone else");
						} else {
							shareStatusMediator.addError("error.document.shared");
						}
					} else {
						shareClientRecordObject.put("o", shareOriginator);
						shareClientRecordObject.put("b", boxFileId);
						shareClientRecordObject.put("v", version);
						shareRecord.put(boxClientId, shareClientRecordObject);
					}
				} else {
					shareClientRecordObject.put("o", shareOriginator);
					shareClientRecordObject.put("b", boxFileId);
					shareClientRecordObject.put("v", version);
					shareRecord.put(boxClientId, shareClientRecordObject);
				}

				Logger.logDebug(CMUtil.class, methodName, request, "shareRecord = " + shareRecord);

				// Make sure the share record fits in 500 characters.
				String shareData = shareRecord.toString();
				// The whole serialized record, covering every client, must fit in 500 characters.
				// Past that the record is not written, and the finally block takes its error path.
				if (shareData.length()>500){
					errorOccured = true;
					if (shareStatusMediator == null) {
						throw new Exception("Error: There is no space to store share information for this document.");
					} else {
						shareStatusMediator.addError("error.document.share.space.limit");
					}
				}

				if (!errorOccured) {
					// Set the share record.
					ddo.setData(ddo.dataId("ATTR",
							"clbShareId"), shareRecord.toString());
				}
			}

		} catch (Exception e) {		
			Logger.logError(CMUtil.class, methodName, request, e);
		} finally {
			// Update the item unless another user has it checked out
			try {
				// When errorOccured is set, no share data was put on the DDO. The item is only
				// updated if this call did the check-out.
				if (errorOccured) {
					if (checkedOutByUs && ddo != null) {
						// the item was checked out here, so update it again
						ddo.update(8192);
					}
				} else if (ddo != null && !checkoutConflict) {
					// A checked-out item is saved with update(8192), anything else with the plain
					// update.
					if (dsExt.isCheckedOut(ddo)) {
						ddo.update(8192);
					} else {
						ddo.update();
					}
					
					// The extra check-out and the "checkedOutBy" key come after the record was
					// saved. The key therefore appears only in the returned object, never in the
					// stored attribute.
					if (checkout) {
						dataStore.checkOut(ddo);
						shareClientRecordObject.put("checkedOutBy", dsExt.checkedOutUserid(ddo));
					}
				}
			} catch (Exception e) {
				Logger.logError(CMUtil.class, methodName, request, e);
			}
		} 

		// This client's entry is returned. It is empty when there was a check-out conflict or a
		// failure before the entry was built.
		return shareClientRecordObject;
	}

	/**
	 * Deletes the share record for a document in the specified client.
	*/
	@SuppressWarnings("unchecked")
	synchronized public static void deleteSharingStatus(String docId, DKDatastoreICM dataStore, HttpServletRequest request, String boxClientId) {
		String methodName = "deleteSharingStatus";

		JSONObject shareRecord = new JSONObject();

		Logger.logDebug(CMUtil.class, methodName, request, "boxClientId = " + boxClientId);
		Logger.logDebug(CMUtil.class, methodName, request, "boxFileId = " + boxClientId);

		dkDatastoreExt dsExt = null;
		DKDDO ddo = null;
		try {
			dsExt = (dkDatastoreExt) dataStore.getExtension( "DATASTORE_EXTENSION" );
		} catch (Exception e1) {
			Logger.logError(CMUtil.class, methodName, request, e1);
		}

		try {
			// Retrieve the DDO.
			ddo = getDDO(docId, dataStore, request, true);

			String shareId = null;
			try {
				shareId = (String)ddo.getDataByName("clbShareId");
			} catch (Exception ex) {
				Logger.logDebug(CMUtil.class, methodName, request, "clbShareId attribute not found");
			}
			Logger.logDebug(CMUtil.class, methodName, request, "shareId = " + shareId);

			if (shareId != null && shareId.length() > 0) {
				shareRecord = (JSONObject) JSON.parse(shareId);

				JSONObject shareClientRecordObject = (JSONObject) shareRecord.get(boxClientId);
				if (shareClientRecordObject == null) {
					Logger.logDebug(CMUtil.class, methodName, request, "No share record found for the boxClientId: " + boxClientId);					
				} else {
					// Only this client's entry is removed; the other clients' entries are written
					// back unchanged.
					shareRecord.remove(boxClientId);
					Logger.logDebug(CMUtil.class, methodName, request, "shareRecord = " + shareRecord);

					// The item is checked out only if it is not already checked out. Who holds an
					// existing check-out is not examined here.
					if (!dsExt.isCheckedOut(ddo)) {
						Logger.logDebug(CMUtil.class, methodName, request, "item not checked out.  About to check it out ");
						dataStore.checkOut(ddo);
					}

					// Set the share record.
					ddo.setData(ddo.dataId("ATTR",
							"clbShareId"), shareRecord.toString());
				}
			} else {
				Logger.logDebug(CMUtil.class, methodName, request, "No share record found for the document");
			}
		} catch (Exception e) {		
			Logger.logError(CMUtil.class, methodName, request, e);
		} finally {
			try {
				// The DDO is updated whenever it was obtained, including when no entry was
				// removed.
				if (ddo != null && dsExt.isCheckedOut(ddo)) {
					ddo.update(8192);
				} else if (ddo != null) {
					ddo.update();
				}
			} catch (Exception e) {
				Logger.logError(CMUtil.class, methodName, request, e);
			}
		} // Finally
			
	}

	/**
	 * Returns a Content Manager DDO for a Content-Manager docId. 
	 */
	private static DKDDO getDDO(String docId, DKDatastoreICM dataStore, HttpServletRequest request, boolean getLatest) {
		final String methodName = "getDDO";
		DKDDO icmddo = null;

		try {
			// Retrieve the DDO.
			icmddo = (DKDDO) dataStore.createDDOFromPID(docId);
			DKRetrieveOptionsICM dkRetrieveOptions =
				DKRetrieveOptionsICM.createInstance (dataStore);
			// Base attributes and check-out details are requested because callers read clbShareId
			// and test check-out state.
			dkRetrieveOptions.baseAttributes(true);
			dkRetrieveOptions.basePropertyCheckedOutDetails(true);
			DKPidICM pid = (DKPidICM)icmddo.getPidObject();
			// A PID version of "0" is replaced by "1" and the latest version is requested.
			// Otherwise the latest is requested only when getLatest is set.
			if (pid.getVersionNumber().equals("0")) {
				// Replace the V 0 with version 1.
				pid.setVersionNumber("1");
				dkRetrieveOptions.functionVersionLatest(true);
			}
			else if (getLatest) {
				dkRetrieveOptions.functionVersionLatest(true);
			}
			icmddo.retrieve(dkRetrieveOptions.dkNVPair());
		} catch (Exception dke1) {
			Logger.logError(CMUtil.class, methodName, request, dke1);
		}
		return icmddo;
	}
	
	/**
	 * return format for the attribute definition.
	 * @param criteria
	 * @param request
	 * @return format for the attr definition.  Decimals are formatted with the decimal point of the
	 * request's locale; null is returned for all other types.
	 */
	public static String getFormat (DKAttrDefICM criteria, HttpServletRequest request) {

		String methodName = "getFormat";
		Logger.logEntry(Util.class, methodName, request);

		// Get the base attribute type
		short type = criteria.getType();

		String returnFormat = null;

		switch (type) {
		case 6:
			// The same digit layout as getMax, using "#" and the locale's decimal point. Precision
			// 5 and scale 2 give "###.##", or "###,##" where the locale uses a comma.
			int scaleValue = (int) criteria.getScale();
			int precisionValue = (int) criteria.getPrecision();
			precisionValue -= scaleValue;
			StringBuffer format = new StringBuffer();
			while (precisionValue > 0)
			{
				format.append("#");
				precisionValue--;
			}
			if (scaleValue > 0) {
				format.append(Util.getDecimalPoint(request.getLocale()));	
			}
			while (scaleValue > 0)
			{
				format.append("#");
				scaleValue--;
			}
			returnFormat = format.toString();
			break;
		// Date, time and timestamp leave the format null, like every other non-decimal type.
		case 7:
		case 8:
		case 9:
			// no format is returned for date/time values
			break;
		default:
			returnFormat = null;
		}

		Logger.logDebug(Util.class, methodName, request,
		"returned Format ["+criteria.getName()+"]: " + returnFormat);

		Logger.logExit(Util.class, methodName, request);

		// Return the format
		return returnFormat;
	}

}
