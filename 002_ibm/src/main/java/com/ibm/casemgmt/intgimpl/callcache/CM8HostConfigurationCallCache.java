package com.ibm.casemgmt.intgimpl.callcache;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the CM8 integration settings of one object store on the first getter call and keeps them.
 * The flag is never cleared, so values are read once per instance.
 */
public final class CM8HostConfigurationCallCache
{
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    private final ObjectStoreReference objStoreRef;
    private final String objStoreName;
    /**
     * Set only after every property has been read. A failure part-way leaves it false, and the
     * next getter call repeats the whole load.
     */
    private boolean configurationPropsLoaded;
    private String libraryName;
    private String libraryConnectionName;
    private String schemaName;
    private String hostName;
    private int portNum;
    private String userName1;
    private String userAuth1;
    private String userDate1;
    private String userName2;
    private String userAuth2;
    private String userDate2;
    private byte[] userX1;
    private byte[] userX2;
    private String dbConnType;
    private String jdbcDriver;
    private String dbUserName1;
    private String dbUserAuth1;
    private String dbUserName2;
    private String dbUserAuth2;
    private String jdbcUrl;

    CM8HostConfigurationCallCache(ObjectStoreReference objStoreRef, String objStoreName) {
        this.objStoreRef = objStoreRef;
        this.objStoreName = objStoreName;
    }

    public void verify() {
        // -- called to ensure the CM host configuration is valid
        loadConfigurationProperties();
    }

    /**
     * Returns the configured CM8 library name; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getLibraryName() {
        loadConfigurationProperties();

        return libraryName;
    }

    /**
     * Returns the configured CM8 library connection name; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getLibraryConnectionName() {
        loadConfigurationProperties();

        return libraryConnectionName;
    }

    /**
     * Returns the configured CM8 database schema name; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getSchemaName() {
        loadConfigurationProperties();

        return schemaName;
    }

    /**
     * Returns the configured CM8 host name; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getHostName() {
        loadConfigurationProperties();

        return hostName;
    }

    /**
     * Returns the configured CM8 host port number; will throw an exception
     * if the config props cannot be loaded.
     */
    public int getPortNumber() {
        loadConfigurationProperties();

        return portNum;
    }

    /**
     * Returns the configured CM8 User Name 1; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getUserName1() {
        loadConfigurationProperties();

        return userName1;
    }

    /**
     * Returns the configured CM8 User Authentication 1; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getUserAuth1() {
        loadConfigurationProperties();

        return userAuth1;
    }

    /**
     * Returns the configured CM8 User Password Date Time 1; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getUserDate1() {
        loadConfigurationProperties();

        return userDate1;
    }

    /**
     * Returns the configured CM8 User Name 2; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getUserName2() {
        loadConfigurationProperties();

        return userName2;
    }

    /**
     * Returns the configured CM8 User Authentication 2; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getUserAuth2() {
        loadConfigurationProperties();

        return userAuth2;
    }

    /**
     * Returns the configured CM8 User Password Date Time 2; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getUserDate2() {
        loadConfigurationProperties();

        return userDate2;
    }

    /**
     * Returns a copy of the configured CM8 X1 value; will throw an exception
     * if the config props cannot be loaded.
     */
    public byte[] getUserX1() {
        loadConfigurationProperties();

        // Returns a copy so callers cannot change the cached bytes. A null value stays null.
        byte[] rtnX1 = null;
        if (userX1 != null) {
            rtnX1 = Arrays.copyOf(userX1, userX1.length);
        }

        return rtnX1;
    }

    /**
     * Returns a copy of the configured CM8 X2 value; will throw an exception
     * if the config props cannot be loaded.
     */
    public byte[] getUserX2() {
        loadConfigurationProperties();

        // Returns a copy so callers cannot change the cached bytes. A null value stays null.
        byte[] rtnX2 = null;
        if (userX2 != null) {
            rtnX2 = Arrays.copyOf(userX2, userX2.length);
        }

        return rtnX2;
    }

    /**
     * Returns the configured CM8 database connection type; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getDBConnType() {
        loadConfigurationProperties();

        return dbConnType;
    }

    /**
     * Returns the configured CM8 database JDBC driver; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getJDBCDriver() {
        loadConfigurationProperties();

        return jdbcDriver;
    }

    /**
     * Returns the configured CM8 database user name 1; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getDBUserName1() {
        loadConfigurationProperties();

        return dbUserName1;
    }

    /**
     * Returns the configured CM8 database user authentication 1; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getDBUserAuth1() {
        loadConfigurationProperties();

        return dbUserAuth1;
    }

    /**
     * Returns the configured CM8 database user name 2; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getDBUserName2() {
        loadConfigurationProperties();

        return dbUserName2;
    }

    /**
     * Returns the configured CM8 database user authentication 2; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getDBUserAuth2() {
        loadConfigurationProperties();

        return dbUserAuth2;
    }

    /**
     * Returns the configured CM8 JDBC URL; will throw an exception
     * if the config props cannot be loaded.
     */
    public String getJDBCUrl() {
        loadConfigurationProperties();

        return jdbcUrl;
    }

