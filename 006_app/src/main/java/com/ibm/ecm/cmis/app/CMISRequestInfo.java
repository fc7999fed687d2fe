package com.ibm.ecm.cmis.app;

import com.ibm.ecm.cmis.dal.CMISDomain;
import com.ibm.ecm.cmis.dal.CMISPagingInfo;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.dal.util.CMISPropertyFilter;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.util.CMISBootstrap;
import com.ibm.ecm.integration.common.util.EncodingUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;

/**
 * Wraps the request parameters and headers of a CMIS request. Arguments are looked up in the parameters first and
 * then in the headers.
 */
public class CMISRequestInfo {
	/**
	 * Instance logger, named after the runtime class.
	 */
	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * getCMISArgumentAsString, getCMISArgumentAsId and getPagingInfo use this map without a null
	 * check, so it must be non-null for them. getParam and getParamAsId accept a null map.
	 */
	private Map<String, Object> _props = null; // contains request parameters
	/**
	 * This may be null. Every header lookup checks for that first.
	 */
	private Map<String, Object> _headers = null; // contains request headers

	// cached values
	private boolean _debugSet = false;
	/**
	 * This is paired with _debugSet because a primitive boolean has no "not yet read" state.
	 */
	private boolean _debug = false;
	private String _mimeType = null;
	/**
	 * For the Boolean and Integer caches below, null means the value has not been computed yet.
	 */
	private Boolean _returnToRoot = null;
	private Boolean _allVersions = null;
	private Boolean _includePathSegment = null;
	private Boolean _includeRelativePathSegment = null;

	private CMISPropertyFilter _propertyFilter = null;
	private String _propertyFilterString = null;

	private Integer _pageSize = null;
	private Integer _skipCount = null;
	private CMISPagingInfo _pagingInfo = null;

	private Integer _depth = null;
	private String _propertyDefWhereClause = null;
	private String _iteratorType = null;

	/**
	 * Wraps the request information into a convenient holder
	 * 
	 * @param properties
	 *            Holds the post-like parameters used in the REST call
	 * @param headers
	 *            Holds the request headers
	 */
	public CMISRequestInfo(Map<String, Object> properties, Map<String, Object> headers) {
		// Both maps are kept by reference, so later changes to them are visible through this
		// object.
		this._props = properties;
		this._headers = headers;
	}

	/**
	 * The filter is built once from get_PropertyFilterString and cached. Later changes to the
	 * request do not rebuild it.
	 */
	public CMISPropertyFilter get_PropertyFilter() {
		if (_propertyFilter == null) {
			String argFilter = get_PropertyFilterString();
			if (argFilter != null)
				_propertyFilter = new CMISPropertyFilter(argFilter); // provided
																		// by
																		// URL
			else
				_propertyFilter = new CMISPropertyFilter(CMISBootstrap.getSingletonObject().getCmisConfig()
						.getDefaultPropertyFilter());// default from configuration
			if (isDebug()) {
				logger.debug("--- Property Filter is " + _propertyFilter.toString()); //$NON-NLS-1$
			}
		}
		return _propertyFilter;
	}

	public String get_PropertyFilterString() {
		if (_propertyFilterString == null) {
			// A present but empty filter argument counts as absent, so the configured default
			// filter is used instead.
			String argFilter = getCMISArgumentAsString(EnumArguments.FILTER, false);
			if (argFilter != null && argFilter.length() != 0)
				this._propertyFilterString = argFilter;
			else
				this._propertyFilterString = CMISBootstrap.getSingletonObject().getCmisConfig()
						.getDefaultPropertyFilter();
		}
		return this._propertyFilterString;
	}

	/**
	 * 
	 * @return true if return to root was requested If it was not specified, we will default to false.
	 */
	public boolean get_ReturnToRoot() {
		if (_returnToRoot != null)
			// value has already been determined
			return _returnToRoot;

		// if not specified by the caller, default to false
		if (_returnToRoot == null) {
			_returnToRoot = Boolean.FALSE;
		}

		return _returnToRoot;
	}

