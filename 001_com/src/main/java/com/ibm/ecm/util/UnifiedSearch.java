/*
 * Holds a search definition that spans several repositories: a list of UsRepository entries, a map
 * of UsPropertyMapping objects keyed by mapping id, and an optional text criterion, on top of the
 * criteria and results display inherited from SearchTemplateBase. fromJSON and toJSON convert the
 * model to and from JSON, and each nested class reads and writes its own part. validate checks the
 * stored definition against the session's connections and the desktop configuration, in this
 * order: connections, then each repository's classes, folder and text search, then each mapping
 * against the properties collected per repository, and last the criteria and result columns, which
 * keep only entries whose mapping survived. Results go to the UnifiedSearchCriteriaMediator. With
 * resolveErrors false most problems throw a RuntimeException whose message is a resource key;
 * otherwise invalid parts are dropped and reported as template errors.
 */
package com.ibm.ecm.util;

import com.box.sdk.BoxFolder;
import com.filenet.api.core.Folder;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.mediator.UnifiedSearchCriteriaMediator;
import com.ibm.ecm.mediator.cm.CMAttributesMediator;
import com.ibm.ecm.mediator.cmis.CMISAttributesMediator;
import com.ibm.ecm.mediator.od.ODCriteriasMediator;
import com.ibm.ecm.mediator.p8.P8AttributesMediator;
import com.ibm.ecm.mediators.box.BoxPropertiesMediator;
import com.ibm.ecm.security.User;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMOpenItemTypeAction;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContentUtil;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.edms.od.ODCriteria;
import com.ibm.edms.od.ODFolder;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.CapabilityQuery;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.struts.util.MessageResources;

/**
 * Model object for unified searches. Contains unified search definition information.
 * 
 */
public class UnifiedSearch extends SearchTemplateBase {

	/**
	 * Stays 0 unless the JSON carries modelVersion; a value below 1.0 lets validatePropertyMapping
	 * also accept legacy system attribute names on "cm" repositories.
	 */
	private double modelVersion = 0;			// model version, mainly for backwards compatibility
	/**
	 * Null until the first addRepository call; every reader treats null as no repositories, and
	 * validateConnections can remove entries from this list in place.
	 */
	private List<UsRepository> repositories;				// repositories and repository definitions
	/**
	 * Keyed by mapping id, so a second mapping with the same id replaces the first; HashMap
	 * iteration order is not insertion order, so toJSON and validate emit mappings in hash order.
	 */
	private Map<String, UsPropertyMapping> propertyMappings;	// property mappings
	private SearchTemplate.TextSearchCriterion textSearchCriteria;	// text search criteria
	
	/**
	 * Get the repository definitions
	 * @return list of repository definitions
	 */
	public UsRepository[] getRepositories() {
		// Builds a new array on each call, so changing the array leaves the list untouched;
		// returns null rather than an empty array when no repository was ever added.
		return repositories == null ? null : repositories.toArray(new UsRepository[repositories.size()]);
	}
	
	/**
	 * Get the model version
	 * @return model version
	 */
	public double getModelVersion() {
		return modelVersion;
	}

	/**
	 * Get the repository definition for a repository
	 * @param repositoryId the repository id
	 * @return the repository definition, or null if not found
	 */
	public UsRepository getRepository(String repositoryId) {
		// A linear scan that keeps the first entry whose id matches; repositoryId must not be null
		// because equals is called on it.
		if (repositories == null)
			return null;
		UsRepository repo = null;
		for (UsRepository r : repositories) {
			if (repositoryId.equals(r.getRepository())) {
				repo = r;
				break;
			}
		}
		return repo;
	}

	/**
	 * Returns a comma separated string of repository ids
	 * @return comma separated string
	 */
	public String getRepositoryIdsString() {
		// Ids are de-duplicated in first-seen order through the ids list while sb builds the
		// output; for example repositories A, B, A give "A,B", and no repositories give the empty
		// string.
		StringBuffer sb = new StringBuffer();
		List<String> ids = new ArrayList<String>();
		if (repositories != null) {
			for (UsRepository repository : repositories) {
				String id = repository.getRepository();
				if (!ids.contains(id)) {
					ids.add(id);
					if (sb.length() > 0)
						sb.append(",");
					sb.append(id);
				}
			}
		}
		return sb.toString();
	}
	
	/** 
	 * Add a repository definition
	 * @param repository the repository definition
	 */
	void addRepository(UsRepository repository) {
		// The list is created lazily, which is why getRepositories and getRepository must handle
		// null.
		if (repositories == null)
			repositories = new ArrayList<UsRepository>();
		repositories.add(repository);
	}
	
	/**
	 * Get the property mapping in the unified search model
	 * @param mappingId the property mapping id
	 * @return the property mapping, or null if not found
	 */
	public UsPropertyMapping getPropertyMapping(String mappingId) {
		return propertyMappings == null ? null : propertyMappings.get(mappingId);
	}
	
	/**
	 * Add a property mapping
	 * @param propertyMapping the property mapping
	 */
	void addPropertyMapping(UsPropertyMapping propertyMapping) {
		if (propertyMappings == null)
			propertyMappings = new HashMap<String, UsPropertyMapping>();
		// Stored under the mapping's id; an existing entry with the same id is overwritten.
		propertyMappings.put(propertyMapping.getId(), propertyMapping);
	}
	
	/**
	 * Get the text search criteria.
	 * @return the text search criteria, or null
	 */
	public SearchTemplate.TextSearchCriterion getTextSearchCriteria() {
		return textSearchCriteria;
	}
	
	
    /**
     * Creates an UnifiedSearch based on the JSON definition
     * @param json the JSON definition
     */
    @Override
    public void fromJSON(JSONObject json) {
    	
    	// Base-class parsing runs first; only the fields specific to this class are read below.
    	super.fromJSON(json);
    	
    	// toString then parseDouble accepts the version whether it arrives as a number or a
    	// string, so the "1.0" string written by toJSON reads back as 1.0; a non-numeric value
    	// throws NumberFormatException.
    	Object obj = json.get("modelVersion");
    	if (obj != null)
    		modelVersion = Double.parseDouble(obj.toString());
		// Each element of the array is cast to JSONObject and becomes one UsRepository, appended
		// in array order.
		if (json.containsKey("repositories")) {
			JSONArray repositoriesJson = (JSONArray) json.get("repositories");
			Iterator<JSONObject> iter = repositoriesJson.iterator();
			while (iter.hasNext()) {
				JSONObject repoJson = iter.next();
				UsRepository repo = new UsRepository();
				repo.fromJSON(repoJson);
				this.addRepository(repo);
			}
			// Mappings, and after them the text criterion, are read within the repositories
			// branch, so both are read only when a repositories key is present.
			if (json.containsKey("mappings")) {
				JSONArray mappings = (JSONArray) json.get("mappings");
				Iterator<JSONObject> iter1 = mappings.iterator();
				while (iter1.hasNext()) {
					JSONObject mappingJson = iter1.next();
					UsPropertyMapping mapping = new UsPropertyMapping();
					mapping.fromJSON(mappingJson);
					this.addPropertyMapping(mapping);
				}
				// The text criterion is optional; when the key is absent the field keeps its
				// previous value.
				JSONObject textSearchCriteriaJson = (JSONObject) json.get("textSearchCriteria");
				if (textSearchCriteriaJson != null) {
					textSearchCriteria = new SearchTemplate.TextSearchCriterion();
					textSearchCriteria.fromJSON(textSearchCriteriaJson);
				}
			}
		}
    }

