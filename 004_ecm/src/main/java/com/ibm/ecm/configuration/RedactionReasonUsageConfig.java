/*
 * Records which fields of one application use one redaction reason. The object name has the form
 * built by createObjectId, and the constructor splits it back into reason id and application name.
 * The field names are kept as a JSON array string under one property. Adding or removing a field
 * loads that set, changes it and writes it back, and RedactionReasonConfig calls save after each
 * such change.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

public class RedactionReasonUsageConfig extends ConfigurationObject {

  private static final long serialVersionUID = -2265492848371522178L;

  private static final String DC_FIELD_NAMES = "dcFieldNames"; //$NON-NLS-1$

  /**
   * Both fields are set once, by parseObjectId in the constructor, and the code here never changes
   * them afterwards.
   */
  private String reasonId = null;
  private String dcAppName = null;
  
  public RedactionReasonUsageConfig(Configuration applicationConfiguration, String id, String name) {
    super(applicationConfiguration, id, name);
    // Parses the name argument, not id, so the name must follow the createObjectId form. A null
    // name throws NullPointerException.
    parseObjectId(name);
  }

  /**
   * Example: reason "r1" and application "appA" give "r1,appA".
   */
  public static String createObjectId( String reasonId, String dcAppName ) {
    return reasonId + "," + dcAppName; //$NON-NLS-1$
  }
  
  public String getObjectType() {
    return "redactionReasonUsage"; //$NON-NLS-1$
  }

  public String getReasonId() {
    return reasonId;
  }
  
  public String getDcAppName() {
    return dcAppName;
  }
  
  public Collection<String> getDcFieldNames() {
    return Collections.unmodifiableCollection(loadDcFieldNames());
  }
  
  /**
   * Returns true only when the field was new, and writes the set back only in that case.
   */
  public boolean addDcFieldName( String dcFieldName ) {
    
    Set<String> dcFieldNames = loadDcFieldNames();
    
    boolean added = !dcFieldNames.contains(dcFieldName);
    
    if ( added ) {
      dcFieldNames.add(dcFieldName);
      saveDcFieldNames( dcFieldNames );
    }
    
    return added;
  }
  
  /**
   * Always writes the set back and returns the number of fields left. RedactionReasonConfig drops
   * the application when this count reaches zero.
   */
  public int removeDcFieldName( String dcFieldName ) {
    
    Set<String> dcFieldNames = loadDcFieldNames();
    
    if ( dcFieldNames.contains(dcFieldName) ) {
      dcFieldNames.remove(dcFieldName);
    }
    
    saveDcFieldNames( dcFieldNames );
    
    return dcFieldNames.size();
  }
  
  // object id has the form "<reasonId>,<dcAppName>"
  private void parseObjectId( String objectId ) {
    // Splits at the first comma, so "r1,app,x" gives reason "r1" and application "app,x". With no
    // comma, the application becomes the empty string.
    int pos = objectId.indexOf(',');
    if ( pos >= 0 ) {
      this.reasonId = objectId.substring(0, pos);
      this.dcAppName = objectId.substring(pos+1);
    } else {
      this.reasonId = objectId;
      this.dcAppName = ""; //$NON-NLS-1$
    }
  }
  
  /**
   * A missing property gives an empty set. Parsed names are stored sorted and without duplicates
   * in a TreeSet, and an IOException is logged only when debug logging is on.
   */
  private Set<String> loadDcFieldNames() {
    String methodName = "loadDcFieldNames"; //$NON-NLS-1$
    
    String dcFieldNamesValue = getPropertyValue(DC_FIELD_NAMES);
    Set<String> dcFieldNames = new TreeSet<String>();
    if ( dcFieldNamesValue != null ) {
      try {
        AdminLogger.logDebug(this, methodName, "dcFieldName JSON (" + getObjectId() + "): " + dcFieldNamesValue); //$NON-NLS-1$ //$NON-NLS-2$
        JSONArray dcFieldNamesJSON = (JSONArray) JSON.parse(dcFieldNamesValue);
        Iterator iterator = dcFieldNamesJSON.iterator();
        while ( iterator.hasNext() ) {
          String value = (String) iterator.next();
          dcFieldNames.add(value);
        }
      } catch ( IOException e ) {
        if (AdminLogger.isDebugLogged()) {
            AdminLogger.logError(this, methodName, e);
           }
      }
    }
    return dcFieldNames;
  }

  private void saveDcFieldNames( Set<String> dcFieldNames ) {
    String methodName = "saveDcFieldNames"; //$NON-NLS-1$
    JSONArray dcFieldNamesJSON = new JSONArray();
    for ( String dcFieldName : dcFieldNames ) {
      dcFieldNamesJSON.add(dcFieldName);
    }
    try {
      String dcFieldNamesString = dcFieldNamesJSON.serialize();
      AdminLogger.logDebug(this, methodName, "dcFieldName JSON (" + getObjectId() + "): " + dcFieldNamesString); //$NON-NLS-1$ //$NON-NLS-2$
      setProperty(DC_FIELD_NAMES, dcFieldNamesString);
    } catch ( IOException e ) {
      if (AdminLogger.isDebugLogged()) {
          AdminLogger.logError(this, methodName, e);
         }
    }
  }

  @Override
  public void load() {
    super.load();
  }

  @Override
  public void save() throws ConfigurationException {
    super.save();
  }
  
}