	public boolean get_AllVersions() {
		if (_allVersions == null) {
			// When absent or empty this defaults to true. Otherwise Boolean.valueOf applies:
			// "TRUE" gives true, but "yes" gives false.
			String allVersionsStr = getCMISArgumentAsString("allVersions", false);
			if (allVersionsStr != null && allVersionsStr.length() > 0)
				_allVersions = Boolean.valueOf(allVersionsStr);
			else
				_allVersions = Boolean.TRUE; // default value
		}
		return _allVersions.booleanValue();
	}	

	public boolean get_IncludePathSegment() {
		if (_includePathSegment == null)
			_includePathSegment = getCMISArgumentAsBoolean(EnumArguments.INCLUDE_PATH_SEGMENT, false); // default to False

		return _includePathSegment.booleanValue();
	}

	public boolean get_IncludeRelativePathSegment() {
		if (_includeRelativePathSegment == null)
			_includeRelativePathSegment = getCMISArgumentAsBoolean(EnumArguments.INCLUDE_RELATIVE_PATH_SEGMENT, false); // default
																													// to
																													// False

		return _includeRelativePathSegment.booleanValue();
	}
	
    public String get_PropertyDefWhereClause() {
    	// A null result is not cached, so an absent argument is looked up again on every call.
    	if (_propertyDefWhereClause == null)
    		_propertyDefWhereClause = getCMISArgumentAsString(AppConstants.PROPERTY_DEFINITION_FILTER_CLAUSE, false);
		
    	return _propertyDefWhereClause;
	}

	/**
	 * Try to convert a given search parameter to a boolean value.
	 * 
	 * @param argument
	 *            The name of the thing to look for in the parameters passed to this Collection
	 * @return The value represented as a boolean or null if the value doesn't exist as a request parameter
	 */
	public Boolean getCMISArgumentAsBoolean(EnumArguments argument) {
		// The result is null only when the argument is absent. Any value other than "true"
		// (ignoring case), such as "1", gives false.
		String value = getCMISArgumentAsString(argument, false); // find and
																	// clean up
																	// string
		Boolean b = null;
		if (value != null) {
			b = Boolean.valueOf(value);
		}
		return b;
	}
	
	public Boolean getCMISArgumentAsBoolean(String argument) {
		String value = getCMISArgumentAsString(argument, false); // find and
																	// clean up
																	// string
		Boolean b = null;
		if (value != null) {
			b = Boolean.valueOf(value);
		}
		return b;
	}	

	/**
	 * Try to convert a given search parameter to a boolean value.
	 * 
	 * @param argument
	 *            The name of the thing to look for in the parameters passed to this Collection
	 * @return The value represented as a boolean.
	 */
	public Boolean getCMISArgumentAsBoolean(EnumArguments argument, boolean defaultValue) {
		Boolean b = getCMISArgumentAsBoolean(argument);
		return b == null ? Boolean.valueOf(defaultValue) : b;

	}
	
	public Boolean getCMISArgumentAsBoolean(String argument, boolean defaultValue) {
		Boolean b = getCMISArgumentAsBoolean(argument);
		return b == null ? Boolean.valueOf(defaultValue) : b;

	}	

	/**
	 * Try to convert a given search parameter to an Integer
	 * 
	 * @param argument
	 *            The name of the thing to look for in the parameters passed to this Collection
	 * @return The value represented as an Integer or null if the value doesn't exist as a request parameter
	 */
	public Integer getCMISArgumentAsInt(EnumArguments argument) {
		String value = getCMISArgumentAsString(argument, false); // find and
																	// clean up
																	// string
		Integer i = null;
		if (value != null) {
			// Integer.valueOf throws NumberFormatException for text like "abc", "" or "10 ".
			// Callers get that exception instead of null.
			i = Integer.valueOf(value);
		}
		return i;
	}

