package com.ibm.ecm.json;

import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * A JSON representing a JSON column.
 * 
 */
public class JSONResultSetColumn extends JSONObject {

	/**
	 * Converts a generic JSONObject to JSONResultSetColumn
	 * 
	 * @param jsonObject the JSONObject to convert
	 * @return A JSONResultSetColumn instance
	 */
	public static final JSONResultSetColumn toJSONResultSetColumn(JSONObject jsonObject) {
		// An existing column is returned as the same instance, so changes made through the result
		// also change the argument.
		if(jsonObject instanceof JSONResultSetColumn) {
			return (JSONResultSetColumn)jsonObject;
		}
		JSONResultSetColumn resultSetColumn = new JSONResultSetColumn();
		// Other objects get a shallow copy of their entries, and nested arrays and objects stay
		// shared. A null argument fails here with NullPointerException.
		resultSetColumn.putAll(jsonObject);
		return resultSetColumn;
	}
	
	static final String NAME = "name"; //$NON-NLS-1$
	static final String WIDTH = "width"; //$NON-NLS-1$
	static final String WIDTH_WEBKIT = "widthWebKit"; //$NON-NLS-1$
	static final String FIELD = "field"; //$NON-NLS-1$
	static final String STYLE = "style"; //$NON-NLS-1$
	static final String NOSORT = "nosort"; //$NON-NLS-1$
	static final String SORTABLE = "sortable"; //$NON-NLS-1$
	static final String CELL_CLASSES = "cellClasses"; //$NON-NLS-1$
	static final String HEADER_CLASSES = "headerClasses"; //$NON-NLS-1$
	static final String DECORATOR = "decorator"; //$NON-NLS-1$
	static final String FILTERABLE = "filterable"; //$NON-NLS-1$
	static final String STATES = "states"; //$NON-NLS-1$
	static final String WIDGETS_IN_CELL = "widgetsInCell"; //$NON-NLS-1$
	static final String SET_CELL_VALUE = "setCellValue"; //$NON-NLS-1$
	static final String FIELDS_TO_DISPLAY = "fieldsToDisplay"; //$NON-NLS-1$
	static final String EXTRA_FIELDS_TO_DISPLAY = "extraFieldsToDisplay"; //$NON-NLS-1$
	static final String ALLOW_EVENT_BUBBLE = "allowEventBubble"; //$NON-NLS-1$
	static final String HEADER_ARIA_LABEL = "headerAriaLabel"; //$NON-NLS-1$
	
	// the possible states
	
	public static final String STATE_DECLARED = "isDeclared"; //$NON-NLS-1$
	public static final String STATE_MAJORMINOR = "hasMinorVersion"; //$NON-NLS-1$
	public static final String STATE_SHARE = "isShare"; //$NON-NLS-1$
	public static final String STATE_LOCKED = "isLocked"; //$NON-NLS-1$
	public static final String STATE_SUSPENDED = "isSuspended"; //$NON-NLS-1$
	public static final String STATE_DEADLINE = "hasDeadline"; //$NON-NLS-1$
	public static final String STATE_ONHOLD = "hasHold"; //$NON-NLS-1$
	public static final String STATE_NOTE = "hasNote"; //$NON-NLS-1$
	public static final String STATE_BOOKMARK = "hasBookmark"; //$NON-NLS-1$
	
	// if the object is available offline
	public static final String STATE_OFFLINE = "offline"; //$NON-NLS-1$
	public static final String STATE_FAVORITE = "isFavorite"; //$NON-NLS-1$
	public static final String STATE_DEFAULT = "default";  //$NON-NLS-1$

	/**
	 * Construct a JSONResultSetColumn object
	 */
	public JSONResultSetColumn() {
		super();
	}
	
	/**
	 * Construct a JSONResultSetColumn object
	 * 
	 * @param name the column name
	 * @param width the column width
	 * @param field the name of the field being displayed in this column
	 * @param style style apply to the displayed value
	 * @param sortable is sort allowed on this column
	 */
	public JSONResultSetColumn(String name, String width, String field, String style, boolean sortable) {
		this(name, width, field, style, sortable, null);
	}
	
