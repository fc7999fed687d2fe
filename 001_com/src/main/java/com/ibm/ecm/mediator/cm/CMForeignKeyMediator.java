/*
 * Builds the JSON for a search form over a content-management item type, and turns submitted
 * search JSON back into query criteria. toJSONObject reads the criterion the user picked
 * (criteriaName) and the parallel criteriaNames and criteriaValues arrays. It finds the first
 * foreign key in foreignKeys whose source columns include that criterion and asks the key for the
 * valid values of the columns after it. convertAttrCollectionToJSON writes one criteria object per
 * queryable attribute of a simple type, using getOperatorSymbols, getFormat and CMUtil.
 * getFromJSONString does the reverse, mapping operator names to query syntax and wildcards through
 * getOperatorFromDisplayValue and replaceWildCardChars. The setters must be called before
 * toJSONObject, because it reads the mediator's fields.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.beans.cm.CMQueryService;
import com.ibm.ecm.json.JSONUtils;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKForeignKeyDefICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkIterator;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.util.MessageResources;

/**
 * Holds the search-form state that callers set through the setters; the JSON builders read these
 * fields rather than taking parameters, so one instance carries one form's state.
 */
public class CMForeignKeyMediator extends BaseMediator {
	private static final long serialVersionUID = 3496039375197416613L;
	// Attributes to the mediator
	public transient Enumeration attrDefs = null;
	private DKSequentialCollection attrColl = null;
	private DKSequentialCollection childComponents = null;
	/**
	 * Collection of DKForeignKeyDefICM entries; toJSONObject searches it for the selected
	 * criterion, and convertAttrCollectionToJSON passes it to CMUtil.getValidValues. When null,
	 * toJSONObject adds no criteria.
	 */
	private DKSequentialCollection foreignKeys = null;
	
	private java.util.Locale libraryServerLocale = null;

	public String itemTypeName = null;
	public DKComponentTypeDefICM itemType = null;
	public String itemTypeDescription = null;
	public String serverName = null;
	/**
	 * Name of the attribute the user last picked; toJSONObject compares it with each foreign key's
	 * source attribute names using equals.
	 */
	public String criteriaName = null;
	/**
	 * Parallel to criteriaValues: toJSONObject reads criteriaValues[i] for criteriaNames[i], so
	 * the values array must be at least as long as this one.
	 */
	public String[] criteriaNames = null;
	public String[] criteriaValues = null;
	/**
	 * Top-level attributes are keyed by attribute name with a String value; child component
	 * attributes are keyed by childCompName + "@$" + attribute name with a String[] value.
	 */
	public Hashtable attrNameValuePairs = null;
	public boolean versionDefByApp = false;
	public boolean hasSavedSearches = false;
	public boolean wasCheckedOutByAction = false;
	public MessageResources messageResources = null;

	/**
	 * Date formats of this instance only.
	 */
	private transient WCDateFormat wcDateFormats = null;
	
	private boolean showFieldHoverHelp = false;  

	/**
	 * Passes the request, message resources and locale straight to the base mediator; no fields of
	 * this class are set here.
	 */
	public CMForeignKeyMediator(HttpServletRequest request, 
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}
	
	/**
	 * Create a CMForeignKeyMediator based on the given mediator.
	 * 
	 * @param request the current request
	 * @param baseMediator the mediator to base this one on
	 */
	protected CMForeignKeyMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	public Enumeration getAttrDefs() {
		return attrDefs;
	}

	public Hashtable getAttrNameValuePairs() {
		return attrNameValuePairs;
	}

	public void setAttrNameValuePairs(Hashtable attrNameValuePairs) {

		this.attrNameValuePairs = attrNameValuePairs;
	}

	public boolean getHasSavedSearches() {
		return hasSavedSearches;
	}
	
	
	public void setHasSavedSearches(boolean hasSavedSearches) {
		this.hasSavedSearches = hasSavedSearches;
	}
	