	/**
	 * Try to convert a given search parameter to an Integer
	 * 
	 * @param argument
	 *            The name of the thing to look for in the parameters passed to this Collection
	 * @return The value represented as an Integer or the default value if the value doesn't exist as a request
	 *         parameter
	 */
	public Integer getCMISArgumentAsInt(EnumArguments argument, int defaultValue) {
		Integer i = getCMISArgumentAsInt(argument);
		return i == null ? Integer.valueOf(defaultValue) : i;
	}

	/**
	 * Get the value of the given search parameter(s). NOTE: this will return the first occurrence of the search key.
	 * 
	 * @param arg
	 *            The name of the thing to look for in the parameters passed to this Collection
	 * @return The value represented as a String or null if the value doesn't exist as a request parameter
	 */
	public String getCMISArgumentAsString(EnumArguments arg, boolean upperCase) {
		String value = null;
		// value() supplies the argument name as sent in the request.
		String argument = arg.value();
		value = getCMISArgumentAsString(argument, upperCase);

		return value;
	}
	
	/**
	 * Get the flag of the given search parameter(s).
	 * 
	 * @return The value represented as a Boolean or null if the value doesn't exist as a request parameter
	 */
	public Boolean getIncludeSubclassProperties() {
		String value = getCMISArgumentAsString(AppConstants.INCLUDE_SUBCLASS_PROPERTIES, false);
		
		Boolean bValue = null;
		if (value != null)
			bValue = Boolean.valueOf(value);
		
		return bValue;
	}

	/**
	 * Get the value of the given search parameter(s). NOTE: this will return the first occurrence of the search key.
	 * 
	 * @param argument
	 *            The name of the thing to look for in the parameters passed to this Collection
	 * @return The value represented as a String or null if the value doesn't exist as a request parameter
	 */
	public String getCMISArgumentAsString(String argument, boolean upperCase) {
		String value = null;
		Object o = null;

		// look in the url parameters
		if (_props.containsKey(argument)) {
			o = _props.get(argument);
			// Servlet-style parameter maps hold String[]; only the first element is used. A value
			// of any other type leaves the result null, and the headers are not consulted because
			// the key does exist.
			if (o instanceof String)
				value = (String) o;
			else if (o instanceof String[]) {
				String[] o2 = (String[]) o;
				value = o2[0];
			}
		} 
		// look in the request headers if not found in the parameters
		else if ((_headers != null) && (_headers.containsKey("" + argument))) {
			// Headers are searched only when the parameter map lacks the key entirely.
			value = (String) _headers.get("" + argument);			
		} 

			
		// String.toUpperCase() uses the default locale.
		if (value != null && upperCase) {
			value = value.toUpperCase();
		}

		return value;
	}

	/**
	 * Get the value of the given search parameter(s) as a CmisId. NOTE: this will return the first occurrence of the
	 * search key.
	 * 
	 * @param arg
	 *            The name of the thing to look for in the parameters passed to this Collection
	 * @return The value represented as a CmisId or null if the value doesn't exist as a request parameter
	 */
	public CmisId getCMISArgumentAsId(EnumArguments arg) {
		String argument = arg.value();

		return getCMISArgumentAsId(argument);
	}
	
	public CmisId getCMISArgumentAsId(String argument) {
		String idString = null;
		Object o = null;
		
		// look in the url parameters
		if (_props.containsKey(argument)) {
			o = _props.get(argument);
			if (o instanceof String)
				idString = (String) o;
			else if (o instanceof String[]) {
				String[] o2 = (String[]) o;
				idString = o2[0];
			}
		} 
		// look in the request headers if not found in the parameters
		else if ((_headers != null) && (_headers.containsKey("" + argument))) {
			idString = (String) _headers.get("" + argument);			
		} 
		else
			return null;

		// Because this check comes before the domain check, a missing domain only raises an
		// exception when an id was actually supplied.
		if (idString == null) {
			return null;
		}

		// convert in to cmis id format
		CMISDomain domain = CMISBootstrap.getSingletonObject().getDomain();
		if (domain == null) {
				throw new InvalidArgumentException(
						MessageIds.MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, new Object[]{"domain", null}); //$NON-NLS-1$
		}  
        return domain.getCmisIdFromString(idString);	
	}

