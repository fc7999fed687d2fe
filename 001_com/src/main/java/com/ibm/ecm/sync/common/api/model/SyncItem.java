package com.ibm.ecm.sync.common.api.model;

import java.io.Serializable;

/**
 * An item a user keeps in sync: its name, the id of the repository object and the repository.
 */
public class SyncItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String objectId;
	private Repository repository;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public Repository getRepository() {
		return repository;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	@Override
	public String toString() {
		return "SyncItem[name=" + name + ", objectId=" + objectId + ", repository=" + (repository == null ? null : Long.valueOf(repository.getId()))
				+ "]";
	}
}
