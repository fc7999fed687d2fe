/*
 * Records a recently opened teamspace as string properties for repository id, teamspace id,
 * teamspace name and vsId, held in the instance's own Properties store. equals treats two entries
 * as the same teamspace when this entry's teamspace id matches, or when its non-empty vsId
 * matches.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;

public class RecentTeamspaceConfig extends RecentConfig implements Serializable {
  private static final long serialVersionUID = 3449359082147895122L;

  private static final String REPOSITORY_ID = "repositoryId"; //$NON-NLS-1$
  private static final String TEAMSPACE_ID = "teamspaceId"; //$NON-NLS-1$
  private static final String TEAMSPACE_NAME = "teampsaceName"; //$NON-NLS-1$
  private static final String VS_ID = "vsId"; //$NON-NLS-1$
  
  public RecentTeamspaceConfig(Configuration applicationConfiguration, String id, String name) {
    super(applicationConfiguration, id, name);
    // Each instance gets a fresh, empty store, which all of the accessors below use.
    this.properties = new Properties();
  }

  @Override
  public String getObjectType() {
    return "recentTeamspace"; //$NON-NLS-1$ 
  }

  @Override
  protected Class getDataType(String key) {
    return String.class;
  }

  public String getRepositoryId() {
    return this.properties.getProperty(REPOSITORY_ID);
  }

  public void setRepositoryId(String repositoryId) {
    this.properties.setProperty(REPOSITORY_ID, repositoryId);
  }

  public String getTeamspaceId() {
    return this.properties.getProperty(TEAMSPACE_ID);
  }

  public void setTeamspaceId(String teamspaceId) {
    this.properties.setProperty(TEAMSPACE_ID, teamspaceId);
  }

  public String getTeamspaceName() {
    return this.properties.getProperty(TEAMSPACE_NAME);
  }

  public void setTeamspaceName(String teamspaceName) {
    this.properties.setProperty(TEAMSPACE_NAME, teamspaceName);
  }

  public String getVsId() {
    return this.properties.getProperty(VS_ID);
  }

  public void setVsId(String vsId) {
    this.properties.setProperty(VS_ID, vsId);
  }

  /**
   * Checks teamspaceId first and then a non-empty vsId, each taken from this side only. Example:
   * teamspaceIds "T1" and "T2" with both vsIds "V" are equal, but if this vsId is empty they are
   * not. Any non-null argument that is not a RecentTeamspaceConfig fails at the cast.
   */
  @Override
  public boolean equals( Object obj ) {
    if (obj == null) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    RecentTeamspaceConfig that = (RecentTeamspaceConfig) obj;
    if (this.getTeamspaceId() != null) {

      if (this.getTeamspaceId().equals(that.getTeamspaceId())) {
        return true;
      }
    }
    if (this.getVsId() != null && this.getVsId().length() > 0) {

      if (this.getVsId().equals(that.getVsId())) {

        return true;
      }
    }

    return false;
  }
}
