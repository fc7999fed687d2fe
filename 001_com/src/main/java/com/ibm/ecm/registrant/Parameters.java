/*
 * Reads the registry service's settings from environment variables through the nested
 * EnvironmentVariables reader and holds them in final fields. Each string setting falls back to
 * its default when the variable is unset or empty, and each integer setting also falls back when
 * its text does not parse as an int. checkRequiredParameters then logs and reports whether the
 * tenant server URL, WOPI server URL and registry IP and port are present; LocalRegistry.init
 * throws when it returns false.
 */
package com.ibm.ecm.registrant;

import com.ibm.ecm.serviceability.NonServiceLogger;

/**
 * Environment variables that are specific to the registry service
 * 
 *
 */
public class Parameters {
    /**
     * Null defaults make these settings count as missing in checkRequiredParameters unless the
     * environment supplies them; the backup IP is not checked.
     */
    private static final String DEFAULT_ICN_TENANT_SERVER_URL = null;
    private static final String DEFAULT_WOPI_SERVER_URL = null;
    /**
     * LocalRegistry multiplies this by 60 * 1000 for token expiry and session age in milliseconds,
     * so 1440 gives 86,400,000 ms; a value below zero makes deregisterExpiredSessions remove no
     * sessions.
     */
    private static final int DEFAULT_WOPI_ACCESS_TOKEN_TLL = 1440; // minutes
    private static final int DEFAULT_ICN_REGISTRANT_POLL_INTERVAL = 2500;
    private static final int DEFAULT_ICN_REGISTRANT_HEARTBEAT_INTERVAL = 180000;
    private static final String DEFAULT_ICN_REGISTRY_IP = null;
    private static final String DEFAULT_ICN_REGISTRY_BACKUP_IP = null;
    /**
     * -1 marks the port as unset; checkRequiredParameters rejects any port of -1 or lower.
     */
    private static final int DEFAULT_ICN_REGISTRY_PORT = -1;
    private static final int DEFAULT_ICN_REGISTRY_FAILOVER_TIMEOUT = 5000;
    
    private final String icnTenantServerURL;
    private final String wopiServerURL;
    private final int wopiAccessTokenTTL; // time-to-live
    private final int icnRegistrantPollInterval;
    private final int icnRegistrantHeartbeatInterval;
    private final String icnRegistryIP;
    private final String icnRegistryBackupIP;
    private final int icnRegistryPort;
    private final int icnRegistryFailoverTimeout;
    
    /**
     * Integer settings pass null as the string default so that parseInt sees no value and returns
     * the int default. Example: WOPI_ACCESS_TOKEN_TLL set to "abc" fails Integer.parseInt and
     * yields 1440, while "30" yields 30.
     */
    Parameters(EnvironmentVariables variables) {
    	this.icnTenantServerURL = parameterValue(variables.icnTenantServerURL(), DEFAULT_ICN_TENANT_SERVER_URL);
    	this.wopiServerURL = parameterValue(variables.wopiServerURL(), DEFAULT_WOPI_SERVER_URL);
    	this.wopiAccessTokenTTL = parseInt(parameterValue(variables.wopiAccessTokenTTL(), null), DEFAULT_WOPI_ACCESS_TOKEN_TLL);
        this.icnRegistrantPollInterval = parseInt(parameterValue(variables.icnRegistrantPollInterval(), null), DEFAULT_ICN_REGISTRANT_POLL_INTERVAL);
    	this.icnRegistrantHeartbeatInterval = parseInt(parameterValue(variables.icnRegistrantHeartbeatInterval(), null), DEFAULT_ICN_REGISTRANT_HEARTBEAT_INTERVAL);
    	this.icnRegistryIP =  parameterValue(variables.icnRegistryIP(), DEFAULT_ICN_REGISTRY_IP);
    	this.icnRegistryBackupIP = parameterValue(variables.icnRegistryBackupIP(), DEFAULT_ICN_REGISTRY_BACKUP_IP);
    	this.icnRegistryPort = parseInt(parameterValue(variables.icnRegistryPort(), null), DEFAULT_ICN_REGISTRY_PORT);
    	this.icnRegistryFailoverTimeout = parseInt(parameterValue(variables.icnRegistryFailoverTimeout(), null), DEFAULT_ICN_REGISTRY_FAILOVER_TIMEOUT);
    }
    
    /**
     * Checks every required setting instead of stopping at the first failure, so one call logs all
     * missing values.
     */
    boolean checkRequiredParameters() {
        String methodName = "checkRequiredParameters";
        boolean valid = true;
        if (this.icnTenantServerURL() == null || this.icnTenantServerURL().isEmpty()) {
        	NonServiceLogger.logError(Parameters.class, methodName, "Tenant server URL must be set as an environment variable.");
        	valid = false;
        }
        if (this.wopiServerURL() == null || this.wopiServerURL().isEmpty()) {
        	NonServiceLogger.logError(Parameters.class, methodName, "WOPI server URL must be set as an environment variable.");
        	valid = false;
        }
        // IP and port are reported together: an empty IP or a port of -1 or below fails this
        // check.
        if (this.icnRegistryIP() == null || this.icnRegistryIP().isEmpty() || this.icnRegistryPort() <= -1) {
        	NonServiceLogger.logError(Parameters.class, methodName, "ICN registry IP and PORT must be set as environment variables.");
        	valid = false;
        }
        return valid;
    }
    
