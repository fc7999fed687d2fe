package com.ibm.ecm.util;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class to hold common column properties
 */
public class ColumnUtil {

	// Teamspace and Box
	public static final String OFFLINE = "offline";
	public static final String DEFAULT = "default";
	public static final String SYNC = "syncEnabled";

	public static final String DECLARED = "isDeclared";
	public static final String MAJORMINOR = "hasMinorVersion";
	public static final String SHARED = "isShared";
	public static final String LOCKED = "isLocked";
	public static final String COMPOUNDDOCUMENT = "isCompoundDocument";
	public static final String SUSPENDED = "isSuspended";
	public static final String DEADLINE = "hasDeadline";
	public static final String ONHOLD = "hasHold";
	public static final String NOTE = "hasNote";
	public static final String BOOKMARK = "hasBookmark";
	
	/**
	 * Builds the map with the properties for the field
	 * 
	 * @param name	Field label
	 * @param width	Width of the column
	 * @param symbolicName	Field symbolic name
	 * @param styles	Styles to use for this column
	 * @param nosort	Whether to disable sort for this column or not
	 * @param dataType	Field data type
	 * @param ariaLabel	Field aria label to use in the column header
	 * 
	 * @return Column properties
	 */
	public static Map buildColumnProperty(String name, String width, String symbolicName, String styles, Boolean nosort, String dataType, String ariaLabel) {
		Map propertyMap = new HashMap();
		propertyMap.put("name", name);
		propertyMap.put("width", width);
		propertyMap.put("field", symbolicName);
		if( dataType != null && !dataType.isEmpty() ) {
			propertyMap.put("dataType", dataType);
			// The match is case-sensitive. Number columns get right alignment appended after any
			// caller styles, so "color:red" becomes "color:red;text-align:right;".
			if( dataType.equals("number") ){
				//all number fields are right align.
				if(styles == null){
					styles = "text-align:right;";
				}else{
					// The styles are trimmed and given a trailing semicolon first, so the appended
					// rule never merges into the last caller declaration.
					styles = styles.trim();
					if( !styles.endsWith(";") ){
						styles = styles + ";";
					}
					styles = styles + "text-align:right;";
				}
			}
		}
		// With no styles and a non-number type, no "styles" key is written at all.
		if( styles != null ) {
			propertyMap.put("styles", styles);
		}
		// nosort is unboxed here, so a null Boolean throws NullPointerException; callers must pass
		// TRUE or FALSE. The "nosort" key is added only when true, while "sortable" is always
		// written as its inverse.
		if( nosort ) {
			propertyMap.put("nosort", nosort);
		} 
		propertyMap.put("sortable", !nosort);
		
		// These special field names take a decorator and are never filterable. Any other name gets
		// neither key.
		if( symbolicName != null ) {
			if( symbolicName.equals("mimeTypeIcon") ) { 
				propertyMap.put("cellClasses", "ecmIconCell");
				propertyMap.put("headerClasses", "ecmIconCell");
				propertyMap.put("decorator", "DetailsViewDecorator.mimeTypeDecorator");
				propertyMap.put("filterable", false);
			} else if( symbolicName.equals("icon") ) {
				propertyMap.put("decorator", "DetailsViewDecorator.iconDecorator");
				propertyMap.put("filterable", false);
			} else if( symbolicName.equals("state") ) {
				propertyMap.put("decorator", "DetailsViewDecorator.teamspaceStateLabelDecorator");
				propertyMap.put("filterable", false);
			} else if( symbolicName.equals("teamspaceIcon") ) {
				propertyMap.put("decorator", "DetailsViewDecorator.teamspaceIconDecorator");
				propertyMap.put("filterable", false);
			}
		}
		
		if( ariaLabel != null ) {
			propertyMap.put("headerAriaLabel", ariaLabel);
		}
		
		return propertyMap;
	}
	
	/**
	 * Builds the map with the properties for the field
	 * 
	 * @param name	Field label
	 * @param width	Width of the column
	 * @param symbolicName	Field symbolic name
	 * @param styles	Styles to use for this column
	 * @param nosort	Whether to disable sort for this column or not
	 * @param dataType	Field data type
	 * 
	 * @return Column properties
	 */
	public static Map buildColumnProperty(String name, String width, String symbolicName, String styles, Boolean nosort, String dataType) {
		return buildColumnProperty(name, width, symbolicName, styles, nosort, dataType, null);
	}
	