	public boolean getVersionDefByApp() {
		return this.versionDefByApp;
	}
	public void setVersionDefByApp(boolean versionDefByApp) {
		this.versionDefByApp = versionDefByApp;
	}
	
	public boolean getWasCheckedOutByAction() {
		return wasCheckedOutByAction;
	}
	public void setWasCheckedOutByAction(boolean wasCheckedOutByAction) {
		this.wasCheckedOutByAction = wasCheckedOutByAction;
	}

	public void setAttrDefs(Enumeration criterias) {
		this.attrDefs = criterias;
	}

	public String getItemTypeName() {
		return itemTypeName;
	}

	/**
	 * Stores the given string as the item type name returned by getItemTypeName and written as
	 * template_name.
	 */
	public void setItemTypeName(String folderName) {
		this.itemTypeName = folderName;
	}
	
	public String getItemTypeDescription() {
		return this.itemTypeDescription;
	}
	
	public void setItemTypeDescription(String itemTypeDescription) {
		this.itemTypeDescription = itemTypeDescription;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getCriteriaName() {
		return criteriaName;
	}

	public void setCriteriaName(String criteriaName) {
		this.criteriaName = criteriaName;
	}

	public String[] getCriteriaNames() {
		return criteriaNames;
	}

	public void setCriteriaNames(String[] criteriaNames) {
		this.criteriaNames = criteriaNames;
	}
	
	public String[] getCriteriaValues() {
		return criteriaValues;
	}
	
	public void setCriteriaValues(String[] criteriaValues) {
		this.criteriaValues = criteriaValues;
	}
	
	public DKSequentialCollection getAttrColl() {
		return this.attrColl;
	}
	
	public void setAttrColl(DKSequentialCollection attrColl) {
		this.attrColl = attrColl;
	}

	/**
	 * Get json object key value pairs describing the information about the item,
	 * including the valid values of the foreign key columns that follow the selected criteria.
	 *
	 * @return a json object
	 */
	@Override
	public JSONObject toJSONObject()
	{
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);

		// convert base class properties to JSON
		JSONObject jsonObject = super.toJSONObject();

		try {

		    // item type name
			jsonObject.put("template_name", getItemTypeName());
			// item type description/description
			jsonObject.put("template_label", getItemTypeDescription());
			// Both the label and the description keys take the item type description.
			jsonObject.put("template_desc", getItemTypeDescription());
			
			String[] attrNames = getCriteriaNames();
			String[] attrValues = getCriteriaValues();
			// Logging only: every foreign key is listed with the descriptions of its source
			// attributes, which are read through itemType.getAttr, so itemType must be set
			// whenever debug logging is on.
			if (Logger.isDebugLogged()) {
				if (foreignKeys != null) {
					dkIterator iter = foreignKeys.createIterator();
					while (iter.more()) {
						DKForeignKeyDefICM def = (DKForeignKeyDefICM)iter.next();
						StringBuffer sb = new StringBuffer();
						sb.append( "[");
						String[] srcAttrNames = def.listSourceAttrNames();
	        			for( int i = 0; i < srcAttrNames.length; i++ ){
	        				sb.append(itemType.getAttr(srcAttrNames[i]).getDescription());
	        				if( i < (srcAttrNames.length - 1)){  
	        					sb.append(","); 
	        				}
	        			}
	        			sb.append("]");
	        			Logger.logDebug(this,methodName, request, "constraint name: " +  def.getConstraintName() + ", contraints by name: " + sb.toString());
					}
				}
			}
			// If either array is missing, only the base properties and the template fields are
			// returned.
			if (attrNames != null && attrValues != null){
				if (foreignKeys != null){
					dkIterator iterator = foreignKeys.createIterator();
					DKForeignKeyDefICM foreignKey = null;
					String[] attrInfo = null;
					int criteriaColumnSequence = -1;
					boolean found = false;
		        	// Stops at the first foreign key containing criteriaName; foreignKey and
		        	// attrInfo keep pointing at that key after the loop. If no key matches, found
		        	// stays false and all three vectors stay empty.
		        	while( iterator.more() && !found ){
		        		foreignKey = (DKForeignKeyDefICM)iterator.next();
		        		Logger.logDebug(this,methodName, request, "check constraint name: " +  foreignKey.getConstraintName());
		        		attrInfo = foreignKey.listSourceAttrNames();
		        		for( int i = 0; i < attrInfo.length && !found; i++ ){
		        			Logger.logDebug(this,methodName, request, "compare criteria: " +  criteriaName + " vs " +  attrInfo[i]);
		        			if (attrInfo[i].equals(criteriaName)) {
		        				found = true;
		        				// The position of the criteria in the key is the reference for the
		        				// comparison below.
		        				criteriaColumnSequence = i;
		        				Logger.logDebug(this,methodName, request, "found criteria: " +  criteriaColumnSequence);
		        			}
		        		}
		        	}
		    		Vector<String> columnNamesVector = new Vector<>();
		    		Vector<String> keysVector = new Vector<>();
		    		Vector<String> valuesVector = new Vector<>();
		    		// Example: the key's columns are [A,B,C], criteriaName is B (sequence 1),
		    		// names are [A,B,C] and values are ["x","y",""]. A=x and B=y become fixed keys
		    		// and C becomes a column to look up. A name that is not in the key is skipped,
		    		// and the break stops at its first match.
		    		if (found) {
			    		// see if this attribute is part of this foreign key
						for (int i = 0; i < attrNames.length; i++) {
							final String attrName = attrNames[i];
							for( int j = 0;j < attrInfo.length; j++) {
								if (attrInfo[j].equals(attrName)){
									// add attr to be queried
									// include only those columns in the index sequence after the currently selected criteria.
									if (j > criteriaColumnSequence){
										columnNamesVector.addElement(attrName);
									}
									else {
										// only add not null contraints
										if(attrValues[i].toString().length() > 0){
											keysVector.addElement(attrName);
											valuesVector.addElement(attrValues[i].toString());
										}
									}
									break;
								}
							}
						}
		    		}
					// Copies the columns still to be looked up into the array form that
					// getSpecificAttrsForForeignKey takes.
					String[] columnNames = new String[columnNamesVector.size()];
					for( int i = 0;i < columnNamesVector.size(); i++){
						columnNames[i] = columnNamesVector.elementAt(i);
	        		}
					// Stays null when no earlier column had a value, for example when the
					// criterion is the key's first column; null is then passed as the key values.
					DKNVPair[] foreignKeyValues = null;
					if (!keysVector.isEmpty()){
						foreignKeyValues = new DKNVPair[keysVector.size()];
						for( int i = 0;i < foreignKeyValues.length; i++){
							String value = valuesVector.elementAt(i);
							// The values vector only ever receives non-empty strings, so every
							// slot of foreignKeyValues is filled.
							if( value.length() > 0 ){
								Logger.logDebug(this,methodName, request, "keys add: [" + keysVector.elementAt(i) + "," + value + "]" );
								foreignKeyValues[i] =  new DKNVPair(keysVector.elementAt(i),value);
							}
						}
					}
					// No lookup is made when the criterion is the key's last column, because no
					// column follows it.
					if( columnNames.length > 0 ){
						// The loop below reads element i as the String[] of values for
						// columnNames[i], so the result must be in the same order as columnNames
						// and at least as long.
						ArrayList valuesArrayList = foreignKey.getSpecificAttrsForForeignKey(foreignKeyValues, columnNames);
						if (valuesArrayList != null
							&& valuesArrayList.size() > 0) {
							Object[] valuesArray = valuesArrayList.toArray();
			    			for( int i = 0; i < columnNames.length; i++ ){
			            		JSONObject jsonCriteria = new JSONObject();
			            		String attrName = columnNames[i];
			            		jsonCriteria.put("name",attrName);
								String[] validValues = (String[]) valuesArray[i];
								Logger.logDebug(this,methodName, request, "attrName: " + attrName + " add " + Arrays.asList(validValues).toString());
								// Sorts with the request locale's Collator, so the order follows
								// that language's rules rather than raw character codes.
								Arrays.sort(validValues, Collator.getInstance(request.getLocale()));
				                putValueArrayInJSONObject( jsonCriteria, "validValues", validValues );
				                // Appends one entry per looked-up column under criterias, each
				                // with its name and sorted valid values.
				                JSONUtils.accumulate(jsonObject, "criterias", jsonCriteria);
				            }
						}
					}
				}
			}
		}
		catch (DKException e)
		{
			// TODO - need to catch this better
			Logger.logError(this,methodName, request, e);
			// A DKException becomes a user-friendly message and any other Throwable uses its
			// localized message. In both cases the error is recorded and whatever had been added
			// to jsonObject is still returned.
			addError("error.exception.general", CMUtil.getUserFriendlyDkErrorMessage(e, getMessageResources()));
		}
		catch ( Throwable t )
		{
			Logger.logError(this,methodName, request, t);
			addError("error.exception.general", t.getLocalizedMessage());
		}

		Logger.logDebug(this,methodName, request, "Returning JSON: " + jsonObject.toString());
		Logger.logExit(this, methodName, request);

		return jsonObject;
	}