    /**
     * Create a JSON representation of this UnifiedSearch
     * @return a JSON object
     */
    public JSONObject toJSON()
    {
        // With no repositories an empty object comes back, with no id, name or criteria written.
        JSONObject json = new JSONObject();
        
    	if (repositories == null)
    		return json;
    	
    	// The version is written as the string "1.0" whatever modelVersion holds.
    	json.put("modelVersion", "1.0");
    	json.put("id", getId());
    	json.put("name", getDisplayName());
    	json.put("description", getDescription());
    	json.put("autoRun", isAutoRun());
    	json.put("showInTree", isShowInTree());
    	json.put("andSearch", isAndSearch());
    	JSONArray jsonRepositories = new JSONArray();
    	json.put("repositories", jsonRepositories);
    	// Repository entries keep their list order in the output array.
    	for (UsRepository repository : repositories) {
			jsonRepositories.add(repository.toJSON());
    	}
    	
    	// The "mappings" key is always present, holding an empty array when there are no mappings.
    	JSONArray mappingsJson = new JSONArray();
    	json.put("mappings", mappingsJson);
    	if (propertyMappings != null && propertyMappings.size() > 0) {
	    	Collection<UsPropertyMapping> mappings = propertyMappings.values();
	    	for (UsPropertyMapping mapping : mappings) {
	    		mappingsJson.add(mapping.toJSON());
	    	}
    	}	
    	
    	// A missing text criterion is stored as an explicit null value under its key.
    	json.put("textSearchCriteria", textSearchCriteria != null ? textSearchCriteria.toJSON() : null);
    	
    	JSONArray searchCriteriaJson = new JSONArray();
    	json.put("searchCriteria", searchCriteriaJson);
    	List<SearchCriteria> searchCriteria = getSearchCriteria();
    	if (searchCriteria != null) {
	    	for (SearchCriteria criteriaEntry : searchCriteria) {
	    		// Criteria take two shapes: a plain SearchCriterion serializes itself, while a
	    		// ChildSearchCriteria becomes an object with template_name and a nested
	    		// searchCriteria array; entries of any other type are skipped.
	    		if (criteriaEntry instanceof SearchCriterion) {
	    			searchCriteriaJson.add(((SearchCriterion)criteriaEntry).toJSON());
	    		}
	    		else if (criteriaEntry instanceof ChildSearchCriteria) {
	    			ChildSearchCriteria childCriteriaEntry = (ChildSearchCriteria)criteriaEntry;
	    			JSONObject childCriteria = new JSONObject();
	    			JSONArray childCriterionEntries = new JSONArray();
	    			// The child object is added to the output before it is filled; it is the same
	    			// object, so the entries put into it afterwards still appear in the result.
	    			searchCriteriaJson.add(childCriteria);
	    			childCriteria.put("template_name", childCriteriaEntry.getName());
	    			childCriteria.put("searchCriteria", childCriterionEntries);
	    			for (SearchCriterion childCriterion : childCriteriaEntry.getSearchCriteria()) {
	    				childCriterionEntries.add(childCriterion.toJSON());
	    			}
	    		}
	    	}
    	}
    	
    	// The resultsDisplay key is left out entirely when there is no results display.
    	ResultsDisplay resultsDisplay = getResultsDisplay();
    	if (resultsDisplay != null) {
    		json.put("resultsDisplay", resultsDisplay.toJSON());
    	}
    	return json;
    }
    
    /**
     * Cleans up and reports any invalid configuration. For resolveErrors, adds invalid criteria messages
     * to the mediator, and removes invalid data. If !resolveErrors, throws a runtime exception for
     * the first invalid item that is encountered.
     * @param mediator unified search criteria mediator
     * @param resolveErrors whether to resolve errors or throw exceptions
	 * @param resources to create the mediators
     * @throws Exception if not able to access repository and resolveErrors is false
     */
    public void validate(HttpServletRequest request, boolean resolveErrors, 
    		UnifiedSearchCriteriaMediator mediator, Teamspace teamspace, MessageResources resources) throws Exception
    {
    	String methodName = "validate";
    	
    	// Without repositories there is nothing to check: either the template is rejected, or the
    	// mediator is given empty repositories, mappings and criteria plus an empty results
    	// display so the client still receives every part.
    	if (repositories == null) {
    		if (!resolveErrors)
    			throw new RuntimeException("search.exception.repositoryNotFound");
    		
			mediator.setRepositories(new JSONArray());
			mediator.setMappings(new JSONArray());
			mediator.setCriteria(new JSONArray());
			mediator.setResultsDisplay(new JSONObject());
    		return;
    	}

    	
    	// get cached connections - the connections must already be in the list of connections
		HashMap<String, Connection> repositoryMap = new HashMap<String, Connection>();
		// getSession(true) creates a session if none exists, in which case every table below is
		// null and repositoryMap stays empty.
		HttpSession httpSession = request.getSession(true);
		// Each repository type keeps its own table of connections in the session; all five are
		// merged into one map keyed by repository id, and for a duplicate id the table merged
		// later wins.
		Hashtable p8Connections = (Hashtable) httpSession.getAttribute("p8_servers");
		Hashtable cmConnections = (Hashtable) httpSession.getAttribute("cm_servers");
		Hashtable odConnections = (Hashtable) httpSession.getAttribute("od_servers");
		Hashtable cmisConnections = (Hashtable) httpSession.getAttribute("CMIS_servers");
		Hashtable boxConnections = (Hashtable) httpSession.getAttribute("box_servers");
		if (p8Connections != null)
			repositoryMap.putAll(p8Connections);
		if (cmConnections != null)
			repositoryMap.putAll(cmConnections);
		if (odConnections != null)
			repositoryMap.putAll(odConnections);
		if (cmisConnections != null)
			repositoryMap.putAll(cmisConnections);
		if (boxConnections != null)
			repositoryMap.putAll(boxConnections);
		
		// This may remove unregistered repositories from the model and throws if any remaining
		// repository has no live connection, so the loop below runs only after every remaining
		// repository passed that check.
		validateConnections(request, repositoryMap, mediator, resolveErrors);
		
    	// get properties common to selected repositories
		HashMap<String, List> searchPropertyDefs = new HashMap<String, List>();
		HashMap<String, dkCollection> foreignKeyDefs = new HashMap<String, dkCollection>();
		// One P8AttributesMediator is shared by every repository and mapping checked in this call.
		P8AttributesMediator p8AttributesMediator = new P8AttributesMediator(request, resources, request.getLocale());
		HashMap<String, UsRepository> usRepositoryMap = new HashMap<String, UsRepository>();
		
		JSONArray jsonRepositories = new JSONArray();
		// classPropertyAllowed turns true once any valid repository is of a type other than "od"
		// or "box", and later admits the {CLASS} result column; textSearchEnabled turns true if
		// any valid repository kept text search.
		boolean classPropertyAllowed = false;
		boolean textSearchEnabled = false;
		for (UsRepository repository : repositories) {
			usRepositoryMap.put(repository.getRepository(), repository);
			Connection connection = repositoryMap.get(repository.getRepository());
			try {
				// The push and the pop in finally form a pair, so the subject stack stays balanced
				// even when validateRepository throws.
				if (connection.getType().equals("p8")) {
					// if this is a Content Engine connection, push the subject onto the UserContext
					UserContext.get().pushSubject(((P8Connection) connection).getSubject());
				}
				JSONObject validReposJson = validateRepository(request, repositoryMap, mediator, 
						repository, searchPropertyDefs, resolveErrors, teamspace, foreignKeyDefs, p8AttributesMediator);
				// Null means the repository was excluded; every non-null result carries
				// textSearchEnabled, so the Boolean unboxing below does not meet null.
				if (validReposJson != null) {
					jsonRepositories.add(validReposJson);
					if (!classPropertyAllowed && !connection.getType().equals("od") && !connection.getType().equals("box"))
						classPropertyAllowed = true;
					if (((Boolean)(validReposJson.get("textSearchEnabled"))))
						textSearchEnabled = true;
				}
			}
			finally {
				if (connection.getType().equals("p8"))
					// if this is a Content Engine connection, restore the subject
					UserContext.get().popSubject();
			}
		}
		mediator.setRepositories(jsonRepositories);
		
		// validate mappings
		Map<String, UsPropertyMapping> validPropertyMappings = new HashMap<String, UsPropertyMapping>();
		JSONArray mappingsJson = new JSONArray();
		// Mappings are checked only after all repositories because they depend on
		// searchPropertyDefs and on repositoryMap, from which excluded repositories have been
		// removed.
		if (this.propertyMappings != null && this.propertyMappings.size() > 0) {
			Collection<UsPropertyMapping> mappings = this.propertyMappings.values();
			for (UsPropertyMapping mapping : mappings) {
				JSONObject validPropJson = validatePropertyMapping(request, mediator, mapping, 
						searchPropertyDefs, repositoryMap, resolveErrors, resources, foreignKeyDefs, p8AttributesMediator, usRepositoryMap);
				if (validPropJson != null) {
					mappingsJson.add(validPropJson);
					// Only mappings that produced JSON land in validPropertyMappings, which then
					// gates criteria, sort property and columns below.
					validPropertyMappings.put(mapping.id, mapping);
				}
			}
		}
		mediator.setMappings(mappingsJson);
		
		// The text criterion is passed on only if at least one valid repository kept text search;
		// otherwise it is dropped with a debug message and no template error.
		SearchTemplate.TextSearchCriterion textSearchCriteria = getTextSearchCriteria();
		if (textSearchCriteria != null) {
			if (textSearchEnabled) {
				mediator.setTextCriteria(textSearchCriteria.toJSON());
			}
			else {
				Logger.logDebug(this, methodName, request, "Text search criteria was excluded because repositories that included text search criteria no longer support text search");
			}
		}
		
		// validate criteria
		JSONArray searchCriteriaJson = new JSONArray();
		List<SearchCriteria> searchCriteria = getSearchCriteria();
		if (searchCriteria != null) {
			// A criterion whose name matches no valid mapping id is dropped without a template
			// error, in both branches.
			for (SearchCriteria criteriaEntry : searchCriteria) {
				if (criteriaEntry instanceof SearchCriterion) {
					SearchCriterion criterion = (SearchCriterion)criteriaEntry;
					String name = criterion.getName();
					if (validPropertyMappings.containsKey(name)) {
						UsPropertyMapping mapping = validPropertyMappings.get(name);
						Collection<UsProperty> properties = mapping.getProperties();
						String[] values = criterion.getValues();
						// Display values are resolved only when the mapping has exactly one
						// property and the criterion has values; for a "p8" property named
						// Creator, LastModifier or Owner, stored user ids such as "u1" are shown
						// by their display names.
						if (properties != null && properties.size() == 1 && values != null && values.length > 0) {
							UsProperty prop = properties.iterator().next();
							Connection connection = repositoryMap.get(prop.getRepositoryId());
							String propName = prop.getName();
							if (connection != null && connection.getType().equals("p8") && (propName.equals("Creator") || propName.equals("LastModifier") || propName.equals("Owner"))) {
								criterion.setDisplayValues(this.resolveP8UserDisplayNames((P8Connection)connection, values));
							}
						}
						// The stored criterion itself is changed: its display name becomes the
						// mapping label before it is serialized.
						criterion.setDisplayName(mapping.getName());
						searchCriteriaJson.add(criterion.toJSON());
					}
				}
				else if (criteriaEntry instanceof ChildSearchCriteria) {
					ChildSearchCriteria criterion = (ChildSearchCriteria)criteriaEntry;
					// Child criteria are written with the mapping label as template_label; their
					// own display names may already have been corrected during
					// validatePropertyMapping.
					if (validPropertyMappings.containsKey(criterion.getName())) {
						JSONObject criterionJson = new JSONObject();
						searchCriteriaJson.add(criterionJson);
						UsPropertyMapping mapping = validPropertyMappings.get(criterion.getName());
		    			JSONArray childCriteriaJson = new JSONArray();
				    	criterionJson.put("template_name", criterion.getName());
				    	criterionJson.put("template_label", mapping.getName());
				    	criterionJson.put("searchCriteria", childCriteriaJson);
				    	for (SearchCriterion childCriterion : criterion.getSearchCriteria()) {
				    		childCriteriaJson.add(childCriterion.toJSON());
				    	}
					}
				}
			}
		}
		mediator.setCriteria(searchCriteriaJson);
		
		// validate display columns
		ResultsDisplay resultsDisplay = getResultsDisplay();
		if (resultsDisplay != null) {
			JSONObject json = new JSONObject();
			// The sort property is kept only when it names a valid mapping, while the sort
			// direction is always copied.
			String sortByProp = resultsDisplay.getSortByProperty();
			if (sortByProp != null && validPropertyMappings.containsKey(sortByProp)) {
				json.put("sortBy", sortByProp);
			}
			json.put("sortAsc", resultsDisplay.getSortAscending());
			// A column survives if it is a valid mapping id, or "{CLASS}" when
			// classPropertyAllowed is set; the key is seeded with an empty array so it is present
			// even when every column is filtered out.
			String[] columns = resultsDisplay.getColumns();
			if (columns != null && columns.length > 0) {
				json.put("columns", new JSONArray());
				for (String col : columns) {
					if (validPropertyMappings.containsKey(col) || (classPropertyAllowed && col.equals("{CLASS}")))
						JSONUtils.accumulate(json, "columns", col);
				}
			}
			// Magazine columns follow the same filter as the regular columns.
			columns = resultsDisplay.getMagazineColumns();
			if (columns != null && columns.length > 0) {
				json.put("magazineColumns", new JSONArray());
				for (String col : columns) {
					if (validPropertyMappings.containsKey(col) || (classPropertyAllowed && col.equals("{CLASS}")))
						JSONUtils.accumulate(json, "magazineColumns", col);
				}
			}
			// When there is no results display the mediator's results display is left unset.
			mediator.setResultsDisplay(json);
		}
    }
    
    
    // Resolves user ids into display names
    // In the Content Engine the criteria are stored with user ids but
    // to display search criteria summary in search results we need to display the user 
    // display name which is more user friendly.
    private String[] resolveP8UserDisplayNames(P8Connection connection, String[] names) {
    	
    	// The output has the same length and order as the input: null or empty names become "", a
    	// user that cannot be found or has no display name keeps its id, so ["u1", "", null] gives
    	// [display name of u1 or "u1", "", ""].
    	int size = names.length;
    	String[] displayNames = new String[size];
    	try {
    		// One subject push covers the whole loop of lookups and is undone in finally.
    		UserContext.get().pushSubject(connection.getSubject());
	    	for (int i=0; i<size; i++) {
	    		String name = names[i];
	    		if (name == null || name.isEmpty()){
	    			// if the name passed is null or empty, do not try to resolve the name
	    			displayNames[i] = "";	    			
	    		}
	    		else {
		    		User userInfo = connection.retrieveUserInfo(name);
		    		if(userInfo != null)
		    			displayNames[i] = userInfo.getDisplayName() != null ? userInfo.getDisplayName() : name;
		    		else
		    			displayNames[i] = name;
	    		}
	    	}
    	}
    	finally {
			// restore the subject
    		UserContext.get().popSubject();
		}
    	return displayNames;
    }
    
