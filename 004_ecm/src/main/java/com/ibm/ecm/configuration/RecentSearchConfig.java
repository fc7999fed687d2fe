/*
 * Keeps a recently run search as string properties: template id, name, description, vsId and MIME
 * type. Each accessor reads or writes one key of the instance's Properties store, and getName is
 * overridden so that the name comes from that store. equals treats two searches as the same when
 * their template ids match or when their non-empty vsIds match.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;

public class RecentSearchConfig extends RecentConfig implements Serializable {
  private static final long serialVersionUID = 2939338483452062737L;

  private static final String TEMPLATE_ID = "templateId"; //$NON-NLS-1$
  private static final String NAME = "name"; //$NON-NLS-1$
  private static final String DESCRIPTION = "description"; //$NON-NLS-1$
  private static final String VS_ID = "vsId"; //$NON-NLS-1$
  private static final String MIME_TYPE = "mimeType"; //$NON-NLS-1$
  
  public RecentSearchConfig(Configuration applicationConfiguration, String id, String name) {
    super(applicationConfiguration, id, name);
    // Each instance begins with its own empty Properties store.
    this.properties = new Properties();
  }

  @Override
  public String getObjectType() {
    return "recentSearch"; //$NON-NLS-1$ 
  }

  @Override
  protected Class getDataType(String key) {
    return String.class;
  }

  public String getTemplateId() {
    return this.properties.getProperty(TEMPLATE_ID);
  }

  public void setTemplateId(String templateId) {
    this.properties.setProperty(TEMPLATE_ID, templateId);
  }

  /**
   * Reads the name from the Properties store, so it is null until setName has run.
   */
  @Override
  public String getName() {
    return this.properties.getProperty(NAME);
  }

  public void setName(String name) {
    this.properties.setProperty(NAME, name);
  }

  public String getDescription() {
    return this.properties.getProperty(DESCRIPTION);
  }

  public void setDescription(String description) {
    this.properties.setProperty(DESCRIPTION, description);
  }
  
  public String getVsId() {
    return this.properties.getProperty(VS_ID);
  }

  public void setVsId(String vsId) {
    this.properties.setProperty(VS_ID, vsId);
  }
  
  public String getMimeType() {
    return this.properties.getProperty(MIME_TYPE);
  }

  public void setMimeType(String mimeType) {
    this.properties.setProperty(MIME_TYPE, mimeType);
  }
  
  
  /**
   * A non-null templateId that equals the other's gives true. Failing that, a non-empty vsId that
   * equals the other's gives true. Example: a search whose templateId is null and whose vsId is ""
   * is unequal even to a separate search holding the same values. The argument must be a
   * RecentSearchConfig, or the cast fails.
   */
  @Override
  public boolean equals( Object obj ) {
    if (obj == null) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    RecentSearchConfig that = (RecentSearchConfig) obj;
    if (this.getTemplateId() != null) {

      if (this.getTemplateId().equals(that.getTemplateId())) {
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