	/**
	 * Get the value associated with a given header key.
	 * 
	 * @param argument
	 *            The name of the header to look for
	 * @return The value represented as a String or null if the header doesn't exist
	 */
	public String getHeader(String argument, boolean upperCase) {
		String value = null;

		// With no header map, every header is reported as absent.
		if (_headers == null ) {
			return null;
		}
		
		// get demanded header from direct headers parameter 
		if (_headers.containsKey(argument)) {
			value = (String) _headers.get(argument);
		} 

		if (value != null && upperCase) {
			value = value.toUpperCase();
		}

		return value;
	}

	/**
	 * Returns the mimetype request parameter value.
	 * 
	 * @return The mimetype Request parameter value.
	 * 
	 */
	public String getMimeType() {
		// This is only ever set through setMimeType. It is never read from the request itself.
		return _mimeType;
	}

	/**
	 * Get the repository objectPath property part
	 * 
	 * @return Objectpath string value
	 */

	public String getObjectPath() {
		return getParam("objectpath");
	}

	/**
	 * Get the repository objectPath property part as a CmisId
	 * 
	 * @return Objectpath value converted into a CmisId
	 */

	public CmisId getObjectId() {
		return getParamAsId("objectpath");
	}

	/**
	 * Get the request parameter value.
	 * 
	 * @param param
	 *            used to request the parameter.
	 * @return The param parameter value.
	 * 
	 */
	public String getParam(String param) {
		return getParam(param, null, null);
	}

	/**
	 * Get the request parameter value.
	 * 
	 * @param param
	 *            used to request the parameter.
	 * @param defaultValue
	 *            The default value for the parameter
	 * @param namespace
	 *            the parameter is in.
	 * @return The param parameter value or the default value if the parameter is not already set.
	 * 
	 */

	public String getParam(String param, String defaultValue, String namespace) {
		// A null name is rejected with InvalidArgumentException rather than being looked up.
		if (param == null) {
			throw new InvalidArgumentException(
					MessageIds.MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, new Object[]{"param", param}); //$NON-NLS-1$
		}

		String result = null;
		Object o= null;
		
		if(namespace==null){  
			o = (_props != null) ? _props.get(param) : null;			  
		}		
		else {
			// The namespace is joined with a colon. For example, param "id" with namespace "cmis"
			// looks up the key "cmis:id".
			o = (_props != null) ? _props.get(namespace + ":" + param) : null;  //$NON-NLS-1$
		}
	
		
		if (o != null && o instanceof String[]) {
			String[] strA = (String[]) o;
			result = strA[0];
		} else {
			result = (String) o;
		}

		// The default applies only when the key is absent or maps to null.
		return (result != null) ? result : defaultValue;
	}
	
	/**
	 * Get a request parameter as a CmisId
	 * 
	 * @param param
	 *            used to request the parameter.
	 * @return The param parameter value converted into a CmisId
	 */
	public CmisId getParamAsId(String param) {
		String idString = null;
		if (param == null) {
			throw new InvalidArgumentException(
					MessageIds.MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, new Object[]{"param", param}); //$NON-NLS-1$
		}

		Object o = null;
		// Only the parameter map is searched here. Unlike getCMISArgumentAsId, headers are
		// ignored.
		o = (_props != null) ? _props.get(param) : null;
			
		if (o != null && o instanceof String[]) {
			String[] strA = (String[]) o;
			idString = strA[0];
		} else {
			idString = (String) o;
		}

		if (idString == null) {
			return null;
		}

		// convert in to cmis id format
		CMISDomain domain = CMISBootstrap.getSingletonObject().getDomain();
		if (domain == null) {
				throw new InvalidArgumentException(
						MessageIds.MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, new Object[]{"domain", null}); //$NON-NLS-1$
		}  
        return domain.getCmisIdFromString(idString);

	}


