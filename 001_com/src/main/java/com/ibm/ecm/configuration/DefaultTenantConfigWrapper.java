package com.ibm.ecm.configuration;

import java.util.Iterator;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * This class wraps the application's default configuration for a tenant.
 * No configuration specific to the tenant is stored, only a tenantId.
 * Reads are passed through to the wrapped (default) configuration, while
 * properties added through this wrapper are ignored.
 */
class DefaultTenantConfigWrapper extends AbstractConfiguration {
   
   private String m_tenantId = null;
   private PropertiesConfiguration m_defaultConfiguration = null;
   
   public DefaultTenantConfigWrapper(String theTenantId, PropertiesConfiguration theDefaultConfig) {
      m_tenantId = theTenantId;
      m_defaultConfiguration = theDefaultConfig;
   }
   
   public String getTenantId() {
      return m_tenantId;
   }

   /**
    * Values added through this wrapper end here and are dropped, so setProperty and addProperty
    * never change the shared default configuration.
    */
   @Override
   protected void addPropertyDirect(String theKey, Object theValue) {
      // No-op 
   }

   @Override
   public boolean containsKey(String theKey) {
      return m_defaultConfiguration.containsKey(theKey);
   }

   /**
    * Returns the default configuration's own key iterator, so callers see exactly the keys of the
    * default configuration.
    */
   @Override
   public Iterator getKeys() {
      return m_defaultConfiguration.getKeys();
   }

   @Override
   public Object getProperty(String theKey) {
      return m_defaultConfiguration.getProperty(theKey);
   }

   @Override
   public boolean isEmpty() {
      return m_defaultConfiguration.isEmpty();
   }
}
