package com.ibm.ecm.configuration;

/**
 * The cache of a tenant's configuration objects; the caching itself is done by
 * {@link TenantCache}.
 */
public class ConfigCache extends TenantCache {

	private static final long serialVersionUID = 1L;

	public ConfigCache() {
		super();
	}
}
