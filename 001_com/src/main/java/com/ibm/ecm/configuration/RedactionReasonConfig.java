/*
 * Keeps a redaction reason's id, name and description, plus two sets, the repository ids and the
 * DC app names that use it. Each set is stored in one property as a serialized JSON array. Every
 * set method reloads the set from its property, changes it and writes it back, so no parsed copy
 * is held between calls. Per-field usage lives in separate RedactionReasonUsageConfig objects
 * keyed by this reason's id and an app name, and the usage methods update those while keeping the
 * app-name set in step.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;

/**
 * This class represents info for a redaction Reason.
 * 
 */
public class RedactionReasonConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = 8626261045890431504L;

    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
	private static final String ID = "id";
    private static final String DC_APP_NAMES = "dcAppNames";
    private static final String REPOSITORY_IDS = "repositoryIds";

	/**
	 * Returns the type name of the object
	 */
	@Override
	public String getObjectType() {
		return "redactionReason";
	}
	
	/**
	 * Create a new redaction Reason instance
	 * 
	 * @param configuration
	 *            the Apache Configuration containing the value
	 * @param idPrefix
	 *            the id prefix
	 * @param id
	 *            the id of the object
	 */
	public RedactionReasonConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}
	
	/*
	 * @see com.ibm.ecm.configuration.ConfigurationObject#getDataType(java.lang.String)
	 */
	@Override
	protected Class getDataType(String key) {
		return String.class;
	}
	
	@Override
	public Collection getList(String type, String appName, HttpServletRequest request){ return null; }

    public void setId(String id) {
        properties.setProperty(ID, id);
    }
    
    public String getId() {
        return properties.getProperty(ID );
    }
    
	 public void setName(String name) {
        properties.setProperty(NAME, name);
    }
  
    @Override
    public String getName() {
        return properties.getProperty(NAME);
    }
  
    public void setDescription(String name) {
        properties.setProperty(DESCRIPTION, name);
    }

    public String getDescription() {
        return properties.getProperty(DESCRIPTION);
    }

    /*
     * Repository ID methods
     */

    public boolean addRepositoryId(String repositoryId) {
        // Returns true only when the id was new; a duplicate leaves the property untouched and
        // gives false.
        Set<String> set = loadRepositoryIds();
        boolean contains = set.contains(repositoryId);
        if (!contains) {
            set.add(repositoryId);
            saveRepositoryIds(set);
        }
        return !contains;
    }
    
    public int removeRepositoryId(String repositoryId) {
        // Writes the set back even when the id was absent, and returns how many ids remain, for
        // example removing "r1" from {r1, r2} returns 1.
        Set<String> set = loadRepositoryIds();
        if (set.contains(repositoryId)) {
            set.remove(repositoryId);
        }
        saveRepositoryIds(set);
        return set.size();
    }
    
    public boolean hasRepositoryId(String repositoryId) {
        Set<String> set = loadRepositoryIds();
        return set.contains(repositoryId);
    }
    
    public Collection<String> getRepositoryIds() {
        // The view wraps a set built fresh on this call, so it does not reflect later adds or
        // removes, and callers cannot change it.
        return Collections.unmodifiableCollection(loadRepositoryIds());
    }

    public String getRepositoryIdsString() {
        // Lists the ids in sorted order, since loadStringSet builds a TreeSet.
        return getStringSetString(loadRepositoryIds());
    }

    /*
     * DC Application name methods
     */

    public boolean addDcAppName(String dcAppName) {
        // Same rule as addRepositoryId: it saves and returns true only for a name not already
        // present.
        Set<String> set = loadDcAppNames();
        boolean contains = set.contains(dcAppName);
        if (!contains) {
            set.add(dcAppName);
            saveDcAppNames(set);
        }
        return !contains;
    }
    
    public int removeDcAppName(String dcAppName) {
        Set<String> set = loadDcAppNames();
        if (set.contains(dcAppName)) {
            set.remove(dcAppName);
        }
        // Saves even when nothing was removed; the returned count lets a caller see whether any
        // app names are left.
        saveDcAppNames(set);
        return set.size();
    }
    
    public Collection<String> getDcAppNames() {
        return Collections.unmodifiableCollection(loadDcAppNames());
    }

    public String getDcAppNamesString() {
        return getStringSetString(loadDcAppNames());
    }

    
    private String getStringSetString(Set<String> stringSet) {
        // Joins the items in set order with ", " between them and nothing before the first, so
        // {"a","b"} gives "a, b" and an empty set gives "".
        StringBuilder stringBuilder = new StringBuilder();
        String delimiter = "";
        for (String string : stringSet) {
            stringBuilder.append(delimiter).append(string);
            delimiter = ", ";
        }
        return stringBuilder.toString();

    }
    
    public void addReasonCodeUsage(String dcAppName, String dcFieldName) {
        // The app name is recorded even when no field name is given; the usage object is touched
        // only for a non-null field.
        addDcAppName(dcAppName);
        if (dcFieldName != null) {
            String objectId = RedactionReasonUsageConfig.createObjectId(getObjectId(), dcAppName);
            try {
                // Fetches the usage config for this reason and app, adds the field and saves it.
                // Any failure is logged only when debug logging is on, and the app name added
                // above stays in place.
                RedactionReasonUsageConfig rruc = Config.getConfiguration(RedactionReasonUsageConfig.class, getIdPrefix(), objectId);
                rruc.addDcFieldName(dcFieldName);
                rruc.save();
            } catch (Exception e) {
                if(AdminLogger.isDebugLogged()) {
                    AdminLogger.logError(this, "addReasonCodeUsage", e);
                }
            }
        }
    }

    public void removeReasonCodeUsage(String dcAppName, String dcFieldName) {
        // -1 stands for an unknown count: if the usage lookup or removal throws, it stays -1 and
        // the app name is kept.
        int remaining = -1;
        if (dcFieldName != null) {
            String objectId = RedactionReasonUsageConfig.createObjectId(getObjectId(), dcAppName);
            try {
                RedactionReasonUsageConfig rruc = Config.getConfiguration(RedactionReasonUsageConfig.class, getIdPrefix(), objectId);
                // Takes the count of fields still recorded for this app after the removal; only 0
                // leads to the app name being dropped below.
                remaining = rruc.removeDcFieldName(dcFieldName);
                rruc.save();
            } catch (Exception e) {
                if(AdminLogger.isDebugLogged()) {
                    AdminLogger.logError(this, "addReasonCodeUsage", e);
                }
            }
        } else {
            // A null field name drops the whole app without touching its usage config.
            remaining = 0;
        }

        if (remaining == 0) {
            // We have done all of the removal from the reason usage configs - 
            // if we have none remaining for this appName, remove the appName
            removeDcAppName(dcAppName);
        }
    }
    
	@Override
	public void delete() {
	    String methodName = "delete";
	    // Deletion is left wholly to the inherited method.
	    super.delete();
	    
    
	}

    /**
     * @return A Set of string Repository IDs
     */
    private Set<String> loadRepositoryIds() {
        return loadStringSet(REPOSITORY_IDS);
    }

    /**
     * @param repositoryIdSet
     */
    private void saveRepositoryIds(Set<String> repositoryIdSet) {
        saveStringSet(REPOSITORY_IDS, repositoryIdSet);
    }

    /**
     * @return A Set of string DC Application Names
     */
    private Set<String> loadDcAppNames() {
        return loadStringSet(DC_APP_NAMES);
    }
    
    /**
     * @param dcAppNamesSet
     */
    private void saveDcAppNames(Set<String> dcAppNamesSet) {
        saveStringSet(DC_APP_NAMES, dcAppNamesSet);
    }
    
    /**
     * Get a string set from the properties.
     * 
     * @return string list
     */
    private Set<String> loadStringSet(String key) {
        String methodName = "loadStringList";
        // A missing property gives an empty set. A parse failure is logged when debug logging is
        // on and returns whatever values were read before it.
        String jsonString = getPropertyValue(key);
        // The TreeSet sorts the values and drops duplicates, so ["b","a","a"] loads as {a, b}.
        Set<String> stringSet = new TreeSet<String>();
        if (jsonString != null) {
            try {
                AdminLogger.logDebug(this, methodName, "string array JSON (" + getObjectId() + "): " + jsonString);
                JSONArray jsonStringArray = (JSONArray) JSON.parse(jsonString);
                for (Iterator i = jsonStringArray.iterator(); i.hasNext();) {
                    String value = (String) i.next();
                    stringSet.add(value);
                }
            } catch (IOException e) {
                if(AdminLogger.isDebugLogged()) {
                    AdminLogger.logError(this, methodName, e);
                }
            }
        }
        return stringSet;
    }
    
    /**
     * Save a string set to the properties.
     * 
     * @param stringSet
     *            list to set
     */
    private void saveStringSet(String key, Set<String> stringSet) {
        String methodName = "saveStringSet";
        // Values are serialized in the set's iteration order, which is sorted for sets that came
        // from loadStringSet.
        JSONArray jsonStringArray = new JSONArray();
        for (String string : stringSet) {
            jsonStringArray.add(string);
        }
        try {
            String jsonString = jsonStringArray.serialize();
            AdminLogger.logDebug(this, methodName, "string array JSON (" + getObjectId() + "): " + jsonString);
            // If serialization throws, this line is skipped and the property keeps its old value.
            setProperty(key, jsonString);
        } catch (IOException e) {
            if (AdminLogger.isDebugLogged()) {
                AdminLogger.logError(this, methodName, e);
            }
        }
    }
    
    @Override
    public String toString() {
        // Returns the name property directly, so it is null when no name has been set.
        return getName();
    }
    
    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = super.toJSON();
        // Both sets are added as comma-joined text, not JSON arrays, under "applications" and
        // "repositories".
        jsonObject.put("applications", this.getDcAppNamesString());
        jsonObject.put("repositories", this.getRepositoryIdsString());
        return jsonObject;
    }
}
