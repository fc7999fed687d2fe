package com.ibm.ecm.mediator.p8;

import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.constants.TypeID;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.property.Properties;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.InterfaceTextConfig;
import com.ibm.ecm.configuration.InterfaceTextLocaleConfig;
import com.ibm.ecm.configuration.SyncItemConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.ResultSetMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.ColumnUtil;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.struts.util.MessageResources;

/**
 * This class is used to generate JSON representations of Filenet search result sets for presentation
 * to dojo.
 * <p>
 * It extends the general purpose result set mediator which contains common logic for search results
 * packaging.</p>
 */
public class P8SearchResultsMediator extends ResultSetMediator {
 
    /**
     * The default display columns.
     */
    private static List<String> DEFAULT_DISPLAY_COLUMNS = Collections.unmodifiableList(//
        Arrays.asList(new String[] { //
            "MajorVersionNumber", //
            "ContentSize", //
            "DateLastModified", //
            "LastModifier" }));

    /**
     * The version view column names.
     */
    private static List<String> VERSION_DISPLAY_COLUMNS = Collections.unmodifiableList(//
        Arrays.asList(new String[] { //
            "{NAME}", //
            "VersionStatus", //
            "MajorVersionNumber", //
            "MinorVersionNumber", //
            "LastModifier", //
            "DateLastModified" }));

    /**
     * The column widths for the version view.
     */
    private static List<String> VERSION_DISPLAY_COLUMN_WIDTHS = Collections.unmodifiableList(//
        Arrays.asList(new String[] { //
            "15%", "15%", "15%", "15%", "15%", "15%" }));

    /**
     * The entry templates view column names
     */
    private static List<String> ENTRY_TEMPLATES_DISPLAY_COLUMNS = Collections
        .unmodifiableList(Arrays.asList(new String[] { "{NAME}", //
            "EntryTemplateDescription", //
            "IcnClassName", //
            "TargetObjectType", //
            "IcnWorkflowName" }));

    /**
     * The column widths for the entry templates view.
     */
    private static List<String> ENTRY_TEMPLATES_DISPLAY_COLUMN_WIDTHS = Collections
        .unmodifiableList(Arrays.asList(new String[] { //
            "25%", "20%", "15%", "15%", "15%" }));

    /**
     * The folders filed in view column names
     */
    private static List<String> FOLDERS_FILED_IN_DISPLAY_COLUMNS = Collections
        .unmodifiableList(Arrays.asList(new String[] { //
            "FolderName",
            "PathName",
            "containmentName",
            "DateCreated", "Creator" }));

    /**
     * The column widths for the folders filed in view.
     */
    private static List<String> FOLDERS_FILED_IN_DISPLAY_COLUMN_WIDTHS = Collections
        .unmodifiableList(Arrays.asList(new String[] { //
            "15%", "25%", "20%", "20%", "20%" }));

    /** the filter column names */
    private String[] filterArray = null;

    /** the user-selected display columns (if any) */
    private String[] displayColumns = null;
    
    /** the user-selected magazine view display columns (if any) */
    private String[] magazineDisplayColumns = null;

    /** the additional properties to query for */
    private Set<String> additionalProperties = null;

    /** The application URLs and labels */
    private static List<InterfaceTextConfig> applicationLabels;

    /** The search results list */
    public P8SearchResultsBean searchResultsBean;

    /** The repository */
    private P8Connection connection = null;

    /** The list of class descriptions (folder or document). */
    public Collection<ClassDescription> classDescriptions;

    /** a folder description */
    public String folderDescription;

    /** The list of available sort formats */
    private JSONObject sortJsonObject = new JSONObject();

    /** The repository server name */
    public String serverName;

    /** The search message describing the search terms used to arrive at the returned results. */
    public String searchMessage;

    /** Flag that indicates whether to display the folder location of each item */
    public boolean showDocLocation;

    /** The current sort index */
    public int sortIndex = -1;

    /** The size of the columns */
    private Hashtable<String, Integer> columnSizes = new Hashtable<String, Integer>();

    /** The size of the version view columns */
    private Hashtable<String, String> versionListColumnWidths = new Hashtable<String, String>();

    /** The size of the entry template view columns */
    private Hashtable<String, String> entryTemplatesListColumnWidths = new Hashtable<String, String>();

    /** The size of the folders filed in view columns */
    private Hashtable<String, String> foldersFiledInColumnWidths = new Hashtable<String, String>();

    /** List of unique Date property keys in all returned search hits. */
    private HashMap uniqueDates = new HashMap();

    /** Map of containment names for each hit */
    private HashMap containmentNames = null;

    /**
     * Handed to each hit mediator built by getHitMediator.
     */
    private Map<String, Properties> extraProperties;
    
    /**
     * Handed to each hit mediator built by getHitMediator.
     */
    private Map<String, Properties> boxCollaborationProperties;

    /** The current sort direction */
    public int sortDirection = 1;

    /** Flag that indicates whether to display the notes icon */
    public boolean showNotesIcon = true;

    /** The ID of the parent document. */
    public String parentDocID;

    /** The number of hits returned from this search that match the criteria of the search. */
    public int totalCount = 0;

    /**
     * It indicates the real total row count type.
     * In some scenarios, we can't get the exact number of total rows.
     * So we need tell page total row count type to decide which string should be displayed to user.
     */
    public String totalCountType = "none";

    /** Flag that indicates whether to dispaly all versions */
    private boolean searchResultsAllVersions = false;

    /**
     * Look up for annotation by default.
     */
    private boolean annotationsByDefault;

    /**
     * All of the docIDs that are being updated.
     */
    private HashMap updatedDocIds;

    /**
     * True if the maximum number of results is reached.
     */
    private boolean maxResultsReached;

    /**
     * True if the sorting capability should be added to the jsonrestlet.
     */
    private boolean addColumnSorting = true;

    /**
     * Overrides the width for the name column.
     */
    private String nameColumnWidth = "20em";

    /**
     * Overrides the width for the class column.
     */
    private String classColumnWidth = "20em";

    /**
     * Overrides the width for the containment name column.
     */
    private String containmentNameColumnWidth = "10em";

    /**
     * Overrides the width for the social collaboration count column.
     */
    private String countColumnWidth = "7em";

    /**
     * Flag that indicates whether to show under sub classes
     */
    private boolean includeSubclasses;

    /** Controls where a reservation icon is respected and any checkoutMimeType binding rule is ignored */
    private boolean showCheckoutIfReservation = true;

    /**
     * The property ID of the column used for sorting
     */
    private String sortByProperty = null;

    /**
     * The document name property ID
     */
    private String docNameProperty = null;

    /**
     * The folder name property ID
     */
    private String folderNameProperty = null;

    /**
     * The share acl json object.
     */
    private JSONObject aclJSON = null;

    private JSONTableView.ColumnSet columnSet;

    /**
     * True if we should honor the name property of the search criteria
     */
    private boolean honorNameProperty;

    /**
     * Flag that indicates whether to list all document versions
     */
    private boolean listDocumentVersions = false;

    /**
     * Flag that indicates whether to list entry templates
     */
    private boolean listEntryTemplates = false;

    /**
     * Flag that indicates whether to list folders filed in
     */
    private boolean listFoldersFiledIn = false;

    /**
     * Whether each content element of a document is listed on its own row.
     */
    private boolean listContentElements = false;

    /**
     * Whether to check the parent for create permission.
     */
    private boolean checkSecurityParent = false;

    /**
     * Whether to retrive the file name explicitly.
     */
    private boolean retrieveFileName = false;

    /**
     * Whether to check if the mime type is supported for thumbnail display.
     */
    private boolean checkForSupportedThumbnailMimeType = false;

