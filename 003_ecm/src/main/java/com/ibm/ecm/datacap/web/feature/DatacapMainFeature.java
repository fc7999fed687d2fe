/*
 * Registers the main plugin feature. It names two client widget classes, one for the content pane
 * and one for configuration, plus four localized texts whose keys are the simple class name with a
 * suffix.
 */
package com.ibm.ecm.datacap.web.feature;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginFeature;

import java.util.Locale;

public class DatacapMainFeature extends PluginFeature {

	@Override
	public String getContentClass() {
		return "datacapweb.widget.layout.DCMainPane";
	}

	@Override
	public String getDescription(Locale locale) {
		// The key becomes "DatacapMainFeature.description". Because of getClass(), a subclass
		// would look the text up under its own name.
		return DCResources.getStringByKey(getClass().getSimpleName() + ".description", locale);
	}

	@Override
	public String getFeatureIconTooltipText(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".tooltip", locale);
	}

	@Override
	public String getIconUrl() {
		return "datacapWebIcon";
	}

	@Override
	public String getId() {
		return DatacapMainFeature.class.getSimpleName();
	}

	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".name", locale);
	}

	@Override
	public String getPopupWindowClass() {
		// There is no popup window class, yet getPopupWindowTooltipText still resolves its key.
		return null;
	}

	@Override
	public String getPopupWindowTooltipText(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".tooltiptext", locale);
	}

	@Override
	public boolean isPreLoad() {
		return false;
	}

	@Override
	public String getConfigurationDijitClass() {
		return "datacapweb.widget.layout.DCMainConfigurationPane";
	}
}