	/**
	 * Builds the map with the properties for the field
	 * 
	 * @param name	Field label
	 * @param width	Width of the column
	 * @param symbolicName	Field symbolic name
	 * @param styles	Styles to use for this column
	 * @param nosort	Whether to disable sort for this column or not
	 * 
	 * @return Column properties
	 */
	public static Map buildColumnProperty(String name, String width, String symbolicName, String styles, Boolean nosort) {
		return buildColumnProperty(name, width, symbolicName, styles, nosort, null);
	}
	
	/**
	 * Builds the map with the properties for the state field
	 * 
	 * @param request	Servlet request
	 * @param name	Field label
	 * @param symbolicName	Field symbolic name
	 * @param nosort	Whether to disable sort for this column or not
	 * @param supportsWorkflow	Whether to check the workflow state list or not
	 * @param supportsDeclare	Whether the declared record state is supported or not
	 * @param supportTeamspace	Whether the file correspond to teamspace
	 * @param supportEntryTemplate	Whether file correspond to entry template/classified file
	 * @param ariaLabel	Field aria label to use in the column header
	 * 
	 * @return Column properties
	 */
	@SuppressWarnings("rawtypes")
	public static Map buildStateColumnProperty(HttpServletRequest request, String name, String symbolicName, Boolean nosort, Boolean supportsWorkflow, Boolean supportsDeclare, Boolean supportTeamspace, boolean supportEntryTemplate, String ariaLabel) {
		Map propertyMap = new HashMap();
		
		propertyMap.put("name", name);
		propertyMap.put("field", symbolicName);
		propertyMap.put("nosort", nosort);
		// nosort and the other Boolean flags are unboxed, so null values throw
		// NullPointerException.
		propertyMap.put("sortable", !nosort);
		
		propertyMap.put("cellClasses", "ecmIconCell");
		propertyMap.put("headerClasses", "ecmIconCell");
		propertyMap.put("decorator", "DetailsViewDecorator.multiStateDecorator");
		propertyMap.put("filterable", false);
		
		if( ariaLabel != null ) {
			propertyMap.put("headerAriaLabel", ariaLabel);
		}
		
		DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(
				request).getDesktopConfig(request);
		
		String repositoryId = request.getParameter("repositoryId");
		// The repository is looked up only for a non-empty repositoryId. Otherwise the generic
		// locked/shared list is used.
		RepositoryConfig repositoryConfig = (repositoryId != null && !repositoryId
				.isEmpty()) ? desktopConfig.getRepository(repositoryId) : null;

		if( repositoryConfig != null ) {
			
			// A null type throws NullPointerException only when neither the entry template nor the
			// teamspace branch is taken.
			String type = repositoryConfig.getType();
			
			// Precedence is entry template, then teamspace, then repository type, so the first two
			// ignore the repository type entirely.
			if ( supportEntryTemplate ) {
				buildEntryTemplateStateList(repositoryConfig, propertyMap);
			} else if ( supportTeamspace ) {
				buildTeamspaceStateList(repositoryConfig, propertyMap);
			} else if ( type.equalsIgnoreCase("p8") ) {
				if( !supportsWorkflow ) { 
					buildP8StateList(repositoryConfig, propertyMap, supportsDeclare);
				} else {
					buildP8WorkflowStateList(repositoryConfig, propertyMap);
				}	
			} else if ( type.equalsIgnoreCase("cm") ) {
				buildCMStateList(repositoryConfig, propertyMap, supportsWorkflow, supportsDeclare);
			} else if ( type.equalsIgnoreCase("od") ) {
				buildODStateList(repositoryConfig, propertyMap, supportsDeclare);
			} else if ( type.equalsIgnoreCase("cmis") ) {
				buildCMISStateList(repositoryConfig, propertyMap, supportsDeclare);
			} else if ( type.equalsIgnoreCase("box") ) {
				buildBOXStateList(repositoryConfig, propertyMap);
			} else {
				buildStateList(propertyMap);
			}
		} else {
			buildStateList(propertyMap);
		}
		return propertyMap;
	}
	
