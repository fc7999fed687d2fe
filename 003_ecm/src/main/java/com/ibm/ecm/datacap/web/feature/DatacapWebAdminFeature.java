/*
 * Registers the admin plugin feature. It points at the client admin widget and resolves the
 * description, tooltips and name from DCResources by simple class name plus a suffix.
 */
package com.ibm.ecm.datacap.web.feature;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginFeature;

import java.util.Locale;

public class DatacapWebAdminFeature extends PluginFeature {

	@Override
	public String getContentClass() {
		return "datacapweb.admin.AdminMain";
	}

	@Override
	public String getDescription(Locale locale) {
		// Resolves "DatacapWebAdminFeature.description" for the locale. The same pattern, with
		// ".tooltip", ".name" and ".tooltiptext", serves the other text getters.
		return DCResources.getStringByKey(getClass()
				.getSimpleName() + ".description", locale);
	}

	@Override
	public String getFeatureIconTooltipText(Locale locale) {
		return DCResources.getStringByKey(getClass()
				.getSimpleName() + ".tooltip", locale);
	}

	@Override
	public String getIconUrl() {
		return "datacapAdminIcon";
	}

	@Override
	public String getId() {
		return DatacapWebAdminFeature.class.getSimpleName();
	}

	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(getClass()
				.getSimpleName() + ".name", locale);
	}

	@Override
	public String getPopupWindowClass() {
		return null;
	}

	@Override
	public String getPopupWindowTooltipText(Locale locale) {
		return DCResources.getStringByKey(getClass()
				.getSimpleName() + ".tooltiptext", locale);
	}

	@Override
	public boolean isPreLoad() {
		// Leaves the feature out of preloading.
		return false;
	}

}
