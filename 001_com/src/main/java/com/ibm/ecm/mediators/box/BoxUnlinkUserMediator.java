/*
 * Collects the client IDs that a Box account was unlinked from and turns them, with the Box
 * repositories still linked, into a JSON response. Callers add IDs and set both configs before
 * calling toJSONObject, which reads that shared state. The repository list is built from the
 * desktop config and the user's OAuth token map.
 */
package com.ibm.ecm.mediators.box;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.util.box.BoxMediatorUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * BoxUnlinkUserMediator is a mediator that returns the clients a user's Box
 * account was unlinked from, and the Box repositories that are still linked.
 */
public class BoxUnlinkUserMediator extends BaseMediator {
	private static final long serialVersionUID = -8857126583641340216L;
	
	/**
	 * A HashSet, so adding the same client ID twice gives one entry in unlinkedClients, and the
	 * array order is not defined.
	 */
	private Set<String> unlinkedClientSet = new HashSet<String>();

	private DesktopConfig desktopConfig = null;
	private UserConfig userConfig = null;

	public BoxUnlinkUserMediator(HttpServletRequest request, MessageResources resources, Locale locale) {
		super(request, resources, locale);		
	}

	public void addUnlinkedClient(String clientId) {
		unlinkedClientSet.add(clientId);
	}
	
	public void setConfig(DesktopConfig desktopConfig, UserConfig userConfig) {
		this.desktopConfig = desktopConfig;
		this.userConfig = userConfig;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObject = super.toJSONObject();

		JSONArray jsonUnlinkedClients = new JSONArray();
		for (String clientId : unlinkedClientSet) {
			jsonUnlinkedClients.add(clientId);
		}
		jsonObject.put("unlinkedClients", jsonUnlinkedClients);

		// If either config is unset, linkedBoxRepositories is left out of the response rather than
		// sent as an empty array.
		if (desktopConfig!=null && userConfig!=null) {
			JSONArray linkedBoxRepositories = BoxMediatorUtil.getLinkedBoxRepositories(desktopConfig, userConfig.getOAuthTokenMap());
			jsonObject.put("linkedBoxRepositories", linkedBoxRepositories);
		}

		return jsonObject;
	}
}
