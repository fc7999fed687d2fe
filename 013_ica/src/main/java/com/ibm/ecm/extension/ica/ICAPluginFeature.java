/*
 * Describes the content analytics pane for the host's feature list: name and tooltip are localized
 * from message keys, while the pane content and its configuration pane are client classes named by
 * string, and ICAPlugin registers it.
 */
package com.ibm.ecm.extension.ica;

import com.ibm.ecm.extension.PluginFeature;
import com.ibm.ecm.util.MessageUtil;

import java.util.Locale;

public class ICAPluginFeature extends PluginFeature {
	public String getId() {
		return "icaPane";
	}
	
	public String getName(Locale locale) {
		return MessageUtil.getMessage(locale, "feature.content_analytics");
	}
	
	public String getDescription(Locale locale) {
		return null;
	}
	
	public String getIconUrl() {
		return "icaLaunchIcon";
	}
	
	public String getFeatureIconTooltipText(Locale locale) {
		return MessageUtil.getMessage(locale, "feature.content_analytics.tooltip");
	}
	
	public String getPopupWindowTooltipText(Locale locale) {
		return "";
	}
	
	public String getContentClass() {
		return "ica.LayoutPane";
	}
	
	/**
	 * No popup window is defined: its class is null and its tooltip text is empty.
	 */
	public String getPopupWindowClass() {
		return null;
	}
	
	public boolean isPreLoad() {
		return true;
	}
	
	public String getConfigurationDijitClass() {
		return "ica.FeatureConfigurationPane";
	}
}