	@SuppressWarnings("unchecked")
	private static void addColumnWidths(Map propertyMap, ArrayList states){
		int marginSize = 0;
		// Width depends only on the number of states. For 3 states the margin is (3-1)*2 = 4,
		// giving 3*16+4 = 52px and a WebKit width of 3*25+4 = 79px. An empty list gives "0px".
		if(states.size() > 1){
			// 2px margin for each space between the 16x16 icons (number of icons - 1)
			marginSize = (states.size() - 1) * 2;
		}
		
		String width = Integer.toString(states.size() * 16 + marginSize) + "px";
		propertyMap.put("width", width);
		
		// WebKit variant of the width, based on 25px per icon
		width = Integer.toString(states.size() * 25 + marginSize) + "px";
		propertyMap.put("widthWebKit", width);
	}
	
	private static void buildP8StateList(RepositoryConfig repositoryConfig, Map propertyMap, Boolean supportsDeclare) {
		ArrayList states = new ArrayList();
		
		// DECLARED needs both the repository setting and the caller's supportsDeclare flag.
		if( repositoryConfig.getStatusDocDeclaredRecord() && supportsDeclare) {
			states.add(DECLARED);
		}
		
		if( repositoryConfig.isBoxShareEnabled() ) {
			states.add(SHARED);
		}
		
		if( repositoryConfig.getStatusDocMinorVersions() ) {
			states.add(MAJORMINOR);
		}
		
		if( repositoryConfig.getStatusDocCheckedOut() ) {
			states.add(LOCKED);
		}
		
		if( repositoryConfig.getStatusDocCompoundDocument()  ) {
			states.add(COMPOUNDDOCUMENT);
		}
		
		propertyMap.put("states", states);
		
		addColumnWidths(propertyMap, states);
	}
	
	private static void buildCMStateList(RepositoryConfig repositoryConfig, Map propertyMap, Boolean supportsWorkflow, Boolean supportsDeclare) {
		ArrayList states = new ArrayList();
		
		if( repositoryConfig.getStatusDocDeclaredRecord() && supportsDeclare ) {
			states.add(DECLARED);
		}	
		
		if( repositoryConfig.isBoxShareEnabled() ) {
			states.add(SHARED);
		}
		
		if( repositoryConfig.getStatusDocHold()  ) {
			states.add(ONHOLD);
		}	
		
		if( supportsWorkflow && repositoryConfig.getStatusWorkItemSuspended() ) {
			states.add(SUSPENDED);
		}	
		
		if( repositoryConfig.getStatusDocBookmarks() ) {
			states.add(BOOKMARK);
		}	
		
		// At most one LOCKED is added. Its source is the work item checkout flag for workflow
		// items, and the document checkout flag otherwise.
		if( supportsWorkflow ) {
			// for workflow file items, check the workflow indicator for check out
			if( repositoryConfig.getStatusWorkItemCheckedOut() ) {
				states.add(LOCKED);
			}
		} else {
			// for doc file items, check the document checked out indicator
			if( repositoryConfig.getStatusDocCheckedOut() ) {
				states.add(LOCKED);
			}
		}
		
		propertyMap.put("states", states);
		
		addColumnWidths(propertyMap, states);
	}
	
	private static void buildEntryTemplateStateList(RepositoryConfig repositoryConfig, Map propertyMap) {
		ArrayList states = new ArrayList();
		
		// The entry template list is always just LOCKED, so its width is always 16px, or 25px for
		// WebKit.
		states.add(LOCKED);

		propertyMap.put("states", states);
		
		addColumnWidths(propertyMap, states);
	}
	
	private static void buildTeamspaceStateList(RepositoryConfig repositoryConfig, Map propertyMap) {
		ArrayList states = new ArrayList();
		
		states.add(OFFLINE);
		states.add(DEFAULT);

		propertyMap.put("states", states);
		
		addColumnWidths(propertyMap, states);
	}
	
	private static void buildODStateList(RepositoryConfig repositoryConfig, Map propertyMap, Boolean supportsDeclare) {
		ArrayList states = new ArrayList();
		
		if( repositoryConfig.getStatusDocHold()  ) {
			states.add(ONHOLD);
		}
		
		if( repositoryConfig.getStatusDocNotes()  ) {
			states.add(NOTE);
		}
		
		propertyMap.put("states", states);
		
		addColumnWidths(propertyMap, states);
	}
	
