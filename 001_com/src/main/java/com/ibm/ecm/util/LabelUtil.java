/*
 * Builds the lists of InterfaceTextConfig entries for an application's interface text: fixed
 * application labels, system property labels for "cm" and "p8" repositories, desktop labels and
 * per-server action labels. Each entry is fetched from the ConfigInterface bound to the request,
 * using the application's object id and either a prefixed id ("app_", "sys_", "act_") or a raw id.
 * The entry is then changed in place (label key, type, repository type, displayed-in key) and
 * added to the result. System and action entries also get their label text filled per locale from
 * message bundles, for the request language and for each locale configured on the application.
 * getLabels reads the shared static desktopLabelMap to normalise desktop label keys.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.InterfaceTextConfig;
import com.ibm.ecm.configuration.InterfaceTextLabelConfig;
import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.ConfigurationException;
import com.ibm.ecm.jaxrs.util.MessageResources;

/**
 * The label utility class.
 * 
 */
public final class LabelUtil {

	/**
	 * Maps a desktop entry's display-style label key to a lowercase key. getLabels rewrites a key
	 * only when the config's type is "desktop" and the key is present here: "Case Search" becomes
	 * "casesearch", and an unlisted key is kept as is. Lookups use exact, case-sensitive equality,
	 * so "search" or "SEARCH" is not rewritten.
	 */
	static Map<String, String> desktopLabelMap = new LinkedHashMap<String, String>();
	
	static {
		desktopLabelMap.put("Favorites", "favorites");
		desktopLabelMap.put("Browse", "browse");
		desktopLabelMap.put("Search", "search");
		desktopLabelMap.put("Case Search", "casesearch");
	}

	/**
	 * Gets the application's UI labels.
	 * 
	 * @param request
	 *            the HTTP servlet request.
	 * @param appConfig
	 *            the application config.
	 * @return the list of UI labels.
	 * @throws ConfigurationException
	 * @throws MissingValueException 
	 */
	public static List<InterfaceTextConfig> getApplicationUILabels(HttpServletRequest request, ApplicationConfig appConfig) throws ConfigurationException, MissingValueException {		
		List<InterfaceTextConfig> list = new ArrayList<InterfaceTextConfig>();

		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String applicationName = appConfig.getObjectId();
		// Each config id is this prefix plus the bare key, while the label key set on the entry is
		// the bare key; for example, config id "app_repository" gets labelKey "repository".
		String applicationIdPrefix = "app_";

		String labelKey = "class_label";
		// The returned entry is changed in place before it is added. The same fetch, set and add
		// steps repeat for each of the eight fixed keys, and those entries stay in this order
		// because this list is never sorted.
		InterfaceTextConfig labelUI = configInterface.getInterfaceTextConfig(applicationName, applicationIdPrefix + labelKey);
		labelUI.setLabelKey(labelKey);
		labelUI.setType("application");
		list.add(labelUI);

		labelKey = "repository";
		labelUI = configInterface.getInterfaceTextConfig(applicationName, applicationIdPrefix + labelKey);
		labelUI.setLabelKey(labelKey);
		labelUI.setType("application");
		list.add(labelUI);

		labelKey = "process_role";
		labelUI = configInterface.getInterfaceTextConfig(applicationName, applicationIdPrefix + labelKey);
		labelUI.setLabelKey(labelKey);
		labelUI.setType("application");
		list.add(labelUI);

		labelKey = "process_inbasket";
		labelUI = configInterface.getInterfaceTextConfig(applicationName, applicationIdPrefix + labelKey);
		labelUI.setLabelKey(labelKey);
		labelUI.setType("application");
		list.add(labelUI);

		labelKey = "full_control_privilege";
		labelUI = configInterface.getInterfaceTextConfig(applicationName, applicationIdPrefix + labelKey);
		labelUI.setLabelKey(labelKey);
		labelUI.setType("application");
		list.add(labelUI);

		labelKey = "edit_privilege";
		labelUI = configInterface.getInterfaceTextConfig(applicationName, applicationIdPrefix + labelKey);
		labelUI.setLabelKey(labelKey);
		labelUI.setType("application");
		list.add(labelUI);

		labelKey = "read_only_privilege";
		labelUI = configInterface.getInterfaceTextConfig(applicationName, applicationIdPrefix + labelKey);
		labelUI.setLabelKey(labelKey);
		labelUI.setType("application");
		list.add(labelUI);

		labelKey = "admin_ms_managed_in_ecm";
		labelUI = configInterface.getInterfaceTextConfig(applicationName, applicationIdPrefix + labelKey);
		labelUI.setLabelKey(labelKey);
		labelUI.setType("application");
		list.add(labelUI);

		//support file type specific labels in settings page
		SettingsConfig settingConfig = configInterface.getSettingsConfig(appConfig.getObjectId());
		// Only failures from reading the filtered file type ids or loading their labels are caught
		// here; the message is printed to standard output and the eight fixed labels are still
		// returned. The getSettingsConfig call sits outside the try, so its failures reach the
		// caller.
		try {
			// getLabels returns the file type entries sorted among themselves, and they are
			// appended after the fixed entries.
			list.addAll(getLabels(request, appConfig, settingConfig.getFilterredFileType()));
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
		}

		return list;
	}

