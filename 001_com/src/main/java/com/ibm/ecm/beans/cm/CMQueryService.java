/*
 * Turns a search template into an XPath-style query string and runs it against the connection's
 * datastore. generateQueryExpression builds criteria through CMCriteriasMediator and has
 * _lookupDataTypes copy each criterion's data type from the datastore definitions.
 * _generateXPathQuery then joins the criterion, macro, folder, version, text-search and sort
 * clauses, using the expression helpers for each condition. execute adds the checked-out and
 * semantic-type filters from the instance flags before running the query, while evaluate passes
 * its query string unchanged. Settings such as sortBy, _version and the search flags are instance
 * state, so they must be set before the query is generated or executed.
 */
package com.ibm.ecm.beans.cm;

import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.UserActionMacroConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.mediator.cm.CMCriteriasMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.mm.sdk.common.DKAccessControlListICM;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKAuthorizationMgmtICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeViewDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKItemTypeViewDefICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKResults;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastoreDef;
import com.ibm.mm.sdk.common.dkEntityDef;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.common.dkResultSetCursor;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.struts.util.MessageResources;

/**
 * Holds the settings of one search, which are set through the mutators before a query is built.
 * generateQueryExpression and evaluate lock on the connection's datastore object while they work,
 * so callers sharing one connection do not interleave definition lookups or evaluations. execute
 * does not take that lock.
 */
