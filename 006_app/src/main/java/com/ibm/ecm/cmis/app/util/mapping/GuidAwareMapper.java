package com.ibm.ecm.cmis.app.util.mapping;

import com.ibm.ecm.integration.common.util.Util;

/**
 * <p>
 * Base class for any services that need to work with guids. Base on the property <code>guidPrefix</code>,
 * it handles the mapping of P8 guids to AtomPub compatible guids by adding the configured prefix.
 * </p>
 * <p>
 * The default guid prefix is defined as constant {@link #DEFAULT_GUID_PREFIX}.
 * </p>
 * 
 */
public abstract class GuidAwareMapper  extends DefaultMapper {
	public static final String DEFAULT_GUID_PREFIX = "urn:guid:vendor.example:";
	
	private String	guidPrefix = DEFAULT_GUID_PREFIX;
	
	
	public String getGuidPrefix() {
		return guidPrefix;	
	}
	
	public void setGuidPrefix(String prefix) {
		guidPrefix = prefix;
	}
	
	/**
	 * Removes every brace and prepends the prefix, so "{ABC}" becomes DEFAULT_GUID_PREFIX + "ABC".
	 * A null guid stays null, and a null prefix adds nothing.
	 */
	protected String mapGuid(String guid) {
		String result = guid;
		if (guid != null) {
			result = Util.stringReplace(result, "{", "");
			result = Util.stringReplace(result, "}", "");
			result = (guidPrefix != null ? guidPrefix : "") + result;
		}
		return result;
	}
}