    /**
     * The property descriptions, keyed by symbolic name.
     */
    private Map<String, PropertyDescription> propertyDescriptions;
    
    /**
     * Whether to check the parent for create permission.
     * 
     * @return whether to check the parent for create permission
     */
    public boolean checkSecurityParent() {
        return this.checkSecurityParent;
    }

    /**
     * Sets whether to retrieve the file name explicitly.
     */
    public void setRetrieveFileName(boolean retrieveFileName) {
        this.retrieveFileName = retrieveFileName;
    }

    /**
     * Sets whether to check the parent for create permission.
     */
    public void setCheckSecurityParent(boolean checkSecurityParent) {
        this.checkSecurityParent = checkSecurityParent;
    }

    public void setCheckForSupportedThumbnailMimeType(boolean checkForSupportedThumbnailMimeType) {
        this.checkForSupportedThumbnailMimeType = checkForSupportedThumbnailMimeType;
    }

    /**
     * Creates a search results mediator for the given repository connection.
     */
    public P8SearchResultsMediator(HttpServletRequest request,
                                   MessageResources resources,
                                   Locale locale,
                                   P8Connection connection)
    {
        // Name properties are read from the request before the connection is stored. false selects
        // the document name property and true the folder one.
        super(request, resources, locale);

        // user can configure a different property to use as the document name
        docNameProperty = P8Util.getNameProperty(request, false);
        folderNameProperty = P8Util.getNameProperty(request, true);

        setServer(connection);
    }

    public P8SearchResultsBean getSearchResultsBean() {
        return this.searchResultsBean;
    }

    public void setSearchResultsBean(P8SearchResultsBean searchBean) {
        this.searchResultsBean = searchBean;
    }

    public String getParentDocID() {
        return this.parentDocID;
    }

    public void setParentDocID(String parentDocID) {
        this.parentDocID = parentDocID;
    }

    public boolean getListDocumentVersions() {
        return this.listDocumentVersions;
    }

    public void setListDocumentVersions(boolean listDocumentVersions) {
        this.listDocumentVersions = listDocumentVersions;
    }

    public boolean getListEntryTemplates() {
        return this.listEntryTemplates;
    }

    public void setListEntryTemplates(boolean listEntryTemplates) {
        this.listEntryTemplates = listEntryTemplates;
    }

    public boolean getListFoldersFiledIn() {
        return this.listFoldersFiledIn;
    }

    public void setListContentElements(boolean listContentElements) {
        this.listContentElements = listContentElements;
    }

    public boolean isListContentElements() {
        return this.listContentElements;
    }

    public void setListFoldersFiledIn(boolean listFoldersFiledIn) {
        this.listFoldersFiledIn = listFoldersFiledIn;
    }
    
    public boolean getSearchResultsAllVersions() {
    	return this.searchResultsAllVersions;
    }

    public void setSearchResultsAllVersions(boolean searchResultsAllVersions) {
        this.searchResultsAllVersions = searchResultsAllVersions;
    }
    
    public String getSearchMessage() {
        return searchMessage;
    }