    private void validateConnections(HttpServletRequest request, HashMap<String, Connection> repositoryMap,
    		UnifiedSearchCriteriaMediator mediator, boolean resolveErrors)
    	throws ConfigurationException, MissingValueException {
    	
    	// registeredIds holds the repository ids configured for the desktop named in the request.
    	String methodName = "validateConnections";
    	List<String> registeredIds = getDesktopRepositoryIds(request);
    	
    	// Connection failures are collected over the whole loop so every unconnected repository is
    	// reported to the mediator before the single exception at the end.
    	boolean connected = true;
    	
    	// The explicit iterator allows repos.remove, which deletes entries from the model's own
    	// list while iterating.
    	Iterator<UsRepository> repos = this.repositories.iterator();
    	while (repos.hasNext()) {
    		UsRepository repository = repos.next();
			String repositoryId = repository.getRepository();
			// A repository missing from the desktop is either reported and removed from the model,
			// or the whole validation is rejected.
			if (!registeredIds.contains(repositoryId)) {
				// remove the repository if it is not in the list of repositories for the current desktop
				if (resolveErrors) {
					mediator.addTemplateError(MessageUtil.getMessage(request,"search.builder.missing.repository", repositoryId));
					Logger.logDebug(this, methodName, request, "Inaccessible repository, excluding repository: " + repositoryId);
					repos.remove();
				}
				else {
					throw new RuntimeException("search.exception.repositoryNotFound");
				}
			}
			else {
				// A disconnected "box" connection gets one recovery attempt before the connected
				// check.
				Connection connection = repositoryMap.get(repositoryId);
		    	if (connection != null && !connection.isConnected() && connection.getType().equals("box")) {
					// try to recover a disconnected Box connection
					connection = BoxContentUtil.getRecoverBoxConnection(request, repositoryId);
		    	} 
				// A missing or disconnected connection is recorded on the mediator; this check
				// throws at the end whatever resolveErrors says.
				if (connection == null || !connection.isConnected()) {
					mediator.addRepositoryWithoutConnection(repositoryId);
					connected = false;
				}
			}
		}
		
		if (!connected)
			throw new RuntimeException("search.exception.repositoryNotConnected");
    }

    /**
     * Access the desktop in the servlet request and retrieve a list of ids of the
     * associated repositories
     * @param request
     * @return list of repository ids
     * @throws ConfigurationException
     * @throws MissingValueException
     */
	private List<String> getDesktopRepositoryIds(HttpServletRequest request) throws ConfigurationException,
			MissingValueException {

		// The application parameter defaults to "navigator" when absent or empty; the desktop
		// parameter is passed as given.
		String desktopName = request.getParameter("desktop");
		String appName = request.getParameter("application");
		appName = (appName == null || appName.length() == 0) ? "navigator" : appName;
		
		DesktopConfig desktopConfig =
			GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(appName, desktopName);
		
		String[] repoIds = desktopConfig.getRepositoriesId();
		// Arrays.asList gives a fixed-size list backed by the config's array; callers only test
		// membership.
		List<String> registeredIds = Arrays.asList(repoIds);
		return registeredIds;
	}
    