	/**
	 * Construct a JSONResultSetColumn object
	 * 
	 * @param name the column name
	 * @param width the column width
	 * @param field the name of the field being displayed in this column
	 * @param style style apply to the displayed value
	 * @param sortable is sort allowed on this column
	 * @param ariaLabel label audible through screen reader
	 */
	public JSONResultSetColumn(String name, String width, String field, String style, boolean sortable, String ariaLabel) {
		put(NAME, name);
		put(WIDTH, width);
		// A teamspaceState field is stored as "state". The decorator checks below still test the
		// original argument, so that column gets the teamspaceStateLabelDecorator.
		put(FIELD, "teamspaceState".equals(field) ? "state" : field);					 //$NON-NLS-1$ //$NON-NLS-2$
		if(style != null) {
			put(STYLE, style);
		}
		// SORTABLE is always written, but NOSORT appears only for unsortable columns.
		if (!sortable)
			put(NOSORT, true);
		put(SORTABLE, sortable);
		// special case if it is the mime type icon column 
		// setDecorator for the column 
		// need to set the column default filterable and default cellFormatter for the column
		if (field != null && field.equals("mimeTypeIcon")) {  //$NON-NLS-1$
			put(CELL_CLASSES, "ecmIconCell"); //$NON-NLS-1$
			put(HEADER_CLASSES, "ecmIconCell"); //$NON-NLS-1$
			put(DECORATOR, "DetailsViewDecorator.mimeTypeDecorator");  //$NON-NLS-1$
			put(FILTERABLE, false);
		}	
		if (field != null && field.equals("icon")) {  //$NON-NLS-1$

			put(DECORATOR, "DetailsViewDecorator.iconDecorator"); //$NON-NLS-1$
			put(FILTERABLE, false);
		}	
		if (field != null && field.equals("teamspaceState")) {  //$NON-NLS-1$
			put(DECORATOR, "DetailsViewDecorator.teamspaceStateLabelDecorator"); //$NON-NLS-1$
			put(FILTERABLE, false);
		}	
		if (field != null && field.equals("teamspaceIcon")) {  //$NON-NLS-1$
			put(DECORATOR, "DetailsViewDecorator.teamspaceIconDecorator"); //$NON-NLS-1$
			put(FILTERABLE, false);
		}
		if (ariaLabel != null) {
			put(HEADER_ARIA_LABEL, ariaLabel);
		}
	}
	
	/**
	 * Construct a JSONResultSetColumn object
	 * 
	 * @param field the name of the field being displayed in this column
	 * @param name the column name
	 * @param sortable is sort allowed on this column
	 * @param states state images and label shown on this column
	 */
	public JSONResultSetColumn(String name, String field, boolean sortable, String[] states) {
		this(name, field, sortable, states, null);
	}
	
	/**
	 * Construct a JSONResultSetColumn object
	 * 
	 * @param field the name of the field being displayed in this column
	 * @param name the column name
	 * @param sortable is sort allowed on this column
	 * @param states state images and label shown on this column
	 * @param ariaLabel label audible through screen reader
	 */
	public JSONResultSetColumn(String name, String field, boolean sortable, String[] states, String ariaLabel) {
		// The states array must not be null, because calculateColumnWidth reads its length.
		put(NAME, name);
		put(FIELD, field);
		if (!sortable)
			put(NOSORT, true);
		put(SORTABLE, sortable);
		put(CELL_CLASSES, "ecmIconCell"); //$NON-NLS-1$
		put(HEADER_CLASSES, "ecmIconCell"); //$NON-NLS-1$
		put(DECORATOR, "DetailsViewDecorator.multiStateDecorator"); //$NON-NLS-1$
		put(FILTERABLE, false);
		put(STATES, JSONUtils.toJSONArray(states));
		if (ariaLabel != null) {
			put(HEADER_ARIA_LABEL, ariaLabel);
		}
		// The width is derived from the state count rather than passed in, and the WebKit width is
		// also set.
		calculateColumnWidth(states);
	}
	
	/**
	 * Calculate width of the column. Each state is a 16 X 16 image (col
	 * width should be 16 * number of states + 2 X (number of states - 1))
	 * 
	 * @param states
	 *            the states of the object
	 */
	private void calculateColumnWidth(String[] states) {
		String width;
		int marginSize = 0;
		// Example: 3 states give a margin of (3-1)*2 = 4, a width of 3*16+4 = 52px and a WebKit
		// width of 3*25+4 = 79px. One state gives 16px and 25px, and no states give 0px for both.
		int numStates = states.length;
		if (numStates > 1)
			marginSize = (numStates - 1) * 2;
		width = Integer.toString((numStates * 16) + marginSize) + "px"; //$NON-NLS-1$
		put(WIDTH, width);
		// Some browsers, such as webkit, do not render the column width accurately
		// and the columns overlap. To work around the rendering issue in these browsers,
		// set a larger default width for the column
		width = Integer.toString((numStates * 25) + marginSize) + "px"; //$NON-NLS-1$
		put(WIDTH_WEBKIT, width);
	}
	
	/**
	 * Gets the name of the column
	 * 
	 * @return the column name
	 */
	public String getName() {
		return (String) get(NAME);
	}

	/**
	 * Sets the name of the column
	 * 
	 * @param name
	 *            the column name
	 */
	public void setName(String name) {
		put(NAME, name);
	}

	/**
	 * Gets the item property name
	 * 
	 * @return the item property name
	 */
	public String getField() {
		return (String) get(FIELD);
	}

	/**
	 * Sets the item property name
	 * 
	 * @param field
	 *            the item property name
	 */
	public void setField(String field) {
		put(FIELD, field);
	}

	/**
	 * Gets the width of the column
	 * 
	 * @return the width of the column
	 */
	public String getWidth() {
		String width = null;
		if (containsKey(WIDTH)) {
			width = (String) get(WIDTH);
		}
		return width;
	}

	/**
	 * Sets the width of the column
	 * 
	 * @param width
	 *            the width of the column
	 */
	public void setWidth(String width) {
		put(WIDTH, width);
	}

