/*
 * Declares a getter and a setter for a current user id held as a string.
 */
package com.ibm.ecm.configuration;

public interface UserBasedConfig {
    String getCurrentUserId();
	void setCurrentUserId(String userId);
}
