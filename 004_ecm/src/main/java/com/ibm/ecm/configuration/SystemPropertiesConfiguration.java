package com.ibm.ecm.configuration;

import org.apache.commons.configuration.SystemConfiguration;

/**
 * This class wraps the instance of the Commons Configuration SystemConfiguration
 * so that we can ensure it is a singleton.
 */
class SystemPropertiesConfiguration
{
   private static SystemConfiguration systemConfig;
   
   /**
    * The instance is created lazily once; synchronization keeps concurrent first calls from
    * building two. With ';' as delimiter, a property "a;b" reads as a two-element list.
    */
   static synchronized SystemConfiguration getInstance()
   {
      if (systemConfig == null)
      {
         systemConfig = new SystemConfiguration();
         // use the semi-colon as the list delimiter
         systemConfig.setListDelimiter(';');
      }
      return systemConfig;
   }
}
