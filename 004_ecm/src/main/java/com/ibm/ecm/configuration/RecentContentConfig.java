/*
 * Holds a recently used content entry as string properties, adding repository type, version,
 * version number and content element to the values inherited from RecentItemConfig. Each accessor
 * reads or writes one key of the instance's Properties store. contentId builds an identity string
 * from the version, itemId, vsId and content element, and equals pairs it with the repository id,
 * so entries for the same content in the same repository compare equal.
 */
package com.ibm.ecm.configuration;

import java.util.Objects;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;

public class RecentContentConfig extends RecentItemConfig {

  private static final String REPOSITORY_ID = "repositoryId"; //$NON-NLS-1$
  private static final String ITEM_ID = "itemId"; //$NON-NLS-1$
  private static final String ITEM_NAME = "itemName"; //$NON-NLS-1$
  private static final String MIME_TYPE = "mimeType"; //$NON-NLS-1$
  private static final String VS_ID = "vsId"; //$NON-NLS-1$
  private static final String REPOSITORY_TYPE = "repositoryType"; //$NON-NLS-1$
  private static final String VERSION = "version"; //$NON-NLS-1$
  private static final String VERSION_NUMBER = "versionNumber"; //$NON-NLS-1$
  private static final String CONTENT_ELEMENT = "contentElement"; //$NON-NLS-1$

  public RecentContentConfig(Configuration applicationConfiguration, String id, String name) {
    super(applicationConfiguration, id, name);
    // Gives the instance its own empty Properties store, which the accessors of this class and of
    // RecentItemConfig all read and write.
    this.properties = new Properties();
  }

  @Override
  public String getObjectType() {
    return "recentContent"; //$NON-NLS-1$ 
  }
  
  public String getRepositoryType() {
    return this.properties.getProperty(REPOSITORY_TYPE);
  }

  /**
   * Properties rejects null values, so passing null to this or any other setter throws
   * NullPointerException.
   */
  public void setRepositoryType(String repositoryType) {
    this.properties.setProperty(REPOSITORY_TYPE, repositoryType);
  }

  public String getVersion() {
    return this.properties.getProperty(VERSION);
  }

  public void setVersion(String version) {
    this.properties.setProperty(VERSION, version);
  }

  public String getVersionNumber() {
    return this.properties.getProperty(VERSION_NUMBER);
  }

  public void setVersionNumber(String versionNumber) {
    this.properties.setProperty(VERSION_NUMBER, versionNumber);
  }

  public String getContentElement() {
    return this.properties.getProperty(CONTENT_ELEMENT);
  }

  public void setContentElement(String contentElement) {
    this.properties.setProperty(CONTENT_ELEMENT, contentElement);
  }
  
  /**
   * Picks itemId when the version is "specific", when a content element is set, or when vsId is
   * null or empty, and otherwise picks vsId. It then appends the version and content element,
   * treating null as empty. Example: version "specific", itemId "I1", vsId "V1" and no content
   * element give "I1specific", while version "latest" with the same ids gives "V1latest".
   */
  public String contentId() {
    String version = getVersion();
    String itemId = getItemId();
    String vsId = getVsId();
    String contentElement = getContentElement();
    String id = (version != null && version.equals("specific")) || (contentElement != null && !contentElement.isEmpty()) || vsId == null || vsId.isEmpty() ? itemId : vsId; //$NON-NLS-1$
    return id + ( version==null ? "" : version ) + ( contentElement==null ? "" : contentElement ); //$NON-NLS-1$
  }

  /**
   * Two entries are equal when their repository ids and their contentId strings match, with null
   * matching null. Null and any object that is not a RecentContentConfig are unequal.
   */
  public boolean equals( Object obj ) {
    if (!(obj instanceof RecentContentConfig)) {
      return false;
    }
    if (this == obj) {
      return true;
    }

    RecentContentConfig other = (RecentContentConfig) obj;

    return ( Objects.equals(getRepositoryId(), other.getRepositoryId()) && Objects.equals(contentId(), other.contentId()));
  }
}
