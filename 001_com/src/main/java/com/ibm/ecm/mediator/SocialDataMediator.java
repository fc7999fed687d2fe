package com.ibm.ecm.mediator;

import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.SocialDatum;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * A social mediator is used to generate the JSON object structure required by
 * the social table.
 */
public class SocialDataMediator<T extends SocialDatum> extends BaseMediator {
	/** serial version UID */
    private static final long serialVersionUID = 1719715188158216142L;

    /** The social data type for this result set */
    private SocialDatum.Type type;

    /** The rows being returned in the result */
    private List<T> socialData;

    /** The rows I streamed/bookmarked in the result */
    private List<T> mySocialData;

    /** The page size of the result set */
    private int pageSize;

    /** Used for continuation support */
    private String continuationData;

    /** Document security privileges */
    private long documentPrivileges;

    /**
     * Create a social mediator.
     * 
     * @param request the current HttpRequest
     * @param messageResources
     * @param locale
     * @param type the social data type for this result set.
     */
    public SocialDataMediator(HttpServletRequest request, MessageResources messageResources, Locale locale, SocialDatum.Type type) {
        super(request, messageResources, locale);

        this.type = type;
    }

    /**
     * Returns the social data type for this result set.
     * 
     * @return the social data type for this result set
     */
    public SocialDatum.Type getType() {
        return type;
    }

    /**
     * Sets the social data type for this result set.
     * 
     * @param type the social data type for this result set
     */
    public void setType(SocialDatum.Type type) {
        this.type = type;
    }

    /**
     * Returns the rows being returned in the result.
     * 
     * @return the rows being returned in the result
     */
    public List<T> getSocialData() {
        return socialData;
    }

    /**
     * Sets the rows being returned in the result.
     * 
     * @param socialData rows being returned in the result
     */
    public void setSocialData(List<T> socialData) {
        // Stores the given list itself, so later addSocialDatum calls append to the caller's list.
        this.socialData = socialData;
    }

    /**
     * Adds and individual social datum to the list.
     * 
     * @param socialDatum an individual social datum to be added to the list
     */
    public void addSocialDatum(T socialDatum) {
        // Creates the list on first use, so datums can be added without calling setSocialData
        // first.
        if (this.socialData == null)
            this.socialData = new ArrayList<T>();

        this.socialData.add(socialDatum);
    }

    /**
     * Returns the rows being streamed/bookmarked in the result.
     * 
     * @return the social data streamed/bookmarked in the result
     */
    public List<T> getMySocialData() {
        return mySocialData;
    }

    /**
     * Sets the rows being streamed/bookmarked in the result.
     * 
     * @param mySocialData rows being returned in the result
     */
    public void setMySocialData(List<T> mySocialData) {
        this.mySocialData = mySocialData;
    }

    /**
     * Adds and social datum to the stream/bookmark list.
     * 
     * @param socialDatum an social datum to be added to the stream/bookmark list
     */
    public void addMySocialDatum(T socialDatum) {
        if (this.mySocialData == null)
            this.mySocialData = new ArrayList<T>();

        this.mySocialData.add(socialDatum);
    }

    /**
     * Returns the page size for this result set.
     * 
     * @return the page size for this result set
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Sets the page size for this result set.
     * 
     * @param pageSize the page size for this result set
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Returns the continuation data to the next page.
     * 
     * @return the continuation data to the next page
     */
    public String getContinuationData() {
        return continuationData;
    }

    /**
     * Sets the continuation data to the next page.
     * 
     * @param continuationData continuation data to the next page
     */
    public void setContinuationData(String continuationData) {
        this.continuationData = continuationData;
    }

    /**
     * Returns the document security privileges.
     * 
     * @return security privileges
     */
    public long getDocumentPrivileges() {
        return (this.documentPrivileges);
    }

