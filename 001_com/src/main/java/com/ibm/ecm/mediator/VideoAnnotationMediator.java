/*
 * Builds the grid JSON for one kind of video-style annotation. The caller sets the annotation
 * list, paging values and privileges, and toJSONObject turns them into rows, a column layout and a
 * magazine layout. Column ids and header labels are derived from the annotation type. Subclasses
 * override getColumns and getMagazineColumns to supply their own layouts, which toJSONObject picks
 * up through those overridable calls.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.util.VideoAnnotation;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/** Common code for rendering Video-like annotations (video, bookmarks) */
public class VideoAnnotationMediator extends BaseMediator {

    /**
     * Prefixes column ids and message keys, and is written as "setType" when it is not null.
     */
    private VideoAnnotation.Type type;
    private int pageSize = 25;
    /**
     * Passed through unchanged as "continuationData" and may be null.
     */
    private String continuationData;
    /**
     * Sent as "privileges" only when it is greater than zero.
     */
    private long documentPrivileges;

    /**
     * Package-private; while this is null, toJSONObject emits nothing but the privileges.
     */
    ArrayList<JSONObject> retrievedAnnotations;

    /**
     * Constructor.
     * 
     * @param request
     * @param messageResources
     * @param locale
     * @param type - The Annotation type.
     */
    public VideoAnnotationMediator(HttpServletRequest request, MessageResources messageResources, Locale locale, VideoAnnotation.Type type) {
        super(request, messageResources, locale);
        this.type = type;
    }

    public VideoAnnotation.Type getType() {
        return type;
    }

    public void setType(VideoAnnotation.Type type) {
        this.type = type;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getContinuationData() {
        return continuationData;
    }

    public void setContinuationData(String continuationData) {
        this.continuationData = continuationData;
    }

    public long getDocumentPrivileges() {
        return documentPrivileges;
    }

    public void setDocumentPrivileges(long documentPrivileges) {
        this.documentPrivileges = documentPrivileges;
    }

    /** Set the annotations to display in this results table
     * 
     * @param retrievedAnnotations array of JSONObject containing annotation properties
     */
    public void setAnnotations(ArrayList<JSONObject> retrievedAnnotations) {
        this.retrievedAnnotations = retrievedAnnotations;
    }
    
    public ArrayList<JSONObject> getAnnotations() {
        return this.retrievedAnnotations; 
    }

    /**
     * The default layout is a single originator column; BookmarksMediator appends it after its own
     * columns.
     */
    protected JSONArray getColumns() {
        JSONArray columns = new JSONArray();

        columns.add(getColumn("originator", "string"));

        return columns;
    }

    protected JSONArray getMagazineColumns() {
        JSONArray columns = new JSONArray();

        JSONObject column = new JSONObject();
        column.put("field", "content");
        // The id is the type's string form followed by "content".
        column.put("id", type + "content");
        column.put("decorator", "VideoViewDecorator.contentCellDecorator");
        column.put("widgetsInCell", true);
        column.put("filterable", false);
        column.put("setCellValue", "VideoViewDecorator.contentCellValue");
        columns.add(column);

        columns.add(getColumn("originator", "string", true));

        return columns;
    }
    
    protected JSONObject getColumn(String fieldName, String dataType) {
        return getColumn(fieldName, dataType, false);
    }

    /**
     * The header label comes from the type-specific key first: with a type printing as bookmark
     * and the field bookmarkName, the key is bookmark.results.header.bookmarkName. If that lookup
     * yields null, video.results.header.bookmarkName is used instead. Hidden columns keep their
     * data but get an inline display: none style.
     */
    protected JSONObject getColumn(String fieldName, String dataType, boolean hidden) {
        JSONObject column = new JSONObject();
        column.put("field", fieldName);
        column.put("id", type + fieldName);
        String name = this.messageResources.getMessage(locale, type + ".results.header." + fieldName);
        if (name == null)
            name = this.messageResources.getMessage(locale, "video.results.header." + fieldName);
        column.put("name", name);
        if (hidden)
            column.put("style", "display: none;");
        
        column.put("dataType", dataType);
        // Every column built here is marked unsortable.
        column.put("sortable", false);
        return column;
    }

    public JSONObject toJSONObject() {
    	
            // Starts from a new object rather than the base class's output.
            JSONObject json = new JSONObject();
            if (this.retrievedAnnotations != null) {
                if (this.type != null)
                    json.put("setType", this.type.toString());

                JSONArray dataJson = new JSONArray();
                for (JSONObject annot : retrievedAnnotations) {
                        // Null entries in the list are skipped, so there can be fewer rows than
                        // list entries.
                        if (annot == null)
                            continue;

                        dataJson.add(annot);
                }
                json.put("rows", dataJson);

                // The value passed to setPageSize is sent here; it is 25 when never set.
                json.put("pageSize", this.pageSize);
                json.put("continuationData", this.continuationData);

                JSONArray columns = getColumns();
                if (columns != null) {
                    JSONObject cols = new JSONObject();
                    JSONArray cells = new JSONArray();
                    // The column array is nested inside a single-element cells array, giving
                    // {"cells":[[...]]}, while the magazine structure below is a flat array.
                    cells.add(columns);
                    cols.put("cells", cells);
                    json.put("columns", cols);
                }
                columns = getMagazineColumns();
                if (columns != null) {
                    JSONArray structures = new JSONArray();
                    structures.addAll(columns);
                    json.put("magazineStructure", structures);
                }
                
            }
       
        // Zero, which is the default, or any negative value leaves "privileges" out, whether or
        // not annotations were set.
        if (this.documentPrivileges > 0) {
            json.put("privileges", this.documentPrivileges);
        }
        return json;
    }
   

}
