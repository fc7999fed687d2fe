/*
 * Lists process application spaces as a datastore the client can use. The caller supplies every
 * application space name, a mode, a repository id and an optional process session, and then calls
 * toJSONObject. In admin mode, and when the current desktop configures no application space
 * labels, every name is listed. Otherwise only names the desktop has configured for this
 * repository are listed, in the desktop's order and with localized labels. Each item is built by
 * createApplicationSpaceObject, which uses the session to mark whether the space can be fetched.
 * The item count goes under "num_appspaces".
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.InterfaceTextConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWApplicationSpace;
import filenet.vw.api.VWSession;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * List process application spaces
 *
 */
public class P8ProcessApplicationSpacesMediator extends BaseMediator {

    private VWSession vwSession = null;
    /**
     * Null means toJSONObject adds neither a count nor a datastore.
     */
    String[] names = null;
    /**
     * Compared ignoring case, so "Admin" and "ADMIN" both list every name.
     */
    String mode = null;
    /**
     * Matched against each configured label's repository id; labels for other repositories are
     * skipped.
     */
    String repositoryId = null;

    public P8ProcessApplicationSpacesMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }

    public void setVWSession(VWSession vwSession) {
        this.vwSession = vwSession;
    }

    public void setApplicationSpaceNames(String[] names) {
        this.names = names;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public JSONObject toJSONObject() {
        String methodName = "toJSONObject";

        JSONObject jsonObject = super.toJSONObject();

        try {

            if (names != null) {

                JSONObject jsonDataStore = new JSONObject();
                JSONArray jsonItems = new JSONArray();

                // If "Admin" mode, list all process application spaces
                if (mode != null && mode.equalsIgnoreCase("admin")) {
                    for (int i = 0; i < names.length; i++) {
                        JSONObject jsonItem = createApplicationSpaceObject(names[i], names[i], names[i]);
                        jsonItems.add(jsonItem);
                    }
                    jsonObject.put("num_appspaces", names.length);
                }

                // List user application spaces
                else {

                    // List application spaces that have been configured in
                    // Admin settings for the current desktop
                    DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
                    // Application space labels are read from the desktop configuration for
                    // "navigator".
                    Collection<InterfaceTextConfig> appSpaceList = desktopConfig.getApplicationSpaceLabelsList("navigator");
                    // If no application space configuration(s) exist for the
                    // current desktop, then display process application
                    // spaces that match those configured for the current
                    // repository
                    if (appSpaceList.size() > 0) {
                        // Process configured application spaces
                        Logger.logDebug(this, methodName, request, "Configuring process application spaces from Admin settings.");
                        // The outer loop follows the configured labels, so item order matches the
                        // configuration and not the names array. For example, with names [A, B,
                        // C], labels B then A for repository R, and a repositoryId of R, the items
                        // are B then A and the count is 2.
                        for (Iterator<InterfaceTextConfig> iter = appSpaceList.iterator(); iter.hasNext();) {
                            InterfaceTextConfig configLabel = iter.next();
                            String labelKey = configLabel.getLabelKey();
                            String labelRepositoryId = configLabel.getRepositoryId();

                            // A label with no matching name adds nothing. Because of the break,
                            // each label adds at most one item, but two labels with the same key
                            // and repository would add that name twice.
                            for (int i = 0; i < names.length; i++) {
                                if (labelKey.equals(names[i]) && labelRepositoryId.equals(repositoryId)) {
                                    String locLabel = DesktopConfig.getLocalizedAppSpaceLabel(appSpaceList, labelRepositoryId, names[i],
                                            locale);
                                    // A missing or empty localized label falls back to the
                                    // authored name.
                                    if (locLabel == null || locLabel.length() == 0) {
                                        locLabel = names[i];
                                    }
                                    JSONObject jsonItem = createApplicationSpaceObject(locLabel, names[i], names[i]);
                                    jsonItems.add(jsonItem);
                                    break;
                                }
                            }
                        }
                        // Here the count is the number of matched items, not names.length.
                        jsonObject.put("num_appspaces", jsonItems.size());
                    } else {
                        // No application space configuration(s) for the current
                        // desktop, so just display all application spaces
                        // for this repository
                        Logger.logDebug(this, methodName, request, "No application spaces configured for the desktop, displaying all.");
                        for (int i = 0; i < names.length; i++) {
                            JSONObject jsonItem = createApplicationSpaceObject(names[i], names[i], names[i]);
                            jsonItems.add(jsonItem);
                        }
                        jsonObject.put("num_appspaces", names.length);
                    }
                }

                jsonDataStore.put("items", jsonItems);
                // The label and identifier keys tell the client which item properties to use for
                // display and identity.
                jsonDataStore.put("label", "appspace_desc");
                jsonDataStore.put("identifier", "appspace_name");
                jsonObject.put("datastore", jsonDataStore);

            }
        } catch (Exception e) {
            Logger.logError(this, methodName, request, e);
        }
        Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());
        return jsonObject;
    }

    /**
     * The display name can be a localized label, while the authored name is used both as the item
     * id and for the session lookup.
     */
    private JSONObject createApplicationSpaceObject(String name, String authoredName, String description) {
        JSONObject jsonItem = new JSONObject();
        jsonItem.put("name", name);
        jsonItem.put("auth_name", authoredName);
        jsonItem.put("description", description);
        jsonItem.put("id", authoredName);
        if (vwSession != null) {
            try {
                // The session fetch is only a check: a non-null result sets canManageRoles to true
                // and null sets it to false.
                VWApplicationSpace applicationSpace = vwSession.fetchApplicationSpace(authoredName, 0);
                if (applicationSpace != null) {
                    jsonItem.put("canManageRoles", true);
                } else {
                    jsonItem.put("canManageRoles", false);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return jsonItem;
    }

}