    public void setSearchMessage(String searchMessage) {
        this.searchMessage = searchMessage;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setAddColumnSorting(boolean addColumnSorting) {
        this.addColumnSorting = addColumnSorting;
    }

    public void setNameColumnWidth(String width) {
        nameColumnWidth = width;
    }

    public void setClassColumnWidth(String width) {
        classColumnWidth = width;
    }

    public boolean hasAnnotationsByDefault() {
        return annotationsByDefault;
    }

    public void setAnnotationsByDefault(boolean annotationsByDefault) {
        this.annotationsByDefault = annotationsByDefault;
    }

    public void setShowDocLocation(boolean showDocLocation) {
        this.showDocLocation = showDocLocation;
    }

    public boolean getShowDocLocation() {
        return showDocLocation;
    }

    /**
     * Get the flag that indicates whether to display the notes icon
     */
    public boolean getShowNotesIcon() {
        return showNotesIcon;
    }

    /**
     * Set the flag that indicates whether to display the notes icon
     */
    public void setShowNotesIcon(boolean showNotesIcon) {
        this.showNotesIcon = showNotesIcon;
    }

    /**
     * Store a collection of class description objects for this search.
     */
    public void setClassDescriptions(Collection<ClassDescription> classDescriptions) {
        this.classDescriptions = classDescriptions;
    }

    /**
     * Returns a single class description object for this search.
     */
    public ClassDescription getClassDescription() {
        // Returns the first description in iteration order, or null when there is none.
        ClassDescription cDesc = null;
        if (null != classDescriptions && 0 != classDescriptions.size())
            cDesc = classDescriptions.iterator().next();
        return cDesc;
    }

    /**
     * Add one class description object to the list of class descriptions for this search.
     */
    public void addClassDescription(ClassDescription cDesc) {
        // The collection is created on the first add.
        if (classDescriptions == null) {
            classDescriptions = new Vector<ClassDescription>();
        }
        classDescriptions.add(cDesc);
    }

    /**
     * Set the flag that indicates whether to include subclasses
     */
    public void setIncludeSubClasses(boolean incl) {
        includeSubclasses = incl;
    }

    /**
     * Get the flag that indicates whether to include subclasses
     */
    public boolean getIncludeSubClasses() {
        return includeSubclasses;
    }

    /** 
     * Sets whether to show the checkout icon if reservation in applicable.
     * 
     * @param showCheckoutIfReservation whether to show the checkout icon if reservation in applicable
     */
    public void setShowCheckoutIfReservation(boolean showCheckoutIfReservation) {
        this.showCheckoutIfReservation = showCheckoutIfReservation;
    }

    /** 
     * Gets whether to show the checkout icon if reservation in applicable.
     * 
     * @return whether to show the checkout icon if reservation in applicable
     */
    public boolean getShowCheckoutIfReservation() {
        return showCheckoutIfReservation;
    }

    /** 
     * Sets a map of containment names for each hit.
     * 
     * @param containmentNames the map of containment names for each hit
     */
    public void setContainmentNames(HashMap containmentNames) {
        this.containmentNames = containmentNames;
    }

    /**
     * Gets the map of containment names for each hit.
     * 
     * @return the map of containment names for each hit
     */
    protected HashMap getContainmentNames() {
        return containmentNames;
    }

    public void setExtraProperties(Map<String, Properties> extraProperties) {
        this.extraProperties = extraProperties;
    }

    protected Map<String, Properties> getExtraProperties() {
        return extraProperties;
    }

    public void setBoxCollaborationProperties(Map<String, Properties> boxCollaborationProperties) {
        this.boxCollaborationProperties = boxCollaborationProperties;
    }

    protected Map<String, Properties> getBoxCollaborationProperties() {
        return boxCollaborationProperties;
    }

    public List<InterfaceTextConfig> getApplicationLabels() {
        return applicationLabels;
    }

    /**
     * applicationLabels is static, so setting it on one mediator changes the labels seen by every
     * instance.
     */
    public void setApplicationLabels(List<InterfaceTextConfig> applicationLabels) {
        P8SearchResultsMediator.applicationLabels = applicationLabels;
    }

    /**
     * Output template to JSON format.
     * 
     * @param json The JSON array to which to add into.
     * @param attr The attribute for the value in the JSON array
     */
    @SuppressWarnings("unchecked")
    protected void toJSONFromVectorForClassDescriptions(JSONObject json, String attr) throws IOException {
        final String METHOD_NAME = "toJSONFromVectorForClassDescriptions";
        Logger.logEntry(this, METHOD_NAME, request);
        if (classDescriptions != null && json != null) {
            Logger.logDebug(this, METHOD_NAME, request, "classDescriptions().size(): "
                + classDescriptions.size());

            Iterator<ClassDescription> itr = classDescriptions.iterator();
            while (itr.hasNext()) {
                ClassDescription cd = itr.next();
                String cdDisplayName = cd.get_DisplayName();

                // return the name, label, description for each template which is used to populate the categories
                JSONObject o = new JSONObject();
                o.put("template_name", cd.get_SymbolicName());
                o.put("template_label", cdDisplayName);
                o.put("template_desc", cdDisplayName);

                JSONUtils.accumulate(json, attr, o);
            }
        }
        Logger.logExit(this, METHOD_NAME, request);
    }

    @Override
    @SuppressWarnings("unchecked")
    public JSONObject toJSONObject() {
        final String METHOD_NAME = "toJSONObject";

        // Builds on the superclass JSON. An exception here is logged and added as an error, and
        // the JSON built so far is returned.
        JSONObject json = super.toJSONObject();

        try {
            // not supported
            json.put("printersConfigured", false);

            // add the class symbolic name
            ClassDescription cd = getClassDescription();
            if (cd != null) {
                if (connection != null) {
                    // The class description is read while holding the connection's lock, and only
                    // when a connection is set.
                    synchronized (connection) {
                        json.put("template_name", cd.get_SymbolicName());
                    }
                }
            }

            json.put("repositoryId", getServerName());
            json.put("template_label", getFolderDescription());
            json.put("sortformats", sortJsonObject);
            toJSONFromVectorForClassDescriptions(json, "templates");

            // optional parent docid
            if (getParentDocID() != null) {
                json.put("docid", getParentDocID());
            }

            if (getSearchResultsBean() != null) {
                json.put("num_results", getSearchResultsBean().size());

                // These two are always false here, whatever showDocLocation and showNotesIcon
                // hold.
                json.put("showLocation", false);
                json.put("showNotesIcon", false);
                json.put("pageSize", pageSize);
                json.put("totalCount", totalCount);
                json.put("totalCountType", totalCountType);
                json.put("sortIndex", getSortIndex());
                json.put("sortDirection", getSortDirection());

                JSONObject datesJson = new JSONObject();
                // One entry per unique date property key, copied as is.
                datesJson.putAll(uniqueDates);
                json.put("dates", datesJson);

                if (connection != null) {
                    synchronized (connection) {
                        json.put("repositoryRecordType", connection.getObjectStoreRecordType());
                    }
                }
            }

            if (aclJSON != null) {
                // ACL keys go in at the top level and replace any keys of the same name set above.
                json.putAll(aclJSON);
            }

            // The key is present only when the limit was reached.
            if (maxResultsReached) {
                json.put("maxResultsReached", true);
            }

        } catch (Exception e) {
            Logger.logError(this, METHOD_NAME, request, e);
            addError("error.exception.general", e.getLocalizedMessage());
        }
        return json;
    }

    /**
     * Store the max width for the column index.
     */
    private void putColumnSize(String index, int width) {
        // Keeps the largest width seen per key: 5 then 3 leaves 5, and a later 8 gives 8.
        Integer tempValue = columnSizes.get(index);
        if (tempValue != null) {
            int value = tempValue.intValue();
            if (value < width)
                columnSizes.put(index, width);
        } else {
            columnSizes.put(index, width);
        }
    }

    /**
     * Output template to JSON format.
     * 
     * @param origDocid The original document ID to return in the JSON output
     * @param newDocid The newly generated doc id
     * @return A JSON object.
     */
    public JSONObject toJSONObject(String origDocid, String newDocid) throws IOException {
        // Starts from toJSONObject(). "docid" is replaced by newDocid even when a parent doc id
        // was set.
        final String METHOD_NAME = "toJSONObject";

        JSONObject json = new JSONObject();
        json = toJSONObject();

        // add the class symbolic name
        if (getClassDescription() != null) {
            if (connection != null) {
                synchronized (connection) {
                    json.put("template_name", getClassDescription().get_SymbolicName());
                }
            }
        }

        json.put("repositoryId", getServerName());
        json.put("template_label", getFolderDescription());

        Logger.logDebug(
            this,
            METHOD_NAME,
            request,
            new StringBuffer("search results size: ").append(
                getSearchResultsBean() != null ? String.valueOf(getSearchResultsBean().size()) : "0")
                .toString());

        // add original doc id
        json.put("origdocid", origDocid);

        // add new doc id
        json.put("docid", newDocid);
        return json;
    }

    @Override
    public void fromJSONObject(JSONObject json) {
        // Always throws; this mediator only writes JSON.
        throw new RuntimeException("This method is not implemented.");
    }

    /**
     * Create a JSONRow object for a result row
     */
    @SuppressWarnings("unchecked")
    public JSONObject getResultRow(int index) throws Exception {
        final String METHOD_NAME = "getResultRow";
        Logger.logEntry(this, METHOD_NAME, request);
        JSONObject jsonRow = null;
        P8SearchResultsBean results = getSearchResultsBean();
        if (results != null) {
            Logger.logDebug(this, METHOD_NAME, request, "Starting to build json row from hit");
            List hits = results.getHits();
            if (hits != null) {
                // Returns null when there are no results or hits, or when index is outside 0 to
                // size minus 1. A fresh mediator is built per call. Unlike buildTableRows, it gets
                // no extra or Box collaboration properties, no required properties, and no sync or
                // favorite flags.
                if (index >= 0 && index < hits.size()) {
                    P8HitMediator hitMediator = new P8HitMediator(request, messageResources, locale,
                                                                  searchResultsAllVersions, additionalProperties,
                                                                  docNameProperty, folderNameProperty,
                                                                  showCheckoutIfReservation, containmentNames,
                                                                  getPropertyDescriptions(), updatedDocIds);
                    hitMediator.setCheckSecurityParent(checkSecurityParent());
                    hitMediator.setRetrieveFileName(retrieveFileName);
                    hitMediator.setCheckForSupportedThumbnailMimeType(checkForSupportedThumbnailMimeType);
                    hitMediator.setDesktopConfig(getDesktopConfig());
                    hitMediator.setConnection(connection);
                    hitMediator.setHit(hits.get(index));
                    jsonRow = hitMediator.toJSONObject();
                }
            }
        }
        Logger.logExit(this, METHOD_NAME, request);
        return jsonRow;
    }

    /**
     * Factory for the row mediator, and the only place extra and Box collaboration properties are
     * handed over.
     */
    protected P8HitMediator getHitMediator() {
        return new P8HitMediator(request, messageResources, locale, searchResultsAllVersions, additionalProperties,
                                 docNameProperty, folderNameProperty, showCheckoutIfReservation, containmentNames,
                                 getPropertyDescriptions(), updatedDocIds, extraProperties, boxCollaborationProperties);
    }

    @Override
    protected JSONArray buildTableRows() throws Exception {
        final String METHOD_NAME = "buildTableRows";
        Logger.logEntry(this, METHOD_NAME, request);

        JSONArray jsonRows = new JSONArray();
        P8SearchResultsBean results = null;
        if (searchResultsBean != null) {
            Logger.logDebug(this, METHOD_NAME, request, "Starting to build json rows from hits");
            searchResultsBean.reset();
            // One hit mediator is configured once and reused for every row, and setHit swaps the
            // hit at each step.
            P8HitMediator hitMediator = getHitMediator();
            hitMediator.setCheckSecurityParent(checkSecurityParent());
            hitMediator.setRetrieveFileName(retrieveFileName);
            hitMediator.setCheckForSupportedThumbnailMimeType(checkForSupportedThumbnailMimeType);
            hitMediator.setDesktopConfig(getDesktopConfig());
            hitMediator.setConnection(connection);
            // Required properties are the union of the display and magazine columns. Magazine
            // columns are passed on only when display columns are set.
            if (displayColumns != null) {
                // add the required properties for which we want to see values in the results
                HashSet<String> requiredProperties = new HashSet<String>();
                for (int j=0;j<displayColumns.length;j++) {
                    requiredProperties.add(displayColumns[j]);
                }
                if (magazineDisplayColumns != null) {
                    for (int j=0;j<magazineDisplayColumns.length;j++) {
                        if (!requiredProperties.contains(magazineDisplayColumns[j])) {
                            requiredProperties.add(magazineDisplayColumns[j]);
                        }
                    }                    
                }
                hitMediator.setRequiredProperties(requiredProperties);
            }

            results = getSearchResultsBean();
            List hits = results.getHits();
            Logger.logDebug(this, METHOD_NAME, request, "hit size: " + hits.size());
            boolean isSyncEnabled = SyncServerUtil.isSyncServerAvailable()
                                    && SyncServerUtil.isDesktopSyncEnabled(request);
            Collection<SyncItemConfig> syncItems = null;
            Map<String, FavoriteConfig> favoritesIdMap = null;
            String userId = Util.getUserConfigId(request);
            if (userId != null) {
                UserConfig userConfig = GlobalConfigHelper
                    .getConfigInterface(request).getUserConfig("navigator", userId);
                if (isSyncEnabled) {
                    syncItems = userConfig.getSyncItemList();
                    Collection<SyncItemConfig> errorSyncItems = new ArrayList<SyncItemConfig>();
                    Collection<SyncItemConfig> newSyncItems = new ArrayList<SyncItemConfig>();
                    for (SyncItemConfig syncConfig : syncItems) {
                        // old format sync item ids have three dot-separated parts and are migrated to the new format
                        if (!syncConfig.isEmpty() && syncConfig.getObjectId().split("\\.").length == 3) {
                            Logger.logDebug(this, METHOD_NAME, request,
                                            "Old format sync item: " + syncConfig.toJSON());
                            // Every user under "user.navigator" is scanned for the same old id
                            // while holding the lock on the global configuration, once per
                            // old-format item. Other code synchronizing on that configuration
                            // waits until the scan ends.
                            AbstractConfiguration root = Config.getConfiguration();
                            synchronized (root) {
                                String userGroup = "user.navigator";
                                Iterator it = root.getKeys(userGroup);
                                while (it.hasNext()) {
                                    String userKey = (String) it.next();
                                    // Keys come back as "user.navigator.<id>", and the extra 1
                                    // drops the dot, so "user.navigator.u1" yields "u1".
                                    userKey = userKey.substring(userGroup.length() + 1);
                                    Logger.logDebug(this, METHOD_NAME, request, "Check user id: " + userKey);
                                    UserConfig uc = Config.getUserConfig("navigator", userKey);
                                    Collection<SyncItemConfig> temp = uc.getSyncItemList();
                                    List<String> errorSyncIds = new ArrayList<String>();
                                    for (SyncItemConfig sync : temp) {
                                        if (sync.getObjectId().equals(syncConfig.getObjectId())) {
                                            try {
                                                Logger.logDebug(this, METHOD_NAME, request,
                                                                "Found old format sync item for user: " + userKey
                                                                                + "  sync item id:"
                                                                                + sync.getObjectId());
                                                // The new id carries a user part taken from the user
                                                // config id. If the lowercased config id contains
                                                // the lowercased desktop user id, the user part is
                                                // the config id from that position to its end, in
                                                // its original case. Otherwise it is the lowercased
                                                // desktop user id. For example, config id "nav.AB"
                                                // with desktop user "ab" gives "AB".
                                                String desktopUserId = Util.getDesktopUserId(request)
                                                    .toLowerCase();
                                                String tempUserId = desktopUserId;
                                                int index = userId.toLowerCase().indexOf(desktopUserId);
                                                if (index >= 0) {
                                                    tempUserId = userId.substring(index, userId.length());
                                                }

                                                // The user part goes between the first and second
                                                // parts of the old id, so "p.q.r" becomes
                                                // "p.<user>.q.r". The new id has at least four
                                                // parts, so it no longer matches the three-part test
                                                // above and is not migrated again.
                                                String[] temps = sync.getObjectId().split("\\.");
                                                String newObjectId = temps[0] + "." + tempUserId + "." + temps[1] + "."
                                                                     + temps[2];
                                                SyncItemConfig config = Config.getSyncItemConfig("navigator", newObjectId,
                                                                                                 true);
                                                Logger.logDebug(this, METHOD_NAME, request,
                                                                "Generate new sync item id: " + newObjectId);
                                                // The new sync item takes every value of the old
                                                // one, with the alias copied into the JSON
                                                // explicitly. It is saved before any user list is
                                                // changed.
                                                JSONObject json = syncConfig.toJSON();
                                                json.put("alias", syncConfig.getAlias());
                                                config.setValues(json, true);
                                                config.save();

                                                // For the user holding the old id, the new id is
                                                // added to their "syncItems" list and then the old
                                                // id is removed. The user config is saved and its
                                                // cached copy dropped, so the next read loads the
                                                // saved list.
                                                errorSyncIds.add(syncConfig.getObjectId());
                                                uc.addValueToList("syncItems", newObjectId);
                                                uc.removeValuesFromList("syncItems", errorSyncIds);
                                                uc.save();
                                                Config.removeConfigurationFromCache(uc);

                                                newSyncItems.add(config);
                                                Logger.logDebug(
                                                                this,
                                                                METHOD_NAME,
                                                                request,
                                                                "New sync item created and the user info is update. New sync item:"
                                                                                + config.toJSON());
                                                // Stops scanning this user's items after the first
                                                // successful migration, but other users holding the
                                                // same old id are still visited. If a step throws,
                                                // the error is logged and the scan of this user's
                                                // items goes on.
                                                break;
                                            } catch (Exception e) {
                                                Logger.logError(this, "executeBaseAction", request, e);
                                            }
                                        }
                                    }
                                }
                                // The old item is queued for removal from the current list whether
                                // or not any migration succeeded.
                                errorSyncItems.add(syncConfig);
                            }
                        }
                    }
                    // Old-format items are replaced in this request's list by the items created
                    // above, so the hits below are matched against the new ids.
                    syncItems.removeAll(errorSyncItems);
                    if (newSyncItems.size() > 0) {
                        syncItems.addAll(newSyncItems);
                    }
                }
                favoritesIdMap = userConfig.getFavoritesIdMap();
            }
            Iterator i = hits.iterator();
            while (i.hasNext()) {
                hitMediator.setHit(i.next());

                if (isSyncEnabled) {
                    if (syncItems != null && !syncItems.isEmpty()) {
                        Logger.logDebug(this, METHOD_NAME, request, "Start to append sync info. Sync item size: "
                                                                    + syncItems.size());
                        for (SyncItemConfig item : syncItems) {
                            Logger.logDebug(this, METHOD_NAME, request, "Sync item : " + item.toJSON());

                            // A hit counts as synced if a non-empty sync item has its item id, or
                            // if any item has the same non-blank version series id. The first
                            // match ends the search.
                            if ((!item.isEmpty() && item.getItemId() != null
                                 && item.getItemId().equals(hitMediator.getItemId()))
                                || (item.getVersionSerieId() != null && hitMediator.getVersionSeriesId() != null
                                    && item.getVersionSerieId().trim().length() > 0
                                    && item.getVersionSerieId().equals(hitMediator.getVersionSeriesId()))) {
                                Logger.logDebug(this, METHOD_NAME, request, "Find sync item for hit");
                                hitMediator.setSyncEnabled(true);
                                break;
                            }
                        }
                    }
                }

                // Favorites are looked up by item id first, and by version series id when that
                // entry is missing or empty.
                if (favoritesIdMap != null && !favoritesIdMap.isEmpty()) {
                    FavoriteConfig config = favoritesIdMap.get(hitMediator.getItemId());
                    if (config == null || config.isEmpty()) {
                        config = favoritesIdMap.get(hitMediator.getVersionSeriesId());
                    }
                    if (config != null && !config.isEmpty()) {
                        Logger.logDebug(this, METHOD_NAME, request, "Found favorite for hit: " + config.toJSON());
                        hitMediator.setFavorite(true);
                    }
                }
                jsonRows.add(hitMediator.toJSONObject());
            }
        }

        Logger.logExit(this, METHOD_NAME, request);

        return jsonRows;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected JSONArray buildMagazineViewColumns(JSONObject folderDetails) {
        // Column order: thumbnail, then the details column, then the hidden filter columns.
        JSONArray columnArray = new JSONArray();

        // add thumbnail column
        JSONObject content = new JSONObject();
        content.put("field", "thumbnail");
        content.put("name", "");
        content.put("width", "60px");
        content.put("decorator", "MagazineViewDecorator.newThumbnailDecorator");
        content.put("setCellValue", "MagazineViewDecorator.newThumbnailCellValue");
        content.put("widgetsInCell", true);
        content.put("filterable", false);
        columnArray.add(content);

        // add details column
        content = new JSONObject();
        // Both branches set the same field and flags; sync only switches the decorator and cell
        // value functions.
        if (SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request)) {
            content.put("field", "content");
            content.put("name", "");
            content.put("decorator", "MagazineViewDecorator.contentCellDecoratorSync");
            content.put("widgetsInCell", true);
            content.put("allowEventBubble", true);
            content.put("setCellValue", "MagazineViewDecorator.contentCellValueSync");
            content.put("filterable", false);
            columnArray.add(content);
        }
        else {
            content.put("field", "content");
            content.put("name", "");
            content.put("decorator", "MagazineViewDecorator.contentCellDecorator");
            content.put("setCellValue", "MagazineViewDecorator.contentCellValue");
            content.put("allowEventBubble", true);
            content.put("widgetsInCell", true);
            content.put("filterable", false);
            columnArray.add(content);
        }

        if (magazineDisplayColumns != null && magazineDisplayColumns.length > 0) {
            // The magazine view columns property is set... build the columns 
            //     requested in the view definition
            JSONArray fieldsToDisplay = new JSONArray();
            JSONArray extraFieldsToDisplay = new JSONArray();
            for (int i = 0; i < magazineDisplayColumns.length; i++) {
                String colProp = magazineDisplayColumns[i];
                JSONObject fieldObject = new JSONObject();
                fieldObject.put("field", colProp);
                // {CLASS} is always kept; {NAME} is dropped in the entry template list.
                if (colProp.equals("{CLASS}") || colProp.equals("{NAME}")) {
                    if (!getListEntryTemplates() || !colProp.equals("{NAME}")) {
                        // add the {CLASS} or {NAME} column to the list
                        fieldsToDisplay.add(fieldObject);
                    }
                }
                else {
                    // A column with no property description is dropped unless it is a social
                    // summary property.
                    PropertyDescription pd = (PropertyDescription) getPropertyDescriptions().get(colProp);
                    if (pd != null) {
                        String label = getDisplayName(colProp);
                        if (colProp.equals("TargetObjectType")) {
                            label = MessageUtil.getMessage(getLocale(), "entryTemplates.column.type");
                        }
                        fieldObject.put("displayName", label);
                        // the column is defined regularly in the template map
                        if (colProp.equals("CmThumbnails")) {
                            // display based on row data
                            fieldObject.put("decorator", "MagazineViewDecorator.contentCellDecorator" + colProp);
                            extraFieldsToDisplay.add(fieldObject);
                        }
                        else {
                            fieldsToDisplay.add(fieldObject);
                        }
                    }
                    else if (P8SocialCollaborationProxy.isSocialSummaryProperty(colProp)) {
                        // this is a social summary property
                        
                        // display based on row data
                        fieldObject.put("decorator", "MagazineViewDecorator.contentCellDecorator" + colProp);
                        extraFieldsToDisplay.add(fieldObject);
                    }
                }
            }

            // Set before the filter loop below, which reuses the content variable for new columns.
            content.put("fieldsToDisplay", fieldsToDisplay);
            content.put("extraFieldsToDisplay", extraFieldsToDisplay);
        }
        else {
            // The magazine view columns property is not set... build the 
            //     default columns for the magazine view.  Define the 
            //     columns that should have labels/be locale-specific
            String labelGroup1 = "LastModifier";
            String labelGroup2 = "DateLastModified";

            JSONArray fieldsToDisplay = buildDefaultMagazineColumns(folderDetails, labelGroup1, labelGroup2);
            content.put("fieldsToDisplay", fieldsToDisplay);
        }

        // add any addditional columns for filtering purposes only
        if (filterArray != null) {
            // Each filter column is added as a zero-width hidden column. {CLASS} gets no name.
            for (int i=0;i<filterArray.length;i++) {
                String colProp = filterArray[i];
                content = new JSONObject();
                content.put("field", colProp);
                content.put("filterable", true);
                if (getContinuationData() != null) {
                    // disable auto complete if continuing
                    content.put("autoComplete", false);
                }
                if (filterArray[i].equals("{NAME}")) {
                    content.put("name", messageResources.getMessage(getLocale(), "name"));
                }
                else if (!filterArray[i].equals("{CLASS}")) {
                    String label = getDisplayName(colProp);
                    if (colProp.equals("TargetObjectType")) {
                        label = MessageUtil.getMessage(getLocale(), "entryTemplates.column.type");
                    }
                    content.put("name", label);
                }
                
                
                content.put("width", "0");
                content.put("style", "display: none;");
                columnArray.add(content);
            }
        }

        return columnArray;
    }

    /**
     * Label precedence, each step overriding the last: field id, symbolic name, display name, then
     * the localized default label for system-owned properties that have one, then a custom "sys_"
     * label. TargetObjectType and TargetObjectClassId always count as system-owned here. A failed
     * engine read keeps the previous value, and without a description the field id itself is
     * returned.
     */
    private String getDisplayName(String fieldId) {
        String displayName = fieldId;
        PropertyDescription pd = (PropertyDescription) getPropertyDescriptions().get(fieldId);
        if (pd != null) {
            String symbolicName = pd.get_SymbolicName();
            displayName = symbolicName;
            try {
                displayName = pd.get_DisplayName();
            } catch (EngineRuntimeException ex) {
            }
            // system-owned properties with a default label use the localized default label
            boolean isOwned = false;
            try {
                isOwned = pd.get_IsSystemOwned() || symbolicName.equals("TargetObjectType") || symbolicName.equals("TargetObjectClassId");
            } catch (EngineRuntimeException ex) {
            }
            if (isOwned && P8Util.isDefaultLabel(pd.get_SymbolicName())) {
                String key = "systemp8." + pd.get_SymbolicName() + ".defaultLabel";
                displayName = MessageUtil.getMessage(getLocale(), key);
            } 
            String localizedLabel = BaseUtil.getCustomLabelValue(request,
                "sys_" + pd.get_SymbolicName());
            if (localizedLabel != null) {
                displayName = "" + localizedLabel;
            }
        }
        return displayName;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected JSONObject buildTableColumns() throws Exception {
        final String METHOD_NAME = "buildTableColumns";
        Logger.logEntry(this, METHOD_NAME, request);

        String dateFormat = "%m/%d/%Y";
        String timeFormat = "hh:mm:ss";

        JSONTableView view = new JSONTableView();
        JSONTableView.ColumnSet columnSet = view.createColumnSet();
        this.columnSet = columnSet;

        // Reads connection.isRecordObjectStore(), so a connection must be set before columns are
        // built.
        Map columnProperties = ColumnUtil.buildStateColumnProperty( //
                request, "&nbsp;", "multiStateIcon", true,
                false, connection.isRecordObjectStore(), 
                false, listEntryTemplates, 
                messageResources.getMessage(getLocale(), "search.results.header.itemStateIcons"));

        // With sync on, the state column is widened to 54px and draws sync status widgets.
        if (SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request)) {
            // sync status column
            columnProperties.put("widthWebKit", "54px");
            columnProperties.put("width", "54px");
            columnProperties.put("decorator", "DetailsViewDecorator.syncServiceDetailsDecorator");
            columnProperties.put("widgetsInCell", true);
            columnProperties.put("allowEventBubble", true);
            columnProperties.put("setCellValue", "DetailsViewDecorator.syncServiceDetailsCellValue");
        }

        // marker column - show state nailed up
        columnSet.addColumnProperty(columnProperties, true);

        columnProperties = ColumnUtil.buildColumnProperty(
            "&nbsp;", //
            "17px",//
            "mimeTypeIcon", null, true, null, messageResources.getMessage(getLocale(),
                "search.results.header.mimeTypeIcon"));

        // mime type icon column
        columnSet.addColumnProperty(columnProperties, true);

        // With no class descriptions, only the state and mime type columns are produced, plus any
        // added by addExtraTableColumns.
        if (classDescriptions != null) {
            boolean isFilterable = false;
            // With continuation data, every filterable column turns autocomplete off.
            boolean isContinuable = (getContinuationData() != null) ? true : false;

            if (displayColumns != null && displayColumns.length > 0) {
                // A {NAME} entry anywhere in the list starts this as true, so the document name
                // property is then shown as an ordinary column.
                boolean needNameColumn = ArrayUtils.contains(displayColumns, "{NAME}") ? true : false;

                // note, always start index at 2 instead of 1 to account for icon and marker which are always shown
                // this variable stores the column to sort on
                int sortOrderColumn = 2;
                // sortOrderColumn advances only when a column is actually added, and entries
                // without a property description add nothing. With the marker and icon at 1 and 2,
                // {NAME} and DateLastModified get 3 and 4 even with an undescribed entry between
                // them.
                for (int i = 0; i < displayColumns.length; i++) {

                    // Reads as: the name property is not honored, there is no {NAME} column yet,
                    // and this is the document or folder name property.
                    // A match becomes the Name column. Setting needNameColumn stops a later
                    // document or folder name property entry from becoming a second one.
                    if (!honorNameProperty && !needNameColumn &&
                        (displayColumns[i].equals(docNameProperty) || displayColumns[i].equals(folderNameProperty))) {
                        needNameColumn = true;

                        // user has configured another property for the name column
                        columnProperties = ColumnUtil.buildColumnProperty(
                            messageResources.getMessage(getLocale(), "name"), //
                            nameColumnWidth, displayColumns[i], null, //
                            !addColumnSorting);

                        isFilterable = isFilterable("{NAME}");
                        columnProperties.put("filterable", isFilterable);
                        if (isFilterable && isContinuable) {
                            // disable autocomplete if continuing
                            columnProperties.put("autoComplete", false);
                        }

                        columnSet.addColumnProperty(columnProperties);
                        sortOrderColumn++;
                    }
                    else if (displayColumns[i].equals("{NAME}")) {
                        columnProperties = ColumnUtil.buildColumnProperty(
                            messageResources.getMessage(getLocale(), "name"), //
                            nameColumnWidth, displayColumns[i], null, //
                            !addColumnSorting);
                        isFilterable = isFilterable(displayColumns[i]);
                        columnProperties.put("filterable", isFilterable);
                        if (isFilterable && isContinuable) {
                            // disable autocomplete if continuing
                            columnProperties.put("autoComplete", false);
                        }

                        columnSet.addColumnProperty(columnProperties);
                        sortOrderColumn++;
                    }
                    else if (displayColumns[i].equals("{CLASS}")) {
                        columnProperties = ColumnUtil.buildColumnProperty(
                            displayColumns[i], classColumnWidth, 
                            displayColumns[i], null, true);
                        isFilterable = isFilterable(displayColumns[i]);
                        columnProperties.put("filterable", isFilterable);
                        if (isFilterable && isContinuable) {
                            // disable autocomplete if continuing
                            columnProperties.put("autoComplete", false);
                        }

                        columnSet.addColumnProperty(columnProperties);
                        sortOrderColumn++;
                    }
                    else if (P8SocialCollaborationProxy.isSocialSummaryProperty(displayColumns[i])) {
                        // this is a social summary property
                        String localizedLabel = P8SocialCollaborationProxy.getSocialSummaryPropertyLabel(
                            displayColumns[i], request, locale);
                        // Falls back to the property id when no localized label exists.
                        String columnLabel = (localizedLabel == null) ? displayColumns[i] : localizedLabel;
                        boolean isSocialCollaborationCountProperty = P8SocialCollaborationProxy.isSocialSummaryCountProperty(displayColumns[i]);
                        // Count properties use the fixed countColumnWidth and the number type, and
                        // follow addColumnSorting. Other social properties get a width from their
                        // label length, the string type, and the same sorting flag as {CLASS}.
                        String width = isSocialCollaborationCountProperty?countColumnWidth:ColumnUtil.getColumnWidth(columnLabel.length(), -1, false, false);

                        columnProperties = ColumnUtil.buildColumnProperty(
                            columnLabel, width, displayColumns[i], null, 
                            isSocialCollaborationCountProperty?!addColumnSorting:true,
                            isSocialCollaborationCountProperty?"number":"string");
                            
                        isFilterable = isFilterable(displayColumns[i]);
                        columnProperties.put("filterable", isFilterable);
                        if (isFilterable && isContinuable) {
                            // disable autocomplete if continuing
                            columnProperties.put("autoComplete", false);
                        }

                        columnSet.addColumnProperty(columnProperties);
                        sortOrderColumn++;
                    }
                    else if (displayColumns[i].equals("containmentName")) {
                        // add the {containmentName} column to the list
                        columnProperties = ColumnUtil.buildColumnProperty(
                            messageResources.getMessage(getLocale(), "search.results.header.containmentName"),
                            containmentNameColumnWidth, displayColumns[i], null, 
                            !addColumnSorting);
                        isFilterable = isFilterable(displayColumns[i]);
                        columnProperties.put("filterable", isFilterable);
                        if (isFilterable && isContinuable) {
                            // disable autocomplete if continuing
                            columnProperties.put("autoComplete", false);
                        }
                        columnProperties.put("decorator", "DetailsViewDecorator.containmentNameDecorator");
                        columnSet.addColumnProperty(columnProperties);
                        sortOrderColumn++;
                    }
                    else {
                        PropertyDescription pd = (PropertyDescription) getPropertyDescriptions().get(displayColumns[i]);
                        if (pd != null) {
                            addToColumnSet(pd, columnSet, displayColumns[i]);
                            sortOrderColumn++;
                        }
                    }
                    // Runs after the increment, so the index is that of the column just added.
                    if (sortByProperty != null && sortByProperty.equals(displayColumns[i])) {
                        // provide the index of this column as the sort column
                        setSortIndex(sortOrderColumn);
                    }
                }
            }
            else if (listDocumentVersions) {
                for (int i = 0; i < VERSION_DISPLAY_COLUMNS.size(); i++) {
                    String symbolicName = VERSION_DISPLAY_COLUMNS.get(i);
                    // In the version list the name column takes its width straight from
                    // VERSION_DISPLAY_COLUMN_WIDTHS, and no filterable flag is set on it.
                    if (symbolicName.equals("{NAME}")) {
                        columnProperties = ColumnUtil.buildColumnProperty( //
                                messageResources.getMessage(getLocale(), "name"), //
                                VERSION_DISPLAY_COLUMN_WIDTHS.get(i), //
                                symbolicName, null, !addColumnSorting); //
                        columnSet.addColumnProperty(columnProperties);
                    }
                    else {
                        // The width must be stored before addToColumnSet, which looks it up by
                        // symbolic name. Without it the width is computed from the label instead.
                        versionListColumnWidths.put(symbolicName, VERSION_DISPLAY_COLUMN_WIDTHS.get(i));
                        PropertyDescription pd = (PropertyDescription) getPropertyDescriptions().get(symbolicName);
                        if (pd != null) {
                            addToColumnSet(pd, columnSet, symbolicName);
                        }
                    }
                }

                // do not generate extra columns since we are looking at the version list
                // and we have used all the columns
            }
            else if (listEntryTemplates) {
                // The entry template list always starts with the Name column at nameColumnWidth.
                // The {NAME} entry of ENTRY_TEMPLATES_DISPLAY_COLUMNS and its 25% width are
                // skipped below.
                columnProperties = ColumnUtil.buildColumnProperty( //
                        messageResources.getMessage(getLocale(), "name"),
                        nameColumnWidth, //
                        "{NAME}", null, !addColumnSorting); //
                isFilterable = isFilterable("{NAME}");
                columnProperties.put("filterable", isFilterable);
                if (isFilterable && isContinuable) {
                    // disable autocomplete if continuing
                    columnProperties.put("autoComplete", false);
                }
                columnSet.addColumnProperty(columnProperties);

                for (int i = 0; i < ENTRY_TEMPLATES_DISPLAY_COLUMNS.size(); i++) {
                    String symbolicName = ENTRY_TEMPLATES_DISPLAY_COLUMNS.get(i);
                    if (!symbolicName.equals("{NAME}")) {
                        // Stored before addToColumnSet for the same reason as in the version list.
                        entryTemplatesListColumnWidths.put(symbolicName,
                            ENTRY_TEMPLATES_DISPLAY_COLUMN_WIDTHS.get(i));
                        PropertyDescription pd = (PropertyDescription) getPropertyDescriptions().get(symbolicName);
                        if (pd != null) {
                            addToColumnSet(pd, columnSet, symbolicName);
                        }
                    }
                }
            }
            else if (listFoldersFiledIn) {
                for (int i = 0; i < FOLDERS_FILED_IN_DISPLAY_COLUMNS.size(); i++) {
                    String symbolicName = FOLDERS_FILED_IN_DISPLAY_COLUMNS.get(i);
                    if (symbolicName.equals("containmentName")) {
                        // add the {containmentName} column to the list
                        columnProperties = ColumnUtil.buildColumnProperty(
                            messageResources.getMessage(getLocale(), "search.results.header.containmentName"),
                            containmentNameColumnWidth, symbolicName, null, 
                            !addColumnSorting);
                        isFilterable = isFilterable(symbolicName);
                        columnProperties.put("filterable", isFilterable);
                        if (isFilterable && isContinuable) {
                            // disable autocomplete if continuing
                            columnProperties.put("autoComplete", false);
                        }
                        columnProperties.put("decorator", "DetailsViewDecorator.containmentNameDecorator");
                        // The fixed width replaces the containmentNameColumnWidth passed to
                        // buildColumnProperty.
                        columnProperties.put("width", FOLDERS_FILED_IN_DISPLAY_COLUMN_WIDTHS.get(i));
                        columnSet.addColumnProperty(columnProperties);
                    }
                    else {
                        // Stored before addToColumnSet, which reads foldersFiledInColumnWidths in
                        // this mode.
                        foldersFiledInColumnWidths.put(symbolicName, FOLDERS_FILED_IN_DISPLAY_COLUMN_WIDTHS.get(i));
                        PropertyDescription pd = (PropertyDescription) getPropertyDescriptions().get(symbolicName);
                        if (pd != null) {
                            addToColumnSet(pd, columnSet, symbolicName);
                        }
                    }
                }

                // do not generate extra columns since we are looking at the filed in list
                // and we have used all the columns
            }
            else {
                // Default view: Name first, then each default column that has a property
                // description.
                columnSet.addColumnProperty(ColumnUtil.buildColumnProperty(
                    messageResources.getMessage(getLocale(), "name"), //
                    nameColumnWidth, "{NAME}", null, !addColumnSorting));

                // write out the resulting search results for the default columns
                for (String propName : DEFAULT_DISPLAY_COLUMNS) {
                    // name was already added above
                    if (propName.equals("{NAME}"))
                        continue;
                        
                    PropertyDescription pd = (PropertyDescription) getPropertyDescriptions().get(propName);
                    if (pd != null) {
                        addToColumnSet(pd, columnSet, propName);
                    }
                }
            }
        }

        // now add in extra columns
        addExtraTableColumns(columnSet);

        // These reach the client under "sortformats" only when toJSONObject runs after this
        // method.
        sortJsonObject.put("dataFormat", dateFormat);
        sortJsonObject.put("timeFormat", timeFormat);

        Logger.logExit(this, METHOD_NAME, request);

        JSONObject columnsJsonObject = view.toJson();
        return columnsJsonObject;
    }

    @SuppressWarnings("unused")
    protected void addExtraTableColumns(JSONTableView.ColumnSet columnSet) {
    }

    /**
     * Built on the first call and cached, so later changes to classDescriptions are not reflected.
     * Returns null when there are no class descriptions, so callers that call get() on the result
     * need class descriptions set first. When several classes define the same symbolic name, the
     * description from the class iterated last wins.
     */
    protected Map<String, PropertyDescription> getPropertyDescriptions() {
        if (propertyDescriptions == null) {
            if (classDescriptions == null) {
                // no class descriptions, so no properties...
                return null;
            }

            propertyDescriptions = new HashMap<String, PropertyDescription>();
            List<PropertyDescription> pdl;
            for (ClassDescription classDescription : classDescriptions) {
                // With subclasses, P8Util collects the descriptions of this class and its
                // subclasses; otherwise only the class's own list is used.
                if (includeSubclasses) {
                    // obtain the property description list from this class
                    // AND any subclasses
                    pdl = P8Util.getPropertyDescriptions(classDescription, true, false, false, false, true);

                    for (PropertyDescription pd : pdl) {
                        propertyDescriptions.put(pd.get_SymbolicName(), pd);
                    }
                }
                else {
                    PropertyDescriptionList pds = classDescription.get_PropertyDescriptions();
                    PropertyDescription pd = null;
                    for (int z = 0; z < pds.size(); z++) {
                        pd = (PropertyDescription) pds.get(z);
                        propertyDescriptions.put(pd.get_SymbolicName(), pd);
                    }
                }
            }
        }

        return propertyDescriptions;
    }

    /*
     * Add the property to the columnSet
     */
    private void addToColumnSet(PropertyDescription pd, JSONTableView.ColumnSet columnSet, String symbolicName) {
        String displayName = symbolicName;
        Properties pdProps = pd.getProperties();
        if (pdProps.isPropertyPresent("DisplayName")) {
            displayName = pd.get_DisplayName();
        }
        // system-owned properties with a default label use the localized default label
        boolean isOwned = false;
        if (pdProps.isPropertyPresent("IsSystemOwned")) {
            isOwned = pd.get_IsSystemOwned();
        }
        if (isOwned && P8Util.isDefaultLabel(pd.get_SymbolicName())) {
            String key = "systemp8." + pd.get_SymbolicName() + ".defaultLabel";
            displayName = MessageUtil.getMessage(getLocale(), key);
        }
        String localizedLabel = BaseUtil.getCustomLabelValue(request,
            "sys_" + pd.get_SymbolicName());
        if (localizedLabel != null) {
            displayName = localizedLabel;
        }
        String name = displayName.trim();
        boolean isNumericDataType = P8Util.isNumericDataType(pd);

        // The width comes from the fixed table of the current list mode. If there is no mode or no
        // entry, it is computed from the untrimmed label length, the largest recorded value size,
        // and whether the property is a date or a number.
        String width = null;
        if (listDocumentVersions) {
            width = versionListColumnWidths.get(symbolicName);
        }
        else if (listEntryTemplates) {
            width = entryTemplatesListColumnWidths.get(symbolicName);
            // In the entry template list, TargetObjectType takes the localized type label, which
            // overrides any custom label.
            if (symbolicName.equals("TargetObjectType")) {
                name = MessageUtil.getMessage(getLocale(), "entryTemplates.column.type");
            }
        }
        else if (listFoldersFiledIn) {
            width = foldersFiledInColumnWidths.get(symbolicName);
        }

        if (width == null) {
            Integer columnSize = columnSizes.get(symbolicName);
            width = ColumnUtil.getColumnWidth(displayName.length(), //
                    (columnSize != null) ? columnSize.intValue() : -1, //
                    (pd.get_DataType() == TypeID.DATE), isNumericDataType);
        }

        boolean isSortable = false;
        if (pdProps.isPropertyPresent("IsOrderable")) {
            isSortable = pd.get_IsOrderable();
        }

        boolean isFilterable = false;
        boolean isContinuable = (getContinuationData() != null) ? true : false;

        Map columnProperties = null;
        // Numeric columns are right aligned; otherwise the two branches build the same column.
        if (isNumericDataType) {
            columnProperties = ColumnUtil.buildColumnProperty(name, //
                width, symbolicName, "text-align:right;", //
                (!addColumnSorting || !isSortable));

            isFilterable = isFilterable(symbolicName);
            columnProperties.put("filterable", isFilterable);
            if (isFilterable && isContinuable) {
                // disable autocomplete if continuing
                columnProperties.put("autoComplete", false);
            }

            columnSet.addColumnProperty(columnProperties);
        }
        else {
            columnProperties = ColumnUtil.buildColumnProperty(name, //
                width, symbolicName, null, //
                (!addColumnSorting || !isSortable));

            isFilterable = isFilterable(symbolicName);
            columnProperties.put("filterable", isFilterable);
            if (isFilterable && isContinuable) {
                // disable autocomplete if continuing
                columnProperties.put("autoComplete", false);
            }
            columnSet.addColumnProperty(columnProperties);
        }

        if (columnProperties != null && symbolicName.equals("PathName")) {
            columnProperties.put("decorator", "DetailsViewDecorator.folderPathNameDecorator");
        }
    }

    /**
     * Gets the application label for the specified locale and property ID; if
     * none found then the property ID is returned.
     * 
     * @param locale The locale of the user making the request
     * @param propertyID The property ID to look for
     * @return the property ID, or label found for the user
     */
    private String getApplicationLabel(Locale locale, String propertyID) {
        String label = propertyID;
        if (applicationLabels != null && applicationLabels.size() > 0) {
            Iterator iter = applicationLabels.iterator();
            while (iter.hasNext()) {
                InterfaceTextConfig itc = (InterfaceTextConfig) iter
                        .next();
                if (itc.getLabelKey().equalsIgnoreCase(propertyID)) {
                    InterfaceTextLocaleConfig localeConfig = itc.getLocaleData();
                    label = localeConfig.getLabel(locale);
                    break;
                }
            }
        }
        return label;
    }

    /**
     * Truncates toward zero to two decimals: 3.14159 gives "3.14", 2.999 gives "2.99", -1.239
     * gives "-1.23", and 3.0 gives "3.0". The int cast clamps values above 21474836.47. From
     * 10000000 up, Double.toString uses exponent form, such as "1.0E7".
     */
    private static String formatSize(double value) {
        int multiplied = (int) (value * 100);
        double curValue = multiplied / 100.0;
        return Double.toString(curValue);
    }

    public String getFolderDescription() {
        return folderDescription;
    }

    public void setFolderDescription(String folderDescription) {
        this.folderDescription = folderDescription;
    }

    /**
     * Get the repository
     */
    public P8Connection getServer() {
        return connection;
    }

    /**
     * Set the repository
     */
    public void setServer(P8Connection connection) {
        this.connection = connection;
    }

    /**
     * Get the sort direction
     */
    public int getSortDirection() {
        return sortDirection;
    }

    /**
     * Set the sort direction
     */
    public void setSortDirection(int sortDirection) {
        this.sortDirection = sortDirection;
    }

    /**
     * Get the sort index
     */
    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * Set the sort index
     */
    public void setSortIndex(int index) {
        this.sortIndex = index;
    }

    /**
     * Set the updated document IDs
     */
    public void setUpdatedDocIds(HashMap updatedDocIds) {
        this.updatedDocIds = updatedDocIds;
    }

    /**
     * Get the updated document IDs
     */
    protected HashMap getUpdatedDocIds() {
        return this.updatedDocIds;
    }

    /**
     * Return true if the maximum number of results is reached.
     */
    public boolean isMaxResultsReached() {
        return maxResultsReached;
    }

    /**
     * Set the maximum number of results reached flag.
     */
    public void setMaxResultsReached(boolean maxResultsReached) {
        this.maxResultsReached = maxResultsReached;
    }
    
    /**
     * Set the user-selected display columns for the magazine view
     */
    public void setMagazineDisplayColumns(String[] magazineDisplayColumns) {
        this.magazineDisplayColumns = magazineDisplayColumns;
    }    

    /**
     * Set the user-selected display columns
     */
    public void setDisplayColumns(String[] displayColumns) {
        this.displayColumns = displayColumns;
    }

    /**
     * Return the user-selected display columns
     */
    public String[] getDisplayColumns() {
        return this.displayColumns;
    }

    /**
     * Set the additional properties
     */
    public void setAdditionalProperties(Set<String> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    /**
     * Return the additional properties
     */
    protected Set<String> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Set the sort by property
     */
    public void setSortByProperty(String propertyId) {
        this.sortByProperty = propertyId;
    }

    /**
     * Return the sort by property
     */
    public String getSortByProperty() {
        return this.sortByProperty;
    }

    /**
     * Return the name property used for documents
     */
    protected String getDocNameProperty() {
        return this.docNameProperty;
    }

    /**
     * Return the name property used for folders
     */
    protected String getFolderNameProperty() {
        return this.folderNameProperty;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getTotalCountType() {
        return this.totalCountType;
    }

    public void setTotalCountType(String type) {
        this.totalCountType = type;
    }

    public void setACLJson(JSONObject aclJSON) {
        this.aclJSON = aclJSON;
    }

    public void setHonorNameProperty(boolean honor) {
        this.honorNameProperty = honor;
    }

    public void setFilterableColumns(String[] filterArray) {
        this.filterArray = filterArray;
    }

    /**
     * Exact, case-sensitive match; false when no filter columns are set.
     */
    public boolean isFilterable(String colProp) {
        if (filterArray != null) {
            for (int i=0;i<filterArray.length;i++) {
                if (filterArray[i].equals(colProp)) {
                    return true;
                }
            }
        }
        return false;
    }
        
}
