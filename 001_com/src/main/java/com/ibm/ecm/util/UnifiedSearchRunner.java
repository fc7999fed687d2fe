/*
 * Runs one search definition across several content repositories of mixed types and gathers the
 * per-repository results into one combined result set. The constructor parses the definition and
 * checks each repository's connection. For each repository it then builds a search JSON, and for
 * every type except od a search template, with the unified property mappings translated to that
 * repository's own property names. runSearch must come after construction: it stops at once if
 * preparation recorded an error, runs each prepared repository through its type's search path, and
 * hands the per-repository result mediators to the shared UnifiedSearchResultsMediator. All
 * per-repository state is cached in maps keyed by repository id.
 */
package com.ibm.ecm.util;

import com.box.sdk.BoxAPIException;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.actions.box.BoxBaseAction;
import com.ibm.ecm.actions.box.BoxSearchAction;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.ResultSetMediator;
import com.ibm.ecm.mediator.UnifiedSearchResultsMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.mediator.od.ODSearchResultsMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchDefinition;
import com.ibm.ecm.search.p8.P8SearchDefinition.GroupAction;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.search.p8.P8SearchRunner;
import com.ibm.ecm.search.p8.P8SearchTemplate;
import com.ibm.ecm.search.p8.P8SearchTemplateDocument;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.struts.actions.cm.CMSearchAction;
import com.ibm.ecm.struts.actions.cmis.CMISSearchAction;
import com.ibm.ecm.struts.actions.od.ODSearchAction;
import com.ibm.ecm.util.UnifiedSearch.UsProperty;
import com.ibm.ecm.util.UnifiedSearch.UsPropertyMapping;
import com.ibm.ecm.util.UnifiedSearch.UsRepository;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContentUtil;
import com.ibm.ecm.util.box.BoxSearchTemplate;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.ecm.util.cm.CMSearchTemplate;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.ecm.util.cmis.CMISSearchTemplate;
import com.ibm.ecm.util.cmis.ConnectionUtils;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.struts.util.MessageResources;

public class UnifiedSearchRunner {
    /**
     * Ids of the four social summary columns. They are the keys of SOCIAL_MAPPINGS and also the
     * property names that getMappingProperty returns for p8 repositories.
     */
    private static final String SOCIAL_COLUMN_RECOMMENDATION_COUNT = "ClbRecommendationCount";
    private static final String SOCIAL_COLUMN_COMMENT_COUNT = "ClbCommentCount";
    private static final String SOCIAL_COLUMN_DOWNLOAD_COUNT = "ClbDownloadCount";
    private static final String SOCIAL_COLUMN_TAGS = "ClbTags";
    /**
     * Static and shared by every runner, and filled only in the static block below, so every
     * search that gains a social column is given the same SocialMapping instance.
     */
    private static Map<String, SocialMapping> SOCIAL_MAPPINGS = new HashMap<String, SocialMapping>();
    private HttpServletRequest request;
    private UnifiedSearch unifiedSearch;
    private UnifiedSearchResultsMediator mediator;
    private MessageResources resources;
    /**
     * Holds only repositories whose connection exists and reports connected, as filled by
     * isConnected; prepareSearches and runSearch skip any repository id missing from this map.
     */
    private Map<String, Connection> connections = new HashMap<String, Connection>();
    /**
     * Templates for p8, cm, cmis and box repositories; od repositories only get an entry in
     * searchJsons.
     */
    private Map<String, SearchTemplate> searchTemplates = new HashMap<String, SearchTemplate>();
    /**
     * Search JSON per repository as built by prepareSearchJson; runOdSearch reads the od folder
     * name from here.
     */
    private Map<String, JSONObject> searchJsons = new HashMap<String, JSONObject>();
    /**
     * One request wrapper per repository id, reused by every helper call made for that repository.
     */
    private Map<String, HttpServletRequest> requests = new HashMap<String, HttpServletRequest>();
    /**
     * Config lookups cached per repository id, including the ids used only to check a repository's
     * type.
     */
    private Map<String, RepositoryConfig> repositoryConfigs = new HashMap<String, RepositoryConfig>();

    static {
        SOCIAL_MAPPINGS.put(SOCIAL_COLUMN_RECOMMENDATION_COUNT,
                new SocialMapping(SOCIAL_COLUMN_RECOMMENDATION_COUNT));
        SOCIAL_MAPPINGS.put(SOCIAL_COLUMN_COMMENT_COUNT,
                new SocialMapping(SOCIAL_COLUMN_COMMENT_COUNT));
        SOCIAL_MAPPINGS.put(SOCIAL_COLUMN_DOWNLOAD_COUNT,
                new SocialMapping(SOCIAL_COLUMN_DOWNLOAD_COUNT));
        SOCIAL_MAPPINGS.put(SOCIAL_COLUMN_TAGS, new SocialMapping(SOCIAL_COLUMN_TAGS));
    }

    /**
     * Errors found during preparation are recorded on the mediator instead of being thrown, and
     * runSearch returns at once when any error is present. The mediator is given the parsed
     * UnifiedSearch before preparation starts, so it is set even when preparation stops early.
     */
    public UnifiedSearchRunner(HttpServletRequest request, JSONObject searchDefinition,
            UnifiedSearchResultsMediator mediator, MessageResources resources) throws Exception {
        this.request = request;
        this.mediator = mediator;
        this.resources = resources;
        unifiedSearch = new UnifiedSearch();
        unifiedSearch.fromJSON(searchDefinition);
        this.mediator.setUnifiedSearch(unifiedSearch);

        prepareSearches();
    }

