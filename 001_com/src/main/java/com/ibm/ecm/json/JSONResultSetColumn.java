package com.ibm.ecm.json;

import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * The ResultSet Column model object used by the Dojo table widget
 * <p>
 * 
 * Example:
 * 
 * <pre>
 *  {
 *  	'name' : 'Name', // some name
 *  	'width' : '250px', // HTML column width
 *  	'field' : 'field1', // corresponding field in result data
 *  	'nosort' : true / false, // if column is sortable, boolean
 *  	'sortable' : true / false, // if column is sortable, boolean
 *  	'filterable' : true / false, // if column is filterable, boolean
 *  	'style' : 'text-align:center;', // styles for cell/rows
 *  }
 * </pre>
 */
public class JSONResultSetColumn extends JSONObject {

    static final String NAME = "name";
    static final String WIDTH = "width";
    static final String WIDTH_WEBKIT = "widthWebKit";
    static final String FIELD = "field";
    static final String STYLE = "style";
    static final String NOSORT = "nosort";
    static final String SORTABLE = "sortable";
    static final String CELL_CLASSES = "cellClasses";
    static final String HEADER_CLASSES = "headerClasses";
    static final String DECORATOR = "decorator";
    static final String FILTERABLE = "filterable";
    static final String STATES = "states";

    // magazine view
    static final String WIDGETS_IN_CELL = "widgetsInCell";
    static final String SET_CELL_VALUE = "setCellValue";
    static final String FIELDS_TO_DISPLAY = "fieldsToDisplay";
    static final String EXTRA_FIELDS_TO_DISPLAY = "extraFieldsToDisplay";

    static final String ALLOW_EVENT_BUBBLE = "allowEventBubble";

    static final String HEADER_ARIA_LABEL = "headerAriaLabel";
    
    static public final String STATE_DECLARED = "isDeclared";
    static public final String STATE_MAJORMINOR = "hasMinorVersion";
    static public final String STATE_SHARE = "isShare";
    static public final String STATE_LOCKED = "isLocked";
    static public final String STATE_SUSPENDED = "isSuspended";
    static public final String STATE_DEADLINE = "hasDeadline";
    static public final String STATE_ONHOLD = "hasHold";
    static public final String STATE_NOTE = "hasNote";
    static public final String STATE_BOOKMARK = "hasBookmark";
    static public final String STATE_OFFLINE = "offline";
    static public final String STATE_DEFAULT = "default";

    /**
     * Convert raw JSONObject to instance of JSONResultSetColumn.
     * 
     * @param jsonObject to be converted
     * @return instance of JSONResultSetColumn
     */
    public static final JSONResultSetColumn toJSONResultSetColumn(JSONObject jsonObject) {
        // An existing column is returned as is, not copied, so changes to the result also change
        // the argument.
        if (jsonObject instanceof JSONResultSetColumn) {
            return (JSONResultSetColumn) jsonObject;
        } else {
            // Any other object has its entries copied into a new column without checks. A
            // "sortable" or "filterable" value that is not a Boolean will make isSortable or
            // isFilterable throw on the cast.
            JSONResultSetColumn resultSetColumn = new JSONResultSetColumn();
            resultSetColumn.putAll(jsonObject);
            return resultSetColumn;
        }
    }

    /**
     * Default Constructor
     */
    public JSONResultSetColumn() {
        super();
    }

    /**
     * Constructor
     * 
     * @param name
     * @param width
     * @param field
     * @param style (optional argument)
     * @param sortable
     */
    public JSONResultSetColumn(String name, String width, String field, String style,
            boolean sortable) {
        this(name, width, field, style, sortable, null);
    }