    /**
     * Builds the JSON for one repository: found classes with their definitions, folder data and
     * the effective text search flag. As side effects it stores the common properties in
     * searchPropertyDefs and the foreign keys in foreignKeyDefs, and removes the repository from
     * repositoryMap when a class or folder is missing. Returns null for an excluded repository.
     */
    private JSONObject validateRepository(HttpServletRequest request, HashMap<String, Connection> repositoryMap, 
    		UnifiedSearchCriteriaMediator mediator, UsRepository repository, 
    		HashMap<String, List> searchPropertyDefs,
    		boolean resolveErrors, Teamspace teamspace,
    		HashMap<String, dkCollection> foreignKeyDefs, P8AttributesMediator p8AttributesMediator) throws Exception {
    	
    	String methodName = "validateRepository";
    	JSONObject json = new JSONObject();
    	
		String repositoryId = repository.getRepository();
		Connection connection = repositoryMap.get(repositoryId);
		json.put("repository", repositoryId);
		if (repository.getObjectType() !=  null)
			json.put("objectType", repository.getObjectType().name());
		if (repository.getVersionOption() != null)
			json.put("version", repository.getVersionOption().toString());

		// properties starts empty and each class narrows it: "p8" through intersectProperties and
		// "cm" through intersectAttributes. With no classes the class keys are not written and an
		// empty list is stored.
		String[] classes = repository.getClasses();		
		List properties = new ArrayList();			// property list
		List childComps = new ArrayList();			// sub-entity list (cm only)
		// cmTextSearchable starts true and turns false when the "$common" pseudo-class is used,
		// when an item type is missing, or when any item type is not text-searchable.
		boolean cmTextSearchable = true;
		if (classes != null && classes.length > 0) {
			
			json.put("searchSubclasses", repository.isSearchSubclasses());
			JSONArray classesJson = new JSONArray();
			JSONArray classDefsJson = new JSONArray();
			json.put("classes", classesJson);
			json.put("classDefinitions", classDefsJson);
			
			// validate each class and get the list of common properties
			for (int i=0; i < classes.length; i++) {
				boolean classFound = false;
				JSONObject jsonClassDef = new JSONObject();
				// Any exception during a class lookup is logged and leaves classFound false, so it
				// is handled the same as a missing class.
				try {
					if (connection.getType().equals("p8")) {
						// get a list of unique properties from the PropertyDescriptions
						ClassDescription classDef = P8Util.getCachedCD(((P8Connection)connection).getObjectStore(), classes[i]);
						List<PropertyDescription> propDescList = P8Util.getPropertyDescriptions(classDef,
								repository.isSearchSubclasses(), false, false, false, true, true, (P8Connection)connection); 

						// retain the common set of properties
						properties = p8AttributesMediator.intersectProperties(properties, propDescList,
								((P8Connection)connection).getObjectStore());
						classFound = true;
						jsonClassDef.put("id", classDef.get_Id().toString());
						jsonClassDef.put("name", classDef.get_Name());
					}
					else if (connection.getType().equals("cm")) {
						// The "$common" pseudo-class takes the filtered common attributes for
						// search; the doc-model-only flag comes from the repository config and is
						// false when none exists. These attributes are appended, not intersected.
						if ("$common".equals(classes[i])) {
							// get the list of common attributes
							boolean docModelOnlyEnabled = false;
							RepositoryConfig repositoryConfig =
								GlobalConfigHelper.getConfigInterface(request).getRepositoryConfigUsingIdOrServerName(request, repositoryId);
							if (repositoryConfig != null) {
								docModelOnlyEnabled = repositoryConfig.isDocModelOnlyEnabled();
							}
							dkCollection attributes = ((CMConnection)connection).getFilteredCommonAttributesForSearch(request, "search", docModelOnlyEnabled);
							if (attributes != null) {
								dkIterator iter = attributes.createIterator();
								while (iter.more()) {
									properties.add(iter.next());
								}
							}
							jsonClassDef.put("id", classes[i]);
							jsonClassDef.put("name", classes[i]);
							classFound = true;
							cmTextSearchable = false;
						}						
						else {
							// For a real item type, attributes and sub-entities are each
							// intersected into their running lists.
							CMEntity cmEntity = ((CMConnection)connection).getEntity(classes[i]);
							DKComponentTypeDefICM itemType = cmEntity.getItemType();
							if (itemType != null) {
								// intersect lists of attributes and subentities
								CMOpenItemTypeAction.intersectAttributes(properties, itemType.listAllAttributes());
								CMOpenItemTypeAction.intersectAttributes(childComps, itemType.listSubEntities());
	
								// intersect lists of foreign keys
								dkCollection foreignKeys = foreignKeyDefs.get(repositoryId);
								foreignKeys = CMOpenItemTypeAction.intersectForeignKeys(foreignKeys, itemType.listForeignKeys());
								if (!foreignKeyDefs.containsKey(repositoryId))
									foreignKeyDefs.put(repositoryId, foreignKeys);
								
								jsonClassDef.put("id", cmEntity.getName());
								jsonClassDef.put("name", cmEntity.getDisplayName());
								classFound = true;
								if (itemType.isTextSearchable() == false)
									cmTextSearchable = false;
							}		
							else {
								cmTextSearchable = false;
							}
						}
					}
					else if (connection.getType().equals("cmis")) {
						// A null type definition means the class was not found.
						Session cmisSession = ((CMISConnection)connection).getCMISSession();
						org.apache.chemistry.opencmis.client.api.ObjectType typeDef = cmisSession.getTypeDefinition(classes[i]);
						if (typeDef != null) {
							classFound = true;
							jsonClassDef.put("id", typeDef.getId());
							jsonClassDef.put("name", typeDef.getDisplayName());
							// always search using the common properties of the selected classes.  
							if (properties.isEmpty()) {
								// only use the subset of the properties defined by common superclass of the selected types
								if (classes.length>1 && !typeDef.isBaseType()) {
									typeDef = typeDef.getBaseType(); //use a common base class of selected types
								}									
								properties.addAll(typeDef.getPropertyDefinitions().values());
							}							
						}
					}
					else if (connection.getType().equals("box")) {
						// "box" classes are accepted as given, without any lookup.
						jsonClassDef.put("id", classes[i]);
						jsonClassDef.put("name", classes[i]);
						classFound = true;
					}
				}
				catch (Exception e) {
					Logger.logError(this, methodName, request, e);
				}
				// The first missing class excludes the whole repository; removing it from
				// repositoryMap makes every mapping that refers to it fail later.
				if (!classFound) {
					if (!resolveErrors) {
						throw new RuntimeException("search.exception.classNotFound");
					}
					mediator.addTemplateError(MessageUtil.getMessage(request,"search.builder.missing.class", repositoryId));
					Logger.logDebug(this, methodName, request, "Inaccessible class, excluding repository: " + repositoryId);
					// this removes the repository from the map and prevents it from
					// being added to the mediators available connections list.
					repositoryMap.remove(repositoryId);
					// invalid repository so return null
					json = null;
					break;
				}
				else {
					// The class id and its definition are appended at the same index of two
					// parallel arrays.
					classesJson.add(classes[i]);
					classDefsJson.add(jsonClassDef);
				}
			}
		}
		
		if (json != null) {
			// Sub-entities are appended after the attributes so mapping validation can match
			// either kind by name.
			properties.addAll(childComps);
			searchPropertyDefs.put(repositoryId, properties);		// save the properties for repository mapping validation
	
			// validate the folder
			if (repository.getFolder() != null && connection.getType().equals("od")) {
				
				ODFolder odFolder = null;
				String id = repository.getFolder();
				try {
					Logger.logDebug(this, methodName, request, "attempting to openFolder");
					odFolder = ((ODConnection) connection).getODServer().openFolder(id);
				}
				catch (Exception e) {
					Logger.logWarning(this, methodName, request, "attempting to openFolder failed, calling getFolders first");
					((ODConnection) connection).getODServer().getFolders(id);
					odFolder = ((ODConnection) connection).getODServer().openFolder(id);
				}
				
				if (odFolder != null) {
					JSONObject folderDefJson = new JSONObject();
					folderDefJson.put("id", id);
					folderDefJson.put("name", odFolder.getName());
					json.put("folderDefinition", folderDefJson);
		
					// The folder's query order names are turned into criteria in that order.
					String[] queryOrderNames = odFolder.getQueryOrder();
					
					Vector queryOrderFolders = new Vector(queryOrderNames.length);
					Logger.logDebug(this, methodName, request, "Building Criteria list using getQueryOrder");
					for (int iCounter=0;iCounter< queryOrderNames.length;iCounter++){
						queryOrderFolders.add(odFolder.getCriteria(queryOrderNames[iCounter]));
					}
					Logger.logDebug(this, methodName, request, "Finished building search criteria list");			
		
					// save the criteria for repository mapping validation
					searchPropertyDefs.put(repositoryId, Collections.list(queryOrderFolders.elements()));
				}
				else {
					if (!resolveErrors) {
						throw new RuntimeException("search.exception.classNotFound");
					}
					mediator.addTemplateError(MessageUtil.getMessage(request,"search.builder.missing.odfolder", repositoryId));
					Logger.logDebug(this, methodName, request, "Inaccessible OD folder, excluding repository: " + repositoryId);
					// this removes the repository from the map and prevents it from
					// being added to the mediators available connections list.
					repositoryMap.remove(repositoryId);
					// invalid repository so return null
					json = null;
					return json;
				}
			}
			else {
		    	// Every other case, including "od" without a folder, goes through validateFolder,
		    	// which at least records searchSubfolders.
		    	validateFolder(request, json, mediator, repositoryId, repository.getFolder(), 
		    			repository.isSearchSubfolders(), resolveErrors, connection, teamspace);
			}
			
			// Text search survives only if requested and supported: "cm" needs every class
			// text-searchable, "cmis" and "p8" need a non-null text search type, and "od" and
			// "box" keep the requested flag.
			boolean textSearchEnabled = repository.isTextSearchEnabled();
			if (textSearchEnabled) {
				if (connection.getType().equals("cm")) {
					textSearchEnabled = cmTextSearchable;
				}
				else if (connection.getType().equals("cmis")) {
					textSearchEnabled = ((CMISConnection)connection).getTextSearchType() != null;
				}
				else if (connection.getType().equals("p8")) {
					textSearchEnabled = ((P8Connection)connection).getTextSearchType(request) != null;
				}
				
				// With resolveErrors, losing text search adds a template error, yet the repository
				// is still returned, with textSearchEnabled false.
				if (!textSearchEnabled) {
					if (!resolveErrors) {
						throw new RuntimeException("search.exception.textSearchNotFound");					
					}
					Logger.logDebug(this, methodName, request, "Text search is no longer supported by repository: " + repositoryId);
					mediator.addTemplateError(MessageUtil.getMessage(request, "search.builder.missing.textSearch",
							new String[]{repositoryId}));
				}
			}
			json.put("textSearchEnabled", textSearchEnabled);
		}
		
		return json;
    }
    