    public UnifiedSearch getUnifiedSearch() {
        return unifiedSearch;
    }

    /**
     * Stops with a single error when the definition names no repositories, or when any repository
     * that has a config and a supported type is not connected; in either case no template is built
     * for any repository.
     */
    private void prepareSearches() throws Exception {
        UsRepository[] repos = unifiedSearch.getRepositories();
        if (repos == null) {
            mediator.addError("search.exception.repositoryNotFound");
            return;
        }
        if (!isConnected()) {
            mediator.addError("search.exception.repositoryNotConnected");
            return;
        }
        SearchTemplateBase.ResultsDisplay resultsDisplay = unifiedSearch.getResultsDisplay();
        // When no result columns are given, the search criteria names become the columns; for
        // example, criteria named Title and Author give columns [Title, Author]. With no criteria
        // list the columns stay null.
        if (resultsDisplay == null || resultsDisplay.getColumns() == null
                || resultsDisplay.getColumns().length == 0) // no result columns defined
        {
            List<SearchCriteria> criteria = unifiedSearch.getSearchCriteria();
            String[] columns = null;
            if (criteria != null) {
                // for each search criteria
                int i = 0;
                columns = new String[criteria.size()];
                for (SearchCriteria c : criteria) {
                    columns[i++] = c.getName();
                }
            }
            resultsDisplay = new SearchTemplateBase.ResultsDisplay();
            resultsDisplay.setColumns(columns);
            unifiedSearch.setResultsDisplay(resultsDisplay);
        }
        RepositoryConfig config;
        // Social columns are added before each template is built because prepareSearchJson copies
        // the current magazine columns into that repository's JSON. The display is shared, so
        // columns added while handling one repository are also present for later ones.
        for (int i = 0; i < repos.length; i++) {
            String repoId = repos[i].getRepository();
            config = getRepositoryConfig(repoId);
            // A repository with no config or no live connection is skipped and gets no template or
            // JSON; a type outside the five handled here gets none either.
            if (config != null && connections.containsKey(repoId)) {
                addSocialColumns(repos[i], config);
                String type = config.getType();
                if (type.equalsIgnoreCase("p8")) {
                    prepareP8SearchTemplate(repos[i], config.getObjectStore());
                }
                else if (type.equalsIgnoreCase("cm")) {
                    prepareCmSearchTemplate(repos[i]);
                }
                else if (type.equalsIgnoreCase("od")) {
                    prepareOdSearchJson(repos[i]);
                }
                else if (type.equalsIgnoreCase("cmis")) {
                    prepareCmisSearchTemplate(repos[i]);
                }
                else if (type.equalsIgnoreCase("box")) {
                    prepareBoxSearchTemplate(repos[i]);
                }
            }
        }
    }

    /**
     * Rebuilds the magazine columns from the existing magazine columns, or from the plain columns
     * when none are set, plus any missing social columns, and registers a SocialMapping for each
     * one added. Because the display is shared, a later call starts from the magazine columns
     * written by an earlier one. Example: columns [Title, Likes], where Likes maps only to the p8
     * property ClbRecommendationCount and the proxy reports it as social, give magazine columns
     * [Title, Likes, ClbRecommendationCount].
     */
    private void addSocialColumns(UsRepository repository, RepositoryConfig repoConfig) {
        SearchTemplateBase.ResultsDisplay display = unifiedSearch.getResultsDisplay();
        ArrayList<String> columns = new ArrayList<String>();
        String[] displayCols = display.getMagazineColumns();
        if (displayCols == null) {
            displayCols = display.getColumns();
        }
        if (displayCols != null) {
            columns.addAll(Arrays.asList(displayCols));
            int i;
            for (i = 0; i < displayCols.length; i++) {
                UsPropertyMapping mapping = unifiedSearch.getPropertyMapping(displayCols[i]);
                String mappingId = getSocialMappingId(mapping);
                // A social column is added at most once, and only if its name is one of the four
                // keys in SOCIAL_MAPPINGS.
                if (mappingId != null && !columns.contains(mappingId)
                        && SOCIAL_MAPPINGS.containsKey(mappingId)) {
                    columns.add(mappingId);
                    unifiedSearch.addPropertyMapping(SOCIAL_MAPPINGS.get(mappingId));
                }
            }
        }
        // Defaults from the repository config are added too, but only names that are keys of
        // SOCIAL_MAPPINGS; all other default columns are ignored.
        String[] cols = repoConfig.getSearchMagazineDefaultColumns();
        if (cols != null) {
            for (int i = 0; i < cols.length; i++) {
                if (!columns.contains(cols[i]) && SOCIAL_MAPPINGS.containsKey(cols[i])) {
                    columns.add(cols[i]);
                    unifiedSearch.addPropertyMapping(SOCIAL_MAPPINGS.get(cols[i]));
                }
            }
        }
        display.setMagazineColumns(columns.toArray(new String[columns.size()]));
    }

