package com.ibm.ecm.util.cmis;

import com.ibm.ecm.util.SearchTemplateBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class represents a search definition, or a template, parsed
 * from XML into this object.<br>
 * <br>
 * 
 */
public class CMISSearchDefinition
{

    /**
     * One select-all entry shared by every definition: query name "*", no display name, object
     * type, sort order or alignment, and sort level 0, so sorting never picks it up. It is a
     * single static instance, so a change made through its setters is seen by every definition
     * that uses it.
     */
    public static final SelectProperty SELECT_PROPERTY_ALL = new CMISSearchDefinition.SelectProperty(
            "*", null, null, 0, null, null);
    /**
     * A single shared leaf where clause with no operator or property data. Code that walks a where
     * tree reaches it as a non-container. Casting it to WhereClauseCondition throws
     * ClassCastException, because it only implements WhereClause.
     */
    public static final WhereClause COMMON_CLAUSE = new CMISSearchDefinition.WhereClause()
    {

        public boolean isContainer()
        {
            return false;
        }
    };
    static final String NEXUS_PRODUCT_NAME = "IBM Content Navigator";

    /**
     * The platform line separator followed by four spaces. The toString methods use it so each
     * nested list starts on its own indented line, for example "\r\n    " on Windows.
     */
    private static final String NEW_LINE = System.getProperty("line.separator") + "    "; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * SelectProperty keeps its sort order as a plain String and compares it with these names, so
     * the text must match a constant name exactly to be recognised.
     */
    public static enum SortOrder {
        ascending, descending, none
    }

    public static enum SearchFieldOption {
        editable, hidden, required, readonly
    }

    public static enum DataType {
        typestring, typeobject, typedate, typebinary, typeboolean, typedouble, typeguid, typelong
    }

    /**
     * Helper checks on ContentClauseItem exist only for all, any, near and vql. The other actions
     * are read through getGroupAction.
     */
    public static enum GroupAction {
        all, any, near, none, paragraph, sentence, in, vql
    }

    public static enum RequiredState {
        prohibited, required, none
    }

    public static enum SearchModifier {
        proximity, boost, fuzzy
    }

    public static enum JoinType {
        inner, leftouter, fullouter
    }

    public static enum CbrColumn {
        rank, contentsummary
    }

    /**
     * Constant names in these enums are the exact text accepted by the valueOf parsing in the
     * setters and constructors below. Renaming a constant stops template text that uses the old
     * spelling from parsing.
     */
    public static enum Operator {
        and, commonplaceholder, eq, gt, gte, in, inany, notany, any, all, isnotnull, isnull, like, lt, lte, neq, notin, notlike, or, between, notbetween, startswith, endswith
    }

    public static enum VeritySearchOperator {
        soundex, stem, thesaurus, wildcard, word, none
    }

    /**
     * @return The search template defining this search definition.
     */
    public CMISSearchTemplate getSourceSearchTemplate()
    {
        return sourceSearchTemplate;
    }

    /**
     * Sets the search template which defined this search definition.
     * 
     * @param sourceSearchTemplate
     *            A search template.
     */
    public void setSourceSearchTemplate(CMISSearchTemplate sourceSearchTemplate)
    {
        this.sourceSearchTemplate = sourceSearchTemplate;
    }

    /**
     * @return The text search body from the associated search template.
     */
    public String getTextSearchBody()
    {
        return textSearchBody;
    }

    /**
     * Sets the text search body from the associated search template.
     * 
     * @param textSearchBody
     *            A text search body.
     */
    public void setTextSearchBody(String textSearchBody)
    {
        this.textSearchBody = textSearchBody;
    }

    private String dtdVersion;
    private String searchVersion;
    private String productName;
    private String productVersion;
    private SearchTemplateBase.VersionOption versionSelection;
    private boolean showAndOrConditions;
    private boolean showMaxRecords;
    private boolean showOperators;
    private String mergeOption;
    private int maxRecords;
    private String textSearchBody;

    private CMISSearchTemplate sourceSearchTemplate;

    /**
     * The lists start empty, and the getters return them by reference, so a caller that adds to a
     * returned list changes this definition. The setters likewise store the caller's list itself
     * rather than a copy.
     */
    private List<CMISSearchDefinition.SearchInObjectStore> objectStores = new ArrayList<CMISSearchDefinition.SearchInObjectStore>();
    private List<CMISSearchDefinition.SearchInFolder> folders = new ArrayList<CMISSearchDefinition.SearchInFolder>();
    private List<CMISSearchDefinition.SearchClause> searchClauses = new ArrayList<CMISSearchDefinition.SearchClause>();

    /**
     * @return Version of the DTD used for this object.
     */
    String getDtdVersion()
    {
        return dtdVersion;
    }

    /**
     * Sets the version of the DTD used for this object.
     * 
     * @param dtdVersion
     *            Version of the DTD used for this object.
     */
    void setDtdVersion(String dtdVersion)
    {
        this.dtdVersion = dtdVersion;
    }

    /**
     * @return List of {@link SearchInFolder} folders that this search defintion
     *         searches in.
     */
    public List<SearchInFolder> getFolders()
    {
        return folders;
    }

    /**
     * Sets the list of {@link SearchInFolder} folders that this search defintion
     * searches in.
     * 
     * @param folders
     *            List of folders.
     */
    void setFolders(List<SearchInFolder> folders)
    {
        this.folders = folders;
    }

    /**
     * Adds the specified folder to the list of folders that this search
     * definition searches in.
     * 
     * @param folder
     *            Folder to add.
     */
    void addFolder(SearchInFolder folder)
    {
        this.folders.add(folder);
    }

    /**
     * @return Maximum number of records this search definition will return in
     *         its search results.
     */
    int getMaxRecords()
    {
        return maxRecords;
    }

    /**
     * Sets the maximum number of records this search definition will return in
     * its search results.
     * 
     * @param maxRecords
     *            Maximum number of records.
     */
    void setMaxRecords(int maxRecords)
    {
        this.maxRecords = maxRecords;
    }

    /**
     * Sets the maximum number of records this search definition will return in
     * its search results.
     * 
     * @param maxRecords
     *            Maximum number of records (string representation).
     */
    void setMaxRecords(String maxRecords)
    {
        // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text,
        // including "100 " with a trailing space. maxRecords keeps its previous value when that
        // happens.
        this.maxRecords = Integer.parseInt(maxRecords);
    }

    /**
     * @return The classes merge option for this search definition.
     */
    String getMergeOption()
    {
        return mergeOption;
    }

    /**
     * Sets the classes merge option for this search definition.
     * 
     * @param mergeOption
     *            Merge option.
     */
    void setMergeOption(String mergeOption)
    {
        this.mergeOption = mergeOption;
    }

    /**
     * @return List of {@link SearchInObjectStore} object stores that this search
     *         definition searches in.
     */
    List<SearchInObjectStore> getObjectStores()
    {
        return objectStores;
    }

    /**
     * @return The names of the object stores in this search definition.
     */
    List<String> getObjectStoreNames()
    {
        // Builds a new list in the same order as objectStores. A store without a name contributes
        // a null entry, and an empty store list gives an empty result.
        List<String> osNames = new ArrayList<String>();
        for (SearchInObjectStore sos : objectStores)
        {
            osNames.add(sos.getName());
        }
        return osNames;
    }

    /**
     * Sets the list of {@link SearchInObjectStore} object stores that this
     * search definition searches in.
     * 
     * @param objectStores
     *            Object stores list.
     */
    void setObjectStores(List<SearchInObjectStore> objectStores)
    {
        this.objectStores = objectStores;
    }

    /**
     * Adds the specified object store to the list of object stores that this
     * search definition searches in.
     * 
     * @param objectStore
     *            Object store to add.
     */
    void addObjectStore(SearchInObjectStore objectStore)
    {
        this.objectStores.add(objectStore);
    }

    /**
     * @return Product name (typically &quot;IBM Content Navigator&quot;).
     */
    String getProductName()
    {
        return productName;
    }

    /**
     * Sets the product name (typically &quot;IBM Content Navigator&quot;).
     * 
     * @param productName
     *            Product name.
     */
    void setProductName(String productName)
    {
        this.productName = productName;
    }

    /**
     * @return <code>true</code> if this template was generated by Content
     *         Navigator, <code>false</code> otherwise.
     */
    public boolean isNexusGenerated()
    {
        // A template with no product name is treated as generated by Content Navigator. Any other
        // name, including a different capitalisation of NEXUS_PRODUCT_NAME, is not, because equals
        // is case-sensitive.
        return (productName == null || productName.equals(NEXUS_PRODUCT_NAME));
    }

    /**
     * @return Product version.
     */
    String getProductVersion()
    {
        return productVersion;
    }

    /**
     * Sets the product version.
     * 
     * @param productVersion
     *            Product version.
     */
    void setProductVersion(String productVersion)
    {
        this.productVersion = productVersion;
    }

    /**
     * @return List of {@link SearchClause}s for this search definition.
     */
    public List<SearchClause> getSearchClauses()
    {
        return searchClauses;
    }

    /**
     * Sets the list of {@link SearchClause}s for this search definition.
     * 
     * @param searchClauses
     *            Search clauses list.
     */
    void setSearchClauses(List<SearchClause> searchClauses)
    {
        this.searchClauses = searchClauses;
    }