	/**
	 * Appends a criteria object under criterias for each queryable attribute of a simple type in
	 * the collection. When childCompName is given, names are prefixed with it and values come from
	 * the child-component entries of attrNameValuePairs.
	 */
	public JSONObject convertAttrCollectionToJSON(JSONObject jsonObject, DKSequentialCollection attributeCollection, String childCompName) throws DKException, Exception{
        final String methodName = "convertAttrCollectionToJSON";
        Logger.logEntry(this,methodName, request );
        
	    JSONObject jsonCriteria = null;
        dkIterator iter = attributeCollection.createIterator();
        while (iter.more())
        {
            // Only the ten type codes tested below are kept; attributes of any other type produce
            // no criteria.
            DKAttrDefICM attr = (DKAttrDefICM) iter.next();
            // only simple attribute types are turned into criteria
            if( (attr.getType() == 4) ||
                (attr.getType() == 3) ||
                (attr.getType() == 10) ||
                (attr.getType() == 5) ||
                (attr.getType() == 6) ||
                (attr.getType() == 7) ||
                (attr.getType() == 9) ||
                (attr.getType() == 8) ||
                (attr.getType() == 2) ||
                (attr.getType() == 1)   

            ){
                // The object is created before the queryable test, but an attribute that is not
                // queryable adds nothing.
                jsonCriteria = new JSONObject();

                if (attr.isQueryable())
                {
                    String attrName = attr.getName();
                    if( childCompName != null ){
                        // For example, child "Addr" and attribute "City" give the name
                        // "Addr/City".
                        attrName = childCompName + "/" + attrName; 
                    }                    
                    jsonCriteria.put("name", attrName);
                    Logger.logDebug(this,methodName, request, "attrName: " + attrName);

                    String type = CMUtil.getCriteriaType(attr);
                    Logger.logDebug(this,methodName, request, "type: " + type);
                    jsonCriteria.put("dataType", type);
                    
                    JSONUtils.put(jsonCriteria, "fixedValue", false);
    
                    // Valid values come from CMUtil, which is also given this mediator's foreign
                    // keys.
                    Object[] validValues = CMUtil.getValidValues(request, attr, getForeignKeys(), null);
                    putValueArrayInJSONObject( jsonCriteria, "validValues", validValues );
    
                    JSONUtils.put(jsonCriteria, "ascending", false);
    
                    String attrDisplayName = attr.getDescription();
                    // The description is HTML-escaped, so markup in it shows as text. For example,
                    // "<b>" becomes "&lt;b&gt;".
                    String encodedName = StringEscapeUtils.escapeHtml(attrDisplayName); 
                    Logger.logDebug(this,methodName, request, "label: " + encodedName );
                    jsonCriteria.put("label", encodedName);
    
                    // Only type 6 gets a format from getFormat; for every other type it is null
                    // and the format key is omitted.
                    String format = getFormat(attr);
                    if (format != null){
                        jsonCriteria.put("format", getFormat(attr));
                    }
    
                    jsonCriteria.put("minValue", CMUtil.getMin(attr));
                    Logger.logDebug(this,methodName, request, "attr.getMin(): " + CMUtil.getMin(attr));
                    
                    jsonCriteria.put("maxValue", CMUtil.getMax(attr));
                    Logger.logDebug(this,methodName, request, "attr.getMax(): " + CMUtil.getMax(attr));
                    
                    int maxEntry = attr.getSize();
                    if (attr.getType() == 6)
                    {
                        // TODO - not sure why 2 is added here
                        maxEntry = maxEntry + 1;
                        maxEntry = maxEntry + 1;
                    }
                    // An attribute whose size is zero gets no maxEntry key at all.
                    if (maxEntry != 0)
                    {
                        JSONUtils.put(jsonCriteria, "maxEntry", maxEntry);
                        Logger.logDebug(this,methodName, request, "attr.getSize(): " + maxEntry);
                    }
    
                    int minEntry = 0;
                    // Type 1 uses the attribute's scale as minEntry; every other type writes 0.
                    if (attr.getType() == 1)
                    {
                        minEntry = attr.getScale();
                    }
                    JSONUtils.put(jsonCriteria, "minEntry", minEntry);
                    Logger.logDebug(this,methodName, request, "minEntry = attr.getScale(): " + minEntry);           
    
                    Logger.logDebug(this,methodName, request, "this.getLocale(): " + this.getLocale());
                    
                    // determine valid operators
                    String[] operators = getOperatorSymbols(attr, getMessageResources(), getLocale());
                    Logger.logDebug(this,methodName, request, "operators.length: " + operators.length);
                    putValueArrayInJSONObject( jsonCriteria, "availableOperators", operators );
                    // The list is never empty: CONTAINS leads when the attribute is
                    // text-searchable, otherwise EQUAL leads, or LIKE for type 19.
                    jsonCriteria.put("defaultOperator", operators[0]);
    
                    // Without stored values the attribute default is used; the one-element array
                    // exists only for the log line.
                    if (attrNameValuePairs == null)
                    {
                        String[] value =
                        {   attr.getDefaultValue()};
                        Logger.logDebug(this,methodName, request, "Adding default values : " + value.length);
                        jsonCriteria.put("values", attr.getDefaultValue());
                    }
                    else
                    {
                        Logger.logDebug(this,methodName, request, "Adding Attribute Values - attribName: " + attr.getName() + " Value: "+ attrNameValuePairs.get(attr.getName()));
                        // Child component values are a String[] stored under validValues, while
                        // top-level values are a single String stored under values.
                        if( childCompName != null ){
                            String[] childCompAttrValues = (String[]) attrNameValuePairs.get(childCompName+"@$"+attr.getName());
                            putValueArrayInJSONObject( jsonCriteria, "validValues", childCompAttrValues );
                        }else{
                            jsonCriteria.put("values", (String) attrNameValuePairs.get(attr.getName()));  
                        }
                    }
                    // now add the criteria JSON to the content collection
                    JSONUtils.accumulate(jsonObject, "criterias", jsonCriteria);
    
                    // clean up
                    attr = null;
                }            
            }
        }
        Logger.logExit(this,methodName, request );
        return jsonObject;	    
	}
	
