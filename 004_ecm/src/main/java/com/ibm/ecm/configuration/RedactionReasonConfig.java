/*
 * Stores one redaction reason: its id, name and description as plain properties, plus two string
 * sets, the repository ids and the application names (dcAppNames) it applies to, each kept as a
 * JSON array string in one property. Every set operation loads the set from its property, changes
 * it and writes it back, so no set is cached between calls. Field-level use per application lives
 * in a RedactionReasonUsageConfig whose id joins this reason's object id and the application name,
 * and addReasonCodeUsage and removeReasonCodeUsage keep that record and the application set in
 * step. toJSON exposes both sets as comma-joined text.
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

public class RedactionReasonConfig extends ConfigurationObject implements Serializable {

  private static final long serialVersionUID = 8626261045890431504L;

  private static final String NAME = "name"; //$NON-NLS-1$
  
  private static final String DESCRIPTION = "description"; //$NON-NLS-1$

  private static final String ID = "id"; //$NON-NLS-1$

  private static final String DC_APP_NAMES = "dcAppNames"; //$NON-NLS-1$

  private static final String REPOSITORY_IDS = "repositoryIds"; //$NON-NLS-1$
  
  @Override
  public String getObjectType() {
    return "redactionReason"; //$NON-NLS-1$
  }

  public RedactionReasonConfig(Configuration applicationConfiguration, String id, String name) {
    super(applicationConfiguration, id, name);
  }

  @Override
  protected Class getDataType( String key ) {
    return String.class;
  }

  @Override
  public Collection getList( String type, String login, HttpServletRequest request ) {
    return null;
  }

  public void setId( String id ) {
    setProperty(ID, id);
  }

  public String getId() {
    return this.properties.getProperty(ID);
  }

  public void setName( String name ) {
    setProperty(NAME, name);
  }

  @Override
  public String getName() {
    return this.properties.getProperty(NAME);
  }

  public void setDescription( String name ) {
    this.properties.setProperty(DESCRIPTION, name);
  }

  public String getDescription() {
    return this.properties.getProperty(DESCRIPTION);
  }

  /**
   * Returns true only when the id was not already present, and only then writes the updated set
   * back. Example: with the set [r1], adding r1 returns false and writes nothing.
   */
  public boolean addRepositoryId( String repositoryId ) {

    Set<String> repositoryIds = loadRepositoryIds();
    
    boolean added = !repositoryIds.contains(repositoryId);
    
    if ( added ) {
      repositoryIds.add(repositoryId);
      saveRepositoryIds( repositoryIds );
    }
    
    return added;
  }
  
  /**
   * Writes the set back whether or not the id was present, and returns how many ids remain.
   * Example: [r1, r2] minus r3 gives 2.
   */
  public int removeRepositoryId( String repositoryId ) {
    
    Set<String> repositoryIds = loadRepositoryIds();
    
    if ( repositoryIds.contains(repositoryId) ) {
      repositoryIds.remove(repositoryId);
    }
    
    saveRepositoryIds( repositoryIds );
    
    return repositoryIds.size();
  }
  
  public boolean hasRepositoryId( String repositoryId ) {
    
    Set<String> repositoryIds = loadRepositoryIds();
    
    return repositoryIds.contains(repositoryId);
  }
  
  /**
   * The view wraps a freshly loaded copy, so later changes to the property do not show through it.
   */
  public Collection<String> getRepositoryIds() {
    return Collections.unmodifiableCollection(loadRepositoryIds());
  }
  
  public String getRepositoryIdsString() {
    return getStringSetString(loadRepositoryIds());
  }
  
  public boolean addDcAppName( String dcAppName ) {

    Set<String> dcAppNames = loadDcAppNames();
    
    boolean added = !dcAppNames.contains(dcAppName);
    
    if ( added ) {
      dcAppNames.add(dcAppName);
      saveDcAppNames( dcAppNames );
    }
    
    return added;
  }
  
  public int removeDcAppName( String dcAppName ) {
    
    Set<String> dcAppNames = loadDcAppNames();
    
    if ( dcAppNames.contains(dcAppName) ) {
      dcAppNames.remove(dcAppName);
    }
    
    saveDcAppNames( dcAppNames );
    
    return dcAppNames.size();
  }
  
  public Collection<String> getDcAppNames() {
    return Collections.unmodifiableCollection(loadDcAppNames());
  }

  public String getDcAppNamesString() {
    return getStringSetString(loadDcAppNames());
  }

  /**
   * Joins the items in the set's iteration order, which is sorted for the TreeSets built here,
   * separated by ", ". Example: {b, a} gives "a, b", and an empty set gives an empty string.
   */
  private String getStringSetString(Set<String> set) {
    StringBuilder buffer = new StringBuilder();
    String separator = ""; //$NON-NLS-1$
    for ( String item : set ) {
      buffer.append(separator).append(item);
      separator = ", "; //$NON-NLS-1$
    }
    return buffer.toString();
  }
  
  /**
   * The application name is recorded even when dcFieldName is null or the usage update fails. For
   * a field, it fetches the usage record with id "<objectId>,<dcAppName>", adds the field and
   * saves the record. Any exception is logged only when debug logging is on, and is otherwise
   * dropped.
   */
  public void addReasonCodeUsage( String dcAppName, String dcFieldName ) {
    addDcAppName(dcAppName);
    if ( dcFieldName != null ) {
      String usageId = RedactionReasonUsageConfig.createObjectId(getObjectId(), dcAppName);
      try {
        RedactionReasonUsageConfig rruc = Config.getConfiguration(RedactionReasonUsageConfig.class, getIdPrefix(), usageId);
        rruc.addDcFieldName(dcFieldName);
        rruc.save();
      } catch ( Exception e ) {
        if (AdminLogger.isDebugLogged()) {
          AdminLogger.logError(this, "addReasonCodeUsage", e); //$NON-NLS-1$
         }
      }
    }
  }
  
  public void removeReasonCodeUsage( String dcAppName, String dcFieldName ) {
    // The value -1 means the remaining field count is unknown, which keeps the application name. A
    // null field sets the count to 0, so the application name is removed outright. If fetching the
    // record or removing the field throws, the count stays -1. An exception from save comes after
    // the count is set, so the application can still be removed.
    int dcFieldNameCount = -1;
    if ( dcFieldName != null ) {
      String usageId = RedactionReasonUsageConfig.createObjectId(getObjectId(), dcAppName);
      try {
        RedactionReasonUsageConfig rruc = Config.getConfiguration(RedactionReasonUsageConfig.class, getIdPrefix(), usageId);
        dcFieldNameCount = rruc.removeDcFieldName(dcFieldName);
        rruc.save();
      } catch ( Exception e ) {
        if (AdminLogger.isDebugLogged()) {
          AdminLogger.logError(this, "addReasonCodeUsage", e); //$NON-NLS-1$
         }
      }
    } else {
      dcFieldNameCount = 0;
    }
    // the application entry goes once none of its fields use this reason
    if ( dcFieldNameCount == 0) {
      removeDcAppName(dcAppName);
    }

  }  
  
  public void delete() {
    String methodName = "delete"; //$NON-NLS-1$
    super.delete();
  }

  private Set<String> loadRepositoryIds() {
    return loadStringSet(REPOSITORY_IDS);
  }
  
  private void saveRepositoryIds( Set<String> repositoryIds ) {
    saveStringSet(REPOSITORY_IDS, repositoryIds);
  }

  private Set<String> loadDcAppNames() {
    return loadStringSet(DC_APP_NAMES);
  }

  private void saveDcAppNames( Set<String> dcAppNames ) {
    saveStringSet(DC_APP_NAMES, dcAppNames);
  }

  /**
   * Parses the property's JSON array into a sorted, duplicate-free TreeSet, casting each element
   * to String. A missing property gives an empty set. An IOException from parsing is logged only
   * under debug, and the set keeps whatever was added before it.
   */
  private Set<String> loadStringSet( String key ) {
    String methodName = "loadStringList"; //$NON-NLS-1$
    String jsonString = getPropertyValue(key);
    Set<String> stringSet = new TreeSet<String>();
    if ( jsonString != null ) {
      try {
        AdminLogger.logDebug(this, methodName, "string array JSON (" + getObjectId() + "): " + jsonString); //$NON-NLS-1$ //$NON-NLS-2$
        JSONArray jsonStringArray = (JSONArray) JSON.parse(jsonString);
        Iterator iterator = jsonStringArray.iterator();
        while ( iterator.hasNext() ) {
          String value = (String) iterator.next();
          stringSet.add(value);
        }
      } catch ( IOException e ) {
        if (AdminLogger.isDebugLogged()) {
            AdminLogger.logError(this, methodName, e);
           }
      }
    }
    return stringSet;
  }

  /**
   * Serializes the set as a JSON array in its iteration order and stores it under key. On an
   * IOException, the property keeps its old value.
   */
  private void saveStringSet( String key, Set<String> stringSet ) {
    String methodName = "saveStringSet"; //$NON-NLS-1$
    JSONArray jsonStringArray = new JSONArray();
    for ( String string : stringSet ) {
      jsonStringArray.add(string);
    }
    try {
      String jsonString = jsonStringArray.serialize();
      AdminLogger.logDebug(this, methodName, "string array JSON (" + getObjectId() + "): " + jsonString); //$NON-NLS-1$ //$NON-NLS-2$
      setProperty(key, jsonString);
    } catch ( IOException e ) {
      if (AdminLogger.isDebugLogged()) {
          AdminLogger.logError(this, methodName, e);
         }
    }
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public JSONObject toJSON() {
    // Adds both sets to the superclass JSON as comma-joined strings such as "app1, app2", not as
    // JSON arrays.
    JSONObject result = super.toJSON();
    result.put("applications", getDcAppNamesString()); //$NON-NLS-1$
    result.put("repositories", getRepositoryIdsString()); //$NON-NLS-1$
    return result;
  }  
}
