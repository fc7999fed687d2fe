/*
 * Represents a draft copy of a desktop: a DesktopConfig with its own object type and a stored id
 * for the published desktop it derives from. The copy constructor clones the published desktop's
 * properties and then repoints the child ids that carried the published desktop's prefix to the
 * draft's own id. getDesktopId reports the published desktop's id.
 */
package com.ibm.ecm.configuration;

import java.util.Arrays;

import org.apache.commons.configuration.Configuration;

@ExtendedConfig
public class DraftDesktopConfig extends DesktopConfig {
	public static final String OBJECT_TYPE = "draftDesktop";
	
	private static final String PUBLISHED_DESKTOP_ID = "publishedDesktopId";

	public DraftDesktopConfig(String id, DesktopConfig publishedDesktop) {
		super(publishedDesktop.getConfigurationObject(), publishedDesktop.getIdPrefix(), id);
		this.fromRawJSON(publishedDesktop.toRawJSON());
		// Must run after fromRawJSON, because it rewrites the id arrays that were just copied from
		// the published desktop.
		migrateDesktopId(publishedDesktop.getObjectId());
	}
	
	// replace references to the published desktop id with the new draft desktop id
	private void migrateDesktopId(String publishedDesktopId) {
		// For example, with published id "prod" and draft id "prod_draft", "prod.feature1" becomes
		// "prod_draft.feature1". Entries that do not start with "prod." are kept as they are.
		this.setDesktopFeaturesIds(Arrays.stream(this.getDesktopFeaturesIds())
				.map(i -> replaceDesktopId(i, publishedDesktopId, this.getObjectId())).toArray(String[]::new));
		this.setMobileFeaturesId(Arrays.stream(this.getMobileFeaturesId())
				.map(i -> replaceDesktopId(i, publishedDesktopId, this.getObjectId())).toArray(String[]::new));
		this.setOfficeCustomCommandsId(Arrays.stream(this.getOfficeCustomCommandsId())
				.map(i -> replaceDesktopId(i, publishedDesktopId, this.getObjectId())).toArray(String[]::new));
		this.setApplicationNameLabels(Arrays.stream(this.getApplicationNameLabels())
				.map(i -> replaceDesktopId(i, publishedDesktopId, this.getObjectId())).toArray(String[]::new));
	}
	
	private String replaceDesktopId(String id, String fromDesktopId, String toDesktopId) {
		// Anchored at the start and replacing only the first match, so an occurrence of the id
		// later in the string is left alone.
		return id.replaceFirst("^" + fromDesktopId + "\\.", toDesktopId + ".");
	}

	public DraftDesktopConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	@Override
	public String getObjectType() {
		return OBJECT_TYPE;
	}
	
	public String getPublishedDesktopId() {
		return properties.getProperty(PUBLISHED_DESKTOP_ID);
	}
	
	public void setPublishedDesktopId(String desktopId) {
		properties.setProperty(PUBLISHED_DESKTOP_ID, desktopId);
	}
	
	/**
	 * Returns the published desktop's id in place of this draft's own id.
	 */
	protected String getDesktopId() {
		return getPublishedDesktopId();
	}
}
