/*
 * Stores a recently used repository item as string properties keyed by repository id, item id,
 * item name, MIME type and vsId. Setters write into the instance's Properties store, and getters
 * read back from it, returning null for keys that were never set. getDataType reports String for
 * every key, and equals matches items by item id or by a non-empty vsId.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;

public class RecentItemConfig extends RecentConfig implements Serializable {
  private static final long serialVersionUID = 5188650518488777349L;

  private static final String REPOSITORY_ID = "repositoryId"; //$NON-NLS-1$
  private static final String ITEM_ID = "itemId"; //$NON-NLS-1$
  private static final String ITEM_NAME = "itemName"; //$NON-NLS-1$
  private static final String MIME_TYPE = "mimeType"; //$NON-NLS-1$
  private static final String VS_ID = "vsId"; //$NON-NLS-1$

  public RecentItemConfig(Configuration applicationConfiguration, String id, String name) {
    super(applicationConfiguration, id, name);
    // Each instance starts with its own empty Properties store, shared by all of the accessors.
    this.properties = new Properties();
  }

  @Override
  public String getObjectType() {
    return "recentItem"; //$NON-NLS-1$ 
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

  public String getItemId() {
    return this.properties.getProperty(ITEM_ID);
  }

  public void setItemId(String itemId) {
    this.properties.setProperty(ITEM_ID, itemId);
  }

  public String getItemName() {
    return this.properties.getProperty(ITEM_NAME);
  }

  public void setItemName(String itemName) {
    this.properties.setProperty(ITEM_NAME, itemName);
  }

  public String getMimeType() {
    return this.properties.getProperty(MIME_TYPE);
  }

  public void setMimeType(String mimeType) {
    this.properties.setProperty(MIME_TYPE, mimeType);
  }

  public String getVsId() {
    return this.properties.getProperty(VS_ID);
  }

  public void setVsId(String vsId) {
    this.properties.setProperty(VS_ID, vsId);
  }

  /**
   * Returns true when this item's non-null itemId equals the other item's itemId, or when this
   * item's non-empty vsId equals the other's vsId. Only this side's values decide whether each
   * check runs. Example: itemIds "A" and "B" with both vsIds "V" are equal through vsId. The
   * argument must be a RecentItemConfig for the cast to succeed.
   */
  @Override
  public boolean equals( Object obj ) {
    if (obj == null) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    RecentItemConfig that = (RecentItemConfig) obj;
    if (this.getItemId() != null) {

      if (this.getItemId().equals(that.getItemId())) {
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
