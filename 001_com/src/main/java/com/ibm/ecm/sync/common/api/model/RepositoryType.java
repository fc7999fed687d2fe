package com.ibm.ecm.sync.common.api.model;

/**
 * The kind of repository the sync service tracks changes in.
 */
public enum RepositoryType {
	P8
}
