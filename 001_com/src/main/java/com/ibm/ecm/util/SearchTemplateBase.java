package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The part of a saved search that every kind of search shares: its id, name and description, the
 * auto run and show in tree flags, how the criteria are joined, the property criteria and how the
 * results are displayed. Repository search templates (SearchTemplate and its subclasses) and
 * unified searches extend it.
 * <p>
 * The JSON form read by fromJSON uses the keys that UnifiedSearch.toJSON writes: id, name,
 * description, autoRun, showInTree, andSearch, searchCriteria and resultsDisplay. A searchCriteria
 * entry that has a template_name is a group of child criteria (template_name, template_label and
 * its own searchCriteria array); any other entry is a single criterion.
 */
public class SearchTemplateBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The kind of object searched for. common and summaryTable name the clauses shared by the
	 * document and folder parts of a search; web_link is a Box bookmark.
	 */
	public enum ObjectType {
		document, folder, common, summaryTable, web_link
	}

	/**
	 * Which versions of a document a search returns.
	 */
	public enum VersionOption {
		releasedversion, currentversion, allversions
	}

	private String id;
	private String displayName;
	private String description;
	private boolean autoRun = false;
	private boolean showInTree = false;
	private boolean andSearch = true;
	private List<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
	private ResultsDisplay resultsDisplay;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The name of the search as the user sees it.
	 */
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * True if the search runs as soon as it is opened.
	 */
	public boolean isAutoRun() {
		return autoRun;
	}

	public void setAutoRun(boolean autoRun) {
		this.autoRun = autoRun;
	}

	/**
	 * True if the search is listed in the navigation tree.
	 */
	public boolean isShowInTree() {
		return showInTree;
	}

	public void setShowInTree(boolean showInTree) {
		this.showInTree = showInTree;
	}

	/**
	 * True if all property criteria must match, false if any one of them is enough.
	 */
	public boolean isAndSearch() {
		return andSearch;
	}

	public void setAndSearch(boolean andSearch) {
		this.andSearch = andSearch;
	}

	/**
	 * The property criteria in template order: SearchCriterion entries and ChildSearchCriteria
	 * groups. This is the live list.
	 */
	public List<SearchCriteria> getSearchCriteria() {
		return searchCriteria;
	}

	/**
	 * Adds a single property criterion.
	 */
	public void addCriterion(SearchCriterion criterion) {
		if (searchCriteria == null)
			searchCriteria = new ArrayList<SearchCriteria>();
		searchCriteria.add(criterion);
	}

	/**
	 * Adds a group of criteria on a child component.
	 */
	public void addChild(ChildSearchCriteria child) {
		if (searchCriteria == null)
			searchCriteria = new ArrayList<SearchCriteria>();
		searchCriteria.add(child);
	}

	public ResultsDisplay getResultsDisplay() {
		return resultsDisplay;
	}

	public void setResultsDisplay(ResultsDisplay resultsDisplay) {
		this.resultsDisplay = resultsDisplay;
	}

	/**
	 * Reads the template from its JSON form. Only the keys present in the JSON change the
	 * template; criteria are added to those already there.
	 * 
	 * @param json the JSON form of the template
	 */
	public void fromJSON(JSONObject json) {
		if (json.containsKey("id"))
			id = (String) json.get("id");
		if (json.containsKey("name"))
			displayName = (String) json.get("name");
		if (json.containsKey("description"))
			description = (String) json.get("description");
		autoRun = getBoolean(json, "autoRun", autoRun);
		showInTree = getBoolean(json, "showInTree", showInTree);
		andSearch = getBoolean(json, "andSearch", andSearch);

		JSONArray criteriaJson = (JSONArray) json.get("searchCriteria");
		if (criteriaJson != null) {
			for (int i = 0; i < criteriaJson.size(); i++) {
				JSONObject entry = (JSONObject) criteriaJson.get(i);
				if (entry.get("template_name") != null) {
					ChildSearchCriteria child = new ChildSearchCriteria();
					child.setName((String) entry.get("template_name"));
					child.setDisplayName((String) entry.get("template_label"));
					JSONArray childCriteriaJson = (JSONArray) entry.get("searchCriteria");
					if (childCriteriaJson != null) {
						for (int j = 0; j < childCriteriaJson.size(); j++) {
							SearchCriterion criterion = new SearchCriterion();
							criterion.fromJSON((JSONObject) childCriteriaJson.get(j));
							child.addCriterion(criterion);
						}
					}
					addChild(child);
				} else {
					SearchCriterion criterion = new SearchCriterion();
					criterion.fromJSON(entry);
					addCriterion(criterion);
				}
			}
		}

		JSONObject displayJson = (JSONObject) json.get("resultsDisplay");
		if (displayJson != null) {
			ResultsDisplay display = new ResultsDisplay();
			display.fromJSON(displayJson);
			resultsDisplay = display;
		}
	}

	/**
	 * Reads a flag that may be sent as a JSON boolean or as the text "true"/"false". A missing or
	 * null value gives defaultValue.
	 */
	static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
		Object value = json.get(key);
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		if (value instanceof String && ((String) value).length() > 0)
			return Boolean.valueOf((String) value).booleanValue();
		return defaultValue;
	}

	/**
	 * Reads an array of strings; a single string counts as an array of one. A missing value gives
	 * null. Entries that are not strings are written as text, null entries stay null.
	 */
	static String[] getStringArray(JSONObject json, String key) {
		Object value = json.get(key);
		if (value == null)
			return null;
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			String[] strings = new String[array.size()];
			for (int i = 0; i < strings.length; i++) {
				Object item = array.get(i);
				strings[i] = item == null ? null : item.toString();
			}
			return strings;
		}
		return new String[] { value.toString() };
	}

	/**
	 * Writes an array of strings as a JSON array, or nothing when the array is null.
	 */
	static void putStringArray(JSONObject json, String key, String[] values) {
		if (values == null)
			return;
		JSONArray array = new JSONArray();
		for (String value : values)
			array.add(value);
		json.put(key, array);
	}

	/**
	 * How the results of a search are shown: the columns of the details view, the columns of the
	 * magazine view and the sort.
	 * <p>
	 * JSON keys: sortBy, sortAsc, columns, magazineColumns, honorNameProperty, showContentSummary.
	 */
	public static class ResultsDisplay implements Serializable {

		private static final long serialVersionUID = 1L;

		private String sortByProperty;
		private boolean sortAscending = true;
		private String[] columns;
		private String[] magazineColumns;
		private boolean honorNameProperty = false;
		private boolean showContentSummary = false;

		public ResultsDisplay() {
		}

		/**
		 * @param sortByProperty the property the results are sorted by
		 * @param sortAscending true to sort ascending
		 * @param columns the columns of the details view
		 */
		public ResultsDisplay(String sortByProperty, boolean sortAscending, String[] columns) {
			this.sortByProperty = sortByProperty;
			this.sortAscending = sortAscending;
			this.columns = columns;
		}

		public String getSortByProperty() {
			return sortByProperty;
		}

		public void setSortByProperty(String sortByProperty) {
			this.sortByProperty = sortByProperty;
		}

		public boolean getSortAscending() {
			return sortAscending;
		}

		public void setSortAscending(boolean sortAscending) {
			this.sortAscending = sortAscending;
		}

		public String[] getColumns() {
			return columns;
		}

		public void setColumns(String[] columns) {
			this.columns = columns;
		}

		public String[] getMagazineColumns() {
			return magazineColumns;
		}

		public void setMagazineColumns(String[] magazineColumns) {
			this.magazineColumns = magazineColumns;
		}

		/**
		 * True if the repository's name property is to be shown as the name of each result.
		 */
		public boolean isHonorNameProperty() {
			return honorNameProperty;
		}

		/**
		 * True if a summary of the matching content is to be shown with text search results.
		 */
		public boolean isShowContentSummary() {
			return showContentSummary;
		}

		/**
		 * The position of the sort property among the details view columns, or -1 when there is
		 * no sort property or it is not one of the columns.
		 */
		public int getSortByIndex() {
			if (sortByProperty == null || columns == null)
				return -1;
			for (int i = 0; i < columns.length; i++) {
				if (sortByProperty.equals(columns[i]))
					return i;
			}
			return -1;
		}

		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			if (sortByProperty != null)
				json.put("sortBy", sortByProperty);
			json.put("sortAsc", sortAscending);
			putStringArray(json, "columns", columns);
			putStringArray(json, "magazineColumns", magazineColumns);
			json.put("honorNameProperty", honorNameProperty);
			json.put("showContentSummary", showContentSummary);
			return json;
		}

		/**
		 * Reads the display from its JSON form; keys that are missing leave the current values.
		 */
		public void fromJSON(JSONObject json) {
			if (json.containsKey("sortBy"))
				sortByProperty = (String) json.get("sortBy");
			sortAscending = getBoolean(json, "sortAsc", sortAscending);
			if (json.containsKey("columns"))
				columns = getStringArray(json, "columns");
			if (json.containsKey("magazineColumns"))
				magazineColumns = getStringArray(json, "magazineColumns");
			honorNameProperty = getBoolean(json, "honorNameProperty", honorNameProperty);
			showContentSummary = getBoolean(json, "showContentSummary", showContentSummary);
		}
	}
}
