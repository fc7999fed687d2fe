/*
 * Turns a collection of sync item configurations into JSON rows and column layouts for the details
 * and magazine views of a result grid. After setConfigurationObject and setDesktopConfig,
 * buildTableRows builds each item's row inline, with an attributes object, and sorts the rows with
 * SyncItemsComparator. Every row is marked syncEnabled, and the columns always use the sync-aware
 * state and content decorators. The column builders call desktopConfig directly, so it has to be
 * set before either of them runs.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.SyncItemConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.JSONTableView;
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

public class ListSyncItemsMediator extends ResultSetMediator {
    static final long serialVersionUID = 1L;
    /**
     * Null until set. Null yields an empty row array, which is still passed through the sort.
     */
    private Collection<SyncItemConfig> syncItemList = null;
    /**
     * Must be set before buildMagazineViewColumns or buildTableColumns, because both call
     * getRepositoryList on it without a null check.
     */
    private DesktopConfig desktopConfig = null;

    public ListSyncItemsMediator(HttpServletRequest request, MessageResources messageResources, 
            Locale locale) {
            super(request, messageResources, locale);
    }
    
    /**
     * Sets the configuration object used to build the initial results.
     * 
     * @param syncItemList
     *            The sync items.
     */
    public void setConfigurationObject(Collection<SyncItemConfig> syncItemList) {
        // Only stores the reference, and the rows are built later in buildTableRows.
        this.syncItemList = syncItemList;
    }
    
    @Override
    public void setDesktopConfig(DesktopConfig desktopConfig) {
        this.desktopConfig = desktopConfig;
    }
    
    /**
     * Builds the JSON structure containing the sync items.
     * 
     * @return JSONArray The JSON structure.
     */
    @Override
    protected JSONArray buildTableRows() {
        // The keys match the favorite rows, except that the item's object id goes under syncItemId
        // and no favoriteId is written.
        JSONArray syncItemJSON = new JSONArray();
        request.getParameter("application");
        
        /*
         * In case a list contains no items the syncItemList will be null
         */
        if (syncItemList != null) {
            for (SyncItemConfig syncItem : syncItemList) {
                JSONObject rowJSON = new JSONObject();
                rowJSON.put("id", syncItem.getItemId());
                rowJSON.put("name", syncItem.getAlias());
                rowJSON.put("mimetype", syncItem.getMimeType());
                rowJSON.put("template", syncItem.getTemplate());
                rowJSON.put("vsId", syncItem.getVersionSerieId());
                rowJSON.put("syncItemId", syncItem.getObjectId());
                rowJSON.put("hasContentFlag", syncItem.getHasContentFlag());
                rowJSON.put("repositoryId", syncItem.getRepositoryId());
                rowJSON.put("syncId", syncItem.getSyncId());
                rowJSON.put("hidden", syncItem.isHidden());
                rowJSON.put("subType", syncItem.getSubType());
                // syncEnabled is always true for these rows rather than read from the item.
                rowJSON.put("syncEnabled", true);
                try {
                    // parse the JSON string
                    rowJSON.put("syncDevices", JSONArray.parse(syncItem.getSyncDevices()));
                } catch (Exception e) {
                    // swallow any exception, the extra fields will be null
                }
                /**
                 * Try to get repository label
                 */
                String repositoryLabel = BaseUtil.getCustomLabelValue(request, "app_repository");
                // If the custom app_repository label is null or empty, the localized repository
                // message is used. The value depends only on the request, so every row gets the
                // same label.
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
                attributeJSON.add(syncItem.getRepositoryId());
                attributesJSON.put("repositoryId", attributeJSON);
                HitMediator.addAttribute(attributesJSON, "repositoryId", 
                        syncItem.getRepositoryId());
                HitMediator.addAttribute(attributesJSON, "title", 
                        syncItem.getAlias());
                // SyncItemsComparator reads this type back as a JSONArray and sorts on its first
                // element.
                HitMediator.addAttribute(attributesJSON, "type", 
                        syncItem.getType());
                HitMediator.addAttribute(attributesJSON, "label", 
                        syncItem.getAlias());
                HitMediator.addAttribute(attributesJSON, "mimetype", 
                        syncItem.getMimeType());
                HitMediator.addAttribute(attributesJSON, "template", 
                        syncItem.getTemplate());
                rowJSON.put("attributes", attributesJSON);
                syncItemJSON.add(rowJSON);
            }
        }
        
        // Example: items typed document Alpha, folder Zeta and search Beta sort as folder Zeta,
        // document Alpha, search Beta, because search gets no priority here.
        Collections.sort(syncItemJSON, new SyncItemsComparator());
        
        return syncItemJSON;
    }
    
    /**
     * Card-view columns in a fixed order: thumbnail, the sync content cell, a hidden label column,
     * and a hidden repository column when desktopConfig lists more than one repository.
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
        
        //  Content Column
        JSONObject content = new JSONObject();
        // The content cell is always the sync variant, which holds widgets and lets events bubble,
        // with no check of the sync server.
        content.put("field", "content");
        content.put("name", "");
        content.put("decorator", "MagazineViewDecorator.contentCellDecoratorFavoriteSync");
        content.put("widgetsInCell", true);
        content.put("allowEventBubble", true);
        content.put("setCellValue", "MagazineViewDecorator.contentCellValueFavoriteSync");
        content.put("filterable", false);
        columns.add(content);

        // Name column
        JSONObject name = new JSONObject();
        name.put("field", "label");
        name.put("width", "0"); // hidden in card view
        name.put("style", "display: none;");
        name.put("name", messageResources.getMessage(getLocale(), "name")); // needed to add search option
        columns.add(name);
        
        // Throws if desktopConfig was never set. A single repository leaves the column out.
        if (desktopConfig.getRepositoryList().size() > 1) {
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
     * Details-view columns in order: state icons, mime-type icon, name, then repository when the
     * desktop has several repositories. The set is serialized through JSONTableView.toJson, with
     * entry and exit logged.
     */
    @Override
    protected JSONObject buildTableColumns() throws Exception {
        String methodName = "buildTableColums";
        Logger.logEntry(this, methodName, request);
        JSONTableView tableView = new JSONTableView();
        JSONTableView.ColumnSet columnSet = tableView.createColumnSet();
        columnSet.addColumnProperty(buildStateIconColumn());
        
        // Example: this gives field mimeTypeIcon, width 17px, nosort true, sortable false, the
        // mimeTypeDecorator, filterable false and a localized header aria label.
        columnSet.addColumnProperty(buildColumnProperty(
                "&nbsp;", "17px", "mimeTypeIcon", null, true, this.messageResources.getMessage(this.getLocale(), "search.results.header.mimeTypeIcon")), true); // ICON
        columnSet.addColumnProperty(buildColumnProperty(
                messageResources.getMessage(getLocale(), "name"), "26em", "label", null, false, null), true);
        
        // Resolved before the check, but used only when the repository column is added.
        String repositoryLabel = BaseUtil.getCustomLabelValue(request, "app_repository");
        if (repositoryLabel== null || repositoryLabel.length() == 0)
            repositoryLabel = messageResources.getMessage(getLocale(), "repository");  
        
        //Show only if multiple repos
        if (desktopConfig.getRepositoryList().size() > 1) {
            columnSet.addColumnProperty(buildColumnProperty(
                    repositoryLabel, "26em", "repositoryName", null, false, null), true);
        }
        Logger.logExit(this, methodName, request);
        return tableView.toJson();
    }
    
    /**
     * removeSorting must be non-null because it is unboxed, while styles and ariaLabel are
     * optional and skipped when null. Example: the name column, with removeSorting false, gets
     * name, width 26em, field label and sortable true, with no nosort key.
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
     * A state column that shows only the locked state. It is always 54px wide, uses the
     * widget-based sync decorator and cell value setter, and is never sorted or filtered.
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
        states.add("isLocked");
        propertyMap.put("width", "54px");
        propertyMap.put("decorator", "DetailsViewDecorator.syncServiceDetailsDecorator");
        propertyMap.put("widgetsInCell", true);
        propertyMap.put("allowEventBubble", true);
        propertyMap.put("setCellValue", "DetailsViewDecorator.syncServiceDetailsCellValue");
        propertyMap.put("states", states);
        return propertyMap;
    }
    
    /**
     * Same ordering as for favorites, except that search gets no priority. Untyped rows go last,
     * teamspace comes before folder, folder before every other type, and name order applies
     * otherwise. Null names are tolerated: within one type a null on either side makes the pair
     * equal, and across types a null name sorts after a non-null one.
     */
    private class SyncItemsComparator implements Comparator<JSONObject> {
        public SyncItemsComparator() {}

        @Override
        public int compare(JSONObject i1, JSONObject i2) {
            String t1 = (String) 
                ((JSONArray) (((JSONObject) i1.get("attributes")).get("type"))).get(0);
            String t2 = (String) 
                ((JSONArray) (((JSONObject) i2.get("attributes")).get("type"))).get(0);
            
            // items without type are moved to end of the list
            if (t1 == null) {
                // Two untyped items tie, and an untyped first item goes after a typed one.
                return t2 == null ? 0 : 1;
            } else if (t2 == null) {
                return -1;                
            // at this point we know that t1, t2 are both not-null                
            } else if (t1.equals(t2)) {                
                // types are the same - sort items by name: 
                 if(i1.get("name") != null && i2.get("name") != null) {
                    return ((String) i1.get("name")).compareTo((String) i2.get("name"));
                 }
                 else {
                     // A missing name on either side makes the pair tie here, unlike the
                     // cross-type case below, which puts the unnamed row last.
                     return 0;
                 }
            } 
            // types are not the same - order by (teamspace, folder, then by name)
            else if ("teamspace".equals(t1)) {
                return -1;
            } else if ("teamspace".equals(t2)) {
            	return 1;
            } else if ("folder".equals(t1)) {
                return -1;                                    
            } else if ("folder".equals(t2)) {                                                                                                          
                return 1;                                     
            }
            // Reached only for two different types that are neither teamspace nor folder.
            String n1 = (String) i1.get("name");
            String n2 = (String) i2.get("name");
            if (n1 == null || n2 == null) {
                // Example: n1 null and n2 "Report" returns 1, so the unnamed row goes after. n1
                // "Report" and n2 null returns -1, and two null names tie.
                return n1 == null ? (n2 == null ? 0 : 1) : -1;
            }
            return n1.compareTo(n2);
        }        
    }          
}