    /**
     * Resolves folderId into an id and display name per repository type and writes folder,
     * folderName and folderDefinition into json. A missing folder is replaced by a fallback with a
     * template error, or throws when resolveErrors is false. A null or empty folderId writes only
     * searchSubfolders.
     */
    private void validateFolder(HttpServletRequest request, JSONObject json, UnifiedSearchCriteriaMediator mediator, 
    		String repositoryId, String folderId, 
    		boolean searchSubFolders, boolean resolveErrors,  Connection connection, 
    		Teamspace teamspace) throws RuntimeException {
    	
    	String methodName = "validateFolder";
    	json.put("searchSubfolders", searchSubFolders);
		if (folderId != null && folderId.length() > 0) {
	    	JSONObject folderDefJson = new JSONObject();
	    	// folderDefinition is attached before it is filled, as the same object receives its id
	    	// and name below.
	    	json.put("folderDefinition", folderDefJson);
			if (connection.getType().equals("p8")) {
				Folder folderObj = P8Util.getFolder(request, (P8Connection)connection, folderId);
				if (folderObj == null) {
					// The fallback is the teamspace when there is one, otherwise the object
					// store's root folder "/"; the template error names the repository.
					if (resolveErrors) {
						// The folder may have been deleted or may be in a different OS.  If there
						// is a teamspace, use it. If no teamspace, use the root folder.
						if (teamspace != null) {	
							String name = P8Util.getFolderPathName(((P8Connection)connection).getObjectStore(), teamspace.getId());
							json.put("folder", teamspace.getId());
							folderDefJson.put("id", teamspace.getId());
							folderDefJson.put("name", name);
						}
						else {
							// no teamspace associated and invalid folder, set the folder to the root folder
							folderObj = P8Util.getFolder(request, (P8Connection)connection, "/");
							json.put("folder", folderObj.get_Id().toString());
							json.put("folderName", folderObj.get_PathName());
							folderDefJson.put("id", folderObj.get_Id().toString());
							folderDefJson.put("name", folderObj.get_PathName());
						}
						ArrayList<String> list = new ArrayList<String>();
						list.add(repositoryId);
						mediator.addTemplateError(MessageUtil.getMessage(request,"search.builder.missing.folder", list));
					}
					else {
						throw new RuntimeException("search.exception.folderNotFound");
					}
				}
				else {
					json.put("folder", folderObj.get_Id().toString());
					json.put("folderName", folderObj.get_PathName());
					folderDefJson.put("id", folderObj.get_Id().toString());
					folderDefJson.put("name", folderObj.get_PathName());
				}
			}
			else if (connection.getType().equals("cm")) {
				// The folder is built from its PID string with only base attributes retrieved; the
				// name is the first element of getNameAndNameTypeForDdo.
				DKDDO ddoItem = null;
		    	try {
		    		ddoItem = ((CMConnection)connection).getDatastore().createDDOFromPID(folderId);
		    		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(
		    				((CMConnection)connection).getDatastore());
		    		dkRetrieveOptions.baseAttributes(true);
		    		ddoItem.retrieve(dkRetrieveOptions.dkNVPair());
		    		json.put("folder", folderId);
		    		List<Object> nameAndType = CMBaseUtil.getNameAndNameTypeForDdo(ddoItem);
		    		String folderName = (String) nameAndType.get(0);
		    		json.put("folderName", folderName);
		    		folderDefJson.put("id", folderId);
		    		folderDefJson.put("name", folderName);
		    	}
		    	catch(Exception e) {
		    		Logger.logInfo(this, methodName, request, Logger.getStackTraceAsString(e));
		    		if (!resolveErrors) {
		    			throw new RuntimeException("search.exception.folderNotFound");
					}
		    		ddoItem = null;
		    	}
		    	// The fallback is the teamspace id and name, else the datastore root folder read
		    	// the same way; a failure reading the root's name is only logged, and no root id
		    	// leaves folder as "". This error message is given folderId, not the repository
		    	// id.
		    	if (ddoItem == null) {
					// dont get the folder name if it is invalid.  It may have been deleted
					// may be in a different datastore
					if (resolveErrors) {
						if (teamspace != null) {	
							json.put("folder", teamspace.getId());
							json.put("folderName", teamspace.getName());
							folderDefJson.put("id", teamspace.getId());
							folderDefJson.put("name", teamspace.getName());
						}
						else { // no teamspace associated - use the root folder of the repository
							String rootFolderId = CMUtil.getRootFolderId(request, repositoryId, ((CMConnection)connection).getDatastore());
							if (rootFolderId != null) {
								json.put("folder", rootFolderId);
								try {
						    		ddoItem = ((CMConnection)connection).getDatastore().createDDOFromPID(rootFolderId);
						    		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(
						    				((CMConnection)connection).getDatastore());
						    		dkRetrieveOptions.baseAttributes(true);
						    		ddoItem.retrieve(dkRetrieveOptions.dkNVPair());
						    		List<Object> nameAndType = CMBaseUtil.getNameAndNameTypeForDdo(ddoItem);
						    		String folderName = (String) nameAndType.get(0);
									json.put("folderName", folderName);
						    		folderDefJson.put("id", rootFolderId);
						    		folderDefJson.put("name", folderName);
								}
								catch(Exception e) {
									Logger.logInfo(this, methodName, request, Logger.getStackTraceAsString(e));
								}
							}
							else {
								// no root folder
								json.put("folder", "");
							}
						}
						ArrayList<String> list = new ArrayList<String>();
						list.add(folderId);
						mediator.addTemplateError(MessageUtil.getMessage(request,"search.builder.missing.folder", list));
					}
				}
			}
			else if (connection.getType().equals("cmis")) {
				org.apache.chemistry.opencmis.client.api.Folder folderObj = null;
				// Lookup failures are logged and leave folderObj null, which leads to the fallback
				// or rejection below.
				try {
					folderObj = (org.apache.chemistry.opencmis.client.api.Folder)CMISUtil.getPersistableObject(request, (CMISConnection) connection, folderId, false);
				} catch(Exception e) {
					Logger.logInfo(this, methodName, request, Logger.getStackTraceAsString(e));
				}
				if (folderObj == null) {
					// The replacement is the root folder "/", shown with an empty name.
					if (resolveErrors) {
						// The folder may have been deleted, use the root folder instead.
						folderObj = (org.apache.chemistry.opencmis.client.api.Folder)
								CMISUtil.getPersistableObject(request, (CMISConnection) connection, "/", false);						
						json.put("folder", folderObj.getId());
						json.put("folderName", "");
						folderDefJson.put("id", folderObj.getId());
						folderDefJson.put("name", "");
						ArrayList<String> list = new ArrayList<String>();
						list.add(repositoryId);
						mediator.addTemplateError(MessageUtil.getMessage(request,"search.builder.missing.folder", list));
					}
					else {
						throw new RuntimeException("search.exception.folderNotFound");
					}
				}
				else {
					// A root folder is named ""; otherwise the first of its paths is used, so
					// paths ["/a/b", "/c/b"] give "/a/b", and no paths also give "".
					String path = "";
					if (!folderObj.isRootFolder()) {
						List<String> paths = folderObj.getPaths();
						if (paths != null && !paths.isEmpty()) {
							path = paths.get(0); 
						}
					}
					json.put("folder", folderObj.getId());
					json.put("folderName", path);
					folderDefJson.put("id", folderObj.getId());
					folderDefJson.put("name", path);
				}
			}
			
			else if  (connection.getType().equals("box")) {
				// The displayed path is "/" plus the parent path plus "/" plus the folder name;
				// for a parent path "a/b" and name "c" the result is "/a/b/c".
				String folderPath = null;
				try {
		            RepositoryConfig repositoryConfig =
		                GlobalConfigHelper.getConfigInterface(request).getRepositoryConfigUsingIdOrServerName(request, repositoryId);
					BoxFolder.Info info = BoxUtil.getFolderInfo(repositoryConfig,
							((BoxConnection)connection).getConnection(), BoxUtil.getObjectIdentity(folderId));
					folderPath = '/' + BoxUtil.getFolderPath(repositoryConfig,
							((BoxConnection)connection).getConnection(), info, "/");
					if (!folderPath.isEmpty())
						folderPath += '/';
					folderPath += info.getName();
				}
		    	catch(Exception e) {
		    		Logger.logError(this, methodName, request, e);
		    	}
				// folderPath is still null when any step above threw.
				if (folderPath != null) {
					json.put("folder", folderId);
					json.put("folderName", folderPath);
		    		folderDefJson.put("id", folderId);
		    		folderDefJson.put("name", folderPath);
				}
				else {
					// box folder was not found
					if (!resolveErrors) {
		    			throw new RuntimeException("search.exception.folderNotFound");
					}

					// A missing folder is reported by repository id and the folder is set to ""
					// with no folderName.
					mediator.addTemplateError(MessageUtil.getMessage(request,"search.builder.missing.folder", new String[]{repositoryId}));
					json.put("folder", "");
				}
			}
		}
    }
    