    /**
     * Returns the single social property name that all social properties of the mapping agree on.
     * It returns null when the mapping is null or empty, when any property belongs to a repository
     * that is not p8, or when two social names differ. Non-social p8 properties are passed over.
     * For example, {repoA: DocumentTitle, repoB: ClbTags}, both p8, yields ClbTags if the proxy
     * reports only ClbTags as social.
     */
    private String getSocialMappingId(UsPropertyMapping mapping) {
        if (mapping == null) {
            return null;
        }
        String id = null;
        Collection<UsProperty> props = mapping.getProperties();
        if (props == null || props.size() <= 0) {
            return null;
        }
        UsRepository repo;
        for (UsProperty prop : mapping.getProperties()) {
            repo = unifiedSearch.getRepository(prop.getRepositoryId());
            if (!getRepositoryType(repo.getRepository()).equalsIgnoreCase("p8")) {
                return null;
            }
            String name = prop.getName();
            if (P8SocialCollaborationProxy.isSocialSummaryProperty(name)) {
                if (id == null) {
                    id = name;
                }
                if (!name.equals(id)) {
                    return null;
                }
            }
        }
        return id;
    }

    /**
     * Looks up each repository's connection by its type and stores the live ones in connections.
     * The loop goes on after a failure so that every disconnected repository is reported to the
     * mediator, and the method returns false if any was. A repository without a config, or with an
     * unsupported type, is only logged and does not make the result false.
     */
    private boolean isConnected() {
        final String methodName = "isConnected";
        UsRepository[] repos = unifiedSearch.getRepositories();
        boolean connected = true;
        Connection conn;
        RepositoryConfig config;
        for (int i = 0; i < repos.length; i++) {
            String repoId = repos[i].getRepository();
            config = getRepositoryConfig(repoId);
            if (config == null) {
                Logger.logDebug(this, methodName, request,
                        "The configuration cannot be found for the given repository: " + repoId);
            }
            else {
                String type = config.getType();
                if (type.equalsIgnoreCase("p8")) {
                    conn = getP8Connection(repoId);
                }
                else if (type.equalsIgnoreCase("cm")) {
                    conn = getCmConnection(repoId);
                }
                else if (type.equalsIgnoreCase("od")) {
                    conn = getOdConnection(repoId);
                }
                else if (type.equalsIgnoreCase("cmis")) {
                    conn = getCmisConnection(repoId);
                }
                else if (type.equalsIgnoreCase("box")) {
                    conn = getBoxConnection(repoId);
                }
                else {
                    Logger.logDebug(this, methodName, request,
                            "The repository type of the given repository is not supported: " + type);
                    continue;
                }
                // A null connection is treated the same as one that reports it is not connected.
                if (conn == null || !conn.isConnected()) {
                    connected = false;
                    mediator.addRepositoryWithoutConnection(repoId);
                }
                else {
                    connections.put(repoId, conn);
                }
            }
        }
        return connected;
    }

    P8Connection getP8Connection(String repositoryId) {
        return P8Util.getConnection(getHttpServletRequest(repositoryId), repositoryId);
    }

    CMConnection getCmConnection(String repositoryId) {
        return CMBaseAction.getConnection(getHttpServletRequest(repositoryId), repositoryId);
    }

    /**
     * od connections are not fetched through the wrapped request. They are read from the session
     * attribute od_servers, a Hashtable keyed by repository id. With no session, no table or no
     * entry the result is null, which isConnected counts as not connected.
     */
    ODConnection getOdConnection(String repositoryId) {
        HttpSession session = request.getSession(false);
        ODConnection connection = null;
        if (session != null) {
            Hashtable connectionList = (Hashtable) session.getAttribute("od_servers");
            if (connectionList != null) {
                connection = (ODConnection) connectionList.get(repositoryId);
            }
        }
        return connection;
    }

    /**
     * The repository id is not passed directly; it reaches ConnectionUtils only as the wrapped
     * request's repositoryId parameter.
     */
    CMISConnection getCmisConnection(String repositoryId) {
        return ConnectionUtils.getConnection(getHttpServletRequest(repositoryId));
    }

    BoxConnection getBoxConnection(String repositoryId) {
        return BoxContentUtil.getRecoverBoxConnection(getHttpServletRequest(repositoryId),
                repositoryId);
    }

    /**
     * Caches configs per repository id. A null lookup result is also stored, but get then reads
     * back null, so a missing config is looked up again on every call.
     */
    RepositoryConfig getRepositoryConfig(String repositoryId) {
        RepositoryConfig config = repositoryConfigs.get(repositoryId);
        if (config != null) {
            return config;
        }
        config = GlobalConfigHelper.getConfigInterface(request)
                .getRepositoryConfigUsingIdOrServerName(getHttpServletRequest(repositoryId),
                        repositoryId);
        repositoryConfigs.put(repositoryId, config);
        return config;
    }

    /**
     * Wraps the original request so that its repositoryId parameter answers with this repository's
     * id, while all other parameters pass through unchanged. Helpers handed this request therefore
     * see the repository being worked on, not the one named in the original request. The wrapper
     * is cached, so later calls for the same id return the same object.
     */
    private HttpServletRequest getHttpServletRequest(final String repositoryId) {
        HttpServletRequest req = requests.get(repositoryId);
        if (req == null) {
            req = new HttpServletRequestWrapper(request) {
                @Override
                public String getParameter(String name) {
                    if (name.equals("repositoryId")) {
                        return repositoryId;
                    }
                    return super.getParameter(name);
                }
            };
        }
        requests.put(repositoryId, req);
        return req;
    }