    /**
     * Sets the document security privileges.
     * 
     * @param privileges security privileges
     */
    public void setDocumentPrivileges(long privileges) {
        this.documentPrivileges = privileges;
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    public JSONObject toJSONObject() {
        // Starts from a new object rather than super.toJSONObject(), so nothing the base mediator
        // would write appears in this result.
        JSONObject json = new JSONObject();

        // Every key from setType to magazineStructure is written only when socialData is non-null.
        // An empty list still writes them, with an empty rows array.
        if (this.socialData != null) {
            // the social data json array
            if (this.type != null) {
                json.put("setType", this.type.toString());
            }

            JSONArray dataJson = new JSONArray();
            for (SocialDatum datum : this.socialData) {
            	// Null entries are skipped, so rows can hold fewer entries than socialData.
            	if (datum == null) {
            		continue;
            	}
                JSONObject datumJson = datum.toJSONObject();

                // every row gets a timezone offset
                JSONObject attributes = (JSONObject) datumJson.get("attributes"); 
                // Each datum's JSON must hold an "attributes" object. If it is missing, attributes
                // is null and values() throws. Offsets are worked out from this request.
                DateUtil.populateTimeZoneOffsetsToHitAttributesJson(attributes.values(), this.request);

                dataJson.add(datumJson);
            }
            json.put("rows", dataJson);

            // the page size
            json.put("pageSize", this.pageSize);

            // the continuation data
            json.put("continuationData", this.continuationData);

            JSONArray columns = this.getColumns();
            if (columns != null) {
                // the columns json
                JSONObject cols = new JSONObject();
                JSONArray cells = new JSONArray();
                // The whole columns array is added as a single element, so cells is an array
                // holding one array of column objects.
                cells.add(columns);
                cols.put("cells", cells);

                json.put("columns", cols);
            }

            columns = this.getMagazineColumns();
            if (columns != null) {
                // the magazine structure json
                JSONArray structures = new JSONArray();
                // Unlike cells above, addAll copies the column objects in one by one, so
                // magazineStructure is a flat array.
                structures.addAll(columns);
                json.put("magazineStructure", structures);
            }
        }

        if (this.mySocialData != null) {
            // my stream
            JSONArray dataJson = new JSONArray();
            for (SocialDatum datum : this.mySocialData) {
                if (datum == null) {
                    continue;
                }
                JSONObject datumJson = datum.toJSONObject();

                // every row gets a timezone offset
                JSONObject attributes = (JSONObject) datumJson.get("attributes"); 
                DateUtil.populateTimeZoneOffsetsToHitAttributesJson(attributes.values(), this.request);

                dataJson.add(datumJson);
            }
            json.put("mySocialData", dataJson);
        }

        // Privileges are sent only when positive; zero or a negative value leaves the key out.
        if (this.documentPrivileges > 0) {
            // document security privileges
            json.put("privileges", this.documentPrivileges);
        }

        return json;
    }

    /**
     * Returns the columns for the table view.
     * 
     * @return the columns for the table view
     */
    protected JSONArray getColumns() {
        JSONArray columns = new JSONArray();

        columns.add(getColumn("originator", "string"));
        columns.add(getColumn("dateAdded", "date"));
        columns.add(getColumn("itemVersion", "string"));

        return columns;
    }

    /**
     * Returns the columns for the magazine view.
     * 
     * @return the columns for the magazine view
     */
    protected JSONArray getMagazineColumns() {
        JSONArray columns = new JSONArray();

        JSONObject column = new JSONObject();
        column.put("field", "content");
        // The id is the type's string form followed by the field. With a null type, string
        // concatenation yields "nullcontent".
        column.put("id", type + "content");
        column.put("decorator", "SocialViewDecorator.contentCellDecorator");
        column.put("widgetsInCell", true);
        column.put("filterable", false);
        column.put("setCellValue", "SocialViewDecorator.contentCellValue");
        columns.add(column);
        
        // these columns are initially hidden
        columns.add(getColumn("originator", "string", true));
        columns.add(getColumn("dateAdded", "date", true));
        columns.add(getColumn("itemVersion", "string", true));

        return columns;
    }

    /**
     * Returns a social column.
     * 
     * @param fieldName the name of the field
     * @param dataType the field data type (e.g. string, number, date)
     * 
     * @return a social column defintion
     */
    protected JSONObject getColumn(String fieldName, String dataType) {
    	// Columns built by this overload are visible.
    	return getColumn(fieldName, dataType, false);
    }
    
    /**
     * Returns a social column.
     * 
     * @param fieldName the name of the field
     * @param dataType the field data type (e.g. string, number, date)
     * @param hidden true if the column should be initially hidden
     * 
     * @return a social column defintion
     */
    protected JSONObject getColumn(String fieldName, String dataType, boolean hidden) {
        JSONObject column = new JSONObject();

        column.put("field", fieldName);
        column.put("id", this.type + fieldName);

        // try the type specific key, if not found, then use generic key
        String columnName = messageResources.getMessage(locale, this.type + ".results.header." + fieldName);
        if (columnName == null) {
            columnName = messageResources.getMessage(locale, "social.results.header." + fieldName);
        }

        column.put("name", columnName);
        
        if (hidden)
        	column.put("style", "display: none;");
        
        column.put("dataType", dataType);
        // No social column is sortable.
        column.put("sortable", false);

        return column;
    }
}