    /**
     * Adds the specified {@link SearchClause} to the list of search clauses for
     * this search defintion.
     * 
     * @param searchClause
     *            Search clause to add.
     */
    void addSearchClause(SearchClause searchClause)
    {
        // Sets the back-reference before adding. Clauses installed through setSearchClauses keep
        // whatever searchDefinition they already had.
        searchClause.setSearchDefinition(this);
        searchClauses.add(searchClause);
    }

    /**
     * Returns the search clause in this search definition which applies to the
     * specified object type (document or folder).
     * 
     * @param objectType
     *            Type of object to get the search clause for.
     * 
     * @return Search clause that applies to the specified object type, or null
     *         if no such search clause exists.
     */
    public SearchClause getSearchClause(SearchTemplateBase.ObjectType objectType)
    {
        SearchClause searchClause = null;
        for (SearchClause sc : searchClauses)
        {
            // Returns the first clause of the requested type in list order. Every clause checked
            // before a match must have its object type set, because a null type makes this equals
            // call throw NullPointerException.
            if (sc.getFrom().equals(objectType))
            {
                searchClause = sc;
                break;
            }
        }
        return searchClause;
    }

    /**
     * @return The search version of this search definition.
     */
    String getSearchVersion()
    {
        return searchVersion;
    }

    /**
     * Sets the search version of this search definition.
     * 
     * @param searchVersion
     *            Search version.
     */
    void setSearchVersion(String searchVersion)
    {
        this.searchVersion = searchVersion;
    }

    /**
     * @return Flag indicating whether the and/or conditions should be shown in
     *         the search UI.
     */
    boolean isShowAndOrConditions()
    {
        return showAndOrConditions;
    }

    /**
     * Sets flag indicating whether the and/or conditions should be shown in the
     * search UI.
     * 
     * @param showAndOrConditions
     *            Flag indicating whether the and/or conditions should be shown
     *            in the search UI.
     */
    void setShowAndOrConditions(boolean showAndOrConditions)
    {
        this.showAndOrConditions = showAndOrConditions;
    }

    /**
     * Sets flag indicating whether the and/or conditions should be shown in the
     * search UI.
     * 
     * @param showAndOrConditions
     *            Flag indicating whether the and/or conditions should be shown
     *            in the search UI (string representation).
     */
    void setShowAndOrConditions(String showAndOrConditions)
    {
        // Boolean.valueOf yields true only for "true" in any capitalisation. Null, "yes" and "1"
        // all give false and never throw.
        this.showAndOrConditions = Boolean.valueOf(showAndOrConditions);
    }

    /**
     * @return Flag indicating whether the max records entry option should be
     *         shown in the search UI.
     */
    boolean isShowMaxRecords()
    {
        return showMaxRecords;
    }

    /**
     * Sets the flag indicating whether the max records entry option should be
     * shown in the search UI.
     * 
     * @param showMaxRecords
     *            Flag indicating whether the max records entry option should be
     *            shown in the search UI.
     */
    void setShowMaxRecords(boolean showMaxRecords)
    {
        this.showMaxRecords = showMaxRecords;
    }

    /**
     * Sets the flag indicating whether the max records entry option should be
     * shown in the search UI.
     * 
     * @param showMaxRecords
     *            Flag indicating whether the max records entry option should be
     *            shown in the search UI (string representation).
     */
    void setShowMaxRecords(String showMaxRecords)
    {
        // Parsed like setShowAndOrConditions(String): only "true", in any case, gives true.
        this.showMaxRecords = Boolean.valueOf(showMaxRecords);
    }

    /**
     * @return Flag indicating whether the operators should be shown in the
     *         search UI.
     */
    boolean isShowOperators()
    {
        return showOperators;
    }

    /**
     * Sets the flag indicating whether the operators should be shown in the
     * search UI.
     * 
     * @param showOperators
     *            Flag indicating whether the operators should be shown in the
     *            search UI.
     */
    void setShowOperators(boolean showOperators)
    {
        this.showOperators = showOperators;
    }

    /**
     * Sets the flag indicating whether the operators should be shown in the
     * search UI.
     * 
     * @param showOperators
     *            Flag indicating whether the operators should be shown in the
     *            search UI (string representation).
     */
    void setShowOperators(String showOperators)
    {
        // Parsed like setShowAndOrConditions(String): only "true", in any case, gives true.
        this.showOperators = Boolean.valueOf(showOperators);
    }

    /**
     * @return Version selection option for content search.
     */
    public SearchTemplateBase.VersionOption getVersionSelection()
    {
        return versionSelection;
    }

    /**
     * Sets the version selection option for content search.
     * 
     * @param versionSelection
     *            Version selection option.
     */
    void setVersionSelection(String versionSelection)
    {
        // Enum valueOf needs the exact, case-sensitive constant name and throws
        // IllegalArgumentException otherwise, for example for "AllVersions". Only null maps to
        // null.
        this.versionSelection = versionSelection == null ? null : SearchTemplateBase.VersionOption.valueOf(versionSelection);
    }

    /**
     * @return True if the all versions option is set, false otherwise.
     */
    boolean isVersionSelectionAll()
    {
        // When no version option is set, this method and the other two isVersionSelection checks
        // all return false.
        return versionSelection != null && versionSelection.equals(SearchTemplateBase.VersionOption.allversions);
    }

    /**
     * @return True if the released versions option is set, false otherwise.
     */
    boolean isVersionSelectionReleased()
    {
        return versionSelection != null && versionSelection.equals(SearchTemplateBase.VersionOption.releasedversion);
    }

    /**
     * @return True if the current version option is set, false otherwise.
     */
    boolean isVersionSelectionCurrent()
    {
        return versionSelection != null && versionSelection.equals(SearchTemplateBase.VersionOption.currentversion);
    }

    /**
     * Returns a string representation of this CMISSearchDefinition object, for
     * logging purposes.
     */
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append("("); //$NON-NLS-1$
        str.append("dtdVersion = ").append(dtdVersion); //$NON-NLS-1$
        str.append(", searchVersion = ").append(searchVersion); //$NON-NLS-1$ 
        str.append(", productName = ").append(productName); //$NON-NLS-1$ 
        str.append(", productVersion = ").append(productVersion); //$NON-NLS-1$ 
        str.append(", versionSelection = ").append(versionSelection); //$NON-NLS-1$ 
        str.append(", showAndOrConditions = ").append(showAndOrConditions); //$NON-NLS-1$ 
        str.append(", showMaxRecords = ").append(showMaxRecords); //$NON-NLS-1$ 
        str.append(", showOperators = ").append(showOperators); //$NON-NLS-1$ 
        str.append(", mergeOption = ").append(mergeOption); //$NON-NLS-1$ 
        str.append(", maxRecords = ").append(maxRecords); //$NON-NLS-1$
        str.append(", ").append(NEW_LINE).append("OBJECTSTORES = ").append(objectStores); //$NON-NLS-1$ //$NON-NLS-2$
        str.append(", ").append(NEW_LINE).append("FOLDERS = ").append(folders); //$NON-NLS-1$ //$NON-NLS-2$
        str.append(", ").append(NEW_LINE).append("SEARCHCLAUSES = ").append(searchClauses).append(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return str.toString();
    }
    
    //////////////////////////////////////////////////////////////
    // INNER CLASSES
    //////////////////////////////////////////////////////////////

    /**
     * This class represents an object store that the search definition is to be
     * run against.
     * 
     */
    static class SearchInObjectStore
    {
        private String id;
        private String name;

        SearchInObjectStore()
        {
        }

        SearchInObjectStore(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * @return The ID of this object store.
         */
        String getId()
        {
            return id;
        }

        /**
         * Sets the ID of this object store.
         * 
         * @param id
         *            Object store ID.
         */
        void setId(String id)
        {
            this.id = id;
        }

        /**
         * @return The name of this object store.
         */
        String getName()
        {
            return name;
        }

        /**
         * Sets the name of this object store.
         * 
         * @param name
         *            Object store name.
         */
        void setName(String name)
        {
            this.name = name;
        }

        /**
         * Returns a string representation of this object for logging purposes.
         */
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            str.append("("); //$NON-NLS-1$
            str.append("id = ").append(id); //$NON-NLS-1$ 
            str.append(", name = ").append(name).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            return str.toString();
        }
    }

    /**
     * This class represents a folder that the search definition is to be run
     * against.
     * 
     */
    public static class SearchInFolder
    {
        private String id;
        private String pathName;
        /**
         * Stays false unless set by the constructor or by setSearchSubfolders.
         */
        private boolean searchSubfolders;
        private String itemId;
        private SearchFieldOption view;
        private String objectStoreId;

        SearchInFolder()
        {
        }

        SearchInFolder(String id, String pathName, boolean searchSubfolders, String view, String objectStoreId)
        {
            this.id = id;
            this.pathName = pathName;
            this.searchSubfolders = searchSubfolders;
            // A null view is kept as null, in which case isHidden reports false. Other text must
            // be an exact SearchFieldOption name.
            this.view = (view == null ? null : SearchFieldOption.valueOf(view));
            this.objectStoreId = objectStoreId;
        }

        /**
         * @return CMIS object ID of this folder.
         */
        public String getId()
        {
            return id;
        }

        /**
         * Sets the CMIS object ID of this folder.
         * 
         * @param id
         *            Object ID.
         */
        void setId(String id)
        {
            this.id = id;
        }