    /**
     * Pushes the connection's subject onto the current thread's UserContext stack. Each push must
     * be matched by popP8AuthSubject on the same thread, and callers here do that in a finally
     * block.
     */
    void pushP8AuthSubject(P8Connection connection) {
        UserContext.get().pushSubject(connection.getSubject());
    }

    void popP8AuthSubject() {
        UserContext.get().popSubject();
    }

    /**
     * The template is parsed while the connection's subject is pushed, so that engine calls made
     * during parsing run as that connection's user. The subject is popped even when parsing fails,
     * and the exception then propagates out of the constructor.
     */
    void prepareP8SearchTemplate(UsRepository repository, String objectStore) throws Exception {
        String repoId = repository.getRepository();
        P8Connection conn = (P8Connection) connections.get(repoId);
        try {
            pushP8AuthSubject(conn);
            P8SearchTemplateDocument searchDocument = new P8SearchTemplateDocument(
                    getHttpServletRequest(repoId), conn, null, null, null);
            JSONObject json = prepareSearchJson(repository, objectStore);
            searchJsons.put(repoId, json);
            P8SearchTemplate st = (P8SearchTemplate) searchDocument.getSearchTemplate(json, false);
            searchTemplates.put(repoId, st);
        }
        finally {
            popP8AuthSubject();
        }
    }

    /**
     * Builds the JSON and parses it into a CMSearchTemplate; both are stored so that
     * runCmSearchTemplate can fetch the template by repository id.
     */
    void prepareCmSearchTemplate(UsRepository repository) throws Exception {
        String repoId = repository.getRepository();
        JSONObject json = prepareSearchJson(repository, null);
        searchJsons.put(repoId, json);
        CMSearchTemplate st = new CMSearchTemplate();
        st.fromJSON(json);
        searchTemplates.put(repoId, st);
    }

    /**
     * od gets no template object. The id of the first search folder is stored as the JSON's name,
     * and runOdSearch later opens the od folder by that name. With no folder the name is null.
     */
    void prepareOdSearchJson(UsRepository repository) throws Exception {
        String repoId = repository.getRepository();
        JSONObject json = prepareSearchJson(repository, null);
        String folderName = null;
        JSONArray folders = (JSONArray) json.get("search_folders");
        if (folders != null && folders.size() > 0) {
            JSONObject folder = (JSONObject) folders.get(0);
            folderName = (String) folder.get("id");
        }
        json.put("name", folderName);
        searchJsons.put(repoId, json);
    }

    void prepareCmisSearchTemplate(UsRepository repository) throws Exception {
        String repoId = repository.getRepository();
        JSONObject json = prepareSearchJson(repository, null);
        searchJsons.put(repoId, json);
        CMISSearchTemplate st = new CMISSearchTemplate();
        st.fromJSON(json);
        searchTemplates.put(repoId, st);
    }

    void prepareBoxSearchTemplate(UsRepository repository) throws Exception {
        String repoId = repository.getRepository();
        JSONObject json = prepareSearchJson(repository, null);
        // textSearchCriteria is present only when the repository enables text search, so the
        // rewrite below is skipped otherwise.
        JSONObject jsonTextSearchCriteria = (JSONObject)json.get("textSearchCriteria");
        if(jsonTextSearchCriteria != null){
            String text = (String)jsonTextSearchCriteria.get("text");
            String operator = (String)jsonTextSearchCriteria.get("operator");
            if(text != null && !text.trim().isEmpty()){
                if(operator != null && operator.equals(GroupAction.all.toString())){
                    // Splits the text into tokens, each either a double-quoted phrase or a run of
                    // non-space characters that does not start with a quote, and joins the tokens
                    // with AND. Example: budget "q1 report" draft becomes budget AND "q1 report"
                    // AND draft. This happens only when the operator equals the all group action;
                    // otherwise the text is left as typed.
                    Pattern pattern = Pattern.compile("([^\"]\\S*|\".+?\")\\s*");
                    Matcher matcher = pattern.matcher(text);
                    StringBuffer strBuffer = new StringBuffer();
                    while(matcher.find()){        
                        if (strBuffer.length() > 0) {
                            strBuffer.append(" AND ");
                        }
                        strBuffer.append(matcher.group(1));
                    }
                    // This changes the criteria object inside json, so both the stored JSON and
                    // the template parsed below see the AND form.
                    jsonTextSearchCriteria.put("text", strBuffer.toString());
                }
            }            
        }
        searchJsons.put(repoId, json);
        BoxSearchTemplate st = new BoxSearchTemplate();
        st.fromJSON(json);
        searchTemplates.put(repoId, st);
    }

