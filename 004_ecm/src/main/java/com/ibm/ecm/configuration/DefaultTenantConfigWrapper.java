/*
 * Presents a shared properties configuration under a tenant id. Key checks, key listing, lookups
 * and emptiness are forwarded to the wrapped configuration. Additions routed through the base
 * class end in an empty method, so the tenant sees the defaults read-only.
 */
package com.ibm.ecm.configuration;

import java.util.Iterator;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;

class DefaultTenantConfigWrapper extends AbstractConfiguration
{
   private String m_tenantId = null;
   private PropertiesConfiguration m_defaultConfiguration = null;

   public DefaultTenantConfigWrapper(String theTenantId, PropertiesConfiguration theDefaultConfig)
   {
      super();

      m_tenantId = theTenantId;
      m_defaultConfiguration = theDefaultConfig;
   }
   
   public String getTenantId()
   {
      return m_tenantId;
   }
   
   @Override
   public boolean containsKey(String theKey)
   {
      return m_defaultConfiguration.containsKey(theKey);
   }

   public Iterator getKeys()
   {
      return m_defaultConfiguration.getKeys();
   }

   public Object getProperty(String theKey)
   {
      return m_defaultConfiguration.getProperty(theKey);
   }

   public boolean isEmpty()
   {
      return m_defaultConfiguration.isEmpty();
   }
   
   /**
    * Left empty so values added through this wrapper never reach the shared default configuration.
    */
   protected void addPropertyDirect(String theKey, Object theValue)
   {
   }
}