	/**
	 * Returns JSON with id, name and a properties array in which each entry pairs a repository, a
	 * property name and an attribute definition built by the mediator for that type. Any invalid
	 * property rejects the whole mapping (null, or an exception without resolveErrors). Each
	 * type's mediator is created at most once per call, and only when needed.
	 */
	private JSONObject validatePropertyMapping(HttpServletRequest request, UnifiedSearchCriteriaMediator mediator, 
			UsPropertyMapping mapping, HashMap<String, List> searchPropertyDefs,
			HashMap<String, Connection> repositoryMap, boolean resolveErrors, MessageResources resources,
			HashMap<String, dkCollection> foreignKeyDefs, P8AttributesMediator p8AttributesMediator,
			HashMap<String, UsRepository> usRepositoryMap
		) throws RuntimeException {
		
		String methodName = "validatePropertyMapping";
		
		ODCriteriasMediator odCriteriasMediator = null;
		CMAttributesMediator cmCriteriasMediator = null;
		CMISAttributesMediator cmisAttributesMediator = null;
		BoxPropertiesMediator boxPropertiesMediator = null;
		
		Collection<UsProperty> properties = mapping.getProperties();
		// A mapping with no properties is rejected without any template error.
		if (properties != null && properties.size() > 0) {
			
			JSONArray jsonProperties = new JSONArray();
			// hasFixedValue carries across the mapping's properties so a second "od" fixed-value
			// property can be detected.
			boolean hasFixedValue = false;
			for (UsProperty prop : properties) {
				String repositoryId = prop.getRepositoryId();
				String propertyName = prop.getName();
				JSONObject jsonAttrDef = null;
				
				UsRepository repo = usRepositoryMap.get(repositoryId);
				Connection connection = repositoryMap.get(repositoryId);
				// Both the repository entry and a connection are needed; a repository excluded
				// earlier was removed from repositoryMap and fails here.
				if (repo != null && connection != null) {
					String repoType = connection.getType();
					boolean p8 = repoType.equals("p8");
					boolean cm = repoType.equals("cm");
					boolean od = repoType.equals("od");
					boolean cmis = repoType.equals("cmis");
					boolean box = repoType.equals("box");
	    			// multipleClasses is passed to the mediators so they can build definitions for
	    			// a search over several classes.
	    			boolean multipleClasses = repo.classes.length > 1;
	    			boolean textSearchOnly = false;
	    			if (cmis) {
	    				// textSearchOnly is true when the repository supports only full-text
	    				// queries, or supports both separately and this repository uses text
	    				// search; && binds before ||.
	    				CapabilityQuery capabilityQuery = ((CMISConnection)connection).getCMISSession().getRepositoryInfo().getCapabilities().getQueryCapability();
	    				textSearchOnly = capabilityQuery == CapabilityQuery.FULLTEXTONLY
	    						|| capabilityQuery == CapabilityQuery.BOTHSEPARATE && repo.isTextSearchEnabled();	    						
	    			}	    			
					try {
						if (p8) {
							// if this is a Content Engine connection, push the subject onto the UserContext
							UserContext.get().pushSubject(((P8Connection) connection).getSubject());
						}
		    			
		    			// "cm" system properties are resolved by name without the stored
		    			// definitions; a legacy name is accepted only when modelVersion is below
		    			// 1.0, which includes a definition that never set modelVersion (0), and is
		    			// mapped to its new SystemAttribute.
		    			if (cm && (CMUtil.isSystemProperty(propertyName) || getModelVersion() < 1.0 && CMUtil.isLegacySystemProperty(propertyName))) {
		    				CMSearchConstants.SystemAttribute sa;
		    				if (CMUtil.isSystemProperty(propertyName)) {
		    					sa = CMSearchConstants.SystemAttribute.valueOf(propertyName);
		    				}
		    				else {
		    					// get the new attribute name for the legacy system attribute
		    					sa = CMSearchConstants.LegacySystemAttribute.valueOf(propertyName).toSystemAttribute();
			    				Logger.logDebug(this, methodName, request, "Renamed " + propertyName + " to " + sa);
		    				}
		    				jsonAttrDef = CMUtil.getJSONSystemAttrDef(request, sa, false);
		    			}
		    			else if (box) {
		    				if (boxPropertiesMediator == null)
		    					boxPropertiesMediator = new BoxPropertiesMediator(request, resources, request.getLocale());
	    					jsonAttrDef = boxPropertiesMediator.createPropertyJSON(BoxPropertyConstants.BoxProperty.valueOf(propertyName));
		    			}
		    			else {
			    			// Other types scan the definitions stored for the repository; the loop
			    			// keeps going after a match, so a later match overwrites jsonAttrDef.
			    			List reposProps = searchPropertyDefs.get(repositoryId);
		    				if (reposProps != null && reposProps.size() > 0) {
		    					Iterator propIter = reposProps.iterator();
		    					while (propIter.hasNext()) {
		    						Object reposProp = propIter.next();
		    						if (p8 && reposProp instanceof PropertyDescription) {
		    							if (((PropertyDescription)reposProp).get_SymbolicName().equals(propertyName)) {
		    								// cascade is set when the connection's text search
		    								// type names the cascade constant; a non-empty name
		    								// that is not a constant makes valueOf throw.
		    								String textSearchType = ((P8Connection) connection).getTextSearchType(request);
		    								boolean cascade = textSearchType != null && textSearchType.length() > 0
		    										&& SearchTemplate.TextSearchType.valueOf(textSearchType) == SearchTemplate.TextSearchType.cascade;
		    								jsonAttrDef = p8AttributesMediator.createJsonFromPropertyDesc(
		    										((P8Connection)connection).getObjectStore(),
		    										(PropertyDescription)reposProp, cascade, !multipleClasses);
		    							}
		    						}
		    						else if (cm && reposProp instanceof DKAttrDefICM) {
		    							DKAttrDefICM cmAttrDef = (DKAttrDefICM)reposProp;
		    							if (cmAttrDef.getName().equals(propertyName)) {
		    								if (cmCriteriasMediator == null) {
		    									cmCriteriasMediator = new CMAttributesMediator(request, resources, request.getLocale());
		    									cmCriteriasMediator.setIncludeAttrGroupInAttrDisplayName(
		    											((CMConnection)connection).getIncludeAttrGroupInAttrDisplayName());
		    								}
		    								// save foreign keys for reference attribute expansion
		    								cmCriteriasMediator.setForeignKeys(foreignKeyDefs.get(repositoryId));
		    								jsonAttrDef = cmCriteriasMediator.createJsonFromAttrDef(cmAttrDef, null, multipleClasses);
		    							}
		    						}
		    						else if (cm && reposProp instanceof DKComponentTypeDefICM) {
		    							DKComponentTypeDefICM cmChildDef = (DKComponentTypeDefICM)reposProp;
		    							// sub-entity containing attributes
		    							if (cmChildDef.getName().equals(propertyName)) {
		    								if (cmCriteriasMediator == null) {
		    									cmCriteriasMediator = new CMAttributesMediator(request, resources, request.getLocale());
		    									cmCriteriasMediator.setIncludeAttrGroupInAttrDisplayName(
		    											((CMConnection)connection).getIncludeAttrGroupInAttrDisplayName());
		    								}
		    								// save foreign keys for reference attribute expansion
		    								cmCriteriasMediator.setForeignKeys(foreignKeyDefs.get(repositoryId));
		    								try {
		    									// A sub-entity becomes a template object whose label
		    									// and description both come from its description,
		    									// plus min and max cardinality, with its attributes
		    									// converted beneath it.
		    									jsonAttrDef = new JSONObject();
		    			    				    jsonAttrDef.put("template_name", cmChildDef.getName());
		    			    				    jsonAttrDef.put("template_label", cmChildDef.getDescription());
		    			    				    jsonAttrDef.put("template_desc", cmChildDef.getDescription());
		    			    				    jsonAttrDef.put("parm_minCardinality", cmChildDef.getCardinalityMin());
		    			    				    jsonAttrDef.put("parm_maxCardinality", cmChildDef.getCardinalityMax());
		    									
		    			    				    cmCriteriasMediator.convertAttrCollectionToJSON(jsonAttrDef, 
		    			    				    		(DKSequentialCollection)cmChildDef.listAllAttributes(), cmChildDef.getName(), multipleClasses);
		    			    				    
		    			    				    // fix attribute display names
		    			    				    List<SearchCriteria> searchCriteria = getSearchCriteria();
		    			    					if (searchCriteria != null) {
		    			    						Map<String, String> attribLabels = null;
			    			    					for (SearchCriteria criterion : searchCriteria) {
			    			    						if (criterion instanceof ChildSearchCriteria
			    			    								&& criterion.getName() != null
			    			    								&& criterion.getName().equals(mapping.getId())) {
			    				    						List<SearchCriterion> childCriteria = ((ChildSearchCriteria)criterion).getSearchCriteria();
			    				    			    		if (childCriteria != null) {
			    				    			    			if (attribLabels == null) {
			        		    			    				// get the criterias from the property definition
						    			    					JSONArray criterias = (JSONArray) jsonAttrDef.get("criterias");
						    			    					// build a mapping of names to labels
						    			    					attribLabels = new HashMap<String, String>();
			    			    			    				if (criterias != null) {
			    			    			    					Iterator i = criterias.iterator();
			    			    			    					while (i.hasNext()) {
			    			    			    						JSONObject jsonAttrib = (JSONObject)i.next();
			    			    			    						attribLabels.put((String)jsonAttrib.get("name"),
			    			    			    								(String) jsonAttrib.get("label"));
				    			    			    				}
			    				    			    			}
			    			    			    			}
			    			    			    			// correct display name of criterion
			    			    			    			for (SearchCriterion childCriterion : childCriteria) {
			    			    			    				String label = attribLabels.get(childCriterion.getName());
			    			    			    				if (label != null)
			    			    			    					childCriterion.setDisplayName(label);
			    			    			    			}
			    				    			    		}
			    				    					}
		    			    						}
		    			    				    }
		    									
		    								} catch (Exception e) {
		    									// Any failure while building the sub-entity either
		    									// rejects the template or clears jsonAttrDef, which
		    									// excludes the mapping below.
		    									if (!resolveErrors) {
		    										throw new RuntimeException("search.exception.invalidPropertyMapping");
		    									}
		    									jsonAttrDef = null;
		    								}
		    							}
		    						}
		    						else if (od && reposProp instanceof ODCriteria) {
		    							if (((ODCriteria)reposProp).getName().equals(propertyName)) {
		    								if (odCriteriasMediator == null)
		    									odCriteriasMediator = new ODCriteriasMediator(request, resources, request.getLocale());
		    								jsonAttrDef = odCriteriasMediator.createJsonCriteria((ODCriteria)reposProp, false);
		    								// A mapping may hold only one fixed-value "od"
		    								// criterion: if two of its repositories both give
		    								// fixed values, the whole mapping is rejected.
		    								boolean fixedValue = (Boolean)jsonAttrDef.get("fixedValue");
		    								//  mapping has multiple properties and any are a fixed value.
		    								if (hasFixedValue && fixedValue) {
		    									if (!resolveErrors) {
		    										throw new RuntimeException("search.exception.invalidPropertyMappingFixedValues");
		    									}
		    									mediator.addTemplateError(MessageUtil.getMessage(request
		    											,"search.builder.invalid.mapping.fixedValues", mapping.getName()));
		    									return null;
		    								}
		    								hasFixedValue = hasFixedValue || fixedValue;
		    							}
		    						}
		    						else if (cmis && reposProp instanceof PropertyDefinition && ((PropertyDefinition)reposProp).getId().equals(propertyName)) {
		    							if (cmisAttributesMediator == null) {
		    								cmisAttributesMediator = new CMISAttributesMediator(request, resources, request.getLocale());
		    							}
		    							jsonAttrDef = cmisAttributesMediator.createJsonFromPropertyDefinition((PropertyDefinition)reposProp);
		    							// When only text search can be used, the original
		    							// searchable flag is kept under "_searchable" and
		    							// searchable is forced to false.
		    							if (textSearchOnly) {
		    								// property not searchable using the CMIS QueryTemplate.
		    								// disable exact searching for the property
		    								jsonAttrDef.put("_searchable", jsonAttrDef.get("searchable"));
		    								jsonAttrDef.put("searchable", false);
		    							}
		    						}
		    					}
		    				}
		    				// Without resolveErrors an unmatched property throws here; with
		    				// resolveErrors it falls through to the null check below.
		    				if (jsonAttrDef == null && !resolveErrors) {
		    					throw new RuntimeException("search.exception.invalidPropertyMapping");
		    				}
		    			}
					}
					finally {
						if (p8) {
							// if this is a Content Engine connection, restore the subject
							UserContext.get().popSubject();
						}
					}
				}
				else {
					// With resolveErrors the mapping is dropped with a debug message and a
					// template error.
					if (!resolveErrors) {
						throw new RuntimeException("search.exception.invalidPropertyMapping");
					}
					Logger.logDebug(this, methodName, request, "Invalid repository, excluding mapping: " + mapping.getName());
					mediator.addTemplateError(MessageUtil.getMessage(request,"search.builder.missing.property", mapping.getName()));
					return null;
				}

				// One invalid property rejects the whole mapping, even when its other properties
				// were valid.
				if (jsonAttrDef == null) {
					if (!resolveErrors) {
						throw new RuntimeException("search.exception.invalidPropertyMapping");
					}
					Logger.logDebug(this, methodName, request, "Invalid property, excluding mapping: " + mapping.getName());
					mediator.addTemplateError(MessageUtil.getMessage(request,"search.builder.missing.property", mapping.getName()));
					return null;
				}
				
				JSONObject jsonProperty = new JSONObject();
				jsonProperty.put("repository", repositoryId);
				jsonProperty.put("property", propertyName);
				jsonProperty.put("attributeDefinition", jsonAttrDef);
				jsonProperties.add(jsonProperty);
			}
			// Every property that reached this point was appended, so this holds whenever the loop
			// completes.
			if (jsonProperties.size() > 0) {
				JSONObject json = new JSONObject();
				json.put("id", mapping.getId());
				json.put("name", mapping.getName());
				json.put("properties", jsonProperties);
				return json;
			}			
		}
		else {
			if (!resolveErrors) {
				throw new RuntimeException("search.exception.invalidPropertyMapping");
			}
		}
		
		return null;
	}

