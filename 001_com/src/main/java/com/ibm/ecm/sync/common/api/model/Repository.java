package com.ibm.ecm.sync.common.api.model;

import java.io.Serializable;

/**
 * A repository known to the sync service: its sync id, the server it is reached through
 * (connectionInfo), the two ids that identify it there (for P8 the domain and the object store id)
 * and its type.
 */
public class Repository implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String connectionInfo;
	private String reposId1;
	private String reposId2;
	private RepositoryType type;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getConnectionInfo() {
		return connectionInfo;
	}

	public void setConnectionInfo(String connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public String getReposId1() {
		return reposId1;
	}

	public void setReposId1(String reposId1) {
		this.reposId1 = reposId1;
	}

	public String getReposId2() {
		return reposId2;
	}

	public void setReposId2(String reposId2) {
		this.reposId2 = reposId2;
	}

	public RepositoryType getType() {
		return type;
	}

	public void setType(RepositoryType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "Repository[id=" + id + ", type=" + type + ", connectionInfo=" + connectionInfo + ", reposId1=" + reposId1
				+ ", reposId2=" + reposId2 + "]";
	}
}
