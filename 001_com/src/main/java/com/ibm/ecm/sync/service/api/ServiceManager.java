package com.ibm.ecm.sync.service.api;

import java.io.Serializable;

/**
 * A signed-on client of the sync service, kept in the HTTP session. It gives access to the sync
 * item, repository and configuration services of the sync service at its URL.
 * <p>
 * The sync server is not part of this installation, so the service runs in this process: the
 * state of the sync service at a URL (repositories, registered objects, sync items and their
 * device registrations, configuration parameters) is kept in memory and shared by all sessions
 * that use that URL.
 */
public class ServiceManager implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String url;
	private final String userId;
	private final String logLevel;

	ServiceManager(String url, String userId, String logLevel) {
		this.url = url;
		this.userId = userId;
		this.logLevel = logLevel;
	}

	public SyncItemService getSyncItemService() {
		return new SyncItemService(SyncServiceState.get(url));
	}

	public RepositoryService getRepositoryService() {
		return new RepositoryService(SyncServiceState.get(url));
	}

	public ConfigurationService getConfigurationService() {
		return new ConfigurationService(SyncServiceState.get(url));
	}

	@Override
	public String toString() {
		return "ServiceManager[url=" + url + ", userId=" + userId + ", log=" + logLevel + "]";
	}
}
