/*
 * Lazily creates and caches one GenericJvmSupport, which every later call to the getter returns.
 */
package com.ibm.ecm.task.utils.security;

public class JvmSupportManager
{
    static private JvmSupportInterface jvmInterface = null;

    static public JvmSupportInterface getJvmSupportInterface()
    {    	
        if ( jvmInterface == null ) 
        {
            jvmInterface = new GenericJvmSupport();
            	
        }
        return jvmInterface;
    }
}
