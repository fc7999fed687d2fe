/*
 * Callback contract whose update takes a configuration object and may throw.
 */
package com.ibm.ecm.configuration;

public interface SyncedUpdateHandlerInterface {

	public boolean update(ConfigurationObject data) throws Exception;
}