	/**
	 * Settings for one repository in the search: which classes and folder to search, which object
	 * type and version, and whether text search is wanted, read from and written to the JSON
	 * format used by the outer class.
	 */
	public static class UsRepository {

		private String repository;			// repository id
		private String folder;				// folder id
		private boolean searchSubfolders;	// indicates sub-folders are to be searched
		private ObjectType objectType;		// object type
		/**
		 * Null when the JSON has no classes, in which case validateRepository adds no class data.
		 */
		private String[] classes;			// classes that are to be searched
		private boolean searchSubclasses;	// indicates subclasses are to be searched
		private VersionOption versionOption;// version option
		private boolean textSearchEnabled;	// indicates text search is enabled
		
		UsRepository() {
		}
		
		UsRepository(String repository, String folder, boolean searchSubfolders, 
				ObjectType objectType, String[] classes, boolean searchSubclasses,
				VersionOption versionOption, boolean textSearchEnabled) {
			this.repository = repository;
			this.folder = folder;
			this.searchSubfolders = searchSubfolders;
			this.objectType = objectType;
			this.classes = classes;
			this.searchSubclasses = searchSubclasses;
			this.versionOption = versionOption;
			this.textSearchEnabled = textSearchEnabled;
		}

		public String getRepository() {
			return repository;
		}

		void setRepositoryId(String repository) {
			this.repository = repository;
		}
		public String getFolder() {
			return folder;
		}
		void setFolder(String folder) {
			this.folder = folder;
		}
		public boolean isSearchSubfolders() {
			return searchSubfolders;
		}
		void setSearchSubfolders(boolean searchSubfolders) {
			this.searchSubfolders = searchSubfolders;
		}
		public String[] getClasses() {
			return classes;
		}
		void setClasses(String[] classes) {
			this.classes = classes;
		}
		public boolean isSearchSubclasses() {
			return searchSubclasses;
		}
		void setSearchSubclasses(boolean searchSubclasses) {
			this.searchSubclasses = searchSubclasses;
		}
		public ObjectType getObjectType() {
			return objectType;
		}
		void setObjectType(ObjectType objectType) {
			this.objectType = objectType;
		}
		public VersionOption getVersionOption() {
			return versionOption;
		}
		void setVersionOption(VersionOption versionOption) {
			this.versionOption = versionOption;
		}
		public boolean isTextSearchEnabled() {
			return textSearchEnabled;
		}
		void setTextSearchEnabled(boolean textSearchEnabled) {
			this.textSearchEnabled = textSearchEnabled;
		}

