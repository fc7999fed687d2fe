/*
 * Abstract plugin feature whose connection string and disabled flag are stored by subclasses; only
 * the real icon URL, initially null, is held here.
 */
package com.ibm.ecm.extension.platform;

import com.ibm.ecm.extension.PluginFeature;

public abstract class PluginConnectionFeature extends PluginFeature {

	private String realIconUrl = null;

	public abstract void setConnection(String strConnection);

	public abstract String getConnection();

	public abstract void setDisabled(boolean disabled);

	public abstract boolean isDisabled();

	public void setRealIconUrl(String realIconUrl) {
		this.realIconUrl = realIconUrl;
	}

	public String getRealIconUrl() {
		return realIconUrl;
	}
}