    /**
     * Builds the JSON form of a single-repository search template from the unified definition.
     * Criteria, classes and columns are limited to what this repository maps. objectStore is used
     * only in the folder entry, and the cm, od, cmis and box callers pass null.
     */
    JSONObject prepareSearchJson(UsRepository repository, String objectStore) {
        JSONObject json = new JSONObject();
        SearchTemplateBase.ObjectType objType = repository.getObjectType();
        json.put("objectType", objType == null ? null : objType.toString());
        SearchTemplateBase.VersionOption version = repository.getVersionOption();
        // moreOptions is written only when a version option is set.
        if (version != null) {
            JSONObject moreOptionsJson = new JSONObject();
            moreOptionsJson.put("versionOption", version.toString());
            json.put("moreOptions", moreOptionsJson);
        }
        // The AND/OR choice comes from the unified search and is the same for every repository.
        json.put("andSearch", unifiedSearch.isAndSearch());
        // search folders
        JSONArray folders = prepareSearchFolderJson(repository, objectStore);
        json.put("search_folders", folders);
        // search classes
        JSONArray classesJson = prepareSearchClassJson(repository);
        json.put("search_classes", classesJson);
        // Text criteria are shared by all repositories but included only for repositories that
        // enable text search.
        if (repository.isTextSearchEnabled()) {
            // fulltext search criteria
            SearchTemplate.TextSearchCriterion textSearchCriteria = unifiedSearch
                    .getTextSearchCriteria();
            if (textSearchCriteria != null) {
                json.put("textSearchCriteria", textSearchCriteria.toJSON());
            }
        }
        // search criteria
        JSONArray criteriaJson = prepareSearchCriteriaJson(repository);
        json.put("searchCriteria", criteriaJson);
        // results columns
        JSONObject displayJson = prepareSearchResultsDisplayJson(repository);
        json.put("resultsDisplay", displayJson);
        return json;
    }

    /**
     * Returns null instead of an empty array when no folder is set, so search_folders is then null
     * in the JSON and prepareOdSearchJson leaves the od folder name null.
     */
    JSONArray prepareSearchFolderJson(UsRepository repository, String objectStore) {
        String folder = repository.getFolder();
        if (folder == null || folder.isEmpty()) {
            return null;
        }
        JSONObject folderJson = new JSONObject();
        folderJson.put("id", folder);
        folderJson.put("name", folder);
        folderJson.put("searchSubfolders", repository.isSearchSubfolders());
        folderJson.put("objectStoreId", objectStore);
        JSONArray folders = new JSONArray();
        folders.add(folderJson);
        return folders;
    }