    /**
     * Builds the operator names offered for an attribute. CONTAINS comes first when the attribute
     * is text-searchable, then a list chosen by type, with NULL and NOTNULL only for nullable
     * attributes. Example: a nullable, not text-searchable type 7 gives ten names, from EQUAL to
     * NOTBETWEEN.
     */
    public String[] getOperatorSymbols(DKAttrDefICM attr
                                     , MessageResources resources, Locale locale)
    {
        final String methodName = "getOperatorSymbols";
        Logger.logEntry(this, methodName, request );
        
        String[] arrayReturn = null;

        // The longest possible list is 13 names (CONTAINS plus 12 from the default case), so a
        // capacity of 15 is never exceeded.
        ArrayList arrayListReturn = new ArrayList(15);
        if (attr.isTextSearchable())
        {
            arrayListReturn.add("CONTAINS");
        }

        switch(attr.getType())
        {
            default:
            {
                arrayListReturn.add("EQUAL");
                arrayListReturn.add("NOTEQUAL");
                arrayListReturn.add("IN");
                arrayListReturn.add("NOTIN");
                if(attr.isNullable())
                {
                    arrayListReturn.add("NULL");
                    arrayListReturn.add("NOTNULL");
                }
                arrayListReturn.add("LESS");
                arrayListReturn.add("LESSOREQUAL");
                arrayListReturn.add("GREATER");
                arrayListReturn.add("GREATEROREQUAL");
                arrayListReturn.add("BETWEEN");
                arrayListReturn.add("NOTBETWEEN");

                break;
            }
            // Types 1 and 2 get LIKE and NOTLIKE in place of IN and NOTIN.
            case 1:
            case 2:
            {
                arrayListReturn.add("EQUAL");
                arrayListReturn.add("NOTEQUAL");
                arrayListReturn.add("LIKE");
                arrayListReturn.add("NOTLIKE");
                if(attr.isNullable())
                {
                    arrayListReturn.add("NULL");
                    arrayListReturn.add("NOTNULL");
                }
                arrayListReturn.add("LESS");
                arrayListReturn.add("LESSOREQUAL");
                arrayListReturn.add("GREATER");
                arrayListReturn.add("GREATEROREQUAL");
                arrayListReturn.add("BETWEEN");
                arrayListReturn.add("NOTBETWEEN");
                break;
            }
            // Types 7, 8 and 9 get neither the IN nor the LIKE operators.
            case 7:
            case 8:
            case 9:
            {
                arrayListReturn.add("EQUAL");
                arrayListReturn.add("NOTEQUAL");
                if(attr.isNullable())
                {
                    arrayListReturn.add("NULL");
                    arrayListReturn.add("NOTNULL");
                }
                arrayListReturn.add("LESS");
                arrayListReturn.add("LESSOREQUAL");
                arrayListReturn.add("GREATER");
                arrayListReturn.add("GREATEROREQUAL");
                arrayListReturn.add("BETWEEN");
                arrayListReturn.add("NOTBETWEEN");
                break;
            }
            // Type 19 gets only the pattern tests and, if nullable, the null tests; it has no
            // comparison operators.
            case 19:
            {
                arrayListReturn.add("LIKE");
                arrayListReturn.add("NOTLIKE");
                if(attr.isNullable())
                {
                    arrayListReturn.add("NULL");
                    arrayListReturn.add("NOTNULL");
                }
                break;
            }
        }
        arrayReturn = (String[])arrayListReturn.toArray(new String[0]);

        return arrayReturn;
    }

	
	  /**
	   * Maps an operator name, ignoring case, to its query syntax; for example "notLike" gives
	   * "NOT LIKE". Any name not listed returns null.
	   */
	  private static String getOperatorFromDisplayValue(String operator, MessageResources resources, Locale locale) {
		    String op = null; 
		    if ( operator.equalsIgnoreCase("EQUAL"))
		    {
		      op = "=";
		    }
		    else if ( operator.equalsIgnoreCase("NOTEQUAL"))
		    {
		      op = "!=";
		    }
		    else if ( operator.equalsIgnoreCase("LIKE"))
		    {
		      op = "LIKE";
		    }
		    else if ( operator.equalsIgnoreCase("NOTLIKE"))
		    {
		      op = "NOT LIKE";
		    }
		    else if ( operator.equalsIgnoreCase("NOTIN"))
		    {
		      op = "NOT IN";
		    }
		    else if ( operator.equalsIgnoreCase("NULL"))
		    {
		      op = "IS NULL";
		    }
		    else if ( operator.equalsIgnoreCase("NOTNULL"))
		    {
		      op = "IS NOT NULL";
		    }
		    else if ( operator.equalsIgnoreCase("CONTAINS"))
		    {
		      op = "contains-text-basic";
		    }
		    else if ( operator.equalsIgnoreCase("IN"))
		    {
		      op = "IN";
		    }
		    else if ( operator.equalsIgnoreCase("LESS"))
		    {
		      op = "<";
            }
            else if ( operator.equalsIgnoreCase("LESSOREQUAL"))
            {
              op = "<=";
            }
            else if ( operator.equalsIgnoreCase("GREATEROREQUAL"))
            {
              op = ">=";
            }
            else if ( operator.equalsIgnoreCase("GREATER"))
            {
              op = ">";
            }
            else if ( operator.equalsIgnoreCase("BETWEEN"))
            {
              op = "BETWEEN";
            }
            else if ( operator.equalsIgnoreCase("NOTBETWEEN"))
            {
              op = "NOT BETWEEN";
            }
		    return op;
		  }
		  
