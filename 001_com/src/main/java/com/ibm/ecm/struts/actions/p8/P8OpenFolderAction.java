/*
 * Lists the contents of one folder in a P8 object store and returns them as JSON. executeAction
 * reads the request and builds a SQL query for subfolders. Unless only folders are wanted, it also
 * builds a second query for documents or stored searches. Both queries run through a
 * P8SearchIterator and a ForwardPager, and the first page goes into a P8SearchResultsMediator.
 * When more rows remain, the query state is saved on the mediator as continuation data for the
 * next page. Teamspace column settings and the repository configuration decide the requested
 * properties, display columns and sort order.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.util.Id;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8CeSearchUtilProxy;
import com.ibm.ecm.search.p8.P8Query;
import com.ibm.ecm.search.p8.P8SearchContinuationData;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.p8.P8TeamspaceService;
import com.ibm.ecm.util.ForwardPager;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SearchIterator;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Provides the ability to open a folder.
 */
public class P8OpenFolderAction extends P8BaseAction {

   /**
    * Folder property names accepted as sort keys. getOrderByField replaces any other folder key
    * with the name sort.
    */
   private static Set<String> sortableFolderProperties;
   static {
      sortableFolderProperties = new HashSet<String>();
      sortableFolderProperties.add("FolderName");
      sortableFolderProperties.add("Id");
      sortableFolderProperties.add("LastModifier");
      sortableFolderProperties.add("DateLastModified");
      sortableFolderProperties.add("ContainerType");
   }

   /**
    * Turns the client's sort key into an ORDER BY term. A null or rejected key becomes "!Name",
    * which maps to the name property from P8Util; "!MimeTypeIcon" maps to ContainerType for
    * folders and MimeType for documents. With prependAlias, the key takes alias s for a social
    * summary property or t otherwise, matching the joined FROM clause. Example: key "Creator",
    * documents, descending, prependAlias, not a summary property, gives "t.[Creator] DESC".
    */
   private String getOrderByField(HttpServletRequest request, String sortKey, boolean forFolders, boolean descending, boolean prependAlias) {
      //verify the sort key from the client
      //convert the special keys to backend field names
      //add the alias and property name for social collaboration properties
      String result;
      // Folder keys must be in the fixed set, and document keys must pass isSortKeyName, so only
      // letters, digits and underscores reach the SQL text.
      if (sortKey == null || (forFolders && !sortableFolderProperties.contains(sortKey)) || (!forFolders && !isSortKeyName(sortKey))) {
         sortKey = "!Name";
      }
      if (sortKey.equals("!MimeTypeIcon")) {
         sortKey = (forFolders ? "ContainerType" : "MimeType");
      } else if (sortKey.equals("!Name")) {
         sortKey = P8Util.getNameProperty(request, forFolders);
      }
      if (prependAlias) {
         sortKey = (P8SocialCollaborationProxy.isSocialSummaryProperty(sortKey) ? 's' : 't') + ".[" + sortKey + "]";
      }
      result = sortKey + (descending ? " DESC" : "");
      return result;
   }

   /**
    * Accepts "!MimeTypeIcon", "!Name", or a non-empty string made only of letters, digits and
    * underscores. For example "Date_Created" passes, while "" and "x'y" fail. Also used to drop
    * unusable names when the aliased document select list is built.
    */
   private boolean isSortKeyName(String sortKey) {
      if (sortKey.equals("!MimeTypeIcon") || sortKey.equals("!Name")) {
         return true;
      }
      if (sortKey.isEmpty()) {
         return false;
      }
      for (int i = 0; i < sortKey.length(); i++) {
         char c = sortKey.charAt(i);
         if (!Character.isLetterOrDigit(c) && c != '_') {
            return false;
         }
      }
      return true;
   }
   