public class CMQueryService implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean searchForCheckedItems = false;
	private boolean searchForFolders = false;
	private boolean searchForDocuments = false;
	private boolean searchForDocumentsReturnOnlyDocuments = false;

	public static final String LATEST_VERSION = "LATEST_VERSION";
	public static final String ALL_VERSIONS = "ALL_VERSIONS";
	// Search criterion
	private String _qryString = "";
	/**
	 * Stored only for callers through get_dkNVPairs and set_dkNVPairs; evaluate and execute take
	 * their pairs as arguments and do not read this field.
	 */
	private DKNVPair[] _dkNVPairs = null;
	// Search settings
    private int _maxResults = -1;
    private int _retrieveOption = 4;
    /**
     * ALL_VERSIONS and LATEST_VERSION add no version condition in _generateXPathQuery. Any other
     * value must parse as a long after trimming, or query generation throws NumberFormatException.
     */
    private String _version = ALL_VERSIONS;
    private int _threshold = 10;

    private HttpServletRequest request;
    private CMConnection connection;

	/**
	 * Attribute or system-attribute name to sort on, or one of "!Name", "!MimeTypeIcon" and
	 * "Rank". _generateXPathQuery writes the resolved name attribute back into this field, so
	 * later calls on the same instance sort by that name directly.
	 */
	private String sortBy = null;
	private boolean sortDescending = false;
	/**
	 * Decides whether the basic text search term is joined to the property conditions with AND
	 * (true) or with OR (false).
	 */
	private boolean _propertyTextSearchAnded = false;
	/**
	 * Reset at the start of each _generateXPathQuery call from whether the first class is
	 * "$common". _generateAttrSyntax reads it to prefix attributes with .//, so it must be set
	 * before any condition is generated.
	 */
	private boolean isAllItemTypeQuery = false;

	/**
	 * When true, criteria of data type 9 are compared as plain values; when false, "=", "!=", "<="
	 * and ">" are widened to whole-day ranges through generateTimestampExpression. The flag is
	 * also passed to CMCriteriasMediator when the criteria are built.
	 */
	private boolean searchTimestampAsText = false;

	/**
	 * The request serves logging, configuration lookups and date formats. The connection supplies
	 * the datastore that every lookup and query uses, and its datastore object is the lock taken
	 * by the synchronized blocks.
	 */
	public CMQueryService(HttpServletRequest request, CMConnection connection) {
		this.request = request;
		this.connection = connection;
	}
	
	/*************************************************************************
	 *
	 *
	 *      Accessors / Mutators for internal variables.
	 *
	 *
	 *************************************************************************/

	/**
	 *  Will get the callback threshold for query retrieves.
	 */
	public int getCallbackThreshold() {
		return this._threshold;
	}
	/**
	 *
	 * Will set the callback threshold for query retrieves.
	 *
     * @param value  new threshold value
	 * @see          getCallbackThreshold
	 */
	synchronized public void setCallbackThreshold(int value) {
		this._threshold = value;
	}

	/**
	 *
	 * Will get the maximum number of query results.
	 */
    public int getMaxResults() {
    	return this._maxResults;
    }

    /**
     *
     * Will set the maximum number of query results.
     *
     * @param max specify maximum number of query results to return
     */
    synchronized public void setMaxResults(int max) {
    	this._maxResults = max;
    }

    /**
    *
    * Will get the retrieval option for query results.
    */
    int getRetrieveOption() {
    	return this._retrieveOption;
    }

    /**
     *
     * Will set the retrieval option for query results.
     *
     * @param max specify query retrieval option
     */
    synchronized void setRetrieveOption(int max) {
    	this._retrieveOption = max;
    }

    /**
     *
     * Will get the version name for query results.  By default,
     * the value is ALL_VERSIONS; this means that all versions will
     * be returned.  Acceptable values are one of LATEST_VERSION,
     * ALL_VERSIONS or a specific version number.
     */
    public String getVersion() {
    	return this._version;
    }

    /**
   	 *
   	 * Will set the version name for query results.  By default,
   	 * the value is ALL_VERSIONS; this means that all versions will
   	 * be returned.  Acceptable values are one of LATEST_VERSION,
   	 * ALL_VERSIONS or a specific version number.
   	 *
   	 * @param version specify the version name
   	 */
    synchronized public void setVersion(String version) {
        this._version = version;
    }

	/**************************************************************************************
	 *
	 *
	 *
	 * 			Search Methods
	 *
	 *
	 *
	 **************************************************************************************/

    /**
     *
     * Generates an XPath query expression from the given search template.
     *
     * @param searchTemplate    The search template holding the classes, criteria, folders and macros.
     * @param matchAllCriteria  When true the criteria are joined with AND, otherwise with OR.
     * @param resources         Message resources used to build the criteria.
     * @param locale            Locale used to build the criteria.
     * @return the generated query string
     * @exception Exception An exception can occur during any of the transactions
     * @see       QueryCriterion
     */
    public String generateQueryExpression (SearchTemplate searchTemplate,
			boolean matchAllCriteria,
			MessageResources resources, Locale locale)
        throws Exception {

        String methodName = "generateQueryExpression";
        Logger.logEntry(this, methodName, request);

        // The datastore object serves as a shared lock. _lookupDataTypes locks the same object
        // again from inside this block, which does not block because Java monitors are re-entrant.
        synchronized(connection.getDatastore()) {
        	String qExpr = null;
    		// Data types are resolved against the first class only, even when the template names
    		// several classes for a union query.
    		String entityName = searchTemplate.getFirstClassName();

    		// The criteria are created with this instance as their outer object, so each
    		// QueryCriterion normalizes its values against this request and connection.
    		ArrayList<QueryCriterion> criteria = CMCriteriasMediator.getQueryCriteria(request, searchTemplate, this, resources, locale, searchTimestampAsText);
			List<SearchTemplate.SearchFolder> folders = searchTemplate.getFolders();
			DKPidICM folderPid = null;
			boolean searchSubfolders = false;
			// Only the first folder of the template restricts the search. Any further folders are
			// not read here.
			if (folders != null && !folders.isEmpty()) {
				SearchTemplate.SearchFolder folder = folders.get(0);
				folderPid = new DKPidICM(folder.getId());
				searchSubfolders = folder.isSearchSubfolders();
			}

            // First need to lookup the datatypes for attributes
            _lookupDataTypes(entityName, criteria);
            // Types have to be set before this call, because quoting, the numeric checks and the
            // day-range handling for timestamps in the expression builders all depend on each
            // criterion's _type.
            qExpr = _generateXPathQuery(searchTemplate, criteria, matchAllCriteria, folderPid, searchSubfolders);

            Logger.logExit(this, methodName, request);
            return qExpr;
        }
    }

    public String addQueryConditions (String query)
        {
        String methodName = "_addQueryConditions";
        Logger.logEntry(this, methodName, request);

        // With a null query there is nothing to insert into, so null is returned unchanged.
        if (query == null) return query;

        // Slot 0 holds the checked-out condition and slot 1 the semantic-type filter; null slots
        // are skipped. Slot 0 is inserted first and each insertion goes straight after the first
        // '[', so a slot 1 condition ends up in front of the slot 0 condition.
        String[] condition = new String[2];

        if (isSearchForCheckedItems()) {
        	condition[0] = "ICMCHECKEDOUT";
        } else {
        	condition[0] = null;
        }

        // When both kind flags are set, or both are clear, no kind is excluded, unless the caller
        // asked for documents only.
        if ((isSearchForDocuments() && isSearchForFolders()) || (!isSearchForDocuments() && !isSearchForFolders())) {
        	if (getSearchForDocumentsReturnOnlyDocuments())
        		condition[1] = "@SEMANTICTYPE in (1, 2, 4)";
        	else
	    	   condition[1] = null;
        } else if (isSearchForDocuments()) {
            if (getSearchForDocumentsReturnOnlyDocuments())
        		condition[1] = "@SEMANTICTYPE in (1, 4)";
            else
            	condition[1] = "@SEMANTICTYPE != 2";
        } else {
        	condition[1] = "@SEMANTICTYPE = 2";
        }

        Logger.logDebug(this, methodName, request, "queryString = " + query);
        for (int i = 0; i < condition.length; i++) {
        	if (condition[i] != null) {
        		StringBuffer sb = new StringBuffer(query.trim());
        		String temp = query.trim();

                // Picks where a condition goes. With a criteria bracket, for example "/Doc[@A = 1]
                // SORTBY (@X ASCENDING)", "ICMCHECKEDOUT AND " is inserted after '[' and gives
                // "/Doc[ICMCHECKEDOUT AND @A = 1] ...". Without a bracket, "/Doc SORTBY (...)"
                // gets "[ICMCHECKEDOUT] " after the first space. A union such as "(/A | /B) SORTBY
                // ..." gets the bracket after its first ')'.
                int openBracketPos = temp.indexOf('[');
                int insertPos = (temp.indexOf("(/") > -1) ? temp.indexOf(')') : temp.indexOf(' ');
                int closeBracketPos = temp.indexOf(']');
                boolean hasCriteria = false;

                // An empty "[]" must not receive a trailing AND, so the gap between the first '['
                // and the first ']' decides whether existing criteria follow.
                if (closeBracketPos - openBracketPos > 1)
                    hasCriteria = true;

                if (openBracketPos > -1){
                    if (hasCriteria)
                        sb.insert(openBracketPos+1, condition[i] + " AND ");
                    else
                        sb.insert(openBracketPos+1, condition[i]);
                }
                else if (insertPos > -1)
                    sb.insert(insertPos+1, "[" + condition[i] + "] ");
                else
                    sb.append(" [" + condition[i] + "]");

                // The updated query is used as input for the next slot, so a second condition sees
                // the bracket inserted by the first and is joined to it with AND.
                query = sb.toString();
            }
        }

        Logger.logDebug(this, methodName, request, "queryString = " + query);

        Logger.logExit(this, methodName, request);
        return query;
    }

    /*************************************************************************************
     *
     *
     *
     * 			        Private Methods used by Query Expression
     *
     *
     *
     **************************************************************************************/

	private dkEntityDef getEntityDef (String entityName) throws Exception {
		String methodName = "getEntityDef";
		Logger.logEntry(this, methodName, request);

        Logger.logDebug(this, methodName, request, "Entity Name: " + entityName);

        // Walks every entity in the datastore definition instead of looking one up by name. Only
        // component type definitions are compared, and the name must match exactly.
        dkDatastoreDef dsDef = connection.getDatastore().datastoreDef();

        // get the list of entities in this data store
        dkCollection _entityList = dsDef.listEntities();
        dkIterator iterator = _entityList.createIterator();

        dkEntityDef entity = null;
        boolean found = false;

        while (iterator.more())
        {
            entity = (dkEntityDef) iterator.next();
            if (entity instanceof DKComponentTypeDefICM) {
                // determine whether or not entity is the one that matches the entityName
                found = entity.getName().equals(entityName);
            }

            if (found) {
                Logger.logDebug(this, methodName, request, "Found entity: " + found);
                break;
            }
        }

        // No entity found by that name
        if (found == false) {
            entity = null;
        }

        Logger.logExit(this, methodName, request);
        return entity;
    }

    private void _lookupDataTypes (String entityName, ArrayList<QueryCriterion> criteria) throws Exception {
        String methodName = "_lookupDataTypes";
        Logger.logEntry(this, methodName, request);

        // Re-entrant lock on the same datastore object already held by generateQueryExpression.
        synchronized(connection.getDatastore()) {
            String nameSeparator = "/";

            DKComponentTypeDefICM entityDef = null;
            DKAttrDefICM attrDef = null;
            DKAttrGroupDefICM attrGroupDef = null;
    		dkCollection attributes = null;
    		dkIterator attributeIter = null;
    		DKSequentialCollection compTypes = null;
    		dkIterator childCompIter = null;
    		Map<String, DKAttrDefICM> attribMap = null;
    		DKAttrDefICM attrib = null;
    		String attrGroupName = null;
    		DKComponentTypeDefICM compType = null;

            // Check if we are using a generic search
            if (entityName.equals("$common")) {
            	boolean docModelOnlyEnabled = false;

            	RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
            	if (repositoryConfig != null)
            		docModelOnlyEnabled = repositoryConfig.isDocModelOnlyEnabled();

            	attributes = connection.getFilteredCommonAttributesForSearch(request, "search", docModelOnlyEnabled);
                Logger.logDebug(this, methodName, request, "Retrieved all attributes");

                attributeIter = attributes.createIterator();

                // Indexed by attribute name; when two attributes share a name, the last one listed
                // wins.
                attribMap = new HashMap<String, DKAttrDefICM>();
                while (attributeIter.more()){
                	attrib = (DKAttrDefICM) attributeIter.next();
                	attribMap.put(attrib.getName(), attrib);
                }

        		for(Iterator<QueryCriterion> qryCritItr = criteria.iterator(); qryCritItr.hasNext();){
        			QueryCriterion crit = qryCritItr.next();
                	attrib = attribMap.get(crit._name);
                	// A criterion without a matching common attribute keeps its current _type.
                	// That is 0 unless normalize set it for a system attribute, and 0 is a type
                	// that _isQuoteNeededForType quotes.
                	if( attrib == null ){
                		Logger.logDebug(this, methodName, request, "Attribute not found: " + crit._name);
                		continue;
                	}
                	Logger.logDebug(this, methodName, request, "Criterion types set for attribute: " + crit._name);
                	crit.setTypes(attrib);
        		}
        	}
            else{ 	// !all item types
				// The cast assumes the named entity is a component type definition. A null result
				// leaves every criterion untyped.
				entityDef = (DKComponentTypeDefICM) connection.getDatastore().datastoreDef().retrieveEntity(entityName);

				Logger.logDebug(this, methodName, request, "EntityName = " + entityName);

				if (entityDef != null) {
					Logger.logDebug(this, methodName, request, " criteria.length = " + criteria.size());

					for(Iterator<QueryCriterion> qryCritItr = criteria.iterator(); qryCritItr.hasNext();){
						QueryCriterion crit = qryCritItr.next();

						if( crit != null ){
							attrDef = null;
							if( crit._name.indexOf(".") < 0 ){
								// A plain name whose _type is already nonzero was typed by
								// normalize as a system attribute, so the entity definition is not
								// consulted for it.
								if( crit._type != 0 ){
									continue;
								}
								attrDef = (DKAttrDefICM) entityDef.getAttr(crit._name);
							}
							else{
								// The group name is the text before the first dot. The group's
								// attributes are then compared against the full criterion name,
								// including the group prefix, not just the part after the dot.
								attrGroupName = crit._name.substring(0 , crit._name.indexOf("."));
								Logger.logDebug(this, methodName, request, "attribute[" + crit._name.substring(crit._name.indexOf(".") + 1) + "] from group[" + attrGroupName + "]");
								attrGroupDef = (DKAttrGroupDefICM) entityDef.getAttrGroup(attrGroupName);

								if( attrGroupDef != null ){
									//Get attribute from attr group
									Vector groupAttrs = attrGroupDef.getAttrs();
									Enumeration enumGroupAttrs = groupAttrs.elements();
									while( enumGroupAttrs.hasMoreElements() ){
										DKAttrDefICM groupAttr = (DKAttrDefICM) enumGroupAttrs.nextElement();
										if( groupAttr != null ){
											if( groupAttr.getName().equals(crit._name) ){
												attrDef = groupAttr;
												break;
											}
										}
									}
								}
								else{
									// If no attribute group has that name, the full dotted name is
									// looked up as a plain attribute of the entity.
									attrDef = (DKAttrDefICM) entityDef.getAttr(crit._name);
								}
							}

							if( attrDef != null ){
								Logger.logDebug(this, methodName, request, "Setting attribute Def " + crit._name + " on QueryCriterion");
								crit.setTypes(attrDef);
							}
							else{

								Logger.logDebug(this, methodName, request, "Child attribute Def " + crit._name);
								// A name not found so far is treated as a slash path through child
								// components. For "Child/Grand/Attr", the walk moves from the
								// entity to its sub-entity "Child", then to "Grand", and takes the
								// type of "Attr" from there. A single-token name is left untyped.
								StringTokenizer tok = new StringTokenizer(crit._name, nameSeparator);

								if (tok.countTokens() > 1) {

									int tokCount = 0;
									DKComponentTypeDefICM curEnt = entityDef;
									DKAttrDefICM endAtt = null;

									while (tok.hasMoreTokens()) {
										String curTok = tok.nextToken();
										tokCount++;

										if (tok.hasMoreTokens()) {
											// Assume we have a child component (this is not part of the item type view).
											compTypes = (DKSequentialCollection) curEnt.listSubEntities();
											// When the current component lists no sub-entities,
											// curEnt stays unchanged and the walk goes on with the
											// next token.
											if (compTypes != null) {
												childCompIter = compTypes.createIterator();
												DKComponentTypeDefICM subEntity = null;
												while (childCompIter.more()) {
													compType = (DKComponentTypeDefICM) childCompIter.next();
													if (compType.getName().equals(curTok)) {
														subEntity = compType;
														break;
													}
												}
												if (subEntity != null) {
													curEnt = subEntity;
												} else {
													// An unknown component name ends the walk, so the
													// criterion keeps its previous type.
													break;
												}
											}
										} else {
											// Last token is the attribute name
											if (endAtt == null) {
												endAtt = (DKAttrDefICM) curEnt.getAttr(curTok);
												if (endAtt != null) {
													crit.setTypes(endAtt);
												}
											}
										}
									}
								}
							}
						}
					}

				}
            }
        }

        Logger.logExit(this, methodName, request);
    }

    private String getEntityDefName (String entityName) throws Exception {
        dkEntityDef entityDef = getEntityDef(entityName);
        String name;
        // When getEntityDef finds no component type with this name, the name ICM$FOLDER is used in
        // the path instead.
        if (entityDef == null) {
            // No entity definition found, so assume a folder search
            Logger.logDebug(this, "getEntityDefName", request, "No Entity Def found.  Assuming ICM$FOLDER");
            name = "ICM$FOLDER";
        }
        else {
            name = entityDef.getName();
        }

        return name;
    }

    /**
     * Builds the query in a fixed order: the path, then criteria joined with AND or OR, then the
     * user-action macro, the work macro, the folder link, the version, the basic text search, and
     * finally the sort clause. Each appended part goes through the same rule: when the earlier
     * conditions were OR-joined (groupNeeded), they are wrapped in parentheses before " AND " is
     * added, and groupNeeded is cleared afterwards.
     */
    private String _generateXPathQuery (SearchTemplate searchTemplate,
    		ArrayList<QueryCriterion> criteria,
			boolean matchAllCriteria,
            DKPidICM folderPid,
            boolean searchSubfolder)
        throws Exception
    {

        String methodName = "_generateXPathQuery";
        Logger.logEntry(this, methodName, request);

        String qs = null;
        dkEntityDef entityDef  = null;
        boolean isTextSearchRankEnabled = false;
		Vector<String> textSearchTerms = null;

		String firstEntityName = searchTemplate.getFirstClassName();

		// Must be assigned before any condition is generated, because _generateAttrSyntax reads
		// it.
		isAllItemTypeQuery = firstEntityName.equals("$common");

		if (isAllItemTypeQuery) {
			qs = "/*";
		} else {
			entityDef = getEntityDef(firstEntityName);

			List<SearchTemplate.SearchClass> classes = searchTemplate.getClasses();
			// Several classes make a union path. For classes A and B the path is "(/A | /B)", and
			// each name first passes through getEntityDefName.
			if (classes.size() > 1) {
				qs = "";
				Iterator<SearchTemplate.SearchClass> itr = classes.iterator();
				while (itr.hasNext()) {
					SearchTemplate.SearchClass sc = itr.next();
					String entityName = sc.getName();

					Logger.logDebug(this, methodName, request, "entityName: " + entityName);

					if (!qs.isEmpty())
						qs += " | ";
					qs += "/" + getEntityDefName(entityName);
				}
				qs = "(" + qs + ")";

			} else {
				qs = "/" + getEntityDefName(firstEntityName);
			}
		}
        Logger.logDebug(this, methodName, request, "qs : " + qs);
        String conjunction = " AND ";
        if (!matchAllCriteria) conjunction = " OR ";
        Logger.logDebug(this, methodName, request, "conjunction : " + conjunction);

        String condition = "";
        boolean multiTerms = false;

        long size = criteria.size();
        Logger.logDebug(this, methodName, request, "criteria.length : " + size);

        // multiTerms is true whenever there are any criteria, so every condition is wrapped in its
        // own parentheses, even when it is the only one.
        if ( size > 0)
        {
            multiTerms = true;
        }
        Logger.logDebug(this, methodName, request, "multiTerms : " + multiTerms);

        int conditionCount = 0;
        for(Iterator<QueryCriterion> qryCritItr = criteria.iterator(); qryCritItr.hasNext();){
        	QueryCriterion crit = qryCritItr.next();
            // Make sure they specified a value.  If not, we just ignore this params.
            boolean valueSpecified = false;
            boolean referenced = false;
            // A criterion counts only if some value is non-empty, or if its operator is IS NULL or
            // IS NOT NULL, which need no value. Criteria without values are skipped entirely and
            // do not add to conditionCount.
            for (int j = 0; j < crit._values.length; j++)
            {
                if ((crit._values[j] != null && crit._values[j].length() > 0) || crit._operator.equals("IS NULL") || crit._operator.equals("IS NOT NULL")) {
                    valueSpecified = true;
                }
            }

            if (valueSpecified)
            {
            	conditionCount++;

            	// determine whether or not criteria contains referenece attributes or not
                referenced = (entityDef != null && _isReferenceAttribute(entityDef, crit._name));

                if (condition.length() > 0)
                {
                    condition += conjunction;
                    Logger.logDebug(this, methodName, request, "condition: " + condition);
                }
                if (multiTerms)
                {
                    condition += "(";
                }

                Logger.logDebug(this, methodName, request, "condition: " + condition);
                Logger.logDebug(this, methodName, request, "crit._operator: " + crit._operator);

                if (crit._operator.equals("contains-text")
            			|| crit._operator.equals("contains-text-basic")) {

                	Logger.logDebug(this, methodName, request, "crit._values[0]: " + crit._values[0]);
                	// Double quotes delimit the text search string, so replace them with single quotes
                	if( crit._values[0] != null && crit._values[0].indexOf("\"") != -1 ){
                		crit._values[0] = crit._values[0].replaceAll("\"", "'");
                	}
                	Logger.logDebug(this, methodName, request, "crit._values[0]: " + crit._values[0]);

                	String textSearchExpression = _generateContainsTextExpression(crit, referenced);
    				condition += textSearchExpression;

    				// Collected so that a "Rank" sort can turn a text search term into a score
    				// expression further down.
    				if (textSearchTerms == null) {
    					textSearchTerms = new Vector<String>();
    				}
    				textSearchTerms.addElement(textSearchExpression);
    				Logger.logDebug(this, methodName, request, "contains-text or  contains-text-basic");
    				Logger.logDebug(this, methodName, request, "condition: " + condition);
                }
                else {
                	Logger.logDebug(this, methodName, request, "invoking _generateRegularExpression ");
                	condition += _generateRegularExpression(crit, referenced);
                	Logger.logDebug(this, methodName, request, "condition: " + condition);
                }
                if (multiTerms)
                {
                    condition += ")";
                    Logger.logDebug(this, methodName, request, "multiTerms is true so add a )");
                    Logger.logDebug(this, methodName, request, "condition: " + condition);
                }
            }
        }

        // Parentheses are needed only when two or more conditions were OR-joined. For example "(@X
        // = 1) OR (@Y = 2)" followed by a folder becomes "((@X = 1) OR (@Y = 2)) AND
        // ./INBOUNDLINK...", so the OR stays grouped as one side of the AND.
        boolean groupNeeded = (!matchAllCriteria && conditionCount > 1);

        // Add macro if provided
        SearchTemplate.Macros macros = searchTemplate.getMacros();
        // Only the first user action and the first work entry of the macros are used. A null
        // expression from either builder adds nothing and leaves conditionCount unchanged.
        if (macros != null) {
            SearchTemplate.UserAction[] userActions = macros.getUserActions();
            if (userActions != null && userActions.length > 0 && userActions[0] != null) {
                String userActionExp = generateUserActionExpression(userActions[0]);
                if (userActionExp != null) {
                	if (conditionCount > 0) {
                		if (!groupNeeded) {
                			condition += " AND ";
                		}
                		else {
	                		condition = "(" + condition + ") AND ";
                		}
                	}
                	condition += userActionExp;
                	conditionCount++;
                	groupNeeded = false;
                }
            }

            SearchTemplate.Work[] works = macros.getWorks();
            if (works != null && works.length > 0 && works[0] != null) {
            	String workExp = generateWorkExpression(works[0]);
            	if (workExp != null) {
            		if (conditionCount > 0) {
                		if (!groupNeeded) {
                			condition += " AND ";
                		}
                		else {
	                		condition = "(" + condition + ") AND ";
                		}
                	}
            		condition += workExp;
            		conditionCount++;
                	groupNeeded = false;
            	}
            }
        }

        // Restricts results to items whose inbound DKFolder link comes from the folder with this
        // item ID and object type. The subfolder flag passed in is not read here.
        if (folderPid != null) {
        	if (conditionCount > 0) {
        		if (!groupNeeded) {
        			condition += " AND ";
        		}
        		else {
            		condition = "(" + condition + ") AND ";
        		}
        	}
        	condition += "./INBOUNDLINK[@LINKTYPE=\"DKFolder\"]/@SOURCEITEMREF => " + folderPid.getObjectType()
        			+ "[@ITEMID=\"" + folderPid.getItemId() + "\"]";
        	conditionCount++;
        	groupNeeded = false;
        }

        if (_version != null && !_version.equals(ALL_VERSIONS)){
        	Logger.logDebug(this, methodName, request, "_version: " + _version);
        	// LATEST_VERSION adds no condition here, which is the same outcome as ALL_VERSIONS.
        	if (!_version.equals(LATEST_VERSION)){
        		Logger.logDebug(this, methodName, request, "Adding version condition...");
        		if(conditionCount > 0){
        			if( !groupNeeded ){
        				condition += " AND ";
        			}
        			else{
        				condition = "(" + condition + ") AND ";
        			}
        		}
        		condition += "@VERSIONID = " + Long.parseLong(_version.trim());
        		conditionCount++;
            	groupNeeded = false;
        	}
        }

        DKDatastoreICM datastore = connection.getDatastore();

        // Text search needs an item type definition. It is the entity itself when the entity is an
        // item type, or else the base item type retrieved by name for an item type view.
        DKItemTypeDefICM itemTypeDef = null;
        if (entityDef instanceof DKItemTypeDefICM) {
            itemTypeDef = (DKItemTypeDefICM) entityDef;
        }
        else if (entityDef instanceof DKComponentTypeViewDefICM) {
            itemTypeDef = (DKItemTypeDefICM) datastore.datastoreDef().retrieveEntity(((DKItemTypeViewDefICM) entityDef).getItemTypeName());
        }
        if (Logger.isDebugLogged())
            Logger.logDebug(this, methodName, request,
                "itemTypeDef: " + (itemTypeDef != null ? itemTypeDef.getClass().getName() : "null"));

        SearchTemplate.TextSearchCriterion tsCriteria = searchTemplate.getFirstTextSearchCriterion();

        // The basic text search term from the template is added only when all of these hold: the
        // search is not across all item types, the datastore reports basic text search, the item
        // type is text searchable, and the template has a text search criterion.
        if (condition.length() > 0)
        {
            if ((!isAllItemTypeQuery)
                    && getTextSearchType(datastore, request).equalsIgnoreCase(SearchTemplate.TextSearchType.basic.toString())
	                    && itemTypeDef != null
	                    && itemTypeDef.isTextSearchable()
	                    && tsCriteria != null )
	            {
            	String tsText = tsCriteria.getText();
            	if (tsText != null && tsText.trim().length() > 0) {
            		String generatedTSStr = _generateTextSearchQuery( tsText, itemTypeDef);
            		if (generatedTSStr != null && generatedTSStr.trim().length() > 0) {
                        if (textSearchTerms == null) {
                            textSearchTerms = new Vector<String>();
                        }
                        textSearchTerms.add(0, generatedTSStr);

                        // With AND, earlier OR-joined conditions are grouped first. For example
                        // "(A) OR (B)" plus term T gives "((A) OR (B)) AND T".
                        if (isPropertyTextSearchAnded()) {
                            if (conditionCount > 1 && groupNeeded) condition = "(" + condition + ")";
	                    	condition += (" AND " + generatedTSStr);
	                    	groupNeeded = false;
	                    }
	                    else {
                            // With OR, earlier AND-joined conditions are grouped first, giving
                            // "((A) AND (B)) OR T". groupNeeded is then set so the whole OR is
                            // wrapped in parentheses again below.
                            if (conditionCount > 1 && !groupNeeded) condition = "(" + condition + ")";
	                    	condition += (" OR " + generatedTSStr);
	                    	groupNeeded = true;
	                    }
                    }
                }
            }

            if (groupNeeded) {
                condition = "(" + condition + ")";
            }

            qs = qs + "[" + condition + "]";
        }

        else if ((!isAllItemTypeQuery)
                	&& getTextSearchType(datastore, request)
                    .equalsIgnoreCase(SearchTemplate.TextSearchType.basic.toString())
                    && itemTypeDef != null
                    && itemTypeDef.isTextSearchable()
                    && tsCriteria != null)
            {
        	String tsText = tsCriteria.getText();
        	if (tsText != null && tsText.trim().length() > 0) {
        		String generatedTSStr = _generateTextSearchQuery( tsText, itemTypeDef);
        		if (generatedTSStr != null && generatedTSStr.trim().length() > 0) {
	                if (textSearchTerms == null) {
	                    textSearchTerms = new Vector<String>();
	                }
	                textSearchTerms.add(0, generatedTSStr);

	                qs = qs + "[" + generatedTSStr + "]";
        		}
        	}
        }

        boolean sorted = false;
        // "!Name" is skipped when there is no entity definition, which leaves the default item ID
        // sort. "Rank" only sets a flag here; its sort clause is added further down.
        if( sortBy != null && sortBy.length() > 0 ){
        	if( !sortBy.equals("!Name") || entityDef != null ){
	        	if( sortBy.equals("!Name") || sortBy.equals("!MimeTypeIcon") ){
	        		// The entity's name attribute replaces the special value in the sortBy field
	        		// itself. If none is found, or the helper returns "{NAME}", the first
	        		// attribute listed by the entity is used instead.
	        		sortBy = CMBaseUtil.getNameAttrForEntity(request, (DKComponentTypeDefICM) entityDef, true);
	        		if( sortBy == null || sortBy.equals("{NAME}") ){
	        			//Did not find name attr so just use the first one in list
	        			String[] attribNames = entityDef.listAttrNames();
	        			Logger.logDebug(CMQueryService.class, "_generateXPathQuery", request, "Cannot sort by !Name because the name property for the entity definition is " + sortBy + "; Changing sortBy to: " + attribNames[0]);
	        			sortBy = attribNames[0];
	        		}
	        	}
	        	else if( sortBy.equals("Rank") ){
	        		isTextSearchRankEnabled = true;
	        	}
	        	if( !isTextSearchRankEnabled ){
	        		String sortAttr = null;
	        		try {
	        			// valueOf throws IllegalArgumentException for names that are not system
	        			// attributes. The catch then accepts only names built from identifier
	        			// characters and dots, so any other text falls through to the default sort
	        			// and never reaches the query.
	        			CMSearchConstants.SystemAttribute sa = CMSearchConstants.SystemAttribute.valueOf(sortBy);
	        			sortAttr = sa.getSearchName();
	        		} catch (Exception e) {
	        			// Not a system attribute, so sort by the attribute name itself
	        			if (isAttributeName(sortBy)) {
	        				sortAttr = sortBy;
	        			}
	        		}
	        		if (sortAttr != null) {
	        			// For searches across all item types, the predicate [@LASTCHANGEDUSERID]
	        			// is put in front of every SORTBY clause, including the default one below.
	        			if (isAllItemTypeQuery) {
	        				qs += "[@LASTCHANGEDUSERID]";
	        			}
	        			qs += " SORTBY (@" + sortAttr + ((sortDescending)?" DESCENDING":" ASCENDING") + ")";
	        			sorted = true;
	        		}
	        	}
        	}
        }

        if( isTextSearchRankEnabled ){
	        if (textSearchTerms != null) {

	        	// handle doc models outside of this loop
	        	boolean isDocModel = (textSearchTerms.get(0).indexOf(".//ICMPARTS/@TIEREF") >= 0);
	        	if(isDocModel){
	        		if( textSearchTerms.size() > 1 ){
	        			// skip the ICMPARTS term
	        			qs += " SORTBY ( ";
	        			String tsTerm1 = textSearchTerms.get(1).replace("contains-text-basic", "score-basic");
	        			// Cutting at the last '=' drops the trailing "=1". For example
	        			// 'contains-text-basic(@TIEREF,"x")=1' becomes 'score-basic(@TIEREF,"x")',
	        			// which gives " SORTBY ( score-basic(@TIEREF,\"x\") )".
	        			int index = tsTerm1.lastIndexOf('=');
	        			qs += tsTerm1.substring(0, index);
	        			qs += " )";
	    	            sorted = true;
	        		}
	        	}
	        	else{
	        		qs += " SORTBY ( ";

	        		String tsTerm1 = textSearchTerms.get(0).replace("contains-text-basic", "score-basic");
	        		int index = tsTerm1.lastIndexOf('=');
	        		qs += tsTerm1.substring(0, index);
	        		qs += " )";
	        		sorted = true;
	        	}
	        	// Clears the collected terms and the rank flag once the sort clause is built.
	        	textSearchTerms.removeAllElements();
	        	textSearchTerms = null;
	        	isTextSearchRankEnabled = false;
	        }
	        else{
		        //No ranking criterion so the default sort (itemID) is applied below
	        	isTextSearchRankEnabled = false;
	        }
        }

        // Every query ends with a SORTBY clause. When no other sort applied, it sorts ascending by
        // the search name of the itemID system attribute.
        if (!sorted) {
    		if (isAllItemTypeQuery) {
    			qs += "[@LASTCHANGEDUSERID]";
    		}
    		qs += " SORTBY (@" + CMSearchConstants.SystemAttribute.itemID.getSearchName()
					+ " ASCENDING)";
    	}

        Logger.logExit(this, methodName, request, "qs = " + qs);
        return qs;
    }

    private String _generateContainsTextExpression (QueryCriterion crit, boolean referenced)
    {
        String methodName = "_generateContainsTextExpression";
        Logger.logEntry(this, methodName, request);

        String expr = "";
        // If no values are passed to this method, do not modify the expr variable
        if (crit._values != null && crit._values.length >= 1)
        {
            expr = expr + crit._operator + "(";

            // if the selected attribute is Document_Contents then generate xpath for TIEREF
            if (crit._name.equalsIgnoreCase("Document_Contents")) {
            	expr += ".//ICMPARTS/@TIEREF";
            }
            else {
            	expr += _generateAttrSyntax(crit._name, Boolean.valueOf(referenced));
            }

            expr += ", \"";
            expr += crit._values[0];
            expr += "\")=1";

            // Document_Contents also ORs a second test on the item's own @TIEREF, with the value
            // wrapped in single quotes and spaces: ' contains-text-basic(@TIEREF, " 'x' ")=1' when
            // the operator is contains-text-basic.
            if( crit._name.equalsIgnoreCase("Document_Contents") ){
            	expr += " OR ";
            	expr += crit._operator + "(";
            	// different attr name for OR than there is for the AND
            	expr += "@TIEREF";
            	expr += ", \"";
            	expr += " '" + crit._values[0] + "' ";
                expr += "\")=1";
            }

        }
        Logger.logExit(this, methodName, request);
        return expr;
    }

    public String _generateNotEqualExpression (dkEntityDef entityDef, QueryCriterion crit, String op)
    {
        String methodName = "generateNotEqualExpression";
        Logger.logEntry(this, methodName, request);

        String doubleQuote = "\"";
        String space = " ";
        String notEqualExpr = null;
        String booleanOperator = " OR ";

        String queryString = crit._values[0];
        String attributeStr = crit._name;
        short attrType = crit._type;

            attributeStr = "@" + attributeStr;

        if (!_isQuoteNeededForType(attrType))
            doubleQuote = "";

        notEqualExpr = "((" + attributeStr + space + op + space + formatValue(queryString, doubleQuote.length() > 0) + ")" + booleanOperator + "(" + attributeStr + " IS NULL ))";

        Logger.logDebug(this, methodName, request, "notEqualExpr = " + notEqualExpr);

        Logger.logExit(this, methodName, request);
        return notEqualExpr;
    }

    private String _generateRegularExpression (QueryCriterion crit, boolean referenced)
    	throws Exception
    {

        String methodName = "_generateRegularExpression";
        Logger.logEntry(this, methodName, request);

        // Attribute syntax comes first. For a reference attribute it already ends in "=> name",
        // and the operator and values are then ignored.
        String attribName = _generateAttrSyntax(crit._name, Boolean.valueOf(referenced));
        String expr = attribName;
        Logger.logDebug(this, methodName, request, "expr: " + expr);

        // Reference attribute expressions are used as they are
        if (expr.indexOf("=>") >= 0) {
            Logger.logExit(this, methodName, request);
            return expr;
        }

        // Generate "and" and "or" part of the expression by using values in a domain
        if (_isUnaryOperator(crit._operator)) {
            return expr + " " + crit._operator + " ";
        }
        else
        {
            if (crit._values.length > 0) {

				if (isMultiValueOperator(crit._operator)) {
					expr = generateMultiValueExpression(attribName, crit);
				}
				else {
					boolean rangeOp = isRangeOperator(crit._operator);

					// A single timestamp value compared without a range becomes a day range unless
					// searchTimestampAsText is set; see generateTimestampExpression.
					if (!rangeOp && (crit._type == 9) && !searchTimestampAsText) {
						expr = generateTimestampExpression(attribName, crit._operator, crit._values[0]);
					}
					else {
						boolean done = false;
						String op = crit._operator;

						// A range whose two bounds are equal collapses to one comparison: BETWEEN
						// 5 and 5 gives "@A = 5", and the NOT BETWEEN forms give "@A != 5". A
						// timestamp bound is then widened to a whole day.
						if (rangeOp && crit._values[0] != null && crit._values.length > 1 && crit._values[0].equals(crit._values[1])) {
							// Use = or != depending on operator
							op = crit._operator.equals("BETWEEN")? "=": "!=";
							rangeOp = false;
							if ((crit._type == 9) && !searchTimestampAsText) {
								expr = generateTimestampExpression(attribName, op, crit._values[0]);
								done = true;
							}
						}

						if (!done) {
			                // A range comes out as "@A BETWEEN 1 AND 9". A range with only one
			                // value keeps its operator and the single formatted value.
			                boolean useQuotes = _useQuotes(crit);
							expr = expr + " " + op + " " + formatValue(crit._values[0], useQuotes);

							if (rangeOp && crit._values.length > 1) {
								expr = expr + " AND " + formatValue(crit._values[1], useQuotes);
							}
						}
					}
				}
        	}
        }
        Logger.logExit(this, methodName, request);
        return expr;
    }

    private String generateMultiValueExpression(String name, QueryCriterion criterion) throws Exception {

    	String exp;

        short type = criterion._type;

        // Timestamp lists are expanded into day-range tests, one per value. IN joins them with OR
        // and gives "(range1 OR range2)"; the negated forms use "!=" joined with AND.
        if ((type == 9) && !searchTimestampAsText) {
        	boolean in = criterion._operator.equals("IN");
        	String op = (in)? "=": "!=";
        	String join = (in)? " OR ": " AND ";
        	exp = "(";
            for (int i = 0; i < criterion._values.length; i++) {
            	if (i > 0) {
            		exp += join;
            	}
            	exp += generateTimestampExpression (name, op, criterion._values[i]);
            }
            exp += ")";
        }
        else {
	    	boolean hasNegativeNum = false;

	        // For the numeric codes accepted by _isNumericType, one negative value makes the whole
	        // list expand into separate comparisons. IN [-1, 2] gives "(@A = -1 OR @A = 2)", while
	        // a single value gives "@A = -1" without parentheses.
	        if (_isNumericType(type)) {
	        	for (int i = 0; i < criterion._values.length; i++) {
		        	if (criterion._values[i] != null && criterion._values[i].trim().startsWith("-")) {
		        		hasNegativeNum = true;
		        		break;
		        	}
		        }
	        }

	        if (hasNegativeNum) {
	        	boolean in = criterion._operator.equals("IN");
	        	String op = (in)? "=": "!=";
	        	String join = (in)? " OR ": " AND ";
	        	exp = (criterion._values.length > 1)? "(": "";
	            for (int i = 0; i < criterion._values.length; i++) {
	            	if (i > 0) {
	            		exp += join;
	            	}
	            	exp += name + " " + op + " " + formatValue(criterion._values[i], false);
	            }
	            if (criterion._values.length > 1) {
	            	exp += ")";
	            }
	        }
	        else {
		        // Otherwise the operator keeps its list form, for example "@A IN (1,2)" or '@A NOT
		        // IN ("a","b")', with each value quoted according to _useQuotes.
		        boolean useQuotes = _useQuotes(criterion);
		        exp = name + " " + criterion._operator + " (";

		        for (int i = 0; i < criterion._values.length; i++) {
		            if (i > 0) {
		            	exp += ",";
		            }
		            exp += formatValue(criterion._values[i], useQuotes);
		        }

		        exp += ")";
	        }
        }
        return exp;
    }

    private String generateTimestampExpression(String name, String operator, String value) throws Exception{
    	String exp = "";

    	String currentDay = formatValue(value, true);
    	String nextDay = formatValue(getNextDay(value), true);

    	if (operator.equals("=")) {
    		exp += "(" + name + " >= " + currentDay + " AND ";
    		exp += name + " < " + nextDay + ")";
    	}
    	else if (operator.equals("<=")) {
    		exp += name + " < " + nextDay;
    	}
    	else if (operator.equals("!=")) {
    		exp += "(" + name + " < " + currentDay + " OR ";
    		exp += name + " >= " + nextDay + ")";
    	}
    	else if (operator.equals(">")) {
    		exp += name + " >= " + nextDay;
    	}
    	else {
    		exp += name + " " + operator + " " + currentDay;
    	}
    	return exp;
    }

    private String getNextDay(String xqueryDateString)
        throws Exception {

        Date srcDate = DateUtil.parseXQueryDateString(xqueryDateString);

        // handle daylight saver
        TimeZone tz = DateUtil.getDesktopTimeZone(request);
        // Uses the desktop time zone from the request, or the server default when none is
        // available.
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        boolean wasDst = tz.inDaylightTime(srcDate);

        long time = srcDate.getTime();
        time += (24 * 60 * 60 * 1000);
        Date nextDay = new Date(time);

        boolean isDst = tz.inDaylightTime(nextDay);

        // Adding 24 hours across a daylight saving change lands one hour off the same wall-clock
        // time. Leaving DST at midnight would give 23:00 of the same local day, so an hour is
        // added; entering DST subtracts one, which keeps the result on the next day's boundary.
        if (wasDst && !isDst) {
            // gained one hour
            time += (60 * 60 * 1000);
        }
        if (!wasDst && isDst) {
            // lost an hour
            time -= (60 * 60 * 1000);
        }

        nextDay = new Date(time);
        return DateUtil.getXQueryDateString(nextDay);
    }

    private String _generateAttrSyntax(String criterionName, Boolean referenced)
	{
		String methodName = "_generateAttrSyntax";
		Logger.logEntry(this, methodName, request);
		Logger.logDebug(this, methodName, request, "criterionName = " + criterionName + ", referenced = " + referenced);

		String attString = null;

		// A slash means a child component path: "Child/Grand/Attr" gives ".//Child/Grand/@Attr",
		// and a referenced attribute adds " => Attr".
		int index = criterionName.indexOf("/");
		if (index > -1) {
		    Logger.logDebug(this, methodName, request, "We have child components!");

		    int lastIndex = criterionName.lastIndexOf("/");
		    String attName = criterionName.substring(lastIndex+1);

			String entName = criterionName.substring(0, lastIndex);
			attString = ".//" + entName + "/@" + attName;
			if (referenced.booleanValue())
			    attString += " => " + attName;
			Logger.logExit(this, methodName, request);
			return attString;
		}
		else {
		    Logger.logDebug(this, methodName, request, "We do not have child components!");
		    attString = "@" + criterionName;
		    // A plain name gives "@Attr", or ".//@Attr" when searching across all item types, so
		    // the attribute can be matched at any depth.
		    if (isAllItemTypeQuery) {
		    	attString = ".//" + attString;
		    }

		    Logger.logDebug(this, methodName, request, "attString : " + attString);

			if (referenced.booleanValue()) {
			    Logger.logDebug(this, methodName, request, "Is a reference attribute");
				attString += " => " + criterionName;
			    Logger.logDebug(this, methodName, request, "attString : " + attString);
			}
			else {
			    Logger.logDebug(this, methodName, request, "Is not a reference attribute");
			}
		}
		Logger.logExit(this, methodName, request);
		return attString;
	}

    private boolean _useQuotes (QueryCriterion crit)
    {
        boolean value = false;
        // Quotes the value when the attribute has a nonzero string type, or when its data type is
        // one of the codes listed in _isQuoteNeededForType.
        if (crit._stringType != 0x0 || _isQuoteNeededForType(crit._type))
        {
            value = true;
        }
        return value;
    }

    private String formatValue (String value, boolean quoted)
    {
        // A quoted value has its inner double quotes doubled, so a"b becomes "a""b" and cannot
        // close the literal early.
        if (quoted) {
            return "\"" + (value != null ? value.replace("\"", "\"\"") : value) + "\"";
        }
        if (value != null) {
            // The result of the parse is discarded. It serves as a check that throws
            // NumberFormatException for unquoted text that is not a number, so such text never
            // reaches the query unquoted. The untrimmed value is returned.
            new BigDecimal(value.trim());
        }
        return value;
    }

    private static boolean isAttributeName (String name)
    {
        // Accepts only identifier characters and dots; "Title" and "grp.attr" pass, while an empty
        // string, "a-b" or "a b" fail.
        if (name.isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '.' && (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c))) {
                return false;
            }
        }
        return true;
    }

    private boolean _isReferenceAttribute (dkEntityDef entityDef, String attName)  throws Exception {
        boolean isRefAttr = false;

        // The cast assumes a component type definition. The result is true only when an attribute
        // group has exactly this name and is a reference attribute group; the first group with a
        // matching name decides.
        dkCollection attrList = ((DKComponentTypeDefICM) entityDef).listAttrGroups();
        dkIterator iter = attrList.createIterator();
        while (iter.more()) {
            DKAttrGroupDefICM attrGroupDef = (DKAttrGroupDefICM) iter.next();
            if (attrGroupDef.getName().equals(attName)) {
                if (attrGroupDef.isReferenceAttributeGroup()) {
                    isRefAttr = true;
                }
                break;
            }
        }

        return isRefAttr;
    }

    private boolean _isNumericType (short type)
    {
        if (type == 3
            || type == 4
            || type == 5
            || type == 6
            || type == 10)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean _isQuoteNeededForType (int dataType)
    {
        // Code 0 is the default _type of a criterion that was never resolved, so values of untyped
        // criteria are quoted.
        if (dataType == 1
            || dataType == 2
            || dataType == 7
            || dataType == 8
            || dataType == 9
            || dataType == 19
            || dataType == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isMultiValueOperator(String operator) {
    	// Both spellings of the negated list operator are accepted. Matching is exact and
    	// case-sensitive.
    	String[] multiValueOperators = {"IN", "NOTIN", "NOT IN"};

    	for (int i = 0; i < multiValueOperators.length; i++) {
    		String multiValueOp = multiValueOperators[i];
    		if (operator.equals(multiValueOp)) {
    			return true;
    		}
    	}
    	return false;
    }

    public boolean isRangeOperator(String operator) {
    	// Both spellings of the negated range operator are accepted; exact case-sensitive
    	// matching.
    	String[] rangeOperators = {"BETWEEN", "NOTBETWEEN", "NOT BETWEEN"};

    	for (int i = 0; i < rangeOperators.length; i++) {
    		String rangeOp = rangeOperators[i];
    		if (operator.equals(rangeOp)) {
    			return true;
    		}
    	}
    	return false;
    }

    private boolean _isUnaryOperator (String operator)
    {
        String[] unaryOperators = {"EXISTS", "NOT EXISTS", "IS NULL", "IS NOT NULL"};
        for (int i = 0; i < unaryOperators.length; i++)
        {
            String unaryOp = unaryOperators[i];
            if (operator.equals(unaryOp))
                return true;
        }
        return false;
    }

    /*************************************************************************************
     *
     *
     *
     * 			        Public Methods used by Query Execution
     *
     *
     *
     **************************************************************************************/

    /**
     *
     * Method to retrieve the name/value pairs used for query execution.
     *
     * @return       The stored Name-Value pairs.
     */
    public DKNVPair[] get_dkNVPairs()
    {
        return _dkNVPairs;
    }

    /**
     * Method to set the Name-Value pairs used for query execution.
     *
     * @param        pairs The Name-Value pairs to be set as the query's name value pairs <code>_dkNVPairs</code>.
     */
    public void set_dkNVPairs(DKNVPair[] pairs)
    {
        _dkNVPairs = pairs;
    }

    /**
     *
     * Will get the stored query string.
     *
     */
    public String getQueryString()
    {
        return _qryString;
    }

    /*************************************************************************************
     *
     * Inner Class {@link CMQueryService#QueryCriterion QueryCriterion}
     *
     **************************************************************************************/

    /**
     *
     * This class contains a single criterion with which to perform a CM query against a given datastore.
     *
     */
    public class QueryCriterion {

        /**
         *
         * The name of the column with which to search by.  The criterion is applied in relation to
         * the value of the column with which to search by.
         *
         */
        String _name;

        /**
         *
         * The values compared by the operator against the attribute.
         *
         */
        String [] _values;

        /**
         *
         * The operator of this criterion, for example
         *
         * <br>&lt;  &lt;=  =  !=  &gt;=  &gt;  IN
         *
         */
        String _operator;

        /**
         *
         * The CM data type of this column.
         *
         */

        short _type = (short) 0;
        /**
         * Copied from the attribute definition in setTypes. Any nonzero value makes _useQuotes
         * quote the values whatever _type is.
         */
        int _stringType = 0;

        /////////////////////////////////////////////////////
        // Constructor
        /////////////////////////////////////////////////////

        /**
         *
         * Constructor for the QueryCriterion class which initializes the variables and normalizes them.
         *
         * @param name The {@link CMQueryService.QueryCriterion#_name _name} for this QueryCriterion.
         * @param op The {@link CMQueryService.QueryCriterion#_operator _operator}
         * for this QueryCriterion.
         * @param values The values of the operand to be compared by the {@link CMQueryService.QueryCriterion#_operator
         * _operator}.
         *
         **/

        public QueryCriterion (String name, String op, String[] values){
            _name = name;
            _operator = op;
            _values = values;

            // normalize may replace _name and _type for system attributes, so later code must read
            // _name from the criterion rather than relying on the name passed in.
            normalize();
        }

        public void setTypes(DKAttrDefICM attr){
        	// Called from _lookupDataTypes once an attribute definition has been found for this
        	// criterion.
        	_type = attr.getType();
        	_stringType = attr.getStringType();

	        // The values are normalized a second time, now for the real type. A decimal "5" that
	        // already became "5.0" stays as it is. A time or timestamp value that is no longer a
	        // millisecond count fails Long.parseLong, and the catch keeps it unchanged.
	        normalizeValues();
        }

        private void normalize() {
    		String methodName = "normalize";

            if (_name != null) {
            	try {
            		// valueOf throws for names that are not system attributes. The exception is
            		// caught and the name and type stay as given.
            		CMSearchConstants.SystemAttribute sa = CMSearchConstants.SystemAttribute.valueOf(_name);
                	_name = sa.getSearchName();
                	_type = sa.getCMDataType();
            	} catch (Exception e) {
            		Logger.logDebug(this, methodName, request, "Name is not system attribute: " + _name);
            	}
            }

            normalizeValues();
        }

        private void normalizeValues() {
    		String methodName = "normalizeValues";
    		Logger.logEntry(this, methodName, request);

    		// Normalizing values for the following:
    		// - ACL names must be converted to IDs
    		// - Decimals get a fraction part
    		// - Date/time values are reformatted with the default formats

            boolean isACLName = (_name != null)? _name.equals(CMSearchConstants.SystemAttribute.aclName.getSearchName()): false;
            boolean isDateTime = (_type == 7
    				|| _type == 8
    				|| _type == 9);
            boolean isDecimal = (_type == 6);

    		// Only ACL-name, decimal and date/time criteria are rewritten; all others keep their
    		// value array as it is.
    		if (_values != null && _values.length > 0 && (isACLName || isDecimal || isDateTime)) {
    			if (Logger.isDebugLogged()) {
    				if (isACLName) {
    					Logger.logDebug(this, methodName, request, "Converting ACL name to ID...");
    				}
    				else if (isDateTime) {
    					Logger.logDebug(this, methodName, request, "Normalizing date/time values...");
    				}
    				else if (isDecimal) {
    					Logger.logDebug(this, methodName, request, "Normalizing decimal values...");
    				}
    			}

	            WCDateFormat defaultFormats = WCDateFormat.getDefaultDateFormats(request);
	            // A fresh array replaces _values at the end. Null or empty entries are never
	            // copied, so they end up null, which the query builder treats as no value.
	            String[] values = new String[_values.length];
	            Date tempDate = null;

    			for (int iCounter = 0; iCounter < _values.length; iCounter++) {
    				if (_values[iCounter] != null && _values[iCounter].length() > 0) {
    		            if (Logger.isDebugLogged()) {
        					Logger.logDebug(this, methodName, request, "value: " + _values[iCounter]);
    		            }

    					try {
	    					if (isACLName) {
	                            // The ACL name is looked up through the authorization manager and
	                            // replaced by the ACL's numeric ID.
	                            DKAuthorizationMgmtICM authMgmtICM = CMUtil.getAuthorizationMgmt(connection.getDatastore());
	                            DKAccessControlListICM acl = (DKAccessControlListICM) authMgmtICM.getAccessControlList(_values[iCounter]);

	                            if (acl != null) {
	                            	values[iCounter] = Long.toString(acl.getID());
	                            }
	                            else {
	                            	Logger.logDebug(this, methodName, request, "ACL name not found");
	                            	// An unknown ACL name that is already a number is kept. Any
	                            	// other text becomes "0", so the query still gets a numeric
	                            	// value.
	                            	try {
	                            		Long.parseLong(_values[iCounter]);
	                            		values[iCounter] = _values[iCounter];
	                            	} catch (NumberFormatException e) {
	                            		values[iCounter] = "0";
	                            	}
	                            }
	    					}
	                        else {
                    			switch (_type) {
                    				case 6: {
                                		String value = _values[iCounter];
                                		// Decimal values without a point get ".0"; for example "5"
                                		// becomes "5.0" and "5.25" stays as it is.
                                		if (value.indexOf('.') < 0) {
                                			value += ".0";
                                		}
                                		values[iCounter] = value;
                                		break;
                                	}

                    				case 7: {
                                		WCDateFormat formats = defaultFormats;
                                		// The date is parsed with a copy of the default date
                                		// pattern and formatted back with the default format.
                                		// Input that fails to parse throws ParseException, and the
                                		// catch below keeps it.
                                		SimpleDateFormat sdf = new SimpleDateFormat(((SimpleDateFormat) formats.getDateFormat()).toPattern());
                                		tempDate = sdf.parse(_values[iCounter]);
                                		values[iCounter] = ((SimpleDateFormat) defaultFormats.getDateFormat()).format(tempDate);
                                		break;
                                	}

                    				case 8: {
                                		// Convert the time (in milliseconds) to the default time format
                                		tempDate = new Date(Long.parseLong(_values[iCounter]));
                                		values[iCounter] = ((SimpleDateFormat) defaultFormats.getTimeFormat()).format(tempDate);
                                		break;
                                	}

                    				case 9: {
                                		// Convert the timestamp (in milliseconds) to the default timestamp format
                                		tempDate = new Date(Long.parseLong(_values[iCounter]));
                                		values[iCounter] = ((SimpleDateFormat) defaultFormats.getTimestampFormat()).format(tempDate);
                                		break;
                                	}
	                        	}
	                        }
 					} catch (Exception pe) {
 						// Any failed conversion keeps the original value, so one bad entry does
 						// not stop the others from being normalized.
 						Logger.logWarning(this, methodName, request, "Exception: " + pe);
 						values[iCounter] = _values[iCounter];
 					}

    	            if (Logger.isDebugLogged()) {
    	            	Logger.logDebug(this, methodName, request, "Normalized value: " + values[iCounter]);
    	            }
    			}
    			}
	            _values = values;
    		}

    		Logger.logExit(this, methodName, request);
        }
    }

    /**
     *
     * Generate the proper contains text query string for the given item type
     *
     * @param criteria The querystring as specified by the user
     * @param itDef    The DKItemDef object
     *
     * @return The querystring
     */
    private String _generateTextSearchQuery(String criteria, DKItemTypeDefICM itDef) {
	    StringBuffer buf = new StringBuffer();

	    // Double quotes delimit the search string, so any inside the text become single quotes.
	    if (criteria.indexOf("\"") != -1) {
	        criteria = criteria.replaceAll("\"", "'");
	    }

	    // The classification of the item type picks the target: @TIEREF for classifications 1 and
	    // 3, .//ICMPARTS/@TIEREF for 2. Any other classification returns an empty string, which
	    // callers skip because they check the trimmed length.
	    if (itDef.getClassification() == 1 ||
	        itDef.getClassification() == 3 ){
	        buf.append("contains-text-basic(@TIEREF,\"");
	        buf.append(criteria);
	        buf.append("\")=1");
	    }
	    else if (itDef.getClassification() == 2 ){
	        buf.append("contains-text-basic(.//ICMPARTS/@TIEREF,\"");
	        buf.append(criteria);
	        buf.append("\")=1");
	    }
	    return buf.toString();
	}

	/**
     *
     * Evaluates a generated query expression against the datastore of the connection.
     *
     * @param qryString    Generated XPATH query string representing query expression
     * @param dkNVPairs    Pointer to an array of Name/Value pairs
     *
     * @return a DKResults object
     *
     */
    public DKResults evaluate(String qryString, DKNVPair [] dkNVPairs)
    	throws Exception
    {
    	String methodName = "evaluate";
    	DKResults res;

        // Runs the query string exactly as given, without the checked-out or semantic-type filters
        // that execute adds, and holds the datastore lock for the call.
        synchronized(connection.getDatastore()) {
            // pass the query to the datastore.
            Logger.logDebug(this, "evaluate", request, "Query string is not replaced: " + qryString);

            res = (DKResults) connection.getDatastore().evaluate(qryString, (short) 7, dkNVPairs);
        }

        return res;
    }

    /**
    *
    * Executes a generated query expression against the datastore of the connection, after adding
    * the configured query conditions.
    *
    * @param query    Generated XPATH query string representing query expression
    * @param dknvPairs    Pointer to an array of Name/Value pairs
    *
    * @return A dkResultSetCursor object
    *
    */
    public dkResultSetCursor execute (String query, DKNVPair [] dknvPairs) throws Exception {
    	String methodName = "execute";
        dkResultSetCursor curs;

        // The instance flags are applied first, so the search flags must be set before execute is
        // called. This call does not lock the datastore.
        query = addQueryConditions(query);
        Logger.logDebug(this, "execute", request, "Query string is not replaced: " + query);
        curs = connection.getDatastore().execute(query, (short) 7, dknvPairs);

        return curs;
    }

    /*************************************************************************************
     *
     *
     *
     * 			        Methods for displaying results, etc.
     *
     *
     *
     **************************************************************************************/

    /**
     *
     * Logs one line containing the item id and object type of each item in
     * our query results cursor.
     *
     * @param     cursor    The results cursor obtained from execute().
     */
    public void printCursorQueryResults (dkResultSetCursor cursor) throws Exception {

        String methodName = "printCursorQueryResults";

        // now we can cycle through these results.
        DKDDO ddo;
        String itemId = "";

        // Reads the cursor to the end, so the same cursor has no rows left for a later caller.
        while ((ddo = cursor.fetchNext()) != null)
            {
            itemId = ((DKPidICM)ddo.getPidObject()).getItemId();
            // Note:  The following line does not print custom data properties.
            Logger.logInfo(this, methodName, request,
                "     - Item ID:  " + itemId + "  (" + ddo.getPidObject().getObjectType() + ")");
        }
        Logger.logInfo(this, methodName, request, "Accessed Result Set Cursor.");
    }

    public boolean isSearchForCheckedItems() {
		return searchForCheckedItems;
	}

	public void setSearchForCheckedItems(boolean searchForCheckedItems) {
		this.searchForCheckedItems = searchForCheckedItems;
	}

	public boolean isSearchForFolders() {
		return searchForFolders;
	}

	public void setSearchForFolders(boolean searchForFoldersOnly) {
		this.searchForFolders = searchForFoldersOnly;
	}

	public boolean isSearchForDocuments() {
		return searchForDocuments;
	}

	public void setSearchForDocuments(boolean searchForDocuments) {
		this.searchForDocuments = searchForDocuments;
	}

	public boolean getSearchForDocumentsReturnOnlyDocuments() {
		return searchForDocumentsReturnOnlyDocuments;
	}

	public void setSearchForDocumentsReturnOnlyDocuments(
			boolean searchForDocumentsReturnOnlyDocuments) {
		this.searchForDocumentsReturnOnlyDocuments = searchForDocumentsReturnOnlyDocuments;
	}

	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public boolean isSortDescending() {
		return sortDescending;
	}

	public void setSortDescending(boolean sortDescending) {
		this.sortDescending = sortDescending;
	}

	public String getTextSearchType(DKDatastoreICM connection, HttpServletRequest request){
		// Returns an empty string for a null datastore, for a failed check, or when text search is
		// disabled. Otherwise it returns the name of the basic text search type, which
		// _generateXPathQuery compares against.
		if (connection == null)
	        {
	            return "";
	        }

	        String type = "";
	        boolean isTSEnabled  = false;
	        try {

				isTSEnabled = connection.textSearchEnabled();

	        } catch (Exception e) {
	            Logger.logDebug(CMQueryService.class, "getTextSearchType", request, "Failed to get the value of SearchType");
	            return "";
	        }

	        // always set only one default type for ICM
	        if (isTSEnabled){
	            type = SearchTemplate.TextSearchType.basic.toString();
	        }

	        return type;
	}

	public void setPropertyTextSearchAnded(boolean propertyTextSearchAnded) {
		this._propertyTextSearchAnded = propertyTextSearchAnded;
	}

	public boolean isPropertyTextSearchAnded() {
		return _propertyTextSearchAnded;
	}

	public void setSearchTimestampAsText(boolean searchTimestampAsText) {
		this.searchTimestampAsText = searchTimestampAsText;
	}

	public boolean isSearchTimestampAsText() {
		return searchTimestampAsText;
	}

	private String generateUserActionExpression(SearchTemplate.UserAction userAction) throws Exception {
		// Without a macro configuration for the application, or for this action, no user-action
		// condition is added.
		Map<String, UserActionMacroConfig> configMap = getMacroConfigMap(UserActionMacroConfig.class);
		if (configMap == null || configMap.isEmpty())
			return null;

		UserActionMacroConfig config = configMap.get(userAction.getAction());
		if (config == null || config.isEmpty())
			return null;

		String exp = "";

		String[] users = userAction.getUsers();
		if (users != null && users.length > 0) {
			String userExp = "";
			int count = 0;

			for (String user : users) {
				if (user != null && !user.isEmpty()) {
					// "{ME}" stands for the connected user and is replaced by the upper-cased user
					// ID. Without a connection it is skipped.
					if (user.equals("{ME}")) {
						if (connection == null)
							continue;
						user = connection.getUserId().toUpperCase();
					}
					if (!userExp.isEmpty()) {
						userExp += ",";
					}
					// Escape quotes since the value is put into a quoted query string
					userExp += "\"" + user.replace("\"", "\"\"") + "\"";
					count++;
				}
			}
			if (count > 0) {
				// One user gives 'P = "U1"'; several give 'P IN ("U1","U2")', where P is the
				// configured user property.
				exp += config.getUserProperty() + (count == 1? " = " + userExp: " IN (" + userExp + ")");
			}
		}

		// The operator is mapped from its display value and defaults to "=" when no mapping is
		// found.
		String operator = CMCriteriasMediator.getOperatorFromDisplayValue(request, userAction.getDateOperator());
		if (operator == null) {
			operator = "=";
		}
		String[] dates = userAction.getDates();
		if (dates != null && dates.length > 0 && dates[0] != null && !dates[0].isEmpty()) {
			boolean isRangeOperator = isRangeOperator(operator);

			String attribName = config.getDateProperty();

			String date1 = DateUtil.getXQueryDateString(DateUtil.parseISODate(dates[0], request));
			if (!exp.isEmpty()) {
				exp += " AND ";
			}
			// A range operator with two dates gives '(D BETWEEN "d1" AND "d2")' on the configured
			// date property. With only one date the range falls back to "=", which covers that
			// whole day.
			if (isRangeOperator && dates.length > 1 && dates[1] != null && !dates[1].isEmpty()) {
				String date2 = DateUtil.getXQueryDateString(DateUtil.parseISODate(dates[1], request));
				exp += "(" + attribName + " " + operator + " \"" + date1 + "\" AND \"" + date2 + "\")";
			}
			else {
				if (isRangeOperator) {
					operator = "=";
				}
				exp += generateTimestampExpression(attribName, operator, date1);
			}
		}

		// With no user or date condition, a configuration marked reserved still yields the
		// ICMCHECKEDOUT condition; otherwise null means no macro.
		if (exp.isEmpty()) {
			if (config.isReserved()) {
				exp += "ICMCHECKEDOUT";
			}
		}
		return (!exp.isEmpty())? exp: null;
	}

	private String generateWorkExpression(SearchTemplate.Work work) throws Exception {
		String exp = "";

		// Quotes in the values are escaped since they are put into quoted query strings
		String process = work.getProcess();
		// Step and owner are read only when a process is given. Process P, step S and owner O give
		// '@PROCESSITEMID = /ROUTINGPROCESS[@PROCESSNAME = "P"]/@ITEMID AND ../@WORKNODENAME = "S"
		// AND ./@ASSIGNEDUSERID = "O"'.
		if (process != null && !process.isEmpty()) {
			exp += "@PROCESSITEMID = /ROUTINGPROCESS[@PROCESSNAME = " + "\"" + process.replace("\"", "\"\"") + "\"]/@ITEMID";
			String step = work.getStep();
			if (step != null && !step.isEmpty()) {
				exp += " AND ../@WORKNODENAME = " + "\"" + step.replace("\"", "\"\"") + "\"";
			}
			String owner = work.getOwner();
			if (owner != null && !owner.isEmpty()) {
				exp += " AND ./@ASSIGNEDUSERID = " + "\"" + owner.replace("\"", "\"\"") + "\"";
			}
		}

		String status = work.getStatus();
		if (status != null && !status.isEmpty()) {
			if (!exp.isEmpty()) {
				exp += " AND ";
			}
			// Only the exact status "suspended" maps to 1; any other non-empty status maps to 0.
			exp += "@SUSPENDFLAG = " + (status.equals("suspended")? 1: 0);
		}

		// The work conditions are wrapped so they match through a work package that references the
		// item; with no conditions it returns null and nothing is added.
		return (!exp.isEmpty())? "REFERENCEDBY/@REFERENCER => WORKPACKAGE[" + exp + "]": null;
	}

	private <T extends ConfigurationObject>Map<String, T> getMacroConfigMap(Class<T> configClass) throws ConfigurationException, MissingValueException {
		// The macro settings come from the application named in the request parameter, or from
		// "navigator" when the parameter is missing or empty.
		String appName = request.getParameter("application");
		if (appName == null || appName.isEmpty()) {
			appName = "navigator";
		}

		SettingsConfig settingsConfig = GlobalConfigHelper.getConfigInterface(request).getSettingsConfig(appName);
		return settingsConfig.getMacrosMap(appName, configClass);
	}

}