     /**
     * @param value The actual value or null
     * @param defaultValue The default value
     * @return If {@code value} is null or empty, return {@code defaultValue}, otherwise return {@code value}
     */
    private static String parameterValue(String value, String defaultValue) {
        // Empty strings are treated like unset variables, so a variable exported with a blank
        // value still gets the default.
        return value == null || value.isEmpty() ? defaultValue : value;
    }
    
     /**
     * @param integerValue The actual integer value or null
     * @param defaultValue The default value
     * @return If {@code value} is null or empty, return {@code defaultValue}, otherwise parse 
     * 			and return {@code value} as integer. If the value is invalid, return {@code defaultValue}
     */
    private static int parseInt(String integerValue, int defaultValue) {
        if (integerValue == null || integerValue.isEmpty())
            return defaultValue;
        try {
        	// Integer.parseInt accepts only a decimal int with an optional sign; surrounding
        	// spaces or values outside the int range throw and fall through to the default.
        	return Integer.parseInt(integerValue);
        } catch (Exception e) {
        	// keep the values default
        }
        return defaultValue;
    }    	
    

	String icnTenantServerURL() {
		return this.icnTenantServerURL;
	}

	String wopiServerURL() {
		return this.wopiServerURL;
	}

	int wopiAccessTokenTTL() {
		return this.wopiAccessTokenTTL;
	}

	int icnRegistrantPollInterval() {
		return this.icnRegistrantPollInterval;
	}
	
	int icnRegistrantHeartbeatInterval() {
		return this.icnRegistrantHeartbeatInterval;
	}
	
	String icnRegistryIP() {
		return this.icnRegistryIP;
	}
	
	String icnRegistryBackupIP() {
		return this.icnRegistryBackupIP;
	}
	
	int icnRegistryPort() {
		return this.icnRegistryPort;
	}
	
	int icnRegistryFailoverTimeout() {
		return this.icnRegistryFailoverTimeout;
	}
	
	@Override
	public String toString() {
    	// Joins every setting in field order with commas and no labels; unset strings print as
    	// null.
    	String[] parameters = new String[] {		
    			this.icnTenantServerURL,
    			this.wopiServerURL,
    			this.wopiAccessTokenTTL + "",
    			this.icnRegistrantPollInterval + "",
    			this.icnRegistrantHeartbeatInterval + "",
    			this.icnRegistryIP,
    			this.icnRegistryBackupIP,
    			this.icnRegistryPort + "",
    			this.icnRegistryFailoverTimeout + ""
    	};
    	
    	return "[" + String.join(",", parameters) + "]";
	}
	
	
	/**
	 * Each method reads one variable with System.getenv, which returns null when it is not set;
	 * the Parameters constructor takes an instance, so a subclass overriding these methods can
	 * supply other values.
	 */
	static class EnvironmentVariables {
	    private static final String ICN_TENANT_SERVER_URL_ENV = "ICN_TENANT_SERVER_URL";
	    private static final String WOPI_SERVER_URL_ENV = "WOPI_SERVER_URL";
	    private static final String WOPI_ACCESS_TOKEN_TLL_ENV = "WOPI_ACCESS_TOKEN_TLL";
	    private static final String ICN_REGISTRANT_POLL_INTERVAL_ENV = "ICN_REGISTRANT_POLL_INTERVAL";
	    private static final String ICN_REGISTRANT_HEARTBEAT_INTERVAL_ENV = "ICN_REGISTRANT_HEARTBEAT_INTERVAL";
	    private static final String ICN_REGISTRY_IP_ENV = "ICN_REGISTRY_IP";
	    private static final String ICN_REGISTRY_BACKUP_IP_ENV = "ICN_REGISTRY_BACKUP_IP";
	    private static final String ICN_REGISTRY_PORT_ENV = "ICN_REGISTRY_PORT";
	    private static final String ICN_REGISTRY_FAILOVER_TIMEOUT_ENV = "ICN_REGISTRY_FAILOVER_TIMEOUT";
	    
	    String icnTenantServerURL() {
	    	return System.getenv(ICN_TENANT_SERVER_URL_ENV);
	    }
	    
	    String wopiServerURL() {
	    	return System.getenv(WOPI_SERVER_URL_ENV);
	    }

	    String wopiAccessTokenTTL() {
	    	return System.getenv(WOPI_ACCESS_TOKEN_TLL_ENV);
	    }
	    
	    String icnRegistrantPollInterval() {
	    	return System.getenv(ICN_REGISTRANT_POLL_INTERVAL_ENV);
	    }
	    
	    String icnRegistrantHeartbeatInterval() {
	    	return System.getenv(ICN_REGISTRANT_HEARTBEAT_INTERVAL_ENV);
	    }
	    
	    String icnRegistryIP() {
	    	return System.getenv(ICN_REGISTRY_IP_ENV);
	    }
	    
	    String icnRegistryBackupIP() {
	    	return System.getenv(ICN_REGISTRY_BACKUP_IP_ENV);
	    }
	    
	    String icnRegistryPort() {
	    	return System.getenv(ICN_REGISTRY_PORT_ENV);
	    }
	    
	    String icnRegistryFailoverTimeout() {
	    	return System.getenv(ICN_REGISTRY_FAILOVER_TIMEOUT_ENV);
	    }
	}
}
