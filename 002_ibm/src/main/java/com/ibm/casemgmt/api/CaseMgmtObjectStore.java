package com.ibm.casemgmt.api;

import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.constants.TargetEnvironmentType;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.callcache.CM8HostConfigurationCallCache;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;

import java.util.Date;

/**
 * Represents an IBM Case Manager object store. CaseMgmtObjectStore permits an application to retrieve information associated
 * with an IBM Case Manager object store without needing to retrieve a full {@link com.filenet.api.admin.ObjectStore}
 * object first.
 * <br><br>
 * Instances of CaseMgmtObjectStore are associated with an application by using an {@link ObjectStoreReference}.  
 * An instance of this class does not maintain a live connection to an 
 * IBM Case Manager object store, but instead retains the information specified at construction time. 
 * Instances are obtained using one of the static class methods supplied by CaseMgmtObjectStore. These methods either retrieve 
 * the information immediately, or retrieve it on demand if and when it is needed.    
 *
 * <p><table class="requirements" border="0" cellspacing="0">
 * <tr><th>Permissions Required</th><td>none</td></tr>
 * <tr><th>Design Model Equivalent</th><td>n/a</td></tr>
 * <tr><th>IBM Case Manager API Requirements</th><td>none</td></tr>
 * <tr><th>IBM Case Manager Object Type</th><td>{@link ObjectStoreReference}, {@link IntegrationType}, {@link TargetEnvironmentType}</td></tr>
 * </table></p>
 *
 */
public final class CaseMgmtObjectStore 
{
  public static final class CM8HostConfiguration {
    private final String hostName;
    private final int hostPort;
    private final String libraryName;
    private final String libraryConnectionName;
    private final String schemaName;
    
    CM8HostConfiguration(String hostName, int hostPort, String libraryName, String libraryConnectionName, String schemaName) {
      this.hostName = hostName;
      this.hostPort = hostPort;
      this.libraryName = libraryName;
      this.libraryConnectionName = libraryConnectionName;
      this.schemaName = schemaName;
    }
    
    public String getHostName() {
      return hostName;
    }
    
    public int getHostPort() {
      return hostPort;
    }
    
    public String getLibraryName() {
      return libraryName;
    }
    
    public String getLibraryConnectionName() {
      return libraryConnectionName;
    }
    
    public String getSchemaName() {
      return schemaName;
    }
  }
  
  private final ObjectStoreReference objStoreRef;
  private TargetObjectStoreCallCache targetOSCache;
  private CM8HostConfiguration cm8HostConfig;
  
  
  /** Returns a non-fetched instance of CaseMgmtObjectStore.  No data is fetched until it is first requested;
   * until then the CaseMgmtObjectStore instance contains only a reference to an IBM Case Manager object store.
   * @param objStoreRef Reference to an IBM Case Manager object store.
   * @return non-fetched instance of CaseMgmtObjectStore 
   */
  public static CaseMgmtObjectStore getFetchlessInstance(ObjectStoreReference objStoreRef) {
    CaseMgmtObjectStore instance = new CaseMgmtObjectStore(objStoreRef);
    return instance;
  }
  
  /** Returns a fetched instance of CaseMgmtObjectStore. This method loads the information 
   * of the IBM Case Manager object store immediately. 
   * @param objStoreRef Reference to an IBM Case Manager object store.
   * @return instance of CaseMgmtObjectStore 
   */
  public static CaseMgmtObjectStore fetchInstance(ObjectStoreReference objStoreRef) {
    CaseMgmtObjectStore instance = new CaseMgmtObjectStore(objStoreRef);
    instance.loadTargetObjectStoreCallCache();
    return instance;
  }
  
  
  private CaseMgmtObjectStore(ObjectStoreReference objStoreRef) {
    this.objStoreRef = objStoreRef;
  }
  
  /**
   * Returns this CaseMgmtObjectStore's {@link ObjectStoreReference}, which provides a reference to 
   * an IBM Case Manager object store. 
   * @return Reference to an IBM Case Manager object store.
   */
  public ObjectStoreReference getObjectStoreReference() {
    return objStoreRef;
  }
  
  /**
   * Returns this CaseMgmtObjectStore's IBM Case Manager object store {@link Id}.
   * @return the object store Id
   */
  public Id getId() {
    loadTargetObjectStoreCallCache();
    return targetOSCache.getId();
  }
  
  /**
   * Returns this CaseMgmtObjectStore's symbolic name.
   * @return object store symbolic name
   */
  public String getSymbolicName() {
    loadTargetObjectStoreCallCache();
    return targetOSCache.getSymbolicName();
  }
  
  /**
   * Returns this CaseMgmtObjectStore's display name.
   * @return object store display name
   */
  public String getDisplayName() {
    loadTargetObjectStoreCallCache();
    return targetOSCache.getDisplayName();
  }
  
  /**
   * Returns this CaseMgmtObjectStore's integration type.
   * @return the IntegrationType
   */
  public IntegrationType getIntegrationType() {
    loadTargetObjectStoreCallCache();
    return targetOSCache.getIntegrationType();
  }
  
  /**
   * Returns this CaseMgmtObjectStore's target environment type. The target environment
   * type is one of the {@link com.ibm.casemgmt.api.constants.TargetEnvironmentType} values.
   * @return the TargetEnvironmentType
   */
  public TargetEnvironmentType getTargetEnvironmentType() {
    loadTargetObjectStoreCallCache();
    return targetOSCache.getTargetEnvironmentType();
  }
  
  /**
   * Returns this CaseMgmtObjectStore's last configured date.
   * @return the last configured date
   */
  public Date getLastConfiguredDate() {
    loadTargetObjectStoreCallCache();
    return targetOSCache.getLastConfiguredDate();
  }
  
  /** Returns the {@link CM8HostConfiguration} for this CaseMgmtObjectStore.  The CM8HostConfiguration is null
   * unless the CaseMgmtObjectStore is a CM8 Link object store.
   * @return a CM8HostConfiguration for a CM8 Link object store, null otherwise
   */
  public CM8HostConfiguration getCM8HostConfiguration() {
    if( cm8HostConfig == null ) {
      loadTargetObjectStoreCallCache();
      if( targetOSCache.getIntegrationType() == IntegrationType.CM8 ) {
        CM8HostConfigurationCallCache cm8ConfigCache = targetOSCache.getCM8HostConfigurationCallCache();
        cm8HostConfig = new CM8HostConfiguration( cm8ConfigCache.getHostName(),
                                                  cm8ConfigCache.getPortNumber(),
                                                  cm8ConfigCache.getLibraryName(),
                                                  cm8ConfigCache.getLibraryConnectionName(),
                                                  cm8ConfigCache.getSchemaName() );
      }
    }
    return cm8HostConfig;
  }
  
 
  private void loadTargetObjectStoreCallCache() {
    if( targetOSCache == null ) {
      targetOSCache = TargetObjectStoreCallCache.getInstance(objStoreRef);
    }
  }
 
}