    /**
     * Constructor
     * 
     * @param name
     * @param width
     * @param field
     * @param style (optional argument)
     * @param sortable
     */
    public JSONResultSetColumn(String name, String width, String field, String style,
            boolean sortable, String ariaLabel) {
        super();
        put(NAME, name);
        put(WIDTH, width);
        put(FIELD, field);
        if (style != null) {
            put(STYLE, style);
        }
        // Both keys are written: "nosort" only when the column cannot be sorted, "sortable"
        // always.
        if (!sortable) {
            put(NOSORT, true);
        }
        put(SORTABLE, sortable);
        // field may be null in this constructor, so each comparison checks for null first. Only
        // these four field names get a decorator, and each of them is made not filterable.
        if (field != null && field.equals("mimeTypeIcon")) {
            put(CELL_CLASSES, "ecmIconCell");
            put(HEADER_CLASSES, "ecmIconCell");
            put(DECORATOR, "DetailsViewDecorator.mimeTypeDecorator");
            put(FILTERABLE, false);
        }
        if (field != null && field.equals("icon")) {
            put(DECORATOR, "DetailsViewDecorator.iconDecorator");
            put(FILTERABLE, false);
        }
        if (field != null && field.equals("state")) {
            put(DECORATOR, "DetailsViewDecorator.teamspaceStateLabelDecorator");
            put(FILTERABLE, false);
        }
        if (field != null && field.equals("teamspaceIcon")) {
            put(DECORATOR, "DetailsViewDecorator.teamspaceIconDecorator");
            put(FILTERABLE, false);
        }
        // The key is left out, not set to null, when no label is given.
        if (ariaLabel != null) {
            put(HEADER_ARIA_LABEL, ariaLabel);
        }
    }

    /**
     * Constructor
     * 
     * @param name
     * @param field
     * @param sortable
     * @param states Array of state ids.
     */
    public JSONResultSetColumn(String name, String field, boolean sortable, String[] states) {
        this(name, field, sortable, states, null);
    }

    /**
     * Constructor
     * 
     * @param name
     * @param field
     * @param sortable
     * @param states Array of state ids.
     */
    public JSONResultSetColumn(String name, String field, boolean sortable, String[] states,
            String ariaLabel) {
        super();
        put(NAME, name);
        put(FIELD, field);
        if (!sortable) {
            put(NOSORT, true);
        }
        put(SORTABLE, sortable);
        // State columns always show icons, so they use the icon cell classes and are never
        // filterable, whatever the caller passes.
        put(CELL_CLASSES, "ecmIconCell");
        put(HEADER_CLASSES, "ecmIconCell");
        put(DECORATOR, "DetailsViewDecorator.multiStateDecorator");
        put(FILTERABLE, false);
        put(STATES, JSONUtils.toJSONArray(states));
        if (ariaLabel != null) {
            put(HEADER_ARIA_LABEL, ariaLabel);
        }
        // This runs last and sets both widths from the number of states. states must not be null
        // here because its length is read.
        calculateColumnWidth(states);
    }

    /**
     * Width in pixels is 16 per icon (25 for the WebKit width) plus 2 between neighbours. Three
     * states give 3*16 + 2*2 = 52px and 3*25 + 4 = 79px, one state gives 16px and 25px, and an
     * empty array gives 0px for both.
     */
    private void calculateColumnWidth(String[] states) {
        int marginSize = 0;
        if (states.length > 1) {
            marginSize = (states.length - 1) * 2;
        }
        // 16px per icon (25px on WebKit) plus a 2px margin between icons
        String width = Integer.toString((states.length * 16) + marginSize) + "px";
        put(WIDTH, width);
        width = Integer.toString((states.length * 25) + marginSize) + "px";
        put(WIDTH_WEBKIT, width);
    }

    /**
     * Get the name
     * 
     * @return name
     */
    public String getName() {
        return (String) get(NAME);
    }

    /**
     * Set the name
     * 
     * @param name
     */
    public void setName(String name) {
        put(NAME, name);
    }

    /**
     * Get the field
     * 
     * @return field
     */
    public String getField() {
        return (String) get(FIELD);
    }

    /**
     * Set the field
     * 
     * @param field
     */
    public void setField(String field) {
        put(FIELD, field);
    }

