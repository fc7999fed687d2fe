/*
 * Describes the portlet layout to the plug-in framework: its ID is shared with PortalPlugin, its
 * display name comes from the plug-in's message bundle, and its client class matches the portal
 * desktop's layout setting.
 */
package com.ibm.ecm.extension.portal;

import com.ibm.ecm.extension.PluginLayout;

import java.util.Locale;
import java.util.ResourceBundle;

public class PortletLayout extends PluginLayout
{
	public String getId()
	{
		return PortalPlugin.PORTLET_LAYOUT_ID;
	}
	
	public String getName(Locale locale)
	{
		ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.ecm.extension.portal.nls.messages", locale, getClass().getClassLoader());
		// ResourceBundle.getString throws MissingResourceException if the bundle for this locale
		// has no "layout.name" key.
		return bundle.getString("layout.name");
	}
	
	@Override
	public boolean areFeaturesConfigurable() {
		return true;
	}

	@Override
	public String getLayoutClass() {
		return "portalPluginDojo.PortletLayout";
	}
}