	/**
	 * Get the properties that make up this holder.
	 * 
	 * @return Returns a map of name/value pairs, where the names could beinvalid indexes into "array" of values.
	 * 
	 */
	public Map getProperties() {
		return _props;
	}
	
	/**
	 * The live header map is returned, not a copy.
	 */
	public Map getHeaders() {
		return _headers;
	}

	/**
	 * Returns true if <code>CMIS-debug</code> parameter on request is set to "true".
	 * 
	 * @return true if <code>CMIS-debug</code> parameter on request is set to "true".
	 * 
	 */
	public boolean isDebug() {
		// Read once
		if (_debugSet)
			return _debug;

		// getParam reads only the parameter map, so a CMIS-debug HTTP header has no effect here.
		_debug = false;
		String cmisDebug = getParam(AppConstants.HEADERS_CMIS_DEBUG);
		// This comparison is exact and case-sensitive: "TRUE" leaves debug off, unlike the
		// Boolean.valueOf parsing used elsewhere.
		if ((cmisDebug != null) && (cmisDebug.equals("true"))) { //$NON-NLS-1$
			_debug = true;
		}

		// After the first call the result is fixed for the life of this object.
		_debugSet = true;
		return _debug;
	}

	/**
	 * Returns true if the object path for the request indicates this is a request for the root folder.
	 * 
	 * @return True if objectPath is null, empty or "/".
	 */
	public boolean isRoot() {
		String objectPath = this.getParam("objectpath");

		if (logger.isDebugEnabled()) {
			logger.debug("isRoot - objectPath is " + objectPath + ";"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Null, "" and "/" all denote the root folder.
		if ((objectPath == null) || (objectPath.equals("")) || (objectPath.equals("/"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return true;
		} else {
			return false;
		}
	}
	
	public String getOrderBy() {
		return getCMISArgumentAsString("orderBy", false);
	}
	
    public String getChangeToken() {
    	return getCMISArgumentAsString(AppConstants.URI_TEMP_CHANGE_TOKEN, false);
	}
	

	/**
	 * Write the mime type into the mimeType parameter here.
	 * 
	 * @param mimeType
	 */
	public void setMimeType(String mimeType) {
		_mimeType = mimeType;
	}

	/**
	 * Sets the map of properties for this object.
	 * 
	 * @param _props
	 *            The map of properties
	 */
	public void setProperties(Map _props) {
		// Values already cached (filter, paging info, debug flag and so on) are not recomputed
		// from the new map.
		this._props = _props;
	}

	/**
	 * A value set here wins, because the getter reads the request only while the cache is null.
	 */
	public void setIncludePathSegment(boolean value) {
		_includePathSegment = value;
	}
	
	public void setIncludeRelativePathSegment(boolean value) {
		_includeRelativePathSegment = value;
	}

	public CMISPagingInfo getPagingInfo() {
		if (_pagingInfo == null) {
			
		    Integer maxItems = getCMISArgumentAsInt(EnumArguments.MAX_ITEMS);
		    Integer skipCount = getCMISArgumentAsInt(EnumArguments.SKIP_COUNT); // used only when there is no paging cookie
			byte[] inputNextPageCheckpoint = null; // will be taken from NEXT_PAGING_COOKIE_NAME
			
			// get next from the paging cookie
			Object o =  _props.get(AppConstants.NEXT_PAGING_COOKIE_NAME);
			if (o != null) {
				// Only the first cookie value is used when several are sent.
				String cookie = (o instanceof String[])? ((String[])o)[0] : (String) o;
				inputNextPageCheckpoint = EncodingUtil.decodeBase64(cookie);
				
				Object o2 =  _props.get(AppConstants.NEXT_PAGING_COOKIE_FOLDER_CHILDREN_TYPE_NAME);
				String value = (o2 instanceof String[])? ((String[])o2)[0] : (String) o2;
				// The iterator type is set as a side effect. get_IteratorType stays null until
				// this method has run with a cookie present.
				_iteratorType = value;	
			}							
			
			// Paging info is built once, so a later change to the properties does not alter it.
			_pagingInfo = new CMISPagingInfo(maxItems, skipCount, inputNextPageCheckpoint, _iteratorType);			
		}
		
		return _pagingInfo;
	}
	
    public Integer get_SkipCount() {
		// An absent skipCount becomes 0. A non-numeric one throws NumberFormatException.
		if (_skipCount != null)
	        return _skipCount.intValue();
	        
		// get a skip count value, 0 when it is not set
	    _skipCount = getCMISArgumentAsInt(EnumArguments.SKIP_COUNT);
	    if (_skipCount == null)
	    	_skipCount = Integer.valueOf(0);
	        
		return _skipCount.intValue();
	}
    
    public Integer get_PageSize() {
		if (_pageSize != null)
	        return _pageSize;
		       
	    // A requested maxItems is used as sent and is not limited by the configured default.
	    Integer pageSizeInt = getCMISArgumentAsInt(EnumArguments.MAX_ITEMS);
	    int pageSize = (pageSizeInt != null) ?
	    		pageSizeInt.intValue() :
	    			CMISBootstrap.getSingletonObject().getCmisConfig().getDefaultMaxItems();
	    	
		_pageSize = pageSize;
		return _pageSize;
	}
    
    public Integer get_Depth() {
		if (_depth == null) {
	        // The requested depth is capped by the configured maximum. For example, a request of 5
	        // with a maximum of 3 yields 3. Smaller values, including negatives, pass through
	        // unchanged.
	        int requestedDepth = getCMISArgumentAsInt(EnumArguments.DEPTH, AppConstants.DEFAULT_DEPTH).intValue();
	        
	        int maxDepth = CMISBootstrap.getSingletonObject().getCmisConfig().getMaxDepth();
	        _depth = Integer.valueOf(Math.min(requestedDepth, maxDepth));
	    
		}
		
		return _depth;
	}     

	/**
	 * Returns the value of CMIS argument repositoryId as a CmisId object
	 * 
	 * The repositoryId is looked up both in the arguments and in the template parameters.
	 */
	
	public CmisId get_RepositoryId(){
		// try as argument
		CmisId _repositoryId = getCMISArgumentAsId(EnumArguments.REPOSITORY_ID);
		
		// if result was negative check the correctness of the parameter
		if (_repositoryId == null){
			// Reaching this point with a non-empty string means a value was supplied but could not
			// be turned into a CmisId. That raises an exception instead of quietly falling back to
			// the template parameter.
			String strId = getCMISArgumentAsString(EnumArguments.REPOSITORY_ID, false);
			if( strId != null && ! strId.isEmpty()){
				throw new InvalidArgumentException(
						MessageIds.MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, new Object[]{EnumArguments.REPOSITORY_ID, strId}); //$NON-NLS-1$
			}
			// if parameter did not exist or was negative try as template parameter
			_repositoryId = getParamAsId("repositoryID");
			// again check if was not null and (if the template parameter existed) not negative
			if(_repositoryId == null){
				// The template parameter is spelled "repositoryID", which differs from the CMIS
				// argument name. If neither source supplies a value, the method returns null.
				strId = getParam("repositoryID");
				if( strId != null && ! strId.isEmpty()){
					throw new InvalidArgumentException(
							MessageIds.MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, new Object[]{"repositoryID", strId}); //$NON-NLS-1$
				}
			}
		}
		
		return _repositoryId;
	}

	/**
	 * This stays null unless getPagingInfo has already run on a request that carried a paging
	 * cookie.
	 */
	public String get_IteratorType() {
		return _iteratorType;
	}
}
