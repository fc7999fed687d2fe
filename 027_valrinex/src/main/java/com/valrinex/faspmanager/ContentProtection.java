package com.valrinex.faspmanager;

/**
 * Protection scheme for stored files (replaced by XferParams.contentProtectionPass).
 */
@Deprecated
public enum ContentProtection {
	NONE;

	public static final ContentProtection DEFAULT = NONE;
}