   /**
    * Splits a comma list, trims each entry and adds it to the collection. A null list or null
    * collection does nothing. A Set collapses repeated names; a List keeps them, and the List must
    * accept additions.
    */
   private void appendAdditionalProperties(String commaList, Collection<String> properties) {
      if (commaList != null && properties != null) {
         String[] additionalProperties = commaList.split(",");
         for (String property : additionalProperties) {
            properties.add(property.trim());
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
      final String methodName = "executeAction"; //$NON-NLS-1$
      Logger.logEntry(this, methodName, request);
      // Initialize data 'builder'
      P8SearchContinuationData queryData = new P8SearchContinuationData();
      // The cast relies on createMediator below having built a P8SearchResultsMediator for this
      // request.
      P8SearchResultsMediator mediator = (P8SearchResultsMediator) getMediator(request);
      P8Connection connection = getConnection(request);
      getConfigInfo(request);

      // Initialize mediator properties.
      String filterType = request.getParameter("filter_type");
      // "folderSearch" limits the result to folders and adds PathName. "searchAndFolderSearch"
      // lists stored searches along with subfolders.
      boolean isFolderSearch = filterType!=null&&filterType.equalsIgnoreCase("folderSearch");
      boolean isSearchAndFolderSearch = filterType!=null&&filterType.equalsIgnoreCase("searchAndFolderSearch");
      queryData.returnOnlyFolders = isFolderSearch;

      String serverName = request.getParameter("repositoryId");
      String folderId = request.getParameter("docid");
      String orderBy = request.getParameter("order_by");
      // "{NAME}" is the name filter placeholder; clearing it lets getOrderByField fall back to the
      // name property sort.
      if (orderBy != null && orderBy.equals("{NAME}")) {
         orderBy = null;
      }
      String descendingOrderParam = request.getParameter("order_descending");
      // Only the exact text "true" turns on descending order; a missing or differently cased value
      // sorts ascending.
      queryData.descending = StringUtils.equals(descendingOrderParam, "true");
      String workspaceId = request.getParameter("workspaceId");
      String fileTypeFilter = request.getParameter("fileTypeFilter");
      if (fileTypeFilter != null) {
         queryData.fileTypeFilter = fileTypeFilter;
      }

      Logger.logDebug(this, methodName, request, "folderID: " + folderId);
      
      // Retrieve the filter criteria map if provided
      JSONObject jsonFilterCriteria = null;
      String criterias = request.getParameter("criterias");
      // Parsing happens before the try block, so unparsable or non-object criteria are not turned
      // into a mediator error here. getFilterConditions expects "type" and a "conditions" array.
      if (criterias != null) {
        jsonFilterCriteria = (JSONObject)JSON.parse(criterias);
      }

      mediator.setServerName(serverName);
      mediator.setPageSize(pageSize);
      // Later filled with the names from the folderProperties and documentProperties parameters.
      Set<String> additionalProperties = new HashSet<String>();
      if (isFolderSearch) {
         additionalProperties.add("PathName");
      }
      mediator.setAdditionalProperties(additionalProperties);

      // Initialize query SQL.
      try {
         mediator.setSortIndex(3);
         // The object store comes from docid, and its id is kept in queryData so a continuation
         // request can find the same store.
         ObjectStore objectStore = P8Util.getObjectStore(request, connection, folderId);
         queryData.objectStoreId = objectStore.get_Id().toString();
         String realFolderId = P8Util.getObjectIdentity(folderId);
         // The "/" path and a missing search add-on both reduce the request to folders only, which
         // skips the whole document query below.
         if (realFolderId.equals("/") || (isSearchAndFolderSearch && !connection.isSearchAddOnInstalled())) {
            queryData.returnOnlyFolders = true;
         }
         String[] teamspaceProps = null;
         // check for magazine/details columns for teamspace
         if (workspaceId != null && workspaceId.length() > 0) {
            P8TeamspaceService teamspaceService = new P8TeamspaceService(connection.getCEConnection(), connection.getDomain(), connection.getObjectStore(), connection, request);
            Logger.logDebug(this, methodName, request, "retrieving teamspace");
            Teamspace teamspace = teamspaceService.retrieveTeamspace(workspaceId, "columns", "instance", false);
            SearchTemplateBase.ResultsDisplay colProps = teamspace.getColumnProperties();
            if (colProps != null) {
               String[] props = colProps.getColumns();
               teamspaceProps = props;
               if (props != null && props.length > 0) {
                  mediator.setDisplayColumns(props);
               }
               String sortBy = colProps.getSortByProperty();
               if (sortBy != null && sortBy.length() > 0) {
                  orderBy = sortBy;
                  // The teamspace stores ascending, so descending is its negation.
                  queryData.descending = !colProps.getSortAscending();
               }
               String[] magazineProps = colProps.getMagazineColumns();
               if (magazineProps != null && magazineProps.length > 0) {
                  mediator.setMagazineDisplayColumns(magazineProps);
               }
            }
         }

         // Arrays.asList gives a fixed-size list. getEntryTemplateProperties and
         // getBrowseProperties copy it into an ArrayList before adding, which is what lets
         // appendAdditionalProperties extend folderProps below.
         List<String> folderProps = Arrays.asList(new String[] { P8Util.getNameProperty(request, true),
               "LockOwner", "LockToken", "LockTimeout", "DateLastModified", "LastModifier", "Creator", "DateCreated", "Id", "FolderName",
               "ClassDescription", "PathName"
         });

         ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
         // Get the repo configuration from the request repoId parameter
         RepositoryConfig repositoryConfig = configInterface.getRepositoryConfig(request);
         if (repositoryConfig != null) {
            if (repositoryConfig.isEntryTemplatesEnabled()) {
               folderProps = getEntryTemplateProperties(folderProps);
            }
            // Merges the default columns with the magazine columns, keeping first-seen order and
            // skipping magazine names already present. The merged names then go to
            // getBrowseProperties, checked against the Folder class.
            String[] defaultColumns = repositoryConfig.getFolderDefaultColumns();
            ArrayList<String> array = new ArrayList<String>();
            for (int i=0; i<defaultColumns.length; i++)
               array.add(defaultColumns[i]);
            for (String propId : repositoryConfig.getFolderMagazineDefaultColumns()) {
               if (!array.contains(propId))
                  array.add(propId);
            }
            String[] columns = new String[array.size()];
            Iterator<String> it = array.iterator();
            for (int i=0; it.hasNext(); i++)
               columns[i] = it.next();
            folderProps = getBrowseProperties(request, folderProps, columns, connection, objectStore, new String[] {"Folder"});
            
            String additionalFolderProperties = request.getParameter("folderProperties");
            appendAdditionalProperties(additionalFolderProperties, folderProps);
            // The same extra names go both to the SQL property list and to the mediator's property
            // set.
            appendAdditionalProperties(additionalFolderProperties, additionalProperties);
         }
         P8Query dq = new P8Query();
         dq.setFromClause("Folder"); //$NON-NLS-1$
         dq.setRequestedProperties(folderProps);

         // the folders are in either the root folder or in the given folder
         String folderWhereClause = "Parent = Object('" + realFolderId.replace("'", "''") + "') AND IsHiddenContainer = false"; //$NON-NLS-1$ //$NON-NLS-2$
         
         // append filter criteria if it exists
         if (jsonFilterCriteria != null) {
           // The name filter uses the configured folder name property, or P8Util's folder name
           // property when there is no repository configuration.
           folderWhereClause += " AND " + getFilterConditions(jsonFilterCriteria, repositoryConfig != null ? repositoryConfig.getFolderNameProperty() : P8Util.getNameProperty(request, true));
         }
         dq.setWhereClause(folderWhereClause);
         // The folder query reads a single table, so its sort term never gets an alias.
         String sortProperty = getOrderByField(request, orderBy, true, queryData.descending, false);
         dq.setOrderByClause(sortProperty);
         // The generated SQL is kept in queryData, which P8SearchIterator receives below.
         queryData.folderSQL = dq.generateSQL();

         if (!queryData.returnOnlyFolders) {

            // A social summary column among the default or magazine columns means the document
            // query must join the summary table. The loops stop at the first match.
            boolean hasSummaryTableFields = false;
            if (repositoryConfig != null) {
               // social collaboration, check to see if summary property was selected
               for (String propId : repositoryConfig.getFolderDefaultColumns()) {
                  if (P8SocialCollaborationProxy.isSocialSummaryProperty(propId)) {
                     hasSummaryTableFields = true;
                     break;
                  }
               }
               if (!hasSummaryTableFields) {
                  for (String propId : repositoryConfig.getFolderMagazineDefaultColumns()) {
                     if (P8SocialCollaborationProxy.isSocialSummaryProperty(propId)) {
                        hasSummaryTableFields = true;
                        break;
                     }
                  }
               }
            }
            // The documents in the folder can be stored searches or documents
            List<String> documentProps = null;
            P8Query fq = new P8Query();
            boolean isFromDocument = false;
            boolean includeBoxShares = false;

            // Stored searches only: those flagged for the tree or with the search MIME type,
            // ordered by DocumentTitle.
            if (isSearchAndFolderSearch) {
               documentProps = P8Query.getDocumentPropertiesForBrowse(request, true);
               fq.setFromClause("StoredSearch"); //$NON-NLS-1$
               fq.setWhereClause("This INFOLDER ('" + realFolderId.replace("'", "''") + "')" + " AND (" + "IcnShowInTree" + " = true OR " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                     "MimeType = 'application/x-filenet-search') AND VersionStatus = 1"); //$NON-NLS-1$
               // Sort the objects returned by the search operation by document title.
               fq.setOrderByClause("DocumentTitle"); //$NON-NLS-1$
            } else {
               // A null root folder leaves rootFolderId null, which sends the request to the
               // document branch.
               Folder rootFolder = objectStore.get_RootFolder();
               Logger.logDebug(this, methodName, request, "rootFolder: " + rootFolder);
               Id rootFolderId = (rootFolder != null ? rootFolder.get_Id() : null);
               // Inside the root folder only stored searches with the search MIME type are listed,
               // not documents.
               if (rootFolderId != null && realFolderId.equals(rootFolderId.toString())) {
                  Logger.logDebug(this, methodName, request, "Retrieving contents of root folder");
                  documentProps = P8Query.getDocumentPropertiesForBrowse(request, true);
                  fq.setFromClause("StoredSearch"); //$NON-NLS-1$
                  fq.setWhereClause("This INFOLDER ('" + realFolderId + "')" + " AND (" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "MimeType = 'application/x-filenet-search') AND VersionStatus = 1"); //$NON-NLS-1$
                  // Sort the objects returned by the search operation by document title.
                  fq.setOrderByClause("DocumentTitle"); //$NON-NLS-1$
               } else {
                  // Regular folders list documents, and only this branch sets isFromDocument,
                  // which the select-list rewriting below depends on.
                  documentProps = P8Query.getDocumentPropertiesForBrowse(request, false);
                  isFromDocument = true;
                  includeBoxShares = P8SocialCollaborationProxy.isBoxShareEnabledAndSupported(request, connection);
                  StringBuilder whereClause = new StringBuilder();
                  // Any join requires alias t on Document. Example with both joins: "([Document] t
                  // LEFT OUTER JOIN ClbSummaryData s on ...) LEFT OUTER JOIN IcnBoxSummaryData c
                  // on ...".
                  if (hasSummaryTableFields || includeBoxShares) {
                     String from = "[Document] t"; //$NON-NLS-1$
                     whereClause.append("t.This INFOLDER ('" + realFolderId.replace("'", "''") + "')"); //$NON-NLS-1$
                     if (hasSummaryTableFields)
                        from += " LEFT OUTER JOIN ClbSummaryData s on t.VersionSeries = s.ClbSummaryVersionSeries"; //$NON-NLS-1$
                     if (includeBoxShares) {
                        if (hasSummaryTableFields)
                           from = '(' + from + ')';
                        from += " LEFT OUTER JOIN IcnBoxSummaryData c on t.VersionSeries = c.IcnBoxSummaryVersionSeries"; //$NON-NLS-1$
                     }
                     fq.setFromClause(from);
                  } else {
                     fq.setFromClause("Document"); //$NON-NLS-1$
                     whereClause.append("This INFOLDER ('" + realFolderId.replace("'", "''") + "')"); //$NON-NLS-1$
                  }
                  if (queryData.fileTypeFilter != null) {
                     // The last argument tells getMimeTypeClause whether the document table is
                     // aliased.
                     String mimeTypeFilter = P8Query.getMimeTypeClause(queryData.fileTypeFilter, configInterface, hasSummaryTableFields || includeBoxShares);
                     if (mimeTypeFilter != null && !mimeTypeFilter.isEmpty()) {
                        whereClause.append(" AND "); //$NON-NLS-1$
                        whereClause.append(mimeTypeFilter);
                     }
                  }
                  // append search conditions if it exists
                  if(jsonFilterCriteria != null) {
                    // whereClause already holds the INFOLDER condition here, so AND is always
                    // added before the filter.
                    if (whereClause.length() > 0) {
                      whereClause.append(" AND "); //$NON-NLS-1$
                    }
                    String nameField = repositoryConfig != null ? repositoryConfig.getDocNameProperty() : P8Util.getNameProperty(request, false);
                    if (hasSummaryTableFields || includeBoxShares)
                       nameField = "t.[" + nameField + "]"; // append the table prefix //$NON-NLS-1$  //$NON-NLS-2$
                    whereClause.append(getFilterConditions(jsonFilterCriteria, nameField));
                  }
                  fq.setWhereClause(whereClause.toString());
                  // Document sort terms get aliases only when the FROM clause has a join.
                  String sortPropertyForDocuments = getOrderByField(request, orderBy, false, queryData.descending, hasSummaryTableFields || includeBoxShares);
                  fq.setOrderByClause(sortPropertyForDocuments);
               }
            }
            // Document columns: the defaults, then teamspace columns added without a duplicate
            // check, then magazine columns skipping duplicates. ClbRecommendations follows
            // ClbRecommendationCount unless recommendations are disabled.
            if (repositoryConfig != null) {
               String[] defaultColumns = repositoryConfig.getFolderDefaultColumns();
               ArrayList<String> array = new ArrayList<String>();
               for (int i=0; i<defaultColumns.length; i++)
                  array.add(defaultColumns[i]);
               for (int i=0; teamspaceProps!=null&&i<teamspaceProps.length; i++)
                  array.add(teamspaceProps[i]);
               Object srAttr = request.getAttribute("disableSingleClickRecommendation");
               boolean skipRecommendations;
               // A request attribute overrides the parameter. Boolean.valueOf gives false for null
               // or any text other than "true" in any case.
               if (srAttr == null)
                  skipRecommendations = Boolean.valueOf(request.getParameter("disableSingleClickRecommendation"));
               else
                  skipRecommendations = Boolean.valueOf(srAttr.toString());
               for (String propId : repositoryConfig.getFolderMagazineDefaultColumns()) {
                  if (!array.contains(propId))
                     array.add(propId);
                  if (!skipRecommendations && propId.equals("ClbRecommendationCount"))
                     array.add("ClbRecommendations");
               }
               String[] columns = new String[array.size()];
               Iterator<String> it = array.iterator();
               for (int i=0; it.hasNext(); i++)
                  columns[i] = it.next();
               // Keeps columns common to Document or StoredSearch, matching the FROM class chosen
               // above.
               documentProps = getBrowseProperties(request, documentProps, columns, connection, objectStore, isFromDocument ? new String[] {"Document"} : new String[] {"StoredSearch"}); 
            }
            String additionalDocumentProperties = request.getParameter("documentProperties");
            appendAdditionalProperties(additionalDocumentProperties, documentProps);
            appendAdditionalProperties(additionalDocumentProperties, additionalProperties);
            // if summary columns are used or box shares are provided,
            // then we need to fetch the data rather than just the ids
            if ((hasSummaryTableFields || includeBoxShares) && isFromDocument) {
               queryData.fetchRows = true;
               // table prefix is required
               fq.setAddBracketsAroundSelectProperties(false);
               for (int i = 0; i < documentProps.size(); i++) {
                  String prop = documentProps.get(i);
                  // Names that cannot be bracketed safely are removed, and i is stepped back so
                  // the next element is not skipped. Example: ["Id","a.b","Creator"] becomes
                  // ["t.[Id]","t.[Creator]"].
                  if (!isSortKeyName(prop)) {
                     documentProps.remove(i--);
                     continue;
                  }
                  if (P8SocialCollaborationProxy.isSocialSummaryProperty(prop)) {
                     documentProps.set(i, 's' + ".[" + prop + "]"); //$NON-NLS-1$ //$NON-NLS-2$
                  } else {
                     documentProps.set(i, 't' + ".[" + prop + "]"); //$NON-NLS-1$ //$NON-NLS-2$
                  }
               }
            }
            // The box share join uses alias c, and its share records column is requested whenever
            // shares are included.
            if (includeBoxShares) {
               // box share data is always added to the list
               documentProps.add("c.[IcnBoxSummaryShareRecords]");
            }
            fq.setRequestedProperties(documentProps);
            fq.setObjectStore(objectStore);
            queryData.documentSQL = fq.generateSQL();
         }
         // The iterator runs folderSQL and documentSQL from queryData, and the pager collects up
         // to pageSize hits for this response.
         P8SearchIterator itr = new P8SearchIterator(request, connection, queryData, pageSize);
         ForwardPager<Object> pager = new ForwardPager<Object>(itr, pageSize);
         List<Object> hits = pager.loadNextPage();
         // More results remain, so the state for the next page is stored. That state is the
         // folder, a base-36 session key from the current time, how many items were already
         // returned, and the iterator checkpoint.
         if (!pager.isEndReached()) {
            queryData.folderId = folderId;
            queryData.sessionKey = Long.toString(System.currentTimeMillis(), 36);
            queryData.itemsToSkip = pager.getNumberOfItemsRetrieved();
            queryData.checkpoint = itr.getNextPageCheckpoint();
            String data = queryData.saveToString();
            mediator.setContinuationData(data);
         }
         // The reset happens only after the checkpoint has been read above.
         if (pager.isEndReached() || P8CeSearchUtilProxy.isCascadeSupported()) {
            itr.reset();
         }
         // Class descriptions for the distinct classes among the hits are gathered once and handed
         // to the mediator with the results.
         Collection<ClassDescription> cds = findUniqueClassDescriptions(connection, hits);
         // Save off class descriptions.
         mediator.setClassDescriptions(cds);
         mediator.setServerName(serverName);
         P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request, hits, true);
         mediator.setSearchResultsBean(searchResultsBean);
         mediator.setParentDocID(folderId);
         mediator.setMaxResultsReached(pager.isMaxResultsReached());
         String folderName = request.getParameter("name");
         // Reports the folder name from the request and the number of hits returned.
         mediator.addMessage("openFolder.returned", folderName, Integer.valueOf(searchResultsBean.size())); //$NON-NLS-1$

         // Configured defaults apply only when no teamspace display columns were set. A single
         // entry counts only if it is non-null and non-empty; for example [""] is ignored.
         if (repositoryConfig != null) {
            // Only use the configured defaults if no display columns were chosen yet.
            if (mediator.getDisplayColumns() == null) {
               mediator.setMagazineDisplayColumns(repositoryConfig.getFolderMagazineDefaultColumns());
               String[] folderDefaultColumns = repositoryConfig.getFolderDefaultColumns();
               // Only set if the admins have chosen some.
               if (folderDefaultColumns != null
                     && (folderDefaultColumns.length > 1 || (folderDefaultColumns.length == 1
                           && folderDefaultColumns[0] != null && folderDefaultColumns[0]
                           .length() > 0))) {
                  mediator.setDisplayColumns(folderDefaultColumns);
               }
            }

            // Clients can filter only on the name placeholder returned by getFilterableFields.
            mediator.setFilterableColumns(getFilterableFields());
         }
         // orderBy may be null, or replaced by the teamspace sort; the client receives the value
         // actually applied.
         mediator.setSortByProperty(orderBy);
         mediator.setSortDirection(queryData.descending ? -1 : 1);

      } // Catch failed open folder attempt.
      catch (Exception e) {
         // Any failure while building or running the queries becomes a mediator error. An engine
         // exception reports its error id, and any other exception reports its message.
         logFDC(request, response, null, methodName);
         Logger.logError(this, methodName, request, e);
         mediator.addError("error.exception.general", //$NON-NLS-1$
               (e instanceof EngineRuntimeException ? ((EngineRuntimeException)e).getExceptionCode().getErrorId() : e.getMessage()));
      }

      // The JSON text is built only for debug logging.
      if (Logger.isDebugLogged()) {
         String jsonString = mediator.toJSONString();
         Logger.logDebug(this, methodName, request, "JSON response: " + jsonString); //$NON-NLS-1$
      }

      // The response is written even after an error, so the client always gets the mediator's
      // JSON.
      writeJSONMediator(request, response);
      Logger.logExit(this, methodName, request);
   }

  /**
   * <p>
   * Get list of fields that can be filtered on.
   * </p>
   * 
   * @return filterable fields.
   */
  private String[] getFilterableFields() {
    // "{NAME}" is a placeholder; getFilterConditions swaps it for the real name property.
    String[] filterArray = new String[1];
    filterArray[0] = "{NAME}";
    return filterArray;
  }

  /**
   * <p>
   * Given the filter criteria, return the appropriate SQL string.
   * </p>
   * 
   * @param jsonFilterCriteria the filter criteria.
   * @param nameProperty a name property.
   * @return Where clause containing filter criterias.
   */
  private String getFilterConditions(JSONObject jsonFilterCriteria, String nameProperty) {
    // Builds one parenthesized group with one sub-group per condition. Example: type "AND", one
    // condition {NAME} startWith "O'B", name property FolderName gives " (( ( (FolderName) like
    // 'O''B%') ) ) ".
    StringBuilder filterConditions = new StringBuilder();

    String connectorType = (String)jsonFilterCriteria.get("type");//$NON-NLS-1$
    filterConditions.append(" ("); //$NON-NLS-1$

    JSONArray jsonConditions = (JSONArray)jsonFilterCriteria.get("conditions");//$NON-NLS-1$
    for (int index = 0; index < jsonConditions.size(); index++) {
      // Conditions are joined by the given AND or OR; any other type joins them with OR.
      if (index > 0)
        if (connectorType.equals("OR") || connectorType.equals("AND")) //$NON-NLS-1$ //$NON-NLS-2$
          filterConditions.append(" " + connectorType + " ");//$NON-NLS-1$ //$NON-NLS-2$ 
        else
          filterConditions.append(" OR ");//$NON-NLS-1$ 

      JSONObject condition = (JSONObject) jsonConditions.get(index);

      String name = (String)condition.get("name");//$NON-NLS-1$
      String operator = (String)condition.get("condition");//$NON-NLS-1$
      // Doubling single quotes keeps a value such as O'B inside one SQL string literal.
      String value = (String)condition.get("value");//$NON-NLS-1$
      // escape single quotes for the SQL string literal
      if (value != null)
        value = value.replace("'", "''");

      StringBuilder sqlValue = new StringBuilder("'");//$NON-NLS-1$

      // contain, startWith and endWith add % wildcards around, after and before the value; any
      // other operator adds none.
      if (operator.equalsIgnoreCase("contain"))//$NON-NLS-1$
        sqlValue.append("%").append(value).append("%");//$NON-NLS-1$ //$NON-NLS-2$
      else if (operator.equalsIgnoreCase("startWith"))//$NON-NLS-1$
        sqlValue.append(value).append("%");//$NON-NLS-1$
      else if (operator.equalsIgnoreCase("endWith"))//$NON-NLS-1$
        sqlValue.append("%").append(value);//$NON-NLS-1$

      sqlValue.append("'");//$NON-NLS-1$

      filterConditions.append("(");//$NON-NLS-1$
      // {NAME} tests the given name property; {ALL} ORs a LIKE test over every filterable field.
      if (name.equals("{NAME}")) {
        String sqlName = nameProperty;
        filterConditions.append(getSQLCondition(sqlName, "like", sqlValue.toString()));//$NON-NLS-1$
      } else if (name.equals("{ALL}")) {
        String[] filterableFields = getFilterableFields();

        filterConditions.append(" (");//$NON-NLS-1$
        for (int i = 0; i < filterableFields.length; i++) {

          String sqlName = filterableFields[i];

          if (i != 0) {
            filterConditions.append(" OR ");//$NON-NLS-1$
          }

          if (filterableFields[i].equals("{NAME}")) {
            sqlName = nameProperty;
          }

          filterConditions.append(" ("); //$NON-NLS-1$
          filterConditions.append(getSQLCondition(sqlName, "like", sqlValue.toString()));//$NON-NLS-1$
          filterConditions.append(" )"); //$NON-NLS-1$
        }

        filterConditions.append(" )"); //$NON-NLS-1$
      }
      filterConditions.append(") ");//$NON-NLS-1$
    }
    filterConditions.append(") ");//$NON-NLS-1$
    return filterConditions.toString();
  }

  /**
   * <p>
   * Return the SQL condition.
   * </p>
   * @param name property name.
   * @param operator comparison operator.
   * @param value right-hand operand.
   * @return the condition as SQL text.
   */
  private String getSQLCondition(String name, String operator, String value) {
    // Wraps the parts as " ( (name) operator value) ". The value must already be quoted and
    // escaped by the caller.
    StringBuilder SQLCondition = new StringBuilder();

    SQLCondition.append(" ( (");
    SQLCondition.append(name).append(") ");
    SQLCondition.append(operator).append(" ");
    SQLCondition.append(value).append(") "); //$NON-NLS-1$
    return SQLCondition.toString();
  }
  
  /**
   * Copies the default properties, then adds each configured column that is not "{NAME}" or
   * already present and that P8Util reports as common to the given classes. For the Document
   * class, a social summary column that fails that test is still added.
   */
  private List<String> getBrowseProperties(HttpServletRequest request, List<String> defaultProps, String[] configuredColumns, P8Connection connection, ObjectStore objectStore, String[] classSymbolicNames) {
     List<String> browseProps = new ArrayList<String>(defaultProps);
     for (int i=0; i<configuredColumns.length; i++) {
        if (!configuredColumns[i].equals("{NAME}") && !browseProps.contains(configuredColumns[i]) && 
              P8Util.isCommonProperty(request, connection, objectStore, configuredColumns[i], classSymbolicNames)) 
           browseProps.add(configuredColumns[i]);
        else
           if (classSymbolicNames!=null&&classSymbolicNames.length>0&&classSymbolicNames[0].equals("Document")&&P8SocialCollaborationProxy.isSocialSummaryProperty(configuredColumns[i]))
              browseProps.add(configuredColumns[i]);
      }
      return browseProps;   
   }  
   
  /**
   * Copies the input first, because the caller may pass a fixed-size Arrays.asList list.
   */
  private List<String> getEntryTemplateProperties(List<String> defaultProps) {
     List<String> etProps = new ArrayList<String>(defaultProps);
     etProps.add("EntryTemplateObjectStoreName");
     etProps.add("EntryTemplateId");
     return etProps;   
  }

  
   /**
    * Check for required parameters.
    * @param request http request.
    * @param response http response.
    * @return true if no errors.
    */
   @Override
   protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
      // Checks every rule before returning, so the mediator collects one error for each missing or
      // invalid parameter.
      String serverName = request.getParameter("repositoryId");
      String pid = request.getParameter("docid");
      BaseMediator baseMediator = getMediator(request);
      Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName); //$NON-NLS-1$
      if (!validateParam(serverName)) {
         baseMediator.addError("error.parm.null", "repositoryId"); //$NON-NLS-1$
         setRequestHasErrors(request, true);
      }
      Logger.logDebug(this, "validateRequest", request, "Request Parameter: documentID = " + pid); //$NON-NLS-1$
      if (!validateParam(pid)) {
         baseMediator.addError("error.parm.null", "docid"); //$NON-NLS-1$
         setRequestHasErrors(request, true);
      }
      String folderId = P8Util.getObjectIdentity(pid);
      // docid must resolve to an object Id or to a path beginning with "/"; executeAction relies
      // on this when it compares against "/".
      if (!Id.isId(folderId) && !folderId.startsWith("/")) {
         baseMediator.addError("error.parm.null", "docid"); //$NON-NLS-1$
         setRequestHasErrors(request, true);
      }

      return !getRequestHasErrors(request);
   }

   /**
    * {@inheritDoc}
    */
   protected boolean validateParam(String value) {
      // Rejects null, blank text and the literal string "null".
      return value != null && !value.trim().isEmpty() && !value.equals("null");
   }

   /**
    * Create a new instance of P8SearchResultsMediator.
    * @param request http request.
    * @return a new P8SearchResultsMediator.
    */
   @Override
   protected BaseMediator createMediator(HttpServletRequest request) {
      // Gives executeAction the P8SearchResultsMediator its cast expects, bound to this request's
      // connection and locale.
      P8Connection connection = getConnection(request);
      P8SearchResultsMediator mediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
      return mediator;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
      // Called from executeAction's catch block. It logs the repository, template and folder
      // parameters at info level.
      String serverName = request.getParameter("repositoryId");
      String itemTypeName = request.getParameter("template");
      String pid = request.getParameter("docid");

      Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName); //$NON-NLS-1$
      Logger.logInfo(this, methodName, request, "Request Parameter: itemTypeName = " + itemTypeName); //$NON-NLS-1$
      Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid); //$NON-NLS-1$
   }
}