        /**
         * @return The dialog item ID of the UI component for this element.
         */
        String getItemId()
        {
            return itemId;
        }

        /**
         * Sets the dialog item ID of the UI component for this element.
         * 
         * @param itemId
         *            Dialog item ID.
         */
        void setItemId(String itemId)
        {
            this.itemId = itemId;
        }

        /**
         * @return OS ID for this element.
         */
        String getObjectStoreId()
        {
            return objectStoreId;
        }

        /**
         * Sets the OS ID for this element.
         * 
         * @param objectStoreId
         *            OS ID for this element.
         */
        void setObjectStoreId(String objectStoreId)
        {
            this.objectStoreId = objectStoreId;
        }

        /**
         * @return The query path of this folder.
         */
        String getPathName()
        {
            return pathName;
        }

        /**
         * Sets the query path of this folder.
         * 
         * @param pathName
         *            query path.
         */
        void setPathName(String pathName)
        {
            this.pathName = pathName;
        }

        /**
         * @return Whether subfolders in this folder should be searched.
         */
        public boolean isSearchSubfolders()
        {
            return searchSubfolders;
        }

        /**
         * Sets whether subfolders in this folder should be searched.
         * 
         * @param searchSubfolders
         *            Whether subfolders in this folder should be searched.
         */
        void setSearchSubfolders(boolean searchSubfolders)
        {
            this.searchSubfolders = searchSubfolders;
        }

        /**
         * @return Flag indicating whether this folder should be shown, hidden or
         *         read-only in the UI.
         */
        SearchFieldOption getView()
        {
            return view;
        }

        /**
         * Sets the flag indicating whether this folder should be shown, hidden
         * or read-only in the UI.
         * 
         * @param view
         *            Flag indicating whether this folder should be shown,
         *            hidden or read-only in the UI (string representation).
         */
        void setView(String view)
        {
            this.view = (view == null ? null : SearchFieldOption.valueOf(view));
        }

        /**
         * @return Whether this folder should be hidden in the UI.
         */
        boolean isHidden()
        {
            return (view != null && view == SearchFieldOption.hidden);
        }

