/*
 * Keeps a recent free-text search as a single text property, and two such searches are equal when
 * their texts are equal.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;

public class RecentSimpleSearchConfig extends RecentConfig implements Serializable {
  private static final long serialVersionUID = 4400045570495938675L;

  private static final String TEXT = "text"; //$NON-NLS-1$

  public RecentSimpleSearchConfig(Configuration applicationConfiguration, String id, String name) {
    super(applicationConfiguration, id, name);
    // Starts with an empty Properties store, which later holds only the text key.
    this.properties = new Properties();
  }

  @Override
  public String getObjectType() {
    return "recentSimpleSearch"; //$NON-NLS-1$ 
  }

  public String getText() {
    return this.properties.getProperty(TEXT);
  }

  public void setText(String text) {
    this.properties.setProperty(TEXT, text);
  }

  /**
   * Null and other types are unequal. The same reference, or two null texts, count as equal. A
   * null text on this side only is unequal, and otherwise String.equals decides.
   */
  public boolean equals( Object obj ) {
    if (obj == null || !(obj instanceof RecentSimpleSearchConfig)) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    RecentSimpleSearchConfig that = (RecentSimpleSearchConfig) obj;
    String thatSearch = that.getText();
    String thisSearch = this.getText();
    
    if ( thisSearch == thatSearch ) {
      return true;
    } else if ( thisSearch == null ) {
      return false;
    }
    
    return thisSearch.equals( thatSearch );
  }
}