	/**
	 * Whether the column can be sorted
	 * 
	 * @return <code>true</code> if the column can be sorted,
	 *         <code>false</code> otherwise
	 */
	public boolean isSortable() {
		boolean sortable = true;
		if (containsKey(SORTABLE)) {
			// A missing key means sortable. A key present with a null value throws
			// NullPointerException on unboxing, and a non-Boolean value throws ClassCastException.
			sortable = (Boolean) get(SORTABLE);
		}
		return sortable;
	}

	/**
	 * Whether the column can be sorted
	 * 
	 * @param sortable
	 *            whether the column can be sorted
	 */
	public void setSortable(boolean sortable) {
		put(SORTABLE, sortable);
		if (!sortable)
			put(NOSORT, true);
	}

	/**
	 * Whether the column can be filtered by user
	 * 
	 * @return <code>true</code> if the column can be filtered by user,
	 *         <code>false</code> otherwise
	 */
	public boolean isFilterable() {
		boolean filterable = true;
		if (containsKey(FILTERABLE)) {
			// A missing key means filterable. A null or non-Boolean value fails the same way as in
			// isSortable.
			filterable = (Boolean) get(FILTERABLE);
		}
		return filterable;
	}

	/**
	 * Whether the column can be filtered by user
	 * 
	 * @param filterable
	 *            whether the column can be filtered by user
	 */
	public void setFilterable(boolean filterable) {
		put(FILTERABLE, filterable);
	}

	/**
	 * Constructs columns specific to magazine view
	 * 
	 * @param name
	 *            the column name
	 * @param width
	 *            the column width
	 * @param field
	 *            the name of the field being displayed in this column
	 * @param fieldsToDisplay
	 *            the array of all properties to display on the content view
	 * @param extraFieldsToDisplay
	 *            the array of extra properties to display on the content view, or null
	 */
	public JSONResultSetColumn(String name, String width, String field, JSONArray fieldsToDisplay, JSONArray extraFieldsToDisplay) {
		// The field must not be null, because it is compared with equals below.
		put(NAME, name);
		put(FIELD, field);
		put(SORTABLE, false);

		if (width != null) {
			put(WIDTH, width);
		}

		if (field.equals("thumbnail")) {
			// A thumbnail column defaults to 60px only when no width was given, and an explicit
			// width is kept.
			if (width == null)
				put(WIDTH, "60px");
			put(DECORATOR, "MagazineViewDecorator.thumbnailDecorator"); // special
																		// decorator
																		// to
																		// show
																		// thumbnails
																		// in
																		// cell

		} else if (field.equals("content")) {
			// Sets the "content" column cell decorator function: will be called
			// to render the cell
			put(DECORATOR, "MagazineViewDecorator.contentCellDecorator");
			// This column contains a widget, so we need dgrid to know it
			put(WIDGETS_IN_CELL, true);
			// Sets the "content" column cellValue function: will be called to
			// set the value of the properties in the item
			put(SET_CELL_VALUE, "MagazineViewDecorator.contentCellValue");
			put(ALLOW_EVENT_BUBBLE, true); 
			
			// fieldsToDisplay is stored even when null. The extra fields are stored only when
			// present, so getExtraFieldsToDisplay returns null otherwise.
			put(FIELDS_TO_DISPLAY, fieldsToDisplay);
			if(extraFieldsToDisplay != null) {
				put(EXTRA_FIELDS_TO_DISPLAY, extraFieldsToDisplay);
			}
			
		}
		
		// This is set after the field-specific branches, so every magazine column is unfilterable
		// whatever its field.
		put(FILTERABLE, false);
	}

	/**
	 * Gets the array of properties to display in the content cell
	 * 
	 * @return the array of property names
	 */
	public JSONArray getFieldsToDisplay() {
		return (JSONArray) get(FIELDS_TO_DISPLAY);
	}

	/**
	 * Sets the array of properties to display in the content cell
	 * 
	 * @param fieldsToDisplay
	 *            the array of property names
	 */
	public void setFieldToDisplay(JSONArray fieldsToDisplay) {
		put(FIELDS_TO_DISPLAY, fieldsToDisplay);
	}
	
	/**
	 * Gets the array of extra properties to display in the content cell. Can be null.
	 * 
	 * @return the array of extra property names
	 */
	public JSONArray getExtraFieldsToDisplay() {
		JSONArray extraFieldsToDisplay = null;
		if (containsKey(EXTRA_FIELDS_TO_DISPLAY)) {
			extraFieldsToDisplay = (JSONArray) get(EXTRA_FIELDS_TO_DISPLAY);
		}
		return extraFieldsToDisplay;
	}

	/**
	 * Sets the array of extra properties to display in the content cell
	 * 
	 * @param extraFieldsToDisplay
	 *            the array of property names
	 */
	public void setExtraFieldsToDisplay(JSONArray extraFieldsToDisplay) {
		put(EXTRA_FIELDS_TO_DISPLAY, extraFieldsToDisplay);
	}

}