	private static void buildCMISStateList(RepositoryConfig repositoryConfig, Map propertyMap, Boolean supportsDeclare) {
		ArrayList states = new ArrayList();
		
		if( repositoryConfig.getStatusDocDeclaredRecord() && supportsDeclare ) {
			states.add(DECLARED);
		}	
		
		if( repositoryConfig.getStatusDocCheckedOut()  ) {
			states.add(LOCKED);
		}
		
		if( repositoryConfig.getStatusDocMinorVersions()  ) {
			states.add(MAJORMINOR);
		}
		
		propertyMap.put("states", states);
		
		addColumnWidths(propertyMap, states);
	}
	
	private static void buildP8WorkflowStateList(RepositoryConfig repositoryConfig, Map propertyMap) {
		ArrayList states = new ArrayList();
		
		if( repositoryConfig.getStatusWorkItemDeadline() ) {
			states.add(DEADLINE);
		}
		
		if( repositoryConfig.getStatusWorkItemLocked()  ) {
			states.add(LOCKED);
		}

		propertyMap.put("states", states);
		
		addColumnWidths(propertyMap, states);
	}
	
	private static void buildStateList(Map propertyMap) {
		ArrayList states = new ArrayList();
		states.add(LOCKED);
		states.add(SHARED);
		
		propertyMap.put("states", states);
		
		addColumnWidths(propertyMap, states);
	}
	
	private static  void buildBOXStateList(RepositoryConfig repositoryConfig, Map propertyMap) {
		ArrayList states = new ArrayList();
		states.add(LOCKED);
		states.add(SYNC);
		
		propertyMap.put("states", states);
		
		addColumnWidths(propertyMap, states);
	}
	
	// assume 0.6em is an average character width plus an overall column padding of 2em,
	//  but then grow/shrink, depending on particular cell/header value lengths
	public static int MAX_COLUMN_SIZE = 30;
	public static int MIN_COLUMN_SIZE = 5;
	public static int DEFAULT_COLUMN_SIZE = 15;
	public static int DEFAULT_DATE_TIME_SIZE = 14;
	public static int DEFAULT_NUMERIC_SIZE = 5;
	public static double AVERAGE_CHAR_WIDTH = 0.6;
	public static double COLUMN_PADDING = 2;
	
	/**
	 * Gets the column width based on the column header label length and the
	 * length of the data cell value inside of them.
	 * @param labelLength length of the column header label
	 * @param dataValueLength length of the data cell value
	 * @param isDate boolean whether the data value is a date
	 * @param isNumber boolean whether the data value is a number
	 * @return the css column width (in em) to be applied to the element
	 */
	public static String getColumnWidth(int labelLength, int dataValueLength, boolean isDate, boolean isNumber) {
		
		// default column length otherwise regulate it based on the actual data value length...
		double columnSize = isDate ? DEFAULT_DATE_TIME_SIZE : isNumber ? DEFAULT_NUMERIC_SIZE : DEFAULT_COLUMN_SIZE;
		// Date and number columns only grow from their default and are never capped by
		// MAX_COLUMN_SIZE: a number value of 50 gives 50*0.6+2 = "32.0em". Text columns are
		// clamped to 5..30: a length of 40 gives 30, and a length of 3 gives 5, which is "5.0em".
		if(dataValueLength > 0) {
			if(isDate || isNumber) {
				columnSize = Math.max(dataValueLength, columnSize); 
			} else {
				if( dataValueLength > columnSize ) {
					columnSize = Math.min(dataValueLength, MAX_COLUMN_SIZE);
				} else if( dataValueLength < columnSize ) {
					columnSize = Math.max(dataValueLength, MIN_COLUMN_SIZE);
				}
			}
		}
		
		// but if the header label length is longer than the data value(s), base the column width on that instead...
		if(labelLength > 0) {
			// The label can widen the column up to 30 characters but never narrows it below the
			// data size. With label 10 and text data 40, the size stays 30, which is "20.0em".
			columnSize = Math.max( Math.min(labelLength, MAX_COLUMN_SIZE), columnSize);
		}
		
		// The double is concatenated as is, so the result always carries a decimal part, as in
		// "20.0em".
		return columnSize*AVERAGE_CHAR_WIDTH + COLUMN_PADDING + "em";
		
	}
	
}
