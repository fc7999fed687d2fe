package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A search on one repository: besides what every search has (SearchTemplateBase), the object type
 * searched for, the classes and folders searched, the text criteria, the version option, how
 * property and text criteria are joined, the macros (file types, content sizes, user actions,
 * work) and the page size. The repository search templates extend it.
 * <p>
 * The JSON form read by fromJSON adds these keys to those of SearchTemplateBase: objectType,
 * search_classes (name, displayName, objectType, searchSubclasses, editProperty, itemId; when
 * there are none, template_name and template_label name the single class), search_folders (id,
 * pathName, searchSubfolders, view, objectStoreId or repositoryId, objectStoreName, itemId),
 * textSearchCriteria and search_text_criteria, moreOptions (versionOption, propertyTextAnded,
 * macros) and pageSize.
 */
public class SearchTemplate extends SearchTemplateBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The id that stands for "the current teamspace" in place of a folder id. It is replaced by
	 * the teamspace the search is run in.
	 */
	public static final String THIS_TEAMSPACE_ID = "{THIS_TEAMSPACE}";

	/**
	 * How a folder of the template is shown to the user.
	 */
	public enum SearchFolderView {
		editable, readonly, hidden
	}

	/**
	 * How a class or property of the template is shown to the user.
	 */
	public enum SearchEditProperty {
		editable, readonly, required, hidden
	}

	/**
	 * The kind of text search a repository offers.
	 */
	public enum TextSearchType {
		basic, verity, cascade
	}

	private ObjectType objectType;
	private List<SearchClass> classes = new ArrayList<SearchClass>();
	private List<SearchFolder> folders = new ArrayList<SearchFolder>();
	private List<TextSearchCriterion> textSearchCriteria = new ArrayList<TextSearchCriterion>();
	private VersionOption versionOption;
	private boolean propertyTextAnded = true;
	private Macros macros;
	private int pageSize = -1;

	public ObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}

	/**
	 * The classes searched, in template order. This is the live list.
	 */
	public List<SearchClass> getClasses() {
		return classes;
	}

	public void addClass(SearchClass searchClass) {
		if (classes == null)
			classes = new ArrayList<SearchClass>();
		classes.add(searchClass);
	}

	/**
	 * The name of the first class searched, or null when there is none.
	 */
	public String getFirstClassName() {
		return classes == null || classes.isEmpty() ? null : classes.get(0).getName();
	}

	/**
	 * The display name of the first class searched, or null when there is none.
	 */
	public String getFirstClassDisplayName() {
		return classes == null || classes.isEmpty() ? null : classes.get(0).getDisplayName();
	}

	/**
	 * The folders searched in. This is the live list.
	 */
	public List<SearchFolder> getFolders() {
		return folders;
	}

	public void addFolder(SearchFolder folder) {
		if (folders == null)
			folders = new ArrayList<SearchFolder>();
		folders.add(folder);
	}

	/**
	 * The text (content) criteria. This is the live list.
	 */
	public List<TextSearchCriterion> getTextSearchCriteria() {
		return textSearchCriteria;
	}

	/**
	 * The first text criterion, or null when there is none.
	 */
	public TextSearchCriterion getFirstTextSearchCriterion() {
		return textSearchCriteria == null || textSearchCriteria.isEmpty() ? null : textSearchCriteria.get(0);
	}

	public void addTextSearchCriterion(TextSearchCriterion criterion) {
		if (textSearchCriteria == null)
			textSearchCriteria = new ArrayList<TextSearchCriterion>();
		textSearchCriteria.add(criterion);
	}

	public void removeTextSearchCriterion(TextSearchCriterion criterion) {
		if (textSearchCriteria != null)
			textSearchCriteria.remove(criterion);
	}

	public VersionOption getVersionOption() {
		return versionOption;
	}

	public void setVersionOption(VersionOption versionOption) {
		this.versionOption = versionOption;
	}

	/**
	 * True if both the property criteria and the text criteria must match, false if either is
	 * enough.
	 */
	public boolean isPropertyTextAnded() {
		return propertyTextAnded;
	}

	public void setPropertyTextAnded(boolean propertyTextAnded) {
		this.propertyTextAnded = propertyTextAnded;
	}

	public Macros getMacros() {
		return macros;
	}

	public void setMacros(Macros macros) {
		this.macros = macros;
	}

	/**
	 * The number of results per page asked for, or -1 when the search leaves it to the server.
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Reads the template from its JSON form. Only the keys present in the JSON change the
	 * template; classes, folders and criteria are added to those already there.
	 * 
	 * @param json the JSON form of the template
	 */
	@Override
	public void fromJSON(JSONObject json) {
		super.fromJSON(json);

		String objectTypeJson = (String) json.get("objectType");
		if (objectTypeJson != null && objectTypeJson.length() > 0)
			objectType = ObjectType.valueOf(objectTypeJson);

		JSONArray classesJson = (JSONArray) json.get("search_classes");
		if (classesJson != null && classesJson.size() > 0) {
			for (int i = 0; i < classesJson.size(); i++) {
				SearchClass searchClass = new SearchClass();
				searchClass.fromJSON((JSONObject) classesJson.get(i), objectType);
				addClass(searchClass);
			}
		} else if (json.get("template_name") != null) {
			addClass(new SearchClass((String) json.get("template_name"), (String) json.get("template_label"), objectType,
					getBoolean(json, "searchSubclasses", false), SearchEditProperty.editable, null));
		}

		JSONArray foldersJson = (JSONArray) json.get("search_folders");
		if (foldersJson != null) {
			for (int i = 0; i < foldersJson.size(); i++) {
				JSONObject folderJson = (JSONObject) foldersJson.get(i);
				String view = (String) folderJson.get("view");
				String objectStoreId = (String) (folderJson.get("objectStoreId") != null ? folderJson.get("objectStoreId")
						: folderJson.get("repositoryId"));
				String pathName = (String) (folderJson.get("pathName") != null ? folderJson.get("pathName") : folderJson.get("name"));
				addFolder(new SearchFolder((String) folderJson.get("id"), pathName, getBoolean(folderJson, "searchSubfolders", false),
						view == null || view.length() == 0 ? SearchFolderView.editable : SearchFolderView.valueOf(view), objectStoreId,
						(String) folderJson.get("objectStoreName"), (String) folderJson.get("itemId")));
			}
		}

		JSONArray textCriteriaJson = (JSONArray) json.get("search_text_criteria");
		if (textCriteriaJson != null && textCriteriaJson.size() > 0) {
			for (int i = 0; i < textCriteriaJson.size(); i++) {
				TextSearchCriterion criterion = new TextSearchCriterion();
				criterion.fromJSON((JSONObject) textCriteriaJson.get(i));
				addTextSearchCriterion(criterion);
			}
		} else if (json.get("textSearchCriteria") instanceof JSONObject) {
			TextSearchCriterion criterion = new TextSearchCriterion();
			criterion.fromJSON((JSONObject) json.get("textSearchCriteria"));
			addTextSearchCriterion(criterion);
		}

		JSONObject moreOptions = (JSONObject) json.get("moreOptions");
		if (moreOptions != null) {
			String version = (String) moreOptions.get("versionOption");
			if (version != null && version.length() > 0)
				versionOption = VersionOption.valueOf(version);
			propertyTextAnded = getBoolean(moreOptions, "propertyTextAnded", propertyTextAnded);
			JSONObject macrosJson = (JSONObject) moreOptions.get("macros");
			if (macrosJson != null) {
				Macros newMacros = new Macros();
				newMacros.fromJSON(macrosJson);
				macros = newMacros;
			}
		}

		Object pageSizeJson = json.get("pageSize");
		if (pageSizeJson instanceof Number)
			pageSize = ((Number) pageSizeJson).intValue();
		else if (pageSizeJson instanceof String && ((String) pageSizeJson).length() > 0)
			pageSize = Integer.parseInt((String) pageSizeJson);
	}

	/**
	 * A class searched by the template.
	 */
	public static class SearchClass implements Serializable {

		private static final long serialVersionUID = 1L;

		private String name;
		private String displayName;
		private ObjectType objectType;
		private boolean searchSubclasses = false;
		private SearchEditProperty editProperty = SearchEditProperty.editable;
		private String itemId;

		public SearchClass() {
		}

		public SearchClass(String name, String displayName, ObjectType objectType, boolean searchSubclasses,
				SearchEditProperty editProperty, String itemId) {
			this.name = name;
			this.displayName = displayName;
			this.objectType = objectType;
			this.searchSubclasses = searchSubclasses;
			this.editProperty = editProperty;
			this.itemId = itemId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public ObjectType getObjectType() {
			return objectType;
		}

		public boolean isSearchSubclasses() {
			return searchSubclasses;
		}

		public void setSearchSubclasses(boolean searchSubclasses) {
			this.searchSubclasses = searchSubclasses;
		}

		public SearchEditProperty getEditProperty() {
			return editProperty;
		}

		public String getItemId() {
			return itemId;
		}

		/**
		 * Reads the class from its JSON form; the object type defaults to the template's.
		 */
		void fromJSON(JSONObject json, ObjectType templateObjectType) {
			name = (String) json.get("name");
			displayName = (String) json.get("displayName");
			String type = (String) json.get("objectType");
			objectType = type != null && type.length() > 0 ? ObjectType.valueOf(type) : templateObjectType;
			searchSubclasses = getBoolean(json, "searchSubclasses", false);
			String edit = (String) json.get("editProperty");
			if (edit != null && edit.length() > 0)
				editProperty = SearchEditProperty.valueOf(edit);
			itemId = (String) json.get("itemId");
		}
	}

	/**
	 * A folder searched in by the template.
	 */
	public static class SearchFolder implements Serializable {

		private static final long serialVersionUID = 1L;

		private String id;
		private String pathName;
		private boolean searchSubfolders;
		private SearchFolderView view;
		private String objectStoreId;
		private String objectStoreName;
		private String itemId;

		/**
		 * @param id the folder id (or THIS_TEAMSPACE_ID)
		 * @param pathName the folder path
		 * @param searchSubfolders true to search the subfolders too
		 * @param view how the folder is shown to the user
		 * @param objectStoreId the repository (object store, library server) holding the folder
		 * @param objectStoreName the display name of that repository
		 * @param itemId the id of the search definition item the folder came from
		 */
		public SearchFolder(String id, String pathName, boolean searchSubfolders, SearchFolderView view, String objectStoreId,
				String objectStoreName, String itemId) {
			this.id = id;
			this.pathName = pathName;
			this.searchSubfolders = searchSubfolders;
			this.view = view;
			this.objectStoreId = objectStoreId;
			this.objectStoreName = objectStoreName;
			this.itemId = itemId;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getPathName() {
			return pathName;
		}

		public void setPathName(String pathName) {
			this.pathName = pathName;
		}

		public boolean isSearchSubfolders() {
			return searchSubfolders;
		}

		public SearchFolderView getView() {
			return view;
		}

		public String getObjectStoreId() {
			return objectStoreId;
		}

		public String getObjectStoreName() {
			return objectStoreName;
		}

		public String getItemId() {
			return itemId;
		}
	}

	/**
	 * A text (content) criterion: the text to find, how its words are combined (the operator, for
	 * example all, any, none or proximity), the proximity distance and the content types to look
	 * in.
	 * <p>
	 * JSON keys: text, operator, proximityDistance, contentTypes, itemId.
	 */
	public static class TextSearchCriterion implements Serializable {

		private static final long serialVersionUID = 1L;

		private String text;
		private String operator;
		private int proximityDistance;
		private String[] contentTypes;
		private String itemId;

		public TextSearchCriterion() {
		}

		public TextSearchCriterion(String text, String operator, int proximityDistance) {
			this.text = text;
			this.operator = operator;
			this.proximityDistance = proximityDistance;
		}

		public String getText() {
			return text;
		}

		public String getOperator() {
			return operator;
		}

		public int getProximityDistance() {
			return proximityDistance;
		}

		public String[] getContentTypes() {
			return contentTypes;
		}

		public String getItemId() {
			return itemId;
		}

		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			json.put("text", text);
			json.put("operator", operator);
			json.put("proximityDistance", proximityDistance);
			putStringArray(json, "contentTypes", contentTypes);
			if (itemId != null)
				json.put("itemId", itemId);
			return json;
		}

		/**
		 * Reads the criterion from its JSON form; keys that are missing leave the current values.
		 */
		public void fromJSON(JSONObject json) {
			if (json.containsKey("text"))
				text = (String) json.get("text");
			if (json.containsKey("operator"))
				operator = (String) json.get("operator");
			Object distance = json.get("proximityDistance");
			if (distance instanceof Number)
				proximityDistance = ((Number) distance).intValue();
			else if (distance instanceof String && ((String) distance).length() > 0)
				proximityDistance = Integer.parseInt((String) distance);
			if (json.containsKey("contentTypes"))
				contentTypes = getStringArray(json, "contentTypes");
			if (json.get("itemId") != null)
				itemId = json.get("itemId").toString();
		}
	}

	/**
	 * The predefined conditions a search may add: file types (ids of the configured file types),
	 * content sizes, user actions (who did what and when) and work in progress.
	 * <p>
	 * JSON keys: fileTypes, contentSizes, userActions, works.
	 */
	public static class Macros implements Serializable {

		private static final long serialVersionUID = 1L;

		private String[] fileTypes;
		private String[] contentSizes;
		private UserAction[] userActions;
		private Work[] works;

		public String[] getFileTypes() {
			return fileTypes;
		}

		public String[] getContentSizes() {
			return contentSizes;
		}

		public UserAction[] getUserActions() {
			return userActions;
		}

		public Work[] getWorks() {
			return works;
		}

		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			putStringArray(json, "fileTypes", fileTypes);
			putStringArray(json, "contentSizes", contentSizes);
			if (userActions != null) {
				JSONArray array = new JSONArray();
				for (UserAction userAction : userActions)
					array.add(userAction == null ? null : userAction.toJSON());
				json.put("userActions", array);
			}
			if (works != null) {
				JSONArray array = new JSONArray();
				for (Work work : works)
					array.add(work == null ? null : work.toJSON());
				json.put("works", array);
			}
			return json;
		}

		public void fromJSON(JSONObject json) {
			if (json.containsKey("fileTypes"))
				fileTypes = getStringArray(json, "fileTypes");
			if (json.containsKey("contentSizes"))
				contentSizes = getStringArray(json, "contentSizes");
			JSONArray array = (JSONArray) json.get("userActions");
			if (array != null) {
				userActions = new UserAction[array.size()];
				for (int i = 0; i < userActions.length; i++) {
					if (array.get(i) != null) {
						userActions[i] = new UserAction();
						userActions[i].fromJSON((JSONObject) array.get(i));
					}
				}
			}
			array = (JSONArray) json.get("works");
			if (array != null) {
				works = new Work[array.size()];
				for (int i = 0; i < works.length; i++) {
					if (array.get(i) != null) {
						works[i] = new Work();
						works[i].fromJSON((JSONObject) array.get(i));
					}
				}
			}
		}
	}

	/**
	 * A user action macro: items on which the users ({ME} for the current user) did the action
	 * (an id of the configured user action macros) on the dates, compared with the date operator.
	 * <p>
	 * JSON keys: action, users, dates, dateOperator.
	 */
	public static class UserAction implements Serializable {

		private static final long serialVersionUID = 1L;

		private String action;
		private String[] users;
		private String[] dates;
		private String dateOperator;

		public String getAction() {
			return action;
		}

		public String[] getUsers() {
			return users;
		}

		public String[] getDates() {
			return dates;
		}

		public String getDateOperator() {
			return dateOperator;
		}

		JSONObject toJSON() {
			JSONObject json = new JSONObject();
			json.put("action", action);
			putStringArray(json, "users", users);
			putStringArray(json, "dates", dates);
			if (dateOperator != null)
				json.put("dateOperator", dateOperator);
			return json;
		}

		void fromJSON(JSONObject json) {
			action = (String) json.get("action");
			users = getStringArray(json, "users");
			dates = getStringArray(json, "dates");
			dateOperator = (String) json.get("dateOperator");
		}
	}

	/**
	 * A work in progress macro: items in work of the process, at the step, owned by the owner,
	 * with the status (for example suspended).
	 * <p>
	 * JSON keys: process, step, owner, status.
	 */
	public static class Work implements Serializable {

		private static final long serialVersionUID = 1L;

		private String process;
		private String step;
		private String owner;
		private String status;

		public String getProcess() {
			return process;
		}

		public void setProcess(String process) {
			this.process = process;
		}

		public String getStep() {
			return step;
		}

		public void setStep(String step) {
			this.step = step;
		}

		public String getOwner() {
			return owner;
		}

		public void setOwner(String owner) {
			this.owner = owner;
		}

		public String getStatus() {
			return status;
		}

		JSONObject toJSON() {
			JSONObject json = new JSONObject();
			json.put("process", process);
			json.put("step", step);
			json.put("owner", owner);
			json.put("status", status);
			return json;
		}

		void fromJSON(JSONObject json) {
			process = (String) json.get("process");
			step = (String) json.get("step");
			owner = (String) json.get("owner");
			status = (String) json.get("status");
		}
	}
}