    /**
     * Get the width
     * 
     * @return width
     */
    public String getWidth() {
        // Returns null when no width was ever set, as with a copied object that had none.
        if (containsKey(WIDTH)) {
            return (String) get(WIDTH);
        }
        return null;
    }

    /**
     * Set the width
     * 
     * @param width
     */
    public void setWidth(String width) {
        put(WIDTH, width);
    }

    /**
     * Get the sortable flag
     * 
     * @return sortable
     */
    public boolean isSortable() {
        // A missing key means sortable. A present value must be a Boolean or the cast throws.
        if (containsKey(SORTABLE)) {
            return (Boolean) get(SORTABLE);
        }
        return true;
    }

    /**
     * Set the sortable flag
     * 
     * @param sortable
     */
    public void setSortable(boolean sortable) {
        put(SORTABLE, sortable);
        if (!sortable) {
            put(NOSORT, true);
        }
    }

    /**
     * Get the filterable flag
     * 
     * @return filterable
     */
    public boolean isFilterable() {
        // Same rule as isSortable: a missing key means filterable.
        if (containsKey(FILTERABLE)) {
            return (Boolean) get(FILTERABLE);
        }
        return true;
    }

    /**
     * Set the filterable flag
     * 
     * @param filterable
     */
    public void setFilterable(boolean filterable) {
        put(FILTERABLE, filterable);
    }

    /**
     * Constructor
     * 
     * @param name
     * @param width
     * @param field
     */
    public JSONResultSetColumn(String name, String width, String field,
            JSONArray fieldsToDisplay, JSONArray extraFieldsToDisplay) {
        super();
        put(NAME, name);
        put(FIELD, field);
        // Magazine columns are never sortable and, below, never filterable.
        put(SORTABLE, false);
        if (width != null) {
            put(WIDTH, width);
        }
        // field must not be null here because equals is called on it. Only "thumbnail" and
        // "content" get decorators; any other field gets just name, width and the two flags.
        if (field.equals("thumbnail")) {
            // A width from the caller wins; 60px is used only for a thumbnail given none.
            if (width == null) {
                put(WIDTH, "60px");
            }
            put(DECORATOR, "MagazineViewDecorator.thumbnailDecorator");
        } else if (field.equals("content")) {
            put(DECORATOR, "MagazineViewDecorator.contentCellDecorator");
            put(WIDGETS_IN_CELL, true);
            put(SET_CELL_VALUE, "MagazineViewDecorator.contentCellValue");
            put(ALLOW_EVENT_BUBBLE, true);
            // This is stored even when null, unlike the optional extra list below.
            put(FIELDS_TO_DISPLAY, fieldsToDisplay);
            if (extraFieldsToDisplay != null) {
                put(EXTRA_FIELDS_TO_DISPLAY, extraFieldsToDisplay);
            }
        }
        put(FILTERABLE, false);
    }

    /**
     * Get the fields to display
     * 
     * @return fieldsToDisplay
     */
    public JSONArray getFieldsToDisplay() {
        return (JSONArray) get(FIELDS_TO_DISPLAY);
    }

    /**
     * Set the fields to display
     * 
     * @param fieldsToDisplay
     */
    public void setFieldToDisplay(JSONArray fieldsToDisplay) {
        put(FIELDS_TO_DISPLAY, fieldsToDisplay);
    }

    /**
     * Get the extra fields to display
     * 
     * @return extraFieldsToDisplay
     */
    public JSONArray getExtraFieldsToDisplay() {
        if (containsKey(EXTRA_FIELDS_TO_DISPLAY)) {
            return (JSONArray) get(EXTRA_FIELDS_TO_DISPLAY);
        }
        return null;
    }

    /**
     * Set the extra fields to display
     * 
     * @param extraFieldsToDisplay
     */
    public void setExtraFieldsToDisplay(JSONArray extraFieldsToDisplay) {
        put(EXTRA_FIELDS_TO_DISPLAY, extraFieldsToDisplay);
    }
}