		  /**
		   * Expects {"criterias":[{"name":...,"operator":...,"values":[...]}]} and returns one
		   * QueryCriterion per entry, in the same order. The criterias key and, in each entry, the
		   * name, operator and values keys must all be present.
		   */
		  public static CMQueryService.QueryCriterion[] getFromJSONString(HttpServletRequest request, 
		      String stringJSON, CMQueryService queryService, MessageResources resources, 
		      Locale locale) throws IOException
		  {
		      final String methodName = "getFromJSONString";
		      Logger.logEntry(CMForeignKeyMediator.class, methodName, request);
		      
		      Logger.logDebug(CMForeignKeyMediator.class, methodName, request, "stringJSON = " +  stringJSON);
		      JSONObject jsonObject = JSONObject.parse(stringJSON);
		      JSONArray criteriasJsonArray = (JSONArray) jsonObject.get("criterias");
		      JSONObject criteria = null;
		      
		      CMQueryService.QueryCriterion[] retCrit = new CMQueryService.QueryCriterion[criteriasJsonArray.size()];
		      CMQueryService.QueryCriterion queryCriteria = null;
		      
		      Logger.logDebug(CMForeignKeyMediator.class, methodName, request, "criteriasJsonArray.length()" +  criteriasJsonArray.size());
		      for (int iCriteriaCounter=0; iCriteriaCounter < criteriasJsonArray.size(); iCriteriaCounter++)
		      {
			        criteria = (JSONObject)criteriasJsonArray.get(iCriteriaCounter);
			           
			        String criteriaName = criteria.get("name").toString();
			        Logger.logDebug(CMForeignKeyMediator.class, methodName, request, "criteriaName : " +  criteriaName);
			        // Operators from the JSON string are converted to their query form
			        String displayOperator = criteria.get("operator").toString();
			        // The operator is converted before the values are, because
			        // replaceWildCardChars tests the converted form, such as "NOT LIKE".
			        String queryOperator = getOperatorFromDisplayValue(displayOperator, resources, locale);
			        Logger.logDebug(CMForeignKeyMediator.class, methodName, request, "displayOperator : " +  displayOperator);
			        Logger.logDebug(CMForeignKeyMediator.class, methodName, request, "queryOperator : " +  queryOperator);
			        JSONArray valuesJsonArray = (JSONArray)criteria.get("values");
			        String[] tempValuesArray = new String[valuesJsonArray.size()];
			        //Iterate values array and convert each element to string array
			        for (int iValuesCounter=0; iValuesCounter < valuesJsonArray.size(); iValuesCounter++)
			        { 
			          // Each value element is cast to String, so the values array must hold only
			          // strings.
			          String value = (String)valuesJsonArray.get(iValuesCounter);
					  value = replaceWildCardChars( value, queryOperator);
			          tempValuesArray[iValuesCounter] = value;
				      Logger.logDebug(CMForeignKeyMediator.class, methodName, request, "value"+iValuesCounter+" = " +  value);
	                } 
			        // QueryCriterion is an inner class of CMQueryService, so each one is created
			        // through the given service instance.
			        queryCriteria = queryService.new QueryCriterion(criteriaName, queryOperator, tempValuesArray);
			        retCrit[iCriteriaCounter] = queryCriteria;
		      }
		      Logger.logExit(CMForeignKeyMediator.class, methodName, request);
		      return retCrit;
		  }

