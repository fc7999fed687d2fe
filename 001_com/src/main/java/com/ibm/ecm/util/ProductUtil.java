/*
 * Lazily loads the product release and build level from a properties resource at the classpath
 * root into two static fields, reading the resource whenever a getter finds its field null.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.serviceability.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**************************************************************************
 * Miscellaneous utility methods for accessing product info
 *************************************************************************/
public class ProductUtil {
	/*
	 * Build and Release read from the wcversion.properties resource
	 */
    static String release, build;

    /*********************************************************************
     * Extract 'release' and 'build' info from the wcversion.properties resource.
     ********************************************************************/
    private static void readVersionProperties() {
        final String METHODNAME = "readVersionProperties";
        release = "";
        build = "";
        try {
            Properties installProperties = new Properties();
            
            InputStream fileStream = null;
            try { 
            	// A null stream means the resource is absent; loading is then skipped and the
            	// Properties object stays empty.
            	fileStream = ProductUtil.class.getResourceAsStream("/wcversion.properties");
            	if (fileStream != null) {
                    installProperties.load(fileStream);            		
            	}
            }
            catch(Exception ioe) {            
                Logger.logError(ProductUtil.class, METHODNAME, "", ioe);
            }
            finally {
            	// The stream is closed whether or not load succeeded, and a failure to close it is
            	// ignored.
            	if (fileStream != null) {
            		try{
            			fileStream.close();
            		}
            		catch(IOException e)
            		{
            			
            		}
            	}
            }

            // Properties.get returns null for a missing key, so an absent resource or key leaves
            // the field null and the next getter call reads the resource again.
            release = (String) installProperties.get("version");
            build = (String) installProperties.get("build.level");
        } catch (Exception e) {
            Logger.logError(ProductUtil.class, METHODNAME, "", e);
        }
    }

    public final static String getRelease() {
        // One read fills both fields, so a following getBuild reads the resource again only if
        // build came back null.
        if (release == null) readVersionProperties();
        return release;
    }

    public final static String getBuild() {
        if (build == null) readVersionProperties();
        return build;
    }
}
