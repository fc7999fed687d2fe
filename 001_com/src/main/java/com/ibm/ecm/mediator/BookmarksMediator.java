/*
 * Renders bookmark annotations as a results table by reusing the video annotation mediator with
 * the bookmark type, supplying its own column lists and an optional saved bookmark. The base
 * class's toJSONObject calls the overridden getColumns and getMagazineColumns, so the bookmark
 * layouts replace the generic ones in its output.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.util.VideoAnnotation;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class BookmarksMediator extends VideoAnnotationMediator {
    
    /**
     * Added to the output under "savedBookmark" only when set; while it is null the key is left
     * out.
     */
    private JSONObject savedBookmark;
    private boolean showVersion = true;

    public BookmarksMediator(HttpServletRequest request,
            MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale, VideoAnnotation.Type.bookmark);
    }

    public JSONObject getSavedBookmark() {
        return savedBookmark;
    }

    /** Set a Saved Bookmark JSON object.
     *  @param savedBookmark
     */
    public void setSavedBookmark(JSONObject savedBookmark) {
        this.savedBookmark = savedBookmark;
    }
    
    public void setShowVersion(boolean showVersion) {
        this.showVersion = showVersion;
    }
    
    /**
     * Bookmark columns come first, followed by the base class's originator column, giving the
     * order bookmarkText, bookmarkTime, bookmarkName, originator.
     */
    @Override
    protected JSONArray getColumns() {
        JSONArray columns = new JSONArray();

        columns.add(getColumn("bookmarkText", "string"));
        columns.add(getColumn("bookmarkTime", "string"));
        columns.add(getColumn("bookmarkName", "string"));
        columns.addAll(super.getColumns());

        return columns;
    }

    /**
     * Replaces the base magazine layout entirely instead of extending it, so originator is added
     * here as one of four hidden columns after the visible content cell.
     */
    @Override
    protected JSONArray getMagazineColumns() {
        JSONArray columns = new JSONArray();

        JSONObject column = new JSONObject();
        column.put("field", "content");
        // A fixed id string, not built from the type as getColumn builds its ids.
        column.put("id", "Bookmarkcontent");
        column.put("decorator", "BookmarkViewDecorator.contentCellDecorator");
        column.put("widgetsInCell", true);
        column.put("filterable", false);
        column.put("setCellValue", "BookmarkViewDecorator.contentCellValue");
        column.put("editor", "ecm.widget.listView.editors.BookmarkEditor");
        column.put("name", "Content");
        columns.add(column);
        
        columns.add(getColumn("bookmarkName", "string", true));
        columns.add(getColumn("bookmarkText", "string", true));
        columns.add(getColumn("originator", "string", true));
        columns.add(getColumn("bookmarkTime", "string", true));
        
        return columns;
    }

    @Override
    public JSONObject toJSONObject() {
        getAnnotations();

        // The base result already holds the rows, paging values and both column layouts; only the
        // saved bookmark is added on top.
        JSONObject json = super.toJSONObject();

        if (savedBookmark != null) {
            json.put("savedBookmark", savedBookmark);
        }

        return json;
    }

}