		/**
		 * Missing booleans default to false; objectType and version must be enum constant names or
		 * valueOf throws. A null json leaves every field unchanged.
		 */
		void fromJSON(JSONObject json) {
			if (json == null)
				return;
			repository = (String) json.get("repository");
			folder = (String) json.get("folder");
			Boolean subfoldersJson = (Boolean) json.get("searchSubfolders");
			searchSubfolders = subfoldersJson == null ? false : subfoldersJson.booleanValue();
			String objTypeJson = (String) json.get("objectType");
			objectType =  objTypeJson == null ? null : ObjectType.valueOf(objTypeJson);
			
			// get the array of classes and copy it into a string array
			JSONArray classesJson = (JSONArray) json.get("classes");
			// toArray into a String array requires every element of the JSON array to be a string.
			classes = classesJson == null ? null : // copy the JSONArray into a String array
				(String[]) classesJson.toArray(new String[classesJson.size()]);
			Boolean subclassesJson = (Boolean) json.get("searchSubclasses");
			searchSubclasses = subclassesJson == null ? false : subclassesJson.booleanValue();
			String versionJson = (String) json.get("version");
			versionOption = versionJson== null ? null : VersionOption.valueOf(versionJson);
			textSearchEnabled = json.get("textSearchEnabled") != null ? ((Boolean)json.get("textSearchEnabled")).booleanValue() : false;
		}
		
	    public JSONObject toJSON()
	    {
	        JSONObject json = new JSONObject();
	        json.put("repository", repository);
	        // folder and searchSubfolders are written only when a folder is set, while classes is
	        // always written, possibly as an empty array.
	        if (this.folder != null) {
	        	json.put("folder", folder);
	        	json.put("searchSubfolders", this.searchSubfolders);
	        }
	        if (objectType != null)
	        	json.put("objectType", objectType.name());
	        // copy the string array into an JSONArray
	        JSONArray classesJson = new JSONArray();
	        json.put("classes", classesJson);
	        if (classes != null && classes.length > 0) {
		        for(int i=0; i<classes.length; i++) {
		        	classesJson.add(classes[i]);
		        }
	        }
	        json.put("searchSubclasses", searchSubclasses);
	        if (versionOption != null)
	        	json.put("version", versionOption.toString());
	        json.put("textSearchEnabled", textSearchEnabled);
	        return json;
	    }
	}

	/**
	 * A label and data type shared by one property in each repository; properties are keyed by
	 * repository id, so a mapping holds at most one property per repository.
	 */
	public static class UsPropertyMapping {

		private String id;		// internal property id
		private String name;	// property label
		private String dataType;// property data type
		private Map<String, UsProperty> properties;
		
		UsPropertyMapping() {
		}
		
		UsPropertyMapping(String id, String name, String dataType, Map<String, UsProperty> properties) {
			this.id = id;
			this.name = name;
			this.dataType = dataType;
			this.properties = properties;
		}
		public String getId() {
			return id;
		}
		void setId(String id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		void setName(String name) {
			this.name = name;
		}
		public String getDataType() {
			return dataType;
		}
		void setDataType(String dataType) {
			this.dataType = dataType;
		}
		
		public UsProperty getProperty(String repositoryId) {
			return properties == null ? null : properties.get(repositoryId);
		}
		
		public Collection<UsProperty> getProperties() {
			return properties != null ? properties.values() : null;
		}
		
		/**
		 * True only when the mapping type is numeric and no property has a non-numeric type;
		 * properties with a null type are ignored. For example xs:integer with properties
		 * xs:integer and xs:double gives true, and a property typed xs:string gives false.
		 */
		public boolean isNumeric() {
			if (properties != null) {
				for (UsProperty prop : properties.values()) {
					String type = prop.getDataType();
					if (type != null && !(type.equals("xs:decimal")
							|| type.equals("xs:double")
							|| type.equals("xs:short")
							|| type.equals("xs:integer")
							|| type.equals("xs:long")))
						return false;
				}
			}
			return dataType != null && (dataType.equals("xs:decimal") 
					|| dataType.equals("xs:double") 
					|| dataType.equals("xs:short")
					|| dataType.equals("xs:integer")
					|| dataType.equals("xs:long"));
		}

		/**
		 * Only the mapping's own type is checked here, not the repository properties.
		 */
		public boolean isDateTime() {
			return dataType != null && (dataType.equals("xs:date") 
					|| dataType.equals("xs:time") 
					|| dataType.equals("xs:timestamp"));
		}
		
		/**
		 * True only when the mapping type is xs:boolean and no property has a different non-null
		 * type.
		 */
		public boolean isBoolean() {
			if (properties != null) {
				for (UsProperty prop : properties.values()) {
					String type = prop.getDataType();
					if (type != null && !type.equals("xs:boolean"))
						return false;
				}
			}
			return dataType != null && dataType.equals("xs:boolean");
		}

		/**
		 * Indicates whether the datatype of the repository properties contains
		 * more that one datatype.
		 * @return true in the property has multiple types 
		 */
		public boolean hasMixedType() {
			// The first non-null type becomes the reference and any later type that differs
			// returns true; for example [xs:string, xs:string] gives false and [xs:string,
			// xs:integer] gives true.
			if (properties != null) {
				String type = null;
				for (UsProperty prop : properties.values()) {
					if (type == null) {
						type = prop.getDataType();
					}
					else if (!type.equals(prop.getDataType())) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Indicates whether a property is orderable in the object stores that contain it.  If the property
		 * is not found in any object stores, it is considered to be orderable.
		 * @return true if the property is orderable
		 */
		public boolean isOrderable() {
			if (properties != null) {
				for (UsProperty prop : properties.values()) {
					// A property whose orderable flag is unknown (null) does not count against
					// orderability.
					if (prop.isOrderable() != null && !prop.isOrderable()) {
						return false;
					}
				}
			}
			return true;
		}
		
		void fromJSON(JSONObject json) {
			if (json == null)
				return;
			id = (String) json.get("id");
			name = (String) json.get("name");
			dataType = (String) json.get("dataType");
			// Parsing starts a new map, replacing any earlier properties; the properties array
			// must be present.
			properties = new HashMap<String, UnifiedSearch.UsProperty>();
			JSONArray propsJson = (JSONArray) json.get("properties");
			Iterator ip = propsJson.iterator();
			while (ip.hasNext()) {
				UsProperty prop = new UsProperty();
				prop.fromJSON((JSONObject)ip.next());
				// Each property is keyed by its repository id, so a later entry for the same
				// repository replaces an earlier one.
				properties.put(prop.getRepositoryId(), prop);
			}
		}
		
	    public JSONObject toJSON()
	    {
	        JSONObject json = new JSONObject();
	        json.put("id", id);
	        json.put("name", name);
	        json.put("dataType", dataType);
	        JSONArray propertiesJson = new JSONArray();
	        json.put("properties", propertiesJson);
        	// The properties key is always written, holding an empty array when there are none.
        	if (properties != null && properties.size() > 0) {
    	    	for (UsProperty prop : properties.values()) {
    	    		propertiesJson.add(prop.toJSON());
    	    	}
	        }       	
	        return json;
	    }

	}
	
	/**
	 * One repository's property within a mapping; orderable and searchable are Boolean so an
	 * unknown value stays null instead of false.
	 */
	public static class UsProperty {
		
		private String repositoryId;
		private String name;
		private String dataType;
		private Boolean orderable;
		private Boolean searchable;

		UsProperty() {
		}
		
		public String getRepositoryId() {
			return repositoryId;
		}
		void setRepositoryId(String repositoryId) {
			this.repositoryId = repositoryId;
		}
		public String getName() {
			return name;
		}
		void setName(String name) {
			this.name = name;
		}
		public String getDataType() {
			return dataType;
		}
		void setDataType(String dataType) {
			this.dataType = dataType;
		}
		/**
		 * Returns null when the JSON carried no orderable value.
		 */
		public Boolean isOrderable() {
			return orderable;
		}
		void setOrderable(boolean orderable) {
			this.orderable = orderable;
		}

		public Boolean isSearchable() {
			return searchable;
		}
		void setSearchable(boolean searchable) {
			this.searchable = searchable;
		}
		void fromJSON(JSONObject json) {
			if (json == null)
				return;
			this.repositoryId = (String) json.get("repository");
			this.name = (String) json.get("property");
			this.dataType = (String) json.get("dataType");
			// orderable stays null when absent, while searchable is defaulted to true just below.
			this.orderable = (Boolean) json.get("orderable");
			this.searchable = (Boolean) json.get("searchable");
			if (this.searchable == null) {
				// default searchable to true
				this.searchable = true;
			}
		}
		
	    public JSONObject toJSON()
	    {
	        JSONObject json = new JSONObject();
	        json.put("repository", repositoryId);
	        json.put("property", name);
	        json.put("dataType", dataType);
	        json.put("orderable", orderable);
	        json.put("searchable", searchable);
	        return json;
	    }
		
	}
}