    /**
     * Loads the CM8 integration config props from the default integration data object of the
     * CmAcmCreateCM8CaseSubscription class definition and stores them in the call cache.
     */
    private void loadConfigurationProperties() {    	
    	
        if (!configurationPropsLoaded) {
            CaseMgmtLogger.trace(logger, CM8HostConfigurationCallCache.class.getSimpleName()+", caching the CM8 host configuration properties for object store "+objStoreName);

            ObjectStore objStore = objStoreRef.getFetchlessCEObject();

            CustomObject intgData = null;

			ClassDefinition classDef = 
					Factory.ClassDefinition.fetchInstance(objStore, "CmAcmCreateCM8CaseSubscription",null);

			PropertyDefinitionList pdl = classDef.get_PropertyDefinitions();
			
            Iterator<PropertyDefinition> iter = pdl.iterator();
            while (iter.hasNext()) {
            	 
            	PropertyDefinition pd = iter.next();
            	
            	
            	String symName = pd.get_SymbolicName();
            	// Matches the symbolic name exactly, including case.
            	if(symName.compareTo("CmAcmIntegrationData") != 0) {
            		continue;
            	}
                // If reading the default object fails, the cause is logged, intgData stays null and
                // the check below reports it.
                try {
                	intgData = (CustomObject) pd.getProperties().get("PropertyDefaultObject").getEngineObjectValue();                	
                } catch (Exception ne) {
                	CaseMgmtLogger.error(logger, "getSubscriptionProps: reading the Integration Data Object failed for object store " + objStoreName, ne);
                }
            	
                // Stops at the first matching property, whether or not its default object could be
                // read.
                break;
            }

            // Reached when the class has no CmAcmIntegrationData property or its default object
            // could not be read. The loaded flag stays false.
            if (intgData == null)
            {
                String error = "getSubscriptionProps: Subscription's Integration Data Object is null";
                CaseMgmtLogger.error(logger, error);
                throw ApiBridge.getCaseMgmtExceptionClassBridge()
					.createException("A0006E.EXTERNAL_ERROR_MESSAGE", error);
            }

            // Loads the object's current property values from the server before they are read
            // below.
            intgData.refresh();
            
            //CmAcmLibraryName is library name and library connection
            String libraryNamePropValue = intgData.getProperties().getStringValue("CmAcmLibraryName");

            // The format is "library[:connection]", so "LIB:CONN" gives library "LIB" and
            // connection "CONN". With no colon, a trailing colon, or more than one colon, the
            // connection name is not assigned. It keeps its earlier value, which is null on first
            // load.
            String[] values = libraryNamePropValue.split(":");
            libraryName = values[0];
          
            if(values.length == 2)
               libraryConnectionName = values[1];
            
            schemaName = intgData.getProperties().getStringValue("CmAcmSchemaName");
            hostName = intgData.getProperties().getStringValue("CmAcmHostName");

            String strPortNum = intgData.getProperties().getStringValue("CmAcmHostPort");
            // Null or empty gives 0, and "8080" gives 8080. Non-numeric text throws
            // NumberFormatException, and the load is retried on the next call.
            if(strPortNum != null && strPortNum.length() != 0)
               portNum = Integer.valueOf(strPortNum).intValue();
            else
            	portNum = 0;
            
            userName1 = intgData.getProperties().getStringValue("CmAcmUserName1");
            userAuth1 = intgData.getProperties().getStringValue("CmAcmUserPassword1");
            userDate1 = intgData.getProperties().getStringValue("CmAcmUserPasswordDateTime1");
            
            userName2 = intgData.getProperties().getStringValue("CmAcmUserName2");
            userAuth2 = intgData.getProperties().getStringValue("CmAcmUserPassword2");
            userDate2 = intgData.getProperties().getStringValue("CmAcmUserPasswordDateTime2");

            userX1 = intgData.getProperties().getBinaryValue("CmAcmX1");
            userX2 = intgData.getProperties().getBinaryValue("CmAcmX2");
            
            dbConnType = intgData.getProperties().getStringValue("CmAcmDBConnectionType");
            jdbcDriver = intgData.getProperties().getStringValue("CmAcmJDBCDriver");

            dbUserName1 = intgData.getProperties().getStringValue("CmAcmDBUserName1");
            dbUserAuth1 = intgData.getProperties().getStringValue("CmAcmDBUserPassword1");
            
            dbUserName2 = intgData.getProperties().getStringValue("CmAcmDBUserName2");
            dbUserAuth2 = intgData.getProperties().getStringValue("CmAcmDBUserPassword2");
            jdbcUrl = intgData.getProperties().getStringValue("CmAcmJDBCURL");
           
            configurationPropsLoaded = true;
        }
    }
}
