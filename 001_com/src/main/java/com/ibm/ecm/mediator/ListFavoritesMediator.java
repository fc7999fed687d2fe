/*
 * Turns a collection of favorite configurations into the JSON rows and column layouts that a
 * result grid shows, for both the details (table) view and the magazine (card) view. The two
 * setters store the favorites and the desktop configuration first. buildTableRows then maps each
 * favorite to a row through createFavoriteJson, adds a repository label and an attributes object,
 * and sorts the rows with FavoritesComparator. The column builders read the same request and
 * desktopConfig. Whether a sync server is available and desktop sync is enabled picks the
 * state-icon and content-cell decorators, and a desktop with more than one repository gets an
 * extra repository column.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class ListFavoritesMediator extends ResultSetMediator {
    static final long serialVersionUID = 1L;
    /**
     * Favorites to list. It stays null until setConfigurationObject is called, and null is treated
     * as an empty list, which gives an empty row array.
     */
    private Collection<FavoriteConfig> favoriteList = null;
    /**
     * When this is null, or its repository list has one entry or none, neither view gets a
     * repository column.
     */
    private DesktopConfig desktopConfig = null;

    public ListFavoritesMediator(HttpServletRequest request, MessageResources messageResources, 
            Locale locale) {
            super(request, messageResources, locale);
    }
    
    /**
     * Only stores the reference, so it must be called before buildTableRows for any rows to
     * appear.
     */
    public void setConfigurationObject (Collection<FavoriteConfig> favoriteList) {
        this.favoriteList = favoriteList;
    }
    
    @Override
    public void setDesktopConfig (DesktopConfig desktopConfig) {
        this.desktopConfig = desktopConfig;
    }
    
    /**
     * Builds one row per favorite: createFavoriteJson supplies the flat fields, then a repository
     * label and a nested attributes object are added. FavoritesComparator later reads
     * attributes.type as a JSONArray and sorts on its first element, so that attribute has to keep
     * that shape.
     */
    @Override
    protected JSONArray buildTableRows() {
        JSONArray favoritesJSON = new JSONArray();
        request.getParameter("application");
        
        /*
         * In case a list contains no items the favoriteList will be null
         */
        if (favoriteList != null) {
            for ( FavoriteConfig favorite : favoriteList ) {
                JSONObject rowJSON = createFavoriteJson(favorite);
                
                /**
                 * Try to get repository label
                 */
                String repositoryLabel = BaseUtil.getCustomLabelValue(request, "app_repository");
                // If the custom label for app_repository is null or empty, the localized
                // repository message is used. The result depends only on the request, so every row
                // gets the same label.
                if ((repositoryLabel == null) || (repositoryLabel.length() == 0)) {
                    repositoryLabel = messageResources.getMessage(getLocale(), "repository");
                }
                
                rowJSON.put("repositoryLabel", repositoryLabel);
                JSONObject attributesJSON = new JSONObject();
                JSONArray attributeJSON = new JSONArray();
                
                /*
                 * Add attributes needed for the open functionality
                 * repositoryId, title, type, label, mimetype, template
                 */
                attributeJSON.add(favorite.getRepositoryId());
                attributesJSON.put("repositoryId", attributeJSON);
                HitMediator.addAttribute(attributesJSON, "repositoryId", 
                        favorite.getRepositoryId());
                HitMediator.addAttribute(attributesJSON, "title", 
                        favorite.getAlias());
                HitMediator.addAttribute(attributesJSON, "type", 
                        favorite.getType());
                HitMediator.addAttribute(attributesJSON, "label", 
                        favorite.getAlias());
                HitMediator.addAttribute(attributesJSON, "mimetype", 
                        favorite.getMimeType());
                HitMediator.addAttribute(attributesJSON, "template", 
                        favorite.getTemplate());
                rowJSON.put("attributes", attributesJSON);
                
                favoritesJSON.add(rowJSON);
            }
        }
        
        // Sorting runs after all rows are built, and it also runs on an empty array. Example:
        // favorites typed document, search, folder and none come out as folder, search, document,
        // then the untyped one.
        Collections.sort(favoritesJSON, new FavoritesComparator());
        
        return favoritesJSON;
    }

    /**
     * Builds only the flat fields of a row, and buildTableRows adds repositoryLabel and attributes
     * afterwards. favoriteId holds the favorite's public object id, and id holds its item id. If
     * syncDevices cannot be parsed, the row simply has no syncDevices key and the list is still
     * built.
     */
    JSONObject createFavoriteJson(FavoriteConfig favorite) {
        JSONObject rowJSON = new JSONObject();
        rowJSON.put("id", favorite.getItemId());
        rowJSON.put("name", favorite.getAlias());
        rowJSON.put("mimetype", favorite.getMimeType());
        rowJSON.put("template", favorite.getTemplate());
        rowJSON.put("vsId", favorite.getVersionSerieId());
        rowJSON.put("favoriteId", favorite.getPublicObjectId());
        rowJSON.put("hasContentFlag", favorite.getHasContentFlag());
        rowJSON.put("repositoryId", favorite.getRepositoryId());
        rowJSON.put("syncEnabled", favorite.getSyncEnabled());
        rowJSON.put("syncId", favorite.getSyncId());
        rowJSON.put("hidden", favorite.isHidden());
        rowJSON.put("subType", favorite.getSubType());
        try {
            // parse the JSON string
            rowJSON.put("syncDevices", JSONArray.parse(favorite.getSyncDevices()));
        } catch (Exception e) {
            // swallow any exception, the extra fields will be null
        }
        return rowJSON;
    }
    
    /**
     * Produces the card-view columns in a fixed order: thumbnail, content, a hidden label column,
     * and a hidden repository column only when desktopConfig lists more than one repository.
     */
    @Override
    protected JSONArray buildMagazineViewColumns(JSONObject detailsStructure) {     
        JSONArray columns = new JSONArray();
        
        // Thumbnail column
        JSONObject thumbnail = new JSONObject();
        thumbnail.put("field", "thumbnail");
        thumbnail.put("name", "");
        thumbnail.put("width", "60px");
        thumbnail.put("decorator", "MagazineViewDecorator.newThumbnailDecorator");
        thumbnail.put("setCellValue", "MagazineViewDecorator.newThumbnailCellValue");
        thumbnail.put("widgetsInCell", true);
        thumbnail.put("filterable", false);
        columns.add(thumbnail);
        
        // When a sync server is available and desktop sync is enabled for this request, the
        // content cell uses the sync-aware decorator, which holds widgets and lets events bubble.
        // Otherwise it uses a plain favorite-icon decorator with no widgets.
        if (SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request)){
            //  Content Column
            JSONObject content = new JSONObject();
            content.put("field", "content");
            content.put("name", "");
            content.put("decorator", "MagazineViewDecorator.contentCellDecoratorFavoriteSync");
            content.put("widgetsInCell", true);
            content.put("allowEventBubble", true);
            content.put("setCellValue", "MagazineViewDecorator.contentCellValueFavoriteSync");
            content.put("filterable", false);
            columns.add(content);
        }else {
            // Favorite Column - single state Icon widget
            JSONObject content = new JSONObject();
            content.put("field", "content");
            content.put("name", "");
            content.put("decorator", "MagazineViewDecorator.contentCellDecoratorFavorite");
            content.put("filterable", false);
            columns.add(content);
        }

        //  Name column
        JSONObject name = new JSONObject();
        name.put("field", "label");
        name.put("width", "0"); // hidden in card view
        name.put("style", "display: none;");
        name.put("name", messageResources.getMessage(getLocale(), "name")); // needed to add search option
        columns.add(name);
        
        // The null check comes first, so a missing desktop config skips the column instead of
        // failing. With exactly one repository the column is left out as well.
        if (desktopConfig != null  && desktopConfig.getRepositoryList().size() > 1) {
            String repositoryLabel = BaseUtil.getCustomLabelValue(request, "app_repository");
            if (repositoryLabel== null || repositoryLabel.length() == 0)
                repositoryLabel = messageResources.getMessage(getLocale(), "repository"); 
            //   Repository Label column
            JSONObject repository = new JSONObject();
            repository.put("field", "repositoryName");
            repository.put("width", "0"); // hidden in card View
            repository.put("style", "display: none");
            repository.put("name", repositoryLabel); // needed to add search option
            columns.add(repository);  
        }
        
        return columns;
        
    }

    /**
     * Builds the details-view column set in order: state icons, mime-type icon, name, and the
     * repository column only for a multi-repository desktop. Each column map is added to a
     * JSONTableView column set, whose toJson result is returned, with entry and exit logged around
     * the work.
     */
    @Override
    protected JSONObject buildTableColumns() throws Exception {
        String methodName = "buildTableColums";
        Logger.logEntry(this, methodName, request);
        JSONTableView tableView = new JSONTableView();
        JSONTableView.ColumnSet columnSet = tableView.createColumnSet();
        columnSet.addColumnProperty(buildStateIconColumn()); //STATE IMAGE
        // Example: this call yields name &nbsp;, width 17px, field mimeTypeIcon, nosort true,
        // sortable false, the mimeTypeDecorator, filterable false and a localized header aria
        // label.
        columnSet.addColumnProperty(buildColumnProperty(
                "&nbsp;", "17px", "mimeTypeIcon", null, true, this.messageResources.getMessage(this.getLocale(), "search.results.header.mimeTypeIcon")), true); // ICON
        // The name column stays sortable: removeSorting false writes no nosort key and sets
        // sortable to true.
        columnSet.addColumnProperty(buildColumnProperty(
                messageResources.getMessage(getLocale(), "name"), "26em", "label", null, false, null), true);
        
        // The label is resolved even when the repository column is skipped, and it is used only
        // inside that branch.
        String repositoryLabel = BaseUtil.getCustomLabelValue(request, "app_repository");
        if (repositoryLabel== null || repositoryLabel.length() == 0)
            repositoryLabel = messageResources.getMessage(getLocale(), "repository");  
        
        //Show only if multiple repos
        if (desktopConfig != null  && desktopConfig.getRepositoryList().size() > 1) {
            columnSet.addColumnProperty(buildColumnProperty(
                    repositoryLabel, "26em", "repositoryName", null, false, null), true);
        }
        Logger.logExit(this, methodName, request);
        return tableView.toJson();
    }
    
    /**
     * Turns column settings into the property map that a column set accepts. removeSorting must be
     * non-null because it is unboxed in the test below, while styles and ariaLabel are added only
     * when non-null. Only a field named mimeTypeIcon gets the mime-type decorator and has
     * filtering turned off.
     */
    private Map<String, Object> buildColumnProperty(
            String name, String width, String symbolicName, String styles, Boolean removeSorting, String ariaLabel) {
        Map<String, Object> propertyMap = new HashMap<String, Object>();
        propertyMap.put("name", name);
        propertyMap.put("width", width);
        propertyMap.put("field", symbolicName);
        if (styles != null) {
            propertyMap.put("styles", styles);
        }
        // nosort appears only when sorting is removed, while sortable is always written as its
        // inverse, so the two keys agree.
        if (removeSorting) {
            propertyMap.put("nosort", removeSorting);
        }
        propertyMap.put("sortable", !removeSorting);
        if (symbolicName != null && symbolicName.equals("mimeTypeIcon")) {
            propertyMap.put("decorator", "DetailsViewDecorator.mimeTypeDecorator");
            propertyMap.put("filterable", false);
        }
        if (ariaLabel != null) {
            propertyMap.put("headerAriaLabel", ariaLabel);
        }
        return propertyMap;
    }
    
    /**
     * Builds the first details column, which shows the shared and locked states as icons, is never
     * sorted or filtered, and uses the ecmIconCell class on both cell and header. When a sync
     * server is available and desktop sync is enabled, it widens from 34px to 54px and switches to
     * a widget-based sync decorator with its own cell value setter.
     */
    private Map<String, Object> buildStateIconColumn() {
        Map<String, Object> propertyMap = new HashMap<String, Object>();
        propertyMap.put("name", "&nbsp;");
        propertyMap.put("field", "multiStateIcon");
        propertyMap.put("nosort", true);
        propertyMap.put("sortable", false);
        propertyMap.put("cellClasses", "ecmIconCell");
        propertyMap.put("headerClasses", "ecmIconCell");
        propertyMap.put("filterable", false);
        propertyMap.put("headerAriaLabel", this.messageResources.getMessage(this.getLocale(), "search.results.header.itemStateIcons"));
        
        ArrayList<String> states = new ArrayList<String>();
        states.add("isShared");
        states.add("isLocked");
        if(SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request)) {         
            propertyMap.put("width", "54px");
            propertyMap.put("decorator", "DetailsViewDecorator.syncServiceDetailsDecorator");
            propertyMap.put("widgetsInCell", true);
            propertyMap.put("allowEventBubble", true);
            propertyMap.put("setCellValue", "DetailsViewDecorator.syncServiceDetailsCellValue");
        }else{
            propertyMap.put("width", "34px");
            propertyMap.put("decorator", "DetailsViewDecorator.favoriteMultiStateIcon");            
        }
        propertyMap.put("states", states);
        return propertyMap;
    }
    
    /**
     * Orders rows by their first type attribute. Rows with no type go last, and rows of equal type
     * compare by name. Otherwise teamspace comes before folder, folder before search, and search
     * before every other type. Two other, different types fall back to name order, so a document
     * named B and a link named A put A first. Names are compared with String.compareTo, which is
     * case-sensitive.
     */
    private class FavoritesComparator implements Comparator<JSONObject> {
        public FavoritesComparator() {}

        @Override
        public int compare(JSONObject i1, JSONObject i2) {
            String t1 = (String) 
                ((JSONArray) (((JSONObject) i1.get("attributes")).get("type"))).get(0);
            String t2 = (String) 
                ((JSONArray) (((JSONObject) i2.get("attributes")).get("type"))).get(0);
            
            // favorites without type are moved to end of the list
            if (t1 == null) {
                // Two untyped rows tie, and an untyped first row sorts after a typed second row.
                return (t2 == null) ? 0 : 1;
            } else if (t2 == null) {
                return -1;                
            // at this point we know that t1, t2 are both not-null                
            } else if (t1.equals(t2)) {                
                // types are the same - sort favorites by name: 
                return ((String) i1.get("name")).compareTo((String) i2.get("name"));
            } 
            // types are not the same - order by (teamspace, folder, search, then by name)
            else if ("teamspace".equals(t1)) {
                return -1;
            } else if ("teamspace".equals(t2)) {
            	return 1;
            } else if ("folder".equals(t1)) {
                return -1;                                    
            } else if ("folder".equals(t2)) {                                                                                                          
                return 1;                                     
            } else if ("search".equals(t1)) {
            	return -1;
            } else if ("search".equals(t2)) {
        	    return 1;                
            }
            // Reached only for two different types, neither of which is teamspace, folder or
            // search.
            return ((String) i1.get("name")).compareTo((String) i2.get("name"));
        }        
    }          
}