	/**
	 * Only for the LIKE operators, turns * into % and ? into _; for example "ab*c?" becomes
	 * "ab%c_". Values for any other operator are returned unchanged.
	 */
	private static String replaceWildCardChars(String value, String operator) {
		if ( operator.equalsIgnoreCase("LIKE") ||
		     operator.equalsIgnoreCase("NOTLIKE") ||
		     operator.equalsIgnoreCase("NOT LIKE") ) 
		{
			value = value.replace('*', '%');
			value = value.replace('?', '_');
		}
		return value;
	}
	
	/**
	 * Builds a digit pattern for type 6 attributes and returns null for every other type. Example:
	 * precision 7 and scale 2 give "#####.##".
	 */
	public String getFormat(DKAttrDefICM criteria)
	{
        final String methodName = "getFormat";
        Logger.logEntry(this,methodName, request );
		short type = criteria.getType();
		String returnFormat = null;
        
        getDateFormats();
        
        switch(type)
        {
            case 6:
            {
                int scaleValue = criteria.getScale();
                int precisionValue =  criteria.getPrecision();
                // The number of integer digits is the precision minus the scale.
                precisionValue = precisionValue - scaleValue;
                
                StringBuffer format = new StringBuffer();
                
                while (precisionValue > 0)
                {
                    format.append('#');
                    precisionValue--;
                }
                // The decimal point is added only when the scale is positive; for example
                // precision 5 and scale 0 give "#####".
                if (scaleValue> 0)
                {
                    format.append('.');
                }
                while (scaleValue > 0)
                {
                    format.append('#');
                    scaleValue--;
                }
                
                returnFormat = format.toString();
                break;
            }
            default:
            {
                break;
            }
        }
        Logger.logDebug(this,methodName, request, "returned Format [" + criteria.getName() + "]: " +  returnFormat);

        Logger.logExit(this,methodName, request );
		return returnFormat;
	}
	