    /**
     * Writes one entry per class with the repository's object type. searchSubclasses is written
     * only when exactly one class is given: classes [A] get the flag, while classes [A, B] give
     * two entries without it.
     */
    JSONArray prepareSearchClassJson(UsRepository repository) {
        JSONArray classesJson = new JSONArray();
        String[] classes = repository.getClasses();
        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                JSONObject classJson = new JSONObject();
                classJson.put("name", classes[i]);
                classJson.put("objectType", repository.getObjectType().toString());
                if (i == 0 && classes.length == 1) {
                    classJson.put("searchSubclasses", repository.isSearchSubclasses());
                }
                classesJson.add(classJson);
            }
        }
        return classesJson;
    }

    /**
     * Translates each unified criterion, named by a mapping id, into a criterion on this
     * repository's own property. A criterion is dropped for this repository when its name has no
     * mapping, the mapping has no property for this repository, or that property is not
     * searchable, so each repository can end up with a different subset of criteria.
     */
    JSONArray prepareSearchCriteriaJson(UsRepository repository) {
        JSONArray criteriaJson = new JSONArray();
        List<SearchCriteria> criteria = unifiedSearch.getSearchCriteria();
        if (criteria != null) {
            for (SearchCriteria c : criteria) {
                String mappingId = c.getName();
                UsPropertyMapping mapping = unifiedSearch.getPropertyMapping(mappingId);
                if (mapping == null) {
                    continue;
                }
                UsProperty prop = mapping.getProperty(repository.getRepository());
                if (prop == null) {
                    continue;
                }
                //determine if property is searchable
                if (!prop.isSearchable()) {
                    continue;
                }

                // A child criterion carries the mapped property name as template_name. Its nested
                // criteria are converted as they are, with no further mapping.
                if (c instanceof ChildSearchCriteria) {
                    JSONObject criterionJson = new JSONObject();
                    criterionJson.put("template_name", prop.getName());

                    JSONArray childCriteriaJson = new JSONArray();
                    List<SearchCriterion> childCriteria = ((ChildSearchCriteria) c)
                            .getSearchCriteria();
                    if (childCriteria != null && childCriteria.size() > 0) {
                        for (SearchCriterion childCriterion : childCriteria) {
                            childCriteriaJson.add(childCriterion.toJSON());
                        }
                    }
                    criterionJson.put("searchCriteria", childCriteriaJson);
                    criteriaJson.add(criterionJson);
                }
                else {
                    SearchCriterion criterion = (SearchCriterion) c;
                    JSONObject criterionJson = new JSONObject();
                    criterionJson.put("id", prop.getName());
                    criterionJson.put("name", prop.getName());
                    // The property's own data type is used first; the mapping's data type is the
                    // fallback when the property has none.
                    criterionJson.put("dataType", prop.getDataType() != null ? prop.getDataType()
                            : mapping.getDataType());
                    criterionJson.put("cardinality", criterion.getCardinality());
                    criterionJson.put("selectedOperator", criterion.getOperator());
                    JSONArray valuesJson = new JSONArray();
                    String[] values = criterion.getValues();
                    if (values != null) {
                        for (int j = 0; j < values.length; j++) {
                            valuesJson.add(values[j]);
                        }
                    }
                    criterionJson.put("values", valuesJson);
                    criteriaJson.add(criterionJson);
                }
            }
        }
        return criteriaJson;
    }

    /**
     * Both column lists are mapped from the shared display, which already holds any social columns
     * added by addSocialColumns.
     */
    JSONObject prepareSearchResultsDisplayJson(UsRepository repository) {
        JSONObject displayJson = new JSONObject();
        SearchTemplateBase.ResultsDisplay display = unifiedSearch.getResultsDisplay();
        JSONArray columnsJson = prepareSearchResultsDisplayColumnsJson(display.getColumns(),
                repository);
        displayJson.put("columns", columnsJson);
        columnsJson = prepareSearchResultsDisplayColumnsJson(display.getMagazineColumns(),
                repository);
        displayJson.put("magazineColumns", columnsJson);
        return displayJson;
    }

    /**
     * Keeps the order of the unified columns but drops any column without a mapping or without a
     * property name for this repository. For example, [Title, Size] where only Title maps here
     * gives one entry, Title's mapped name.
     */
    JSONArray prepareSearchResultsDisplayColumnsJson(String[] columns, UsRepository repository) {
        JSONArray columnsJson = new JSONArray();
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                UsPropertyMapping mapping = unifiedSearch.getPropertyMapping(columns[i]);
                if (mapping == null) {
                    continue;
                }
                String prop = getMappingProperty(mapping, repository);
                if (prop != null) {
                    columnsJson.add(prop);
                }
            }
        }
        return columnsJson;
    }

    /**
     * Returns an empty string when the repository has no config, so callers can use
     * equalsIgnoreCase without a null check; the empty type matches none of the supported types.
     */
    private String getRepositoryType(String repositoryId) {
        RepositoryConfig config = getRepositoryConfig(repositoryId);
        if (config == null) {
            return "";
        }
        return config.getType();
    }

    /**
     * Uses the mapping's property for this repository when there is one. Otherwise only a
     * SocialMapping on a p8 repository yields a name: the social column id itself, and only if the
     * connection reports the matching feature as supported (for example, ClbTags needs
     * isTagSupported). Every other case gives null, and the column is left out for this
     * repository.
     */
    private String getMappingProperty(UsPropertyMapping mapping, UsRepository repository) {
        String propName = null;
        String repoId = repository.getRepository();
        String repoType = getRepositoryType(repoId);
        UsProperty prop = mapping.getProperty(repoId);
        if (prop != null) {
            propName = prop.getName();
        }
        else if (repoType.equalsIgnoreCase("p8")) {
            // If P8 repository and mapping is a social mapping,
            // return social name, else null
            if (mapping instanceof SocialMapping) {
                String id = mapping.getId();
                P8Connection conn;
                conn = getP8Connection(repoId);
                propName = (id.equals(SOCIAL_COLUMN_RECOMMENDATION_COUNT) && conn
                        .isRecommendationSupported())
                        || (id.equals(SOCIAL_COLUMN_COMMENT_COUNT) && conn
                                .isDocumentCommentSupported())
                        || (id.equals(SOCIAL_COLUMN_DOWNLOAD_COUNT) && conn
                                .isDownloadCountSupported())
                        || (id.equals(SOCIAL_COLUMN_TAGS) && conn.isTagSupported()) ? id : null;
            }
        }
        return propName;
    }

    SearchTemplate getSearchTemplate(String repositoryId) {
        return searchTemplates.get(repositoryId);
    }

    /**
     * Null for any repository that was skipped during preparation.
     */
    JSONObject getSearchJson(String repositoryId) {
        return searchJsons.get(repositoryId);
    }

    /**
     * Searches other than box ask for MAX_RESULTS + 1 hits, which is 501; box searches use
     * MAX_RESULTS_BOX as given, which is 200.
     */
    public static final int MAX_RESULTS = 500;
    public static final int MAX_RESULTS_BOX = 200;
    /**
     * Does nothing if preparation recorded an error. orderBy is a unified mapping id that is
     * translated to each repository's property name, and a repository without that property is
     * searched unsorted. A failure inside one repository's search is usually recorded on that
     * repository's result mediator, so the other repositories still run.
     */
    public void runSearch(String orderBy, boolean orderDescending) throws Exception {
        if (mediator.getErrors().size() > 0) {
            return;
        }
        final String methodName = "runSearch";
        UsRepository[] repos = unifiedSearch.getRepositories();
        List<ResultSetMediator> mediators = new ArrayList<ResultSetMediator>();
        ResultSetMediator med;
        UsPropertyMapping mapping;
        UsProperty prop;
        UsRepository repo;
        String repoType, repoId;
        // The mapping is resolved once from the caller's value, because orderBy itself is reused
        // below to hold each repository's translated name.
        mapping = unifiedSearch.getPropertyMapping(orderBy);
        for (int i = 0; i < repos.length; i++) {
            repo = repos[i];
            repoId = repo.getRepository();
            if (!connections.containsKey(repoId)) {
                continue;
            }
            // Reset for each repository so that a name found for one repository does not carry
            // over to the next.
            orderBy = null;
            if (mapping != null) {
                prop = mapping.getProperty(repoId);
                if (prop != null) {
                    orderBy = prop.getName();
                }
            }
            repoType = getRepositoryType(repoId);
            if (repoType.equalsIgnoreCase("p8")) {
                med = runP8SearchTemplate(repo, orderBy, orderDescending);
            }
            else if (repoType.equalsIgnoreCase("cm")) {
                med = runCmSearchTemplate(repo, orderBy, orderDescending);
            }
            else if (repoType.equalsIgnoreCase("od")) {
                med = runOdSearch(repo, orderBy, orderDescending);
            }
            else if (repoType.equalsIgnoreCase("cmis")) {
                med = runCmisSearchTemplate(repo, orderBy, orderDescending);
            }
            else if (repoType.equalsIgnoreCase("box")) {
                // box ignores ordering. When its search finds the connection lost, it adds an
                // error to the shared mediator and this returns before setResultSetMediators, so
                // no result sets from any repository are handed over.
                med = runBoxSearchTemplate(repo);
                if (mediator.getErrors().size() > 0) {
                    return;
                }
            }
            else {
                Logger.logDebug(this, methodName, request,
                        "The repository type of the given repository is not supported: " + repoType);
                continue;
            }
            mediators.add(med);
        }
        // Only repositories with a connection and a supported type contribute a result mediator,
        // in the order the definition lists them.
        mediator.setResultSetMediators(mediators);
    }

    /**
     * Runs the prepared template under the connection's subject from offset 0 for up to 501 hits,
     * with the repository's configured timeout. Engine errors are recorded by their error id and
     * any other exception by its message, both on this repository's mediator, which is returned
     * either way; the subject is always popped.
     */
    ResultSetMediator runP8SearchTemplate(UsRepository repository, String orderBy,
            boolean orderDescending) throws Exception {
        final String methodName = "runP8SearchTemplate";
        String repoId = repository.getRepository();
        HttpServletRequest req = getHttpServletRequest(repoId);
        P8Connection conn = (P8Connection) connections.get(repoId);
        P8SearchResultsMediator med = new P8SearchResultsMediator(req, resources, req.getLocale(),
                conn);
        try {
            pushP8AuthSubject(conn);
            P8SearchTemplate st = (P8SearchTemplate) getSearchTemplate(repoId);
            P8SearchRunner runner = new P8SearchRunner(req, conn, st, null, null);
            // The count limit is Integer.MAX_VALUE when ifCE52OrAbove is true for the connection's
            // object store, and -1 otherwise.
            int countLimit = P8Util.ifCE52OrAbove(conn.getObjectStore()) ? Integer.MAX_VALUE : -1;
            // The config is non-null here because isConnected only puts repositories that have a
            // config into connections.
            int timeout = getRepositoryConfig(repoId).getTimeoutInSeconds();
            List<Object> hits = runner.runSearch(orderBy, orderDescending, 0, MAX_RESULTS + 1,
                    timeout, countLimit);
            med.setSearchResultsBean(new P8SearchResultsBean(req, hits));
            med.setPageSize(0);
            // The class description and the subclass flag come only from the template's first
            // object store and first class.
            ObjectStore firstObjectStore = P8Util.getObjectStore(conn,
                    ((P8SearchDefinition.SearchInObjectStore) st.getObjectStores().get(0)).getId());
            med.addClassDescription(P8Util.getCachedCD(firstObjectStore, st.getFirstClassName()));
            med.setIncludeSubClasses(st.isFirstClassSearchSubclasses());
            SearchTemplateBase.ResultsDisplay display = st.getResultsDisplay();
            med.setDisplayColumns(display.getColumns());
            med.setMagazineDisplayColumns(display.getMagazineColumns());
            if (orderBy != null) {
                med.setSortByProperty(orderBy);
                // A direction of -1 means descending and 1 means ascending; with no orderBy no
                // sort is set on the mediator.
                med.setSortDirection(orderDescending ? -1 : 1);
            }
        }
        catch (EngineRuntimeException ere) {
            Logger.logError(this, "runP8SearchTemplate", request, ere);
            med.addError("error.exception.general", ere.getExceptionCode().getErrorId());
        }
        catch (Exception e) {
            Logger.logError(this, "runP8SearchTemplate", request, e);
            med.addError("error.exception.general", e.getMessage());
        }
        finally {
            popP8AuthSubject();
        }
        return med;
    }

    /**
     * Runs the cm template with page size 0 and a cap of 501 results. The local mediator shadows
     * the field, so any logged exception is recorded on this repository's result set and not on
     * the shared mediator.
     */
    ResultSetMediator runCmSearchTemplate(UsRepository repository, String orderBy,
            boolean orderDescending) throws Exception {
        final String methodName = "runCmSearchTemplate";
        String repoId = repository.getRepository();
        HttpServletRequest req = getHttpServletRequest(repoId);
        CMSearchResultsMediator mediator = new CMSearchResultsMediator(req, resources,
                req.getLocale());
        CMConnection conn = (CMConnection) connections.get(repoId);
        mediator.setConnection(conn);
        try {
            CMSearchTemplate st = (CMSearchTemplate) getSearchTemplate(repoId);
            CMSearchAction action = new CMSearchAction();
            action.setPageSize(0);
            action.setMaxResults(MAX_RESULTS + 1);
            action.runSearch(req, conn, st, mediator, orderBy, orderDescending, true, null, false);
        }
        catch (Exception e) {
            Logger.logError(this, "runCmSearchTemplate", request, e);
            mediator.addError("error.exception.general", e.getMessage());
        }
        return mediator;
    }

    /**
     * Opens the od folder named in the stored JSON and runs the od search with the stored JSON for
     * up to 501 hits.
     */
    ResultSetMediator runOdSearch(UsRepository repository, String orderBy, boolean orderDescending)
            throws Exception {
        final String methodName = "runOdSearch";
        String repoId = repository.getRepository();
        HttpServletRequest req = getHttpServletRequest(repoId);
        ODSearchResultsMediator mediator = new ODSearchResultsMediator(req, resources,
                req.getLocale());
        ODServer server = ((ODConnection) connections.get(repoId)).getODServer();
        mediator.setServer(server);
        try {
            JSONObject json = getSearchJson(repoId);
            String folderName = (String) json.get("name");
            ODFolder folder = server.openFolder(folderName);
            ODSearchAction action = new ODSearchAction();
            action.runSearch(req, server, folder, json, mediator, orderBy, orderDescending,
                    MAX_RESULTS + 1);
        }
        catch (Exception e) {
            Logger.logError(this, "runOdSearch", request, e);
            // An ODException with error id 2115 is rethrown and ends the whole runSearch. Other
            // ODExceptions are recorded by error id. Any other exception, and any exception when
            // Util.isODAvailable is false, is recorded by its message.
            if (Util.isODAvailable() && e instanceof ODException) { // cannot perform search
                if (((ODException) e).getErrorId() == 2115) {
                    throw e;
                }
                else { // other ODExpceptions
                    mediator.addError("error.exception.general", Integer.valueOf(((ODException) e).getErrorId()));
                }
            }
            else {
                mediator.addError("error.exception.general", e.getMessage());
            }
        }
        return mediator;
    }

    /**
     * Runs from offset 0 for up to 501 hits. An invalid-argument error gets its own message key
     * with the exception as argument; other exceptions are recorded by their message.
     */
    ResultSetMediator runCmisSearchTemplate(UsRepository repository, String orderBy,
            boolean orderDescending) throws Exception {
        final String methodName = "runCmisSearchTemplate";
        String repoId = repository.getRepository();
        HttpServletRequest req = getHttpServletRequest(repoId);
        CMISSearchResultsMediator mediator = new CMISSearchResultsMediator(req, resources,
                req.getLocale());
        CMISConnection conn = (CMISConnection) connections.get(repoId);
        mediator.setServer(conn);
        try {
            CMISSearchTemplate st = (CMISSearchTemplate) getSearchTemplate(repoId);
            CMISSearchAction.runSearch(req, conn, st, mediator, orderBy, orderDescending, 0L,
                    MAX_RESULTS + 1);
        }
        catch (CmisInvalidArgumentException ciae) {
            Logger.logError(CMISSearchAction.class, "runCmisSearchTemplate", request, ciae);
            mediator.addError("cmisSearchInvalidArgument.error.failed", ciae);
        }
        catch (Exception e) {
            Logger.logError(CMISSearchAction.class, "runCmisSearchTemplate", request, e);
            mediator.addError("error.exception.general", e.getMessage());
        }

        return mediator;
    }

    /**
     * Runs from offset 0 for up to MAX_RESULTS_BOX hits, with no ordering. A lost connection, as
     * judged by BoxUtil, is reported on the shared mediator rather than this repository's, which
     * makes runSearch stop. Other failures are logged and recorded on this repository's mediator.
     */
    ResultSetMediator runBoxSearchTemplate(UsRepository repository) throws Exception {
        final String methodName = "runBoxSearchTemplate";
        String repoId = repository.getRepository();
        HttpServletRequest req = getHttpServletRequest(repoId);
        BoxConnection conn = (BoxConnection) connections.get(repoId);
        BoxSearchResultsMediator mediator = new BoxSearchResultsMediator(req, resources,
                req.getLocale(), conn);
        try {
            BoxSearchTemplate st = (BoxSearchTemplate) getSearchTemplate(repoId);
            BoxSearchAction.runSearch(req, conn, st, mediator, 0L, MAX_RESULTS_BOX);
        }
        catch (Exception e) {
            if (BoxUtil.isConnectionLost(e, mediator)) {
                this.mediator.addRepositoryWithoutConnection(repository.getRepository());
                this.mediator.addError("search.exception.repositoryNotConnected");
            }
            else {
                if (e instanceof BoxAPIException) {
                    BoxBaseAction.getErrorJSON(request, "runBoxSearchTemplate", (BoxAPIException) e);
                }
                Logger.logError(this, "runBoxSearchTemplate", request, e);
                mediator.addError("error.exception.general", e.getMessage());
            }
        }
        return mediator;
    }

    /**
     * Property mapping for one social column, built with the column id as both its id and its name
     * and with xs:string as its data type. The instances used here are created in the static block
     * and shared across all searches.
     */
    public static class SocialMapping extends UsPropertyMapping {
        SocialMapping(String id) {
            super(id, id, "xs:string", null);
        }
    }
}