	/**
	 * Gets the system properties UI labels for CM repositories.
	 * 
	 * @param request
	 *            the HTTP servlet request.
	 * @param appConfig
	 *            the application config.
	 * @return the list of UI labels.
	 * @throws ConfigurationException
	 * @throws MissingValueException 
	 */
	public static List<InterfaceTextConfig> getSystemCMUILabels(HttpServletRequest request, ApplicationConfig appConfig) throws ConfigurationException, MissingValueException {
		List<InterfaceTextConfig> list = new ArrayList<InterfaceTextConfig>();

		// Each CM property is built by createSystem with repository type "cm". All eight get the
		// same displayed-in key, unlike the P8 list, where the key varies per property.
		String id = "createdTimestamp";
		InterfaceTextConfig labelUI = createSystem(id, "cm", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "createdBy";
		labelUI = createSystem(id, "cm", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "modifiedTimestamp";
		labelUI = createSystem(id, "cm", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "modifiedBy";
		labelUI = createSystem(id, "cm", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "version";
		labelUI = createSystem(id, "cm", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "itemID";
		labelUI = createSystem(id, "cm", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "semanticType";
		labelUI = createSystem(id, "cm", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "aclName";
		labelUI = createSystem(id, "cm", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		// createSystem sets each label key to the translated text, so this orders entries by the
		// text shown in the request's language rather than by property id or by the order of the
		// additions above.
		Collections.sort(list, new Comparator<InterfaceTextConfig>() {
			public int compare(InterfaceTextConfig item1, InterfaceTextConfig item2) {
				return item1.getLabelKey().compareToIgnoreCase(item2.getLabelKey());
			};
		});
		
		return list;
	}

	/**
	 * Gets the system properties UI labels for P8 repositories.
	 * 
	 * @param request
	 *            the HTTP servlet request.
	 * @param appConfig
	 *            the application config.
	 * @return the list of UI labels.
	 * @throws ConfigurationException
	 * @throws MissingValueException 
	 */
	public static List<InterfaceTextConfig> getSystemP8UILabels(HttpServletRequest request, ApplicationConfig appConfig) throws ConfigurationException, MissingValueException {
		List<InterfaceTextConfig> list = new ArrayList<InterfaceTextConfig>();

		// Each P8 property is built by createSystem with repository type "p8" and then given one
		// of three displayed-in keys, so a new property needs the key that matches where it
		// applies.
		String id = "Creator";
		InterfaceTextConfig labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "PathName";
		labelUI = createSystem(id, "p8", appConfig, request);
		// PathName is the only P8 property given the folder-only displayed-in key.
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_folder");
		list.add(labelUI);
		
		id = "VersionStatus";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "DateCreated";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "LastModifier";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "DateLastModified";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "Id";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "MajorVersionNumber";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "MinorVersionNumber";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "ContentSize";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "MimeType";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "CoordinatedTasks";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "ActiveMarkings";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document_folder");
		list.add(labelUI);
		
		id = "IsFrozenVersion";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "IsVersioningEnabled";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "ReservationType";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "DateCheckedIn";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "DateContentLastAccessed";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "ContentRetentionDate";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "CurrentState";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "IsInExceptionState";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "ClassificationStatus";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "IndexationId";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "DestinationDocuments";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "IsReserved";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "IsCurrentVersion";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		id = "TargetObjectType";
		labelUI = createSystem(id, "p8", appConfig, request);
		labelUI.setDisplayedIn("admin_interface_text_displayed_in_document");
		list.add(labelUI);
		
		// Sorted the same way as the CM list, so the final order depends on the message texts for
		// the request locale.
		Collections.sort(list, new Comparator<InterfaceTextConfig>() {
			public int compare(InterfaceTextConfig item1, InterfaceTextConfig item2) {
				return item1.getLabelKey().compareToIgnoreCase(item2.getLabelKey());
			};
		});

		return list;
	}

	/**
	 * Create InterfaceTextConfig object of system property
	 * 
	 * @param id
	 *            the id of system property.
	 * @param repositoryType
	 *            the type of repository.
	 * @param appConfig
	 *            the application config.
	 * @param request
	 *            the HTTP servlet request.
	 * @return the InterfaceTextConfig object of system property.
	 * @throws ConfigurationException
	 * @throws MissingValueException 
	 */
	public static InterfaceTextConfig createSystem(String id, String repositoryType, ApplicationConfig appConfig, HttpServletRequest request) throws ConfigurationException, MissingValueException {
		String applicationName = appConfig.getObjectId();
		String systemIdPrefix = "sys_";
		// The stored config id is "sys_" plus the property id, for example "sys_createdBy", looked
		// up under the application's object id.
		InterfaceTextConfig labelUI = GlobalConfigHelper.getConfigInterface(request).getInterfaceTextConfig(applicationName, systemIdPrefix + id);

		// There is no separator between "system" and the repository type: id "createdBy" with type
		// "cm" gives "systemcm.createdBy.label", and "Creator" with "p8" gives
		// "systemp8.Creator.label".
		String messageKey = "system" + repositoryType + "." + id + ".label";
		// Resolved against the request's locale; this one text becomes both the request-language
		// label and the entry's label key.
		String translatedValue = MessageUtil.getMessage(request, messageKey);

		InterfaceTextLabelConfig labelConfig = labelUI.getLabelData();
		// Only the language part of the request locale is used as the label key; a request in
		// en_US writes under "en".
		labelConfig.setLabel(request.getLocale().getLanguage(), translatedValue);

		// Each configured locale string becomes a Locale with that string as its language and gets
		// its own lookup of the same message key, so the config holds text for every configured
		// locale, not just the requester's.
		String[] locales = appConfig.getLocales();
		for (int j = 0; j < locales.length; j++) {
			String localeString = locales[j];
			Locale locale = new Locale(localeString);
			String messageValue = MessageUtil.getMessage(locale, messageKey);
			labelConfig.setLabel(localeString, messageValue);
		}

		// The label key becomes the translated text rather than the id; the sorts in
		// getSystemCMUILabels and getSystemP8UILabels depend on this.
		labelUI.setLabelKey(translatedValue);
		labelUI.setType("system");
		labelUI.setRepositoryType(repositoryType);

		return labelUI;
	}

	/**
	 * Gets the desktop's UI labels.
	 * 
	 * @param request
	 *            the HTTP servlet request.
	 * @param appConfig
	 *            the application config.
	 * @return the list of UI labels.
	 * @throws Exception
	 *             if errors occur.
	 */
	public static List<InterfaceTextConfig> getDesktopUILabels(HttpServletRequest request, ApplicationConfig appConfig) throws Exception {
		List<InterfaceTextConfig> list = new ArrayList<InterfaceTextConfig>();

		// Each desktop's labels are appended in the order getDesktopList iterates. Ids shared by
		// several desktops are fetched and added once per desktop, without de-duplication.
		Collection<DesktopConfig> desktopList = appConfig.getDesktopList();
		for (DesktopConfig desktopConfig : desktopList) {			
			list.addAll(getDesktopUILabels(request, appConfig, desktopConfig));
		}

		return list;
	}
	
	/**
	 * Collects one desktop's labels in three groups: application space labels, mobile feature
	 * labels, then application name labels. getLabels sorts the first two groups separately, so
	 * the combined list is ordered only within each group. The third group keeps id order and can
	 * save repaired configs while it is read.
	 */
	public static List<InterfaceTextConfig> getDesktopUILabels(HttpServletRequest request, ApplicationConfig appConfig, DesktopConfig desktopConfig) throws Exception {
		List<InterfaceTextConfig> list = new ArrayList<InterfaceTextConfig>();
		
		// load application space labels
		list.addAll(getLabels(request, appConfig, desktopConfig.getApplicationSpaceLabels()));
		
		// load Mobile only configs
		list.addAll(getLabels(request, appConfig, desktopConfig.getAssignedMobileFeaturesId()));

		// The desktop's own object id is passed so that any repaired application name config is
		// tied to this desktop.
		list.addAll(getApplicationNameLabels(request, appConfig, desktopConfig.getApplicationNameLabels(), desktopConfig.getObjectId()));

		return list;
	}


	/**
	 * Gets the labels.
	 * 
	 * @param request
	 *            the HTTP servlet request.
	 * @param appConfig
	 *            the application config.
	 * @param ids
	 *            the ids of labels.
	 * @return the list of UI labels.
	 * @throws Exception
	 *             if errors occur.
	 */
	public static List<InterfaceTextConfig> getLabels(HttpServletRequest request, ApplicationConfig appConfig,  String[] ids) throws Exception {
		List<InterfaceTextConfig> list = new ArrayList<InterfaceTextConfig>();

		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String appName = appConfig.getObjectId();
		
		// Null or empty ids give an empty list, never null.
		if (ids != null && ids.length > 0) {
			for (String id : ids) {
				// Every id produces an entry. Only entries whose type is "desktop" (any case) can
				// have their label key rewritten through desktopLabelMap; entries of other types
				// keep theirs.
				InterfaceTextConfig itConfig = configInterface.getInterfaceTextConfig(appName, id);
				if (itConfig.getType() != null
					&& itConfig.getType().equalsIgnoreCase("desktop")) {
					// A key absent from the map leaves the entry unchanged.
					if (desktopLabelMap.get(itConfig.getLabelKey()) != null) { 
						itConfig.setLabelKey(desktopLabelMap.get(itConfig.getLabelKey()));
					}
				}
				list.add(itConfig);
			}
		}

		// Puts null label keys last. Two non-null keys compare case-insensitively, null against
		// null gives 0, null against non-null gives 1, and non-null against null gives -1. For
		// example, keys [null, "search", "Browse"] sort to ["Browse", "search", null].
		Collections.sort(list, new Comparator<InterfaceTextConfig>() {
			public int compare(InterfaceTextConfig item1, InterfaceTextConfig item2) {
				if(item1.getLabelKey()!=null && item2.getLabelKey()!=null){
					return item1.getLabelKey().compareToIgnoreCase(item2.getLabelKey());
				}
				if (item1.getLabelKey() == null) {
					return item2.getLabelKey() == null ? 0 : 1;
				}
				return -1;
			};
		});

		return list;

	}

	/**
	 * Gets the application name label configs.
	 * 
	 * @param request
	 *            the HTTP servlet request.
	 * @param appConfig
	 *            the application config.
	 * @param ids
	 *            the ids of labels.
	 * @param desktopId 
	 * 			the id of the desktop that is displaying the application.
	 * @return the list of application name label configs.
	 * @throws Exception
	 *             if errors occur.
	 */
	public static List<InterfaceTextConfig> getApplicationNameLabels(HttpServletRequest request, ApplicationConfig appConfig, 
			String[] ids, String desktopId) throws Exception {
		List<InterfaceTextConfig> list = new ArrayList<InterfaceTextConfig>();
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String appName = appConfig.getObjectId();
		
		if (ids != null && ids.length > 0) {
			for (String id : ids) {
				InterfaceTextConfig itConfig = configInterface.getInterfaceTextConfig(appName, id);
				// Update the invalid default configs with the correct values.
				if (itConfig.getLabelKey() == null || itConfig.getDisplayedIn() == null
						|| itConfig.getDesktopId() == null || itConfig.getType() == null 
						|| itConfig.getLabelKey().equals("") || itConfig.getDisplayedIn().equals("")
						|| itConfig.getDesktopId().equals("")|| itConfig.getType().equals("")) {
					// A null or empty value in any one of labelKey, displayedIn, desktopId or type
					// resets all four, even those already set. labelKey becomes the global
					// "product.name" message in the request locale, displayedIn becomes
					// "admin_application_name", desktopId becomes the caller's desktop id, and
					// type becomes "desktop".
					JSONObject value = new JSONObject();
					value.put("labelKey", MessageResources.getGlobalMessageResources(request).getMessage(request.getLocale(),"product.name"));
					value.put("displayedIn", "admin_application_name");
					value.put("desktopId", desktopId);
					value.put("type", "desktop");
					itConfig.setValues(value, false, false);
					// The reset values are written back through save() before the entry is
					// returned, so reading these labels can change stored configuration. Entries
					// that already hold all four values are returned as fetched.
					itConfig.save();
				}
				list.add(itConfig);
			}
		}
		
		return list;			
	}

	/**
	 * Gets the server-specific action labels.
	 * 
	 * @param request
	 *            the HTTP servlet request.
	 * @param appConfig
	 *            the application config.
	 * @return the list of action labels.
	 * @throws Exception
	 *             if errors occur.
	 */
	public static List<InterfaceTextConfig> getActionUILabels(HttpServletRequest request, ApplicationConfig appConfig) throws Exception {
		String applicationName = appConfig.getObjectId();
		String actionIdPrefix = "act_";

		List<InterfaceTextConfig> list = new ArrayList<InterfaceTextConfig>();

		List<MenuConfig> menuItemList = ActionUtil.getAllActions(request, applicationName);

		// The action list is sorted in place by label, ignoring case, so each server's entries
		// below follow label order.
		Collections.sort(menuItemList, new Comparator<MenuConfig>() {
			public int compare(MenuConfig item1, MenuConfig item2) {
				return item1.getLabel().compareToIgnoreCase(item2.getLabel());
			};
		});

		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String[] locales = appConfig.getLocales();

		String[] serverIds = appConfig.getServersId();
		// The outer loop runs over server ids and the inner loop over the sorted menus. The result
		// is grouped by server in getServersId order, and a menu that does not support a server is
		// skipped for that server.
		for (int i = 0; i < serverIds.length; i++) {
			String serverType = serverIds[i];
			for (MenuConfig menu : menuItemList) {
				if (menu.containsServer(serverType)) {
					// The config id is "act_" plus the server id, "_" and the menu id; server "p8"
					// with menu "open" gives "act_p8_open". A menu therefore gets a separate entry
					// for each server that supports it.
					String id = actionIdPrefix + serverType + "_" + menu.getId();
					InterfaceTextConfig labelUI = configInterface.getInterfaceTextConfig(applicationName, id);
					// A built-in action (no plugin id) gets translated text from the
					// "action.<id>.label" message key for the request language and every
					// configured locale. A plugin action skips the bundle lookup, and its menu
					// label is copied unchanged to every locale.
					if (menu.getPluginId() == null) {
						String messageKey = "action." + menu.getId() + ".label";
						String translatedValue = MessageUtil.getMessage(request, messageKey);
						InterfaceTextLabelConfig labelConfig = labelUI.getLabelData();
						labelConfig.setLabel(request.getLocale().getLanguage(), translatedValue);

						for (int j = 0; j < locales.length; j++) {
							String localeString = locales[j];
							Locale locale = new Locale(localeString);
							String messageValue = MessageUtil.getMessage(locale, messageKey);
							labelConfig.setLabel(localeString, messageValue);
						}

						// As with system labels, the label key becomes the translated text.
						labelUI.setLabelKey(translatedValue);
					} else {
						InterfaceTextLabelConfig labelConfig = labelUI.getLabelData();
						labelConfig.setLabel(request.getLocale().getLanguage(), menu.getLabel());

						for (int j = 0; j < locales.length; j++) {
							String localeString = locales[j];
							new Locale(localeString);
							labelConfig.setLabel(localeString, menu.getLabel());
						}
						labelUI.setLabelKey(menu.getLabel());
					}
					labelUI.setType("action");
					// The repository type records which server this entry was made for, while the
					// user data below lists every server the action supports.
					labelUI.setRepositoryType(serverType);

					// get the repository specific action
					StringBuffer sb = new StringBuffer();
					// Joins the menu's server types with ":" and no trailing separator: ["p8",
					// "cm"] gives "p8:cm", and a single type gives just that type.
					String[] serverTypes = menu.getServerTypes();
					for (int k = 0; k < serverTypes.length; k++) {
						String menuServerType = serverTypes[k];
						if (k != 0) {
							sb.append(":");
						}
						sb.append(menuServerType);
					}
					// The user data pairs the menu id with the joined server list, for example
					// {"open", "p8:cm"}.
					labelUI.setUserData(new String[] { menu.getId(), sb.toString() });
					list.add(labelUI);
				}
			}
		}

		return list;
	}


}