        /**
         * Returns a string representation of this folder for logging purposes.
         */
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            str.append("("); //$NON-NLS-1$
            str.append("id = ").append(id); //$NON-NLS-1$ 
            str.append(", pathName = ").append(pathName); //$NON-NLS-1$ 
            str.append(", searchSubfolders = ").append(searchSubfolders); //$NON-NLS-1$ 
            str.append(", itemId = ").append(itemId); //$NON-NLS-1$ 
            str.append(", view = ").append(view); //$NON-NLS-1$ 
            str.append(", objectStoreId = ").append(objectStoreId).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            return str.toString();
        }

    }

    /**
     * This class represents a CMIS search clause.
     * 
     */
    public static class SearchClause
    {

        /**
         * Checks whether sorting order is defined for the search clause
         * 
         * @return True is sorting order is defined, returns false otherwise
         */
        boolean isSortingDefined()
        {
            Map<String, SelectProperty> sortProps = getSortedProperties(selectProperties);

            // Null and empty both mean no sorting. Null comes from an empty select list; empty
            // comes from a list whose properties all have a sort level of 0 or less.
            return sortProps != null && sortProps.size() > 0;
        }

        /**
         * Select properties and subclasses start as empty lists, while whereClause and
         * contentCriteria stay null until set.
         */
        private List<CMISSearchDefinition.SelectProperty> selectProperties = new ArrayList<CMISSearchDefinition.SelectProperty>();
        private SearchTemplateBase.ObjectType from;
        private WhereClause whereClause;
        private ContentCriteria contentCriteria;
        private List<CMISSearchDefinition.Subclass> subclasses = new ArrayList<CMISSearchDefinition.Subclass>();
        /**
         * Both maps are keyed by dialog item ID. Putting an ID again replaces the earlier entry,
         * and an unknown ID looks up as null. These maps are kept apart from the where and content
         * trees and are filled through the put methods.
         */
        private Map<String, WhereClauseCondition> whereConditions = new HashMap<String, WhereClauseCondition>();
        private Map<String, ContentClauseItem> contentClauseItems = new HashMap<String, ContentClauseItem>();
        private CMISSearchDefinition searchDefinition;

        SearchClause()
        {
        }

        SearchClause(String from)
        {
            // A null type is kept as null. Any other text must be an exact ObjectType constant
            // name, or valueOf throws IllegalArgumentException.
            this.from = (from == null ? null : SearchTemplateBase.ObjectType.valueOf(from));
        }

        /**
         * @return The CMIS query object type, e.g. document or folder.
         */
        public SearchTemplateBase.ObjectType getFrom()
        {
            return from;
        }

        /**
         * Sets the CMIS query object type, e.g. document or folder.
         * 
         * @param from
         *            CMIS query object type.
         */
        void setFrom(String from)
        {
            this.from = (from == null ? null : SearchTemplateBase.ObjectType.valueOf(from));
        }

        /**
         * @return List of {@link SelectProperty} objects that represent property
         *         names that appear in the SELECT CLAUSE for the search
         *         definition.
         */
        public List<SelectProperty> getSelectProperties()
        {
            return selectProperties;
        }

        SelectProperty getSelectProperty(String propertyName)
        {
            // Remove square brackets
            if (propertyName.startsWith("["))
            {
                // Drops the first and the last character whenever the name starts with "[", so
                // "[DocumentTitle]" becomes "DocumentTitle". Names without a leading bracket are
                // compared unchanged.
                propertyName = propertyName.substring(1, propertyName.length() - 1);
            }
            SelectProperty selectProp = null;
            for (CMISSearchDefinition.SelectProperty sp : selectProperties)
            {
                // The comparison is exact and case-sensitive, and the first matching property
                // wins. The method returns null when no select property has that query name.
                if (sp.getQueryName().equals(propertyName))
                {
                    selectProp = sp;
                    break;
                }
            }
            return selectProp;
        }

        /**
         * Sets the the list of {@link SelectProperty} objects that represent
         * property names that appear in the SELECT CLAUSE for the search
         * definition.
         * 
         * @param selectProperties
         *            A list of SELECT CLAUSE property names.
         */
        void setSelectProperties(List<SelectProperty> selectProperties)
        {
            this.selectProperties = selectProperties;
        }

        /**
         * Adds the specified {@link SelectProperty} to the list of SELECT CLAUSE
         * property names for the search definition.
         * 
         * @param selectProperty
         *            The property to add.
         */
        void addSelectProperty(SelectProperty selectProperty)
        {
            // Sets the back-reference before adding. Lists installed through setSelectProperties
            // leave each property's searchClause as it was.
            selectProperty.setSearchClause(this);
            this.selectProperties.add(selectProperty);
        }

        /**
         * @return List of {@link Subclass} objects that represent classes to
         *         query for the search definition.
         */
        public List<Subclass> getSubclasses()
        {
            return subclasses;
        }

        /**
         * Sets the list of {@link Subclass} objects that represent classes to
         * query for the search definition.
         * 
         * @param subclasses
         *            A list of classes to query.
         */
        void setSubclasses(List<Subclass> subclasses)
        {
            this.subclasses = subclasses;
        }

        /**
         * Adds the specified {@link Subclass} to the list of classes to query
         * for the search definition.
         * 
         * @param subclass
         *            Class to add.
         */
        void addSubclass(Subclass subclass)
        {
            this.subclasses.add(subclass);
        }

        /**
         * @return {@link ContentCriteria} object for this search definition.
         */
        public ContentCriteria getContentCriteria()
        {
            return contentCriteria;
        }

        /**
         * Sets the {@link ContentCriteria} object for this search definition.
         * 
         * @param contentCriteria
         *            Content criteria object.
         */
        void setContentCriteria(ContentCriteria contentCriteria)
        {
            this.contentCriteria = contentCriteria;
        }

        /**
         * @return The {@link WhereClause} object for this search definition.
         */
        public WhereClause getWhereClause()
        {
            return whereClause;
        }

        /**
         * Sets the {@link WhereClause} object for this search definition.
         * 
         * @param whereClause
         *            Where clause object.
         */
        void setWhereClause(WhereClause whereClause)
        {
            this.whereClause = whereClause;
        }

        /**
         * @param itemId
         *            A dialog item ID.
         * @return The {@link WhereClauseCondition} object for the specified
         *         dialog item ID.
         */
        WhereClauseCondition getWhereClauseCondition(String itemId)
        {
            return whereConditions.get(itemId);
        }

        /**
         * Adds a {@link WhereClauseCondition} object for the specified dialog
         * item ID.
         * 
         * @param itemId
         *            Dialog item ID.
         * @param wcc
         *            Where clause condition object.
         */
        void putWhereClauseCondition(String itemId, WhereClauseCondition wcc)
        {
            whereConditions.put(itemId, wcc);
        }

        /**
         * @return Map of {@link WhereClauseCondition} objects keyed by dialog
         *         item ID.
         */
        Map<String, WhereClauseCondition> getWhereClauseConditions()
        {
            return whereConditions;
        }

        /**
         * Returns the content clause item object for the specified dialog item
         * ID.
         * 
         * @param itemId
         *            Dialog item ID.
         * 
         * @return The content clause item object for the specified dialog item
         *         ID.
         */
        ContentClauseItem getContentClauseItem(String itemId)
        {
            return contentClauseItems.get(itemId);
        }

        /**
         * Adds the specified {@link ContentClauseItem} to the map of items keyed
         * by the specified dialog item ID.
         * 
         * @param itemId
         *            Dialog item ID.
         * @param contentClauseItem
         *            Content criteria item.
         */
        void putContentClauseItem(String itemId, ContentClauseItem contentClauseItem)
        {
            contentClauseItems.put(itemId, contentClauseItem);
        }

        /**
         * @return Map of {@link ContentClauseItem} objects keyed by dialog item
         *         ID.
         */
        Map<String, ContentClauseItem> getContentClauseItems()
        {
            return contentClauseItems;
        }

        /**
         * Returns <code>true</code> if content criteria is defined, i.e. if
         * there are any non-blank text boxes in the content clauses.
         */
        boolean isContentCriteriaDefined()
        {
            // A clause without content criteria reports false even when its content items hold
            // text.
            if (contentCriteria == null)
                return false;

            boolean defined = false;

            Set<String> itemIds = contentClauseItems.keySet();
            // The loop stops at the first item with text, so the unspecified iteration order of
            // the HashMap does not change the result.
            for (String itemId : itemIds)
            {
                ContentClauseItem item = contentClauseItems.get(itemId);
                String text = item.getUserText();
                // Any non-empty text counts, including text made only of spaces. Null and "" do
                // not count.
                if (text != null && text.length() > 0)
                {
                    defined = true;
                    break;
                }
            }

            return defined;
        }

        /**
         * @return The search definition object associated with this clause.
         */
        CMISSearchDefinition getSearchDefinition()
        {
            return searchDefinition;
        }

        /**
         * Sets the search definition object associated with this clause.
         * 
         * @param searchDefinition
         *            Search definition.
         */
        void setSearchDefinition(CMISSearchDefinition searchDefinition)
        {
            this.searchDefinition = searchDefinition;
        }

        /**
         * Sorts the passed property names based on what is defined as sort
         * level.
         * 
         * @param selectProps
         *            A list of SELECT CLAUSE property names.
         */
        Map<String, SelectProperty> getSortedProperties(List<SelectProperty> selectProps)
        {
            // Returns null for a null or empty list, but returns an empty map when the list has
            // entries and none of them is sorted. Callers must handle both results, as
            // isSortingDefined does.
            if (selectProps == null || selectProps.size() < 1)
                return null;
            // The map is keyed by the sort level padded to ten digits, so a property with level 2
            // is stored under "0000000002" and the keys order numerically. Lookups into the
            // returned map take that String key, not an int.
            Map<String, SelectProperty> sortProps = new TreeMap<String, SelectProperty>();
            for (CMISSearchDefinition.SelectProperty selectProp : selectProps)
            {
                int sl = selectProp.getSortLevel();
                // Only positive levels take part in sorting. A level of 0 or less marks an
                // unsorted column and is left out, which is why SELECT_PROPERTY_ALL, with level 0,
                // never appears here.
                if (sl > 0)
                {
                    String sortLevel = String.format("%010d", sl);
                    // When two properties share a sort level, the later one in the list replaces
                    // the earlier one, so the map keeps at most one property per level.
                    sortProps.put(sortLevel, selectProp);
                }
            }
            return sortProps;
        }

        /**
         * Returns a string representation of this object for logging purposes.
         */
        public String toString()
        {
            // Prints the select, from, subclass, where and content parts only. The item-ID maps
            // and the searchDefinition back-reference are left out. The back-reference must stay
            // out, because CMISSearchDefinition.toString prints its clauses and would recurse.
            final StringBuilder str = new StringBuilder();
            str.append("("); //$NON-NLS-1$
            str.append(NEW_LINE).append("SELECTCLAUSE = ").append(selectProperties); //$NON-NLS-1$
            str.append(", ").append(NEW_LINE).append("FROMCLAUSE = ").append(from); //$NON-NLS-1$ //$NON-NLS-2$
            str.append(", ").append(NEW_LINE).append("SUBCLASSES = ").append(subclasses); //$NON-NLS-1$ //$NON-NLS-2$
            str.append(", ").append(NEW_LINE).append("WHERECLAUSE = ").append(whereClause); //$NON-NLS-1$ //$NON-NLS-2$
            str.append(", ").append(NEW_LINE).append("CONTENTCLAUSE = ").append(contentCriteria).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            return str.toString();
        }
    }

    /**
     * This class represents a CMIS property that appears in the SELECT CLAUSE.
     * 
     */
    public static class SelectProperty
    {
        private String queryName;
        private String displayName;
        private SearchTemplateBase.ObjectType objectType;
        private int sortLevel;
        private String sortOrder;
        private String alignment;
        private String itemId;
        private SearchClause searchClause;

        SelectProperty()
        {
        }

        SelectProperty(String queryName, String displayName, String objectType, int sortLevel, String sortOrder, String alignment)
        {
            this.queryName = queryName;
            this.displayName = displayName;
            this.objectType = (objectType == null ? null : SearchTemplateBase.ObjectType.valueOf(objectType));
            this.sortLevel = sortLevel;
            this.sortOrder = sortOrder;
            this.alignment = alignment;
        }

        /**
         * @return Property alignment (e.g. &quot;right&quot;) in search results.
         */
        String getAlignment()
        {
            return alignment;
        }

        /**
         * Sets the property alignment (e.g. &quot;right&quot;) in search
         * results.
         * 
         * @param alignment
         *            Alignment value.
         */
        void setAlignment(String alignment)
        {
            this.alignment = alignment;
        }

        /**
         * @return The dialog item ID of the UI component for this property.
         */
        String getItemId()
        {
            return itemId;
        }

        /**
         * Sets the dialog item ID of the UI component for this property.
         * 
         * @param itemId
         *            Dialog item ID.
         */
        void setItemId(String itemId)
        {
            this.itemId = itemId;
        }

        /**
         * @return The display name for this property.
         */
        String getDisplayName()
        {
            return displayName;
        }

        /**
         * Sets the display name for this property.
         * 
         * @param displayName
         *            Display name.
         */
        void setDisplayName(String displayName)
        {
            this.displayName = displayName;
        }

        /**
         * @return The object type of the class to which this property belongs
         *         (document, folder, or custom object).
         */
        SearchTemplateBase.ObjectType getObjectType()
        {
            return objectType;
        }

        /**
         * Sets the object type of the class to which this property belongs
         * (document, folder, or custom object).
         * 
         * @param objectType
         *            Object type of the property.
         */
        void setObjectType(String objectType)
        {
            this.objectType = (objectType == null ? null : SearchTemplateBase.ObjectType.valueOf(objectType));
        }

        /**
         * @return The relative sorting order for this property when sorts
         *         involve multiple columns. A lower sort level value means that
         *         this property takes precedence over another selected property
         *         that has a higher sort level.
         */
        public int getSortLevel()
        {
            return sortLevel;
        }

        /**
         * Sets the relative sorting order for this property when sorts involve
         * multiple columns. A lower sort level value means that this property
         * takes precedence over another selected property that has a higher
         * sort level.
         * 
         * @param sortLevel
         *            The sort level.
         */
        void setSortLevel(int sortLevel)
        {
            this.sortLevel = sortLevel;
        }

        /**
         * @return The sort order for this property, ascending or descending.
         */
        public String getSortOrder()
        {
            return sortOrder;
        }

        /**
         * Sets the sort order for this property, ascending or descending.
         * 
         * @param sortOrder
         *            Sort order value.
         */
        void setSortOrder(String sortOrder)
        {
            this.sortOrder = sortOrder;
        }

        /**
         * @return true if the sort order is descending, false otherwise.
         */
        boolean isSortOrderDescending()
        {
            // Compares against the enum name "descending", case-sensitively. Null, "ascending" and
            // "Descending" all count as not descending.
            return sortOrder != null && sortOrder.equals(CMISSearchDefinition.SortOrder.descending.toString());
        }

        /**
         * @return CMIS query name for this property.
         */
        public String getQueryName()
        {
            return queryName;
        }

        /**
         * Sets the CMIS query name for this property.
         * 
         * @param queryName
         *            CMIS query name.
         */
        void setQueryName(String queryName)
        {
            this.queryName = queryName;
        }

        /**
         * @return The search clause object to which this property applies.
         */
        SearchClause getSearchClause()
        {
            return searchClause;
        }

        /**
         * Sets the search clause object to which this property applies.
         * 
         * @param searchClause
         *            Search clause object.
         */
        void setSearchClause(SearchClause searchClause)
        {
            this.searchClause = searchClause;
        }

        /**
         * Returns a string representation of this object for logging purposes.
         */
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            str.append("("); //$NON-NLS-1$
            str.append("queryName = ").append(queryName); //$NON-NLS-1$ 
            str.append(", displayName = ").append(displayName); //$NON-NLS-1$ 
            str.append(", objectType = ").append(objectType); //$NON-NLS-1$ 
            str.append(", sortLevel = ").append(sortLevel); //$NON-NLS-1$
            str.append(", sortOrder = ").append(sortOrder); //$NON-NLS-1$
            str.append(", alignment = ").append(alignment); //$NON-NLS-1$
            // searchClause is not printed, because SearchClause.toString prints its select
            // properties and the back-reference would recurse without end.
            str.append(", itemId = ").append(itemId).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            return str.toString();
        }
    }

    /**
     * This class represents a container of clauses in the search definition.
     * 
     */
    abstract static class Container<T extends Clause> implements Clause
    {
        /**
         * Null when the container is built with the no-argument constructor and setJoin is never
         * called.
         */
        private Operator join;
        private CMISSearchDefinition.SearchClause searchClause;

        Container()
        {
        }

        Container(Operator join)
        {
            this.join = join;
        }

        /**
         * Both concrete containers extend Container as a raw type, so they implement this with a
         * Clause parameter and cast it to their own clause kind.
         */
        abstract void addClause(T clause);

        /**
         * @return The boolean operator that connectes this clause contaioner to
         *         other clauses or containers.
         */
        public Operator getJoin()
        {
            return join;
        }

        /**
         * Sets the boolean operator that connectes this clause contaioner to
         * other clauses or containers.
         * 
         * @param join
         *            Join operator.
         */
        void setJoin(Operator join)
        {
            this.join = join;
        }

        /**
         * @return The search clause object that this clause belongs to.
         */
        SearchClause getSearchClause()
        {
            return searchClause;
        }

        /**
         * Sets the search clause object that this clause belongs to.
         * 
         * @param searchClause
         *            Search clause object.
         */
        void setSearchClause(SearchClause searchClause)
        {
            this.searchClause = searchClause;
        }
    }

    /**
     * This class represents a container of where clause entries in the WHERE
     * CLAUSE section of a search definition.
     * 
     */
    public static class WhereClauseContainer extends Container implements WhereClause
    {
        private List<CMISSearchDefinition.WhereClause> whereClauses = new ArrayList<CMISSearchDefinition.WhereClause>();

        WhereClauseContainer()
        {
        }

        WhereClauseContainer(String join)
        {
            // The join text is parsed with Operator.valueOf, so "and" works and "AND" throws
            // IllegalArgumentException. Null leaves the join unset. ContentClauseContainer takes
            // an Operator directly instead.
            super((join == null ? null : Operator.valueOf(join)));
        }

        public boolean isContainer()
        {
            return true;
        }

        /**
         * @return List of {@link WhereClause} objects directly contained in this
         *         container.
         */
        public List<WhereClause> getWhereClauses()
        {
            return whereClauses;
        }

        /**
         * Sets the list of {@link WhereClause} objects directly contained in
         * this container.
         * 
         * @param whereClauses
         *            List of where clause objects.
         */
        void setWhereClauses(List<WhereClause> whereClauses)
        {
            this.whereClauses = whereClauses;
        }

        void addClause(Clause whereClause)
        {
            // Container is extended as a raw type, so T erases to Clause and this method
            // implements the abstract addClause. The cast throws ClassCastException for any clause
            // that is not a WhereClause, such as a ContentClauseItem.
            this.whereClauses.add((WhereClause) whereClause);
        }

        /**
         * Returns a string representation of this object for logging purposes.
         */
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            str.append("("); //$NON-NLS-1$
            str.append("join = ").append(getJoin()); //$NON-NLS-1$
            str.append(", ").append(NEW_LINE).append("    whereClauses = ").append(whereClauses).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            return str.toString();
        }

    }

    /**
     * This class represents a single where clause condition in the WHERE CLAUSE
     * section of a search definition.
     * 
     */
    public static class WhereClauseCondition implements WhereClause
    {
        private Operator operator;
        private String propSymbolicName;
        private String propName;
        private SearchTemplateBase.ObjectType propObjectType;
        private DataType propDataType;
        private boolean propHasChoices;
        private String propChoiceId;
        private boolean propHasMarkings;
        private SearchFieldOption view;
        private String literal;
        private String itemId;
        private SearchClause searchClause;
        /**
         * A new condition counts as valid until setValid(false) is called.
         */
        private boolean valid = true;
        private Operator smartOperator;

        WhereClauseCondition()
        {
        }

        WhereClauseCondition(String operator, String propSymbolicName, String propName, String propObjectType, String propDataType, boolean propHasChoices, String propChoiceId,
                boolean propHasMarkings, String view, String literal)
        {
            // Each non-null string argument must be an exact constant name of its enum, or the
            // constructor throws IllegalArgumentException before the remaining fields are set.
            this.operator = (operator == null ? null : Operator.valueOf(operator));
            this.propSymbolicName = propSymbolicName;
            this.propName = propName;
            this.propObjectType = (propObjectType == null ? null : SearchTemplateBase.ObjectType.valueOf(propObjectType));
            this.propDataType = (propDataType == null ? null : DataType.valueOf(propDataType));
            this.propHasChoices = propHasChoices;
            this.propChoiceId = propChoiceId;
            this.propHasMarkings = propHasMarkings;
            this.view = (view == null ? null : SearchFieldOption.valueOf(view));
            this.literal = literal;
        }

        public boolean isContainer()
        {
            return false;
        }

        /**
         * @return The dialog item ID of the UI component for this clause.
         */
        String getItemId()
        {
            return itemId;
        }

        /**
         * Sets the dialog item ID of the UI component for this clause.
         * 
         * @param itemId
         *            Dialog item ID.
         */
        void setItemId(String itemId)
        {
            this.itemId = itemId;
        }

        /**
         * @return The comparison literal for this clause.
         */
        public String getLiteral()
        {
            return literal;
        }

        /**
         * Sets the comparison literal for this clause.
         * 
         * @param literal
         *            Comparison literal for this clause.
         */
        void setLiteral(String literal)
        {
            this.literal = literal;
        }

        /**
         * @return The comparison operator for this clause.
         */
        public Operator getOperator()
        {
            return operator;
        }

        /**
         * Sets the comparison operator for this clause.
         * 
         * @param operator
         *            An operator.
         */
        void setOperator(String operator)
        {
            this.operator = (operator == null ? null : Operator.valueOf(operator));
        }

        /**
         * @return True if the comparison operator is IS NULL or IS NOT NULL,
         *         false otherwise.
         */
        boolean isOperatorNullOrNotNull()
        {
            // True only for isnull and isnotnull. A condition with no operator reports false.
            return (operator != null && (operator == Operator.isnull || operator == Operator.isnotnull));
        }

        /**
         * @return The data type of the property to which this clause applies.
         */
        public DataType getPropDataType()
        {
            return propDataType;
        }

        /**
         * Sets the data type of the property to which this clause applies.
         * 
         * @param dataType
         *            String representation of a data type.
         */
        void setPropDataType(String dataType)
        {
            this.propDataType = (dataType == null ? null : DataType.valueOf(dataType));
        }

        /**
         * @return Whether the property to which this clause applies has choice
         *         lists.
         */
        boolean isPropHasChoices()
        {
            return propHasChoices;
        }

        /**
         * Sets whether the property to which this clause applies has choice
         * lists.
         * 
         * @param propHasChoices
         *            True if the property has choice lists, false otherwise.
         */
        void setPropHasChoices(boolean propHasChoices)
        {
            this.propHasChoices = propHasChoices;
        }

        /**
         * @return The choice ID of a choice list associated with the property to
         *         which this clause applies, or null if the property does not
         *         have a choice list.
         */
        String getPropChoiceId()
        {
            return propChoiceId;
        }

        /**
         * Sets the choice ID of a choice list associated with the property to
         * which this clause applies, or null if the property does not have a
         * choice list.
         * 
         * @param propChoiceId
         *            Choice list ID, or null.
         */
        void setPropChoiceId(String propChoiceId)
        {
            this.propChoiceId = propChoiceId;
        }

        /**
         * @return True if the property to which this clause applies has
         *         markings.
         */
        boolean isPropHasMarkings()
        {
            return propHasMarkings;
        }

        /**
         * Sets whether the property to which this clause applies has markings.
         * 
         * @param propHasMarkings
         *            True if the property has markings, false otherwise.
         */
        void setPropHasMarkings(boolean propHasMarkings)
        {
            this.propHasMarkings = propHasMarkings;
        }

        /**
         * @return Display name of the propty to which this clause applies.
         */
        String getPropName()
        {
            return propName;
        }

        /**
         * Sets the display name of the propty to which this clause applies.
         * 
         * @param propName
         *            Display name.
         */
        void setPropName(String propName)
        {
            this.propName = propName;
        }

        /**
         * @return The object type of the class to which the property belongs
         *         that this clause applies to (document, folder or custom
         *         object).
         */
        SearchTemplateBase.ObjectType getPropObjectType()
        {
            return propObjectType;
        }

        /**
         * Sets the object type of the class to which the property belongs that
         * this clause applies to (document, folder or custom object).
         * 
         * @param propObjectType
         *            String representation of an object type.
         */
        void setPropObjectType(String propObjectType)
        {
            this.propObjectType = (propObjectType == null ? null : SearchTemplateBase.ObjectType.valueOf(propObjectType));
        }

        /**
         * @return Symbolic name of the property to which this clause applies.
         */
        public String getPropSymbolicName()
        {
            return propSymbolicName;
        }

        /**
         * Sets the symbolic name of the property to which this clause applies.
         * 
         * @param propSymbolicName
         *            Symbolic name.
         */
        void setPropSymbolicName(String propSymbolicName)
        {
            this.propSymbolicName = propSymbolicName;
        }

        /**
         * @return Flag indicating how this clause is to be displayed in the UI:
         *         editable, hidden, readonly or required.
         */
        SearchFieldOption getView()
        {
            return view;
        }

        /**
         * Sets the flag indicating how this clause is to be displayed in the
         * UI.
         * 
         * @param view
         *            String description of how this clause is to be displayed
         *            in the UI: editable, hidden, readonly or required.
         */
        void setView(String view)
        {
            this.view = (view == null ? null : SearchFieldOption.valueOf(view));
        }

        /**
         * @return True if this clause is to be hidden in the UI, false
         *         otherwise.
         */
        boolean isHidden()
        {
            return (view != null && view == SearchFieldOption.hidden);
        }

        /**
         * @return True if this clause is to be shown as read-only in the UI,
         *         false otherwise.
         */
        boolean isReadOnly()
        {
            return (view != null && view == SearchFieldOption.readonly);
        }

        /**
         * @return True if this clause is to be shown as required in the UI,
         *         false otherwise.
         */
        boolean isRequired()
        {
            return (view != null && view == SearchFieldOption.required);
        }

        /**
         * @return The search clause object to which this clause applies.
         */
        SearchClause getSearchClause()
        {
            return searchClause;
        }

        /**
         * Sets the search clause object to which this clause applies.
         * 
         * @param searchClause
         *            Search clause object.
         */
        void setSearchClause(SearchClause searchClause)
        {
            this.searchClause = searchClause;
        }

        /**
         * @return True if this clause is valid, false otherwise.
         */
        boolean isValid()
        {
            return valid;
        }

        /**
         * Sets the flag indicating whether or not this clause is valid.
         * 
         * @param valid
         *            True if this clause is valid, false otherwise.
         */
        void setValid(boolean valid)
        {
            this.valid = valid;
        }

        public Operator getSmartOperator()
        {
            return this.smartOperator;
        }

        void setSmartOperator(String smartOperator)
        {
            // Parsed with Operator.valueOf like the main operator, with null meaning no smart
            // operator.
            this.smartOperator = (smartOperator == null ? null : Operator.valueOf(smartOperator));
        }

        /**
         * Returns a string representation of this object for logging purposes.
         */
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            str.append("("); //$NON-NLS-1$
            str.append("operator = ").append(operator); //$NON-NLS-1$ 
            str.append(", propSymbolicName = ").append(propSymbolicName); //$NON-NLS-1$ 
            str.append(", propName = ").append(propName); //$NON-NLS-1$ 
            str.append(", propObjectType = ").append(propObjectType); //$NON-NLS-1$ 
            str.append(", propDataType = ").append(propDataType); //$NON-NLS-1$
            str.append(", propHasChoices = ").append(propHasChoices); //$NON-NLS-1$ 
            str.append(", propChoiceId = ").append(propChoiceId); //$NON-NLS-1$ 
            str.append(", propHasMarkings = ").append(propHasMarkings); //$NON-NLS-1$ 
            str.append(", view = ").append(view); //$NON-NLS-1$ 
            str.append(", literal = ").append(literal); //$NON-NLS-1$ 
            str.append(", itemId = ").append(itemId); //$NON-NLS-1$ 
            // searchClause and smartOperator are not printed. SearchClause.toString prints its
            // where tree down to each condition, so appending the back-reference here would
            // recurse until the stack overflows.
            str.append(", valid = ").append(valid).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            return str.toString();
        }
    }

    /**
     * This class hold the content criteria in the search definition,
     * represented by the CONTENT CRITERIA section of the search definition.
     * 
     */
    public static class ContentCriteria
    {
        private String dialect;
        private JoinType join;
        private boolean showContentSummary;
        private boolean showRank;
        private ContentClause contentClause;
        private SearchClause searchClause;
        private boolean cascade;

        ContentCriteria()
        {
        }

        ContentCriteria(String dialect, String join, boolean showContentSummary, boolean showRank, boolean cascade)
        {
            this.dialect = dialect;
            this.join = (join == null ? null : JoinType.valueOf(join));
            this.showContentSummary = showContentSummary;
            this.showRank = showRank;
            this.cascade = cascade;
        }

        /**
         * @return The content engine that will be used for full text search
         *         (Verity or CBR).
         */
        String getDialect()
        {
            return dialect;
        }

        /**
         * Sets the content engine that will be used for full text search
         * (Verity or CBR).
         * 
         * @param dialect
         *            Content engine.
         */
        void setDialect(String dialect)
        {
            this.dialect = dialect;
        }

        /**
         * @return The join type for a text search with conditions.
         */
        public JoinType getJoin()
        {
            return join;
        }

        /**
         * Sets the join type for a text search with conditions.
         * 
         * @param join
         *            Join type.
         */
        void setJoin(String join)
        {
            this.join = (join == null ? null : JoinType.valueOf(join));
        }

        /**
         * @return True if the &quot;show content summary&quot; check box is set
         *         in the UI, false otherwise.
         */
        public boolean isShowContentSummary()
        {
            return showContentSummary;
        }

        /**
         * Sets the flag indicating whether or not the &quot;show content
         * summary&quot; check box is set in the UI.
         * 
         * @param showContentSummary
         *            True if the &quot;show content summary&quot; check box is
         *            set in the UI, false otherwise.
         */
        void setShowContentSummary(boolean showContentSummary)
        {
            this.showContentSummary = showContentSummary;
        }

        /**
         * Sets the flag indicating whether or not the &quot;show content
         * summary&quot; check box is set in the UI.
         * 
         * @param showContentSummary
         *            True if the &quot;show content summary&quot; check box is
         *            set in the UI, false otherwise (string representation).
         */
        void setShowContentSummary(String showContentSummary)
        {
            // Only "true", in any capitalisation, gives true. Null or any other text gives false.
            this.showContentSummary = Boolean.valueOf(showContentSummary);
        }

        /**
         * @return True if the &quot;show rank&quot; check box is set in the UI,
         *         false otherwise.
         */
        public boolean isShowRank()
        {
            return showRank;
        }

        /**
         * Sets the flag indicating whether or not the &quot;show rank&quot;
         * check box is set in the UI.
         * 
         * @param showRank
         *            True if the &quot;show rank&quot; check box is set in the
         *            UI, false otherwise.
         */
        void setShowRank(boolean showRank)
        {
            this.showRank = showRank;
        }

        /**
         * Sets the flag indicating whether or not the &quot;show rank&quot;
         * check box is set in the UI.
         * 
         * @param showRank
         *            True if the &quot;show rank&quot; check box is set in the
         *            UI, false otherwise (string representation).
         */
        void setShowRank(String showRank)
        {
            // Only "true", in any capitalisation, gives true. Null or any other text gives false.
            this.showRank = Boolean.valueOf(showRank);
        }

        /**
         * @return The content clause object for this content criteria.
         */
        public ContentClause getContentClause()
        {
            return contentClause;
        }

        /**
         * Sets the content clause object for this content criteria.
         * 
         * @param contentClause
         *            Content clause object.
         */
        void setContentClause(ContentClause contentClause)
        {
            this.contentClause = contentClause;
        }

        /**
         * @return The search clause object to which this content criteria
         *         applies.
         */
        SearchClause getSearchClause()
        {
            return searchClause;
        }

        /**
         * Sets the search clause object to which this content criteria applies.
         * 
         * @param searchClause
         *            Search clause object.
         */
        void setSearchClause(SearchClause searchClause)
        {
            this.searchClause = searchClause;
        }

        /**
         * @return True if the &quot;cascade&quot; check box is set in the UI, false
         *         otherwise.
         */
        public boolean isCascade()
        {
            return cascade;
        }

        /**
         * Sets the flag indicating whether or not the &quot;cascade&quot;
         * check box is set in the UI.
         * 
         * @param cascade
         *            True if the &quot;cascade&quot; check box is set in the UI,
         *            false otherwise.
         */
        void setCascade(boolean cascade)
        {
            this.cascade = cascade;
        }

        /**
         * Returns a string representation of this object for logging purposes.
         */
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            str.append("("); //$NON-NLS-1$
            str.append("dialect = ").append(dialect); //$NON-NLS-1$ 
            str.append(", join = ").append(join); //$NON-NLS-1$ 
            str.append(", showContentSummary = ").append(showContentSummary); //$NON-NLS-1$ 
            str.append(", showRank = ").append(showRank); //$NON-NLS-1$ 
            str.append(", contentClause = ").append(contentClause); //$NON-NLS-1$
            str.append(", cascade = ").append(cascade).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            return str.toString();
        }
    }

    /**
     * This class represents a container of content search items in the content
     * clause section of the search definition.
     * 
     */
    public static class ContentClauseContainer extends Container implements ContentClause
    {
        private List<CMISSearchDefinition.ContentClause> contentClauses = new ArrayList<CMISSearchDefinition.ContentClause>();

        ContentClauseContainer()
        {
        }

        ContentClauseContainer(Operator join)
        {
            super(join);
        }

        public boolean isContainer()
        {
            return true;
        }

        /**
         * @return List of {@link ContentClause} objects directly contained in
         *         this container.
         */
        public List<ContentClause> getContentClauses()
        {
            return contentClauses;
        }

        /**
         * Sets the list of {@link ContentClause} objects directly contained in
         * this container.
         * 
         * @param contentClauses
         *            List of content clause objects.
         */
        void setContentClauses(List<ContentClause> contentClauses)
        {
            this.contentClauses = contentClauses;
        }

        /**
         * Adds a {@link ContentClause} to the list of content clause objects
         * contained in this container.
         * 
         * @param contentClause
         *            Content clause object.
         */
        void addClause(Clause contentClause)
        {
            // Same raw-type override as in WhereClauseContainer. Passing a WhereClause that is not
            // also a ContentClause throws ClassCastException.
            this.contentClauses.add((ContentClause) contentClause);
        }

        /**
         * Returns a string representation of this object for logging purposes.
         */
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            str.append("("); //$NON-NLS-1$
            str.append("join = ").append(getJoin()); //$NON-NLS-1$
            str.append(", ").append(NEW_LINE).append("    contentClauses = ").append(contentClauses).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            return str.toString();
        }
    }

    /**
     * This class represents an item in the content clause section of a search
     * definition.
     * 
     */
    public static class ContentClauseItem implements ContentClause
    {
        private GroupAction groupAction;
        private SearchModifier searchModifier;
        /**
         * Stays 0 when the range is never set.
         */
        private int searchModifierRange;
        private RequiredState requiredState;
        private String userText;
        private List<ContentTerm> contentTerms = new ArrayList<ContentTerm>();
        private String itemId;
        private SearchFieldOption view;
        private SearchClause searchClause;

        ContentClauseItem()
        {
        }

        /**
         * The search clause is left null, so isCascade cannot be called until setSearchClause has
         * run.
         */
        ContentClauseItem(String groupAction, String userText, String view)
        {
            this.groupAction = (groupAction == null ? null : GroupAction.valueOf(groupAction));
            this.userText = userText;
            this.view = (view == null ? null : SearchFieldOption.valueOf(view));
        }

        public boolean isContainer()
        {
            return false;
        }

        /**
         * @return The dialog item Id for this clause.
         */
        String getItemId()
        {
            return itemId;
        }

        /**
         * Sets the dialog item Id for this clause.
         * 
         * @param itemId
         *            Dialog item Id.
         */
        void setItemId(String itemId)
        {
            this.itemId = itemId;
        }

        /**
         * @return The group action operator for this clause.
         */
        public GroupAction getGroupAction()
        {
            return groupAction;
        }

        /**
         * Sets the group action operator for this clause.
         * 
         * @param groupAction
         *            Group action operator.
         */
        void setGroupAction(String groupAction)
        {
            this.groupAction = (groupAction == null ? null : GroupAction.valueOf(groupAction));
        }

        /**
         * @return True if the group action is ALL, false otherwise.
         */
        boolean isGroupActionAll()
        {
            return (groupAction != null && groupAction == GroupAction.all);
        }

        /**
         * @return True if the group action is ANY, false otherwise.
         */
        boolean isGroupActionAny()
        {
            return (groupAction != null && groupAction == GroupAction.any);
        }

        /**
         * @return True if the group action is VQL, false otherwise.
         */
        boolean isGroupActionVql()
        {
            return (groupAction != null && groupAction == GroupAction.vql);
        }

        /**
         * @return True if the group action is NEAR, false otherwise.
         */
        boolean isGroupActionNear()
        {
            return (groupAction != null && groupAction == GroupAction.near);
        }

        /**
         * @return The search modifier for this clause.
         */
        SearchModifier getSearchModifier()
        {
            return searchModifier;
        }

        /**
         * Sets the search modifier for this clause.
         * 
         * @param searchModifier
         *            Search modifier.
         */
        void setSearchModifier(String searchModifier)
        {
            this.searchModifier = (searchModifier == null ? null : SearchModifier.valueOf(searchModifier));
        }

        /**
         * @return True if the search modifier is PROXIMITY, false otherwise.
         */
        boolean isSearchModifierProximity()
        {
            return (searchModifier != null && searchModifier.equals(SearchModifier.proximity));
        }

        /**
         * @return The value of the search modifier range.
         */
        int getSearchModifierRange()
        {
            return searchModifierRange;
        }

        /**
         * Sets the value of the search modifier range.
         * 
         * @param searchModifierRange
         *            Search modifier range value.
         */
        void setSearchModifierRange(int searchModifierRange)
        {
            this.searchModifierRange = searchModifierRange;
        }

        /**
         * @return The required state for this clause.
         */
        RequiredState getRequiredState()
        {
            return requiredState;
        }

        /**
         * Sets the requires state for this clause.
         * 
         * @param requiredState
         *            Required state.
         */
        void setRequiredState(String requiredState)
        {
            this.requiredState = (requiredState == null ? null : RequiredState.valueOf(requiredState));
        }

        /**
         * @return True if the required state is PROHIBITED, false otherwise.
         */
        boolean isRequiredStateProhibited()
        {
            return (requiredState != null && requiredState.equals(RequiredState.prohibited));
        }

        /**
         * @return List of {@link ContentTerm} objects contained in this clause.
         */
        public List<ContentTerm> getContentTerms()
        {
            return contentTerms;
        }

        /**
         * Sets the list of {@link ContentTerm} objects contained in this
         * clause.
         * 
         * @param contentTerms
         *            Content terms list.
         */
        void setContentTerms(List<ContentTerm> contentTerms)
        {
            this.contentTerms = contentTerms;
        }

        /**
         * Adds a {@link ContentTerm} to the list of content terms contained in
         * this clause.
         * 
         * @param contentTerm
         *            Content term object.
         */
        void addContentTerm(ContentTerm contentTerm)
        {
            this.contentTerms.add(contentTerm);
        }

        /**
         * @return The actual user-typed text in the text box for this clause.
         */
        String getUserText()
        {
            return userText;
        }

        /**
         * Sets the actual user-typed text in the text box for this clause.
         * 
         * @param userText
         *            User-typed text.
         */
        void setUserText(String userText)
        {
            this.userText = userText;
        }

        /**
         * @return True if the content criteria &quot;cascade&quot; check box is
         *         set for this clause, false otherwise.
         */
        boolean isCascade()
        {
            // Requires this item to have a search clause whose content criteria is set. Calling it
            // before setSearchClause, or on a clause without content criteria, throws
            // NullPointerException. The flag lives on ContentCriteria, so every item under one
            // clause reports the same value.
            return this.searchClause.getContentCriteria().isCascade();
        }

        /**
         * @return Flag indicating whether this clause should be shown, hidden
         *         or read-only in the UI.
         */
        SearchFieldOption getView()
        {
            return view;
        }

        /**
         * Sets the flag indicating whether this clause should be shown, hidden
         * or read-only in the UI.
         * 
         * @param view
         *            Flag indicating whether this clause should be shown,
         *            hidden or read-only in the UI (string representation).
         */
        void setView(String view)
        {
            this.view = (view == null ? null : SearchFieldOption.valueOf(view));
        }

        /**
         * @return True if this clause should be hidden in the UI, false
         *         otherwise.
         */
        boolean isHidden()
        {
            return (view != null && view == SearchFieldOption.hidden);
        }

        /**
         * @return True if this clause should be read-only in the UI, false
         *         otherwise.
         */
        boolean isReadOnly()
        {
            return (view != null && view == SearchFieldOption.readonly);
        }

        /**
         * @return True if this clause should be required in the UI, false
         *         otherwise.
         */
        boolean isRequired()
        {
            return (view != null && view == SearchFieldOption.required);
        }

        /**
         * @return The search clause object to which this content clause item
         *         applies.
         */
        SearchClause getSearchClause()
        {
            return searchClause;
        }

        /**
         * Sets the search clause object to which this content clause item
         * applies.
         * 
         * @param searchClause
         *            Search clause object.
         */
        void setSearchClause(SearchClause searchClause)
        {
            this.searchClause = searchClause;
        }

        /**
         * Returns a string representation of this object for logging purposes.
         */
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            str.append("("); //$NON-NLS-1$
            str.append("groupAction = ").append(groupAction); //$NON-NLS-1$ 
            str.append(", searchModifier = ").append(searchModifier); //$NON-NLS-1$ 
            str.append(", searchModifierRange = ").append(searchModifierRange); //$NON-NLS-1$ 
            str.append(", requiredState = ").append(requiredState); //$NON-NLS-1$ 
            str.append(", userText = ").append(userText); //$NON-NLS-1$ 
            str.append(", contentTerms = ").append(contentTerms); //$NON-NLS-1$ 
            str.append(", itemId = ").append(itemId); //$NON-NLS-1$
            // searchClause is not printed, for the same reason as in WhereClauseCondition: the
            // clause prints its content tree, which leads back here.
            str.append(", view = ").append(view).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            return str.toString();
        }
    }

    /**
     * This class represents a term in the content clause item section of a
     * search definition.
     * 
     */
    public static class ContentTerm
    {
        private String value;
        private VeritySearchOperator wordVariation;
        private boolean caseSensitive;
        private boolean prohibited;
        private boolean phrase;

        ContentTerm()
        {
        }

        ContentTerm(String value, String wordVariation, boolean caseSensitive, boolean prohibited, boolean phrase)
        {
            // The constructor goes through the setters, so wordVariation is parsed exactly as in
            // setWordVariation. A name that is not a VeritySearchOperator constant throws
            // IllegalArgumentException.
            setValue(value);
            setWordVariation(wordVariation);
            setCaseSensitive(caseSensitive);
            setProhibited(prohibited);
            setPhrase(phrase);
        }

        /**
         * @return Term text value.
         */
        public String getValue()
        {
            return value;
        }

        /**
         * Sets the term text value.
         * 
         * @param value
         *            Term text value.
         */
        void setValue(String value)
        {
            this.value = value;
        }

        /**
         * @return Term word variation.
         */
        public VeritySearchOperator getWordVariation()
        {
            return wordVariation;
        }

        /**
         * Sets the term word variation.
         * 
         * @param wordVariation
         *            Word variation.
         */
        void setWordVariation(String wordVariation)
        {
            this.wordVariation = (wordVariation == null ? null : VeritySearchOperator.valueOf(wordVariation));
        }

        /**
         * @return True if the case sensitive check box is set for this term.
         */
        public boolean isCaseSensitive()
        {
            return caseSensitive;
        }

        /**
         * Sets the flag indicating whether or not the case sensitive check box
         * is set for this term.
         * 
         * @param caseSensitive
         *            True if the case sensitive check box is set for this term,
         *            false otherwise.
         */
        void setCaseSensitive(boolean caseSensitive)
        {
            this.caseSensitive = caseSensitive;
        }

        /**
         * @return True if the prohibited check box is set for this term, false
         *         otherwise.
         */
        public boolean isProhibited()
        {
            return prohibited;
        }

        /**
         * Sets the flag indicating whether or not the prohibited check box is
         * set for this term.
         * 
         * @param prohibit
         *            True if the prohibited check box is set for this term,
         *            false otherwise.
         */
        void setProhibited(boolean prohibit)
        {
            this.prohibited = prohibit;
        }

        /**
         * @return True if the phrase check box is set for this term, false
         *         otherwise.
         */
        public boolean isPhrase()
        {
            return phrase;
        }

        /**
         * Sets the flag indicating whether or not the phrase check box is set
         * for this term.
         * 
         * @param phrase
         *            True if the phrase check box is set for this term, false
         *            otherwise.
         */
        void setPhrase(boolean phrase)
        {
            this.phrase = phrase;
        }

        /**
         * Returns a string representation of this object for logging purposes.
         */
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            str.append("("); //$NON-NLS-1$
            str.append("value = ").append(value); //$NON-NLS-1$ 
            str.append(", wordVariation = ").append(wordVariation); //$NON-NLS-1$ 
            str.append(", caseSensitive = ").append(caseSensitive); //$NON-NLS-1$ 
            str.append(", prohibit = ").append(prohibited); //$NON-NLS-1$ 
            str.append(", phrase = ").append(phrase).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            return str.toString();
        }
    }

    /**
     * This class describes a Verity clause &quot;in zone&quot; search condition
     * in a content search.
     * 
     */
    public static class VerityClauseInItem extends ContentClauseItem
    {
        private String zone;

        VerityClauseInItem()
        {
        }

        /**
         * Only the zone is set. Inherited item fields such as groupAction, userText and view stay
         * null until their setters run.
         */
        VerityClauseInItem(String zone)
        {
            this.zone = zone;
        }

        /**
         * @return The name of the Verity zone to be searched in this clause.
         */
        public String getZone()
        {
            return zone;
        }

        /**
         * Sets the name of the Verity zone to be searched in this clause.
         * 
         * @param zone
         *            Name of the Verity zone.
         */
        void setZone(String zone)
        {
            this.zone = zone;
        }

        /**
         * Returns a string representation of this object for logging purposes.
         */
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            str.append("("); //$NON-NLS-1$
            // Prints only the zone. Inherited item fields such as userText and groupAction do not
            // appear in the output.
            str.append("zone = ").append(zone).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            return str.toString();
        }
    }

    /**
     * This class describes a Verity clause &quot;VQL&quot; search condition in a
     * content search.
     * 
     */
    public static class VerityClauseVQLItem extends ContentClauseItem
    {
        private String vql;

        VerityClauseVQLItem()
        {
        }

        /**
         * Only the VQL text is set. Inherited item fields stay null until their setters run.
         */
        VerityClauseVQLItem(String vql)
        {
            this.vql = vql;
        }

        /**
         * @return The actual VQL text for this clause.
         */
        public String getVql()
        {
            return vql;
        }

        /**
         * Sets the actual VQL text for this clause.
         * 
         * @param vql
         *            VQL text.
         */
        void setVql(String vql)
        {
            this.vql = vql;
        }

        /**
         * Returns a string representation of this object for logging purposes.
         */
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            str.append("("); //$NON-NLS-1$
            // Prints only the VQL text, not the inherited item fields.
            str.append("vql = ").append(vql).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            return str.toString();
        }
    }

    /**
     * This class represents a secondary class to be queried in the search
     * definition.
     * 
     */
    public static class Subclass
    {
        private String symbolicName;
        private String displayName;
        private SearchTemplateBase.ObjectType objectType;
        private SearchFieldOption view;
        private String itemId;
        private boolean searchSubclasses;

        Subclass()
        {
        }

        Subclass(String symbolicName, String displayName, String objectType, String view)
        {
            this.symbolicName = symbolicName;
            this.displayName = displayName;
            this.objectType = (objectType == null ? null : SearchTemplateBase.ObjectType.valueOf(objectType));
            this.view = (view == null ? null : SearchFieldOption.valueOf(view));
        }

        /**
         * @return The dialog item ID for this subclass.
         */
        String getItemId()
        {
            return itemId;
        }

        /**
         * Sets the dialog item ID for this subclass.
         * 
         * @param itemId
         *            Dialog item ID.
         */
        void setItemId(String itemId)
        {
            this.itemId = itemId;
        }

        /**
         * @return The display name for this subclass.
         */
        String getDisplayName()
        {
            return displayName;
        }

        /**
         * Sets the display name for this subclass.
         * 
         * @param displayName
         *            Display name.
         */
        void setDisplayName(String displayName)
        {
            this.displayName = displayName;
        }

        /**
         * @return The object type for this subclass (document, folder or custom
         *         object).
         */
        SearchTemplateBase.ObjectType getObjectType()
        {
            return objectType;
        }

        /**
         * Sets the object type for this subclass (document, folder or custom
         * object).
         * 
         * @param objectType
         *            The object type.
         */
        void setObjectType(String objectType)
        {
            this.objectType = (objectType == null ? null : SearchTemplateBase.ObjectType.valueOf(objectType));
        }

        /**
         * @return The symbolic name for this subclass.
         */
        public String getSymbolicName()
        {
            return symbolicName;
        }

        /**
         * Sets the symbolic name for this subclass.
         * 
         * @param symbolicName
         *            Symbolic name.
         */
        void setSymbolicName(String symbolicName)
        {
            this.symbolicName = symbolicName;
        }

        /**
         * @return Flag indicating how this subclass is to be shown, hidden or
         *         read-only in the UI.
         */
        SearchFieldOption getView()
        {
            return view;
        }

        /**
         * Sets the flag indicating how this subclass is to be shown, hidden or
         * read-only in the UI.
         * 
         * @param view
         *            String representation of a flag indicating how this
         *            subclass is to be shown, hidden or read-only in the UI.
         */
        void setView(String view)
        {
            this.view = (view == null ? null : SearchFieldOption.valueOf(view));
        }

        /**
         * @return True if this subclass is to be hidden in the UI, false
         *         otherwise.
         */
        boolean isHidden()
        {
            return (view != null && view.equals(SearchFieldOption.hidden));
        }

        /**
         * @return True if this subclass is to be shown as read-only in the UI,
         *         false otherwise.
         */
        boolean isReadOnly()
        {
            return (view != null && view.equals(SearchFieldOption.readonly));
        }

        /**
         * @return True if subclasses of this subclass are to be searched, false
         *         otherwise.
         */
        boolean isSearchSubclasses()
        {
            return searchSubclasses;
        }

        /**
         * Sets the flag indicating whether or not subclasses of this subclass
         * are to be searched.
         * 
         * @param searchSubclasses
         *            True if subclasses of this subclass are to be searched,
         *            false otherwise.
         */
        void setSearchSubclasses(boolean searchSubclasses)
        {
            this.searchSubclasses = searchSubclasses;
        }

        /**
         * Returns a string representation of this object for logging purposes.
         */
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            str.append("("); //$NON-NLS-1$
            str.append("symbolicName = ").append(symbolicName); //$NON-NLS-1$ 
            str.append(", displayName = ").append(displayName); //$NON-NLS-1$ 
            str.append(", objectType = ").append(objectType); //$NON-NLS-1$ 
            str.append(", view = ").append(view); //$NON-NLS-1$ 
            str.append(", itemId = ").append(itemId); //$NON-NLS-1$ 
            str.append(", searchSubclasses = ").append(searchSubclasses).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            return str.toString();
        }
    }

    // Marker interfaces
    public static interface WhereClause extends CMISSearchDefinition.Clause
    {
    }

    public static interface ContentClause extends CMISSearchDefinition.Clause
    {
    }

    /**
     * isContainer separates nodes that hold child clauses, such as WhereClauseContainer and
     * ContentClauseContainer, from leaf clauses. Code that walks a tree checks it before casting a
     * node.
     */
    static abstract interface Clause
    {
        public abstract boolean isContainer();
    }
}