    public java.util.Locale getLibraryServerLocale()
    {
        return libraryServerLocale;
    }
    public void setLibraryServerLocale(java.util.Locale locale)
    {
        libraryServerLocale = locale;
    }

    /**
     * Returns the formats passed to setDateFormats, or null if none were set.
     */
    public WCDateFormat getDateFormats() {
        return wcDateFormats;
    }
    public void setDateFormats(WCDateFormat formats)
    {
        wcDateFormats = formats;
    }


    public DKComponentTypeDefICM getItemType()
    {
        return itemType;
    }
    public void setItemType(DKComponentTypeDefICM itemType)
    {
        this.itemType = itemType;
    }
    
	public boolean getShowFieldHoverHelp() {
		return this.showFieldHoverHelp;
	}
	public void setShowFieldHoverHelp(boolean showHover) {
		this.showFieldHoverHelp = showHover;
	}

	public DKSequentialCollection getChildComponents() {
		return childComponents;
	}
	public void setChildComponents(DKSequentialCollection childComponents) {
		this.childComponents = childComponents;
	}

	/**
	 * convertAttrCollectionToJSON reads the foreign keys through this getter when it looks up
	 * valid values.
	 */
	public DKSequentialCollection getForeignKeys() {
		return foreignKeys;
	}
	/**
	 * Must be called before toJSONObject; without foreign keys, toJSONObject adds no criterias.
	 */
	public void setForeignKeys(DKSequentialCollection foreignKeys) {
		this.foreignKeys = foreignKeys;
	}
	

}
