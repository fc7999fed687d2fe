/*
 * Turns a P8 search into the template the client works with, from either of two sources: client
 * JSON, through fromJSON, or a stored search definition, through fromSearchDefinition.
 * fromSearchDefinition rewrites the definition as the same JSON keys and then calls fromJSON, so
 * both paths end in one parser. fromJSON lets SearchTemplate read its own keys first, then reads
 * the object stores, text search type, layout and hide flags defined here. The criteria getters
 * split the base class's criteria into property and text (CONTAINS) lists, depending on whether
 * the definition was made by this application. The validity flags have package-private setters, so
 * only code in this package can change them.
 */
package com.ibm.ecm.search.p8;

import com.ibm.ecm.util.SearchCriteria;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A P8 search template: the search as the client sees it (SearchTemplate) together with the
 * search definition it is stored as, the object stores it searches, the kind of text search, and
 * what was found wrong (or repaired) when it was opened.
 * <p>
 * Besides the keys of SearchTemplate, fromJSON reads search_objectstores (id, name, displayName,
 * repositoryId; without them, the objectStoreId of each search folder), textSearchType, textCriteriaLayout, operatorHidden and
 * criteriaRelationshipHidden.
 */
public class P8SearchTemplate extends SearchTemplate {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set or first read; getSearchDefinition then creates and keeps a new one.
	 */
	private P8SearchDefinition searchDefinition;
	/**
	 * Null until the first store is added; fromJSON resets it to null before refilling it from
	 * search_objectstores.
	 */
	private List<P8SearchDefinition.SearchInObjectStore> objectStores;
	/**
	 * Null when no type was given, which isCascade treats as cascade.
	 */
	private SearchTemplate.TextSearchType textSearchType;
	private CriteriaLayout textSearchCriteriaLayout;
	private boolean operatorHidden = false;
	private boolean criteriaRelationshipHidden = false;
	private boolean autoResolved = false;
	private boolean invalidRepository = false;
	private boolean invalidClass = false;
	private boolean invalidFolder = false;
	private boolean invalidFileType = false;
	private boolean invalidProperty = false;
	private boolean invalidTextSearch = false;

	/**
	 * How the text criteria are laid out for the user (the layout keys the client sends, kept as
	 * they are).
	 */
	public static class CriteriaLayout {
		/**
		 * Never null, because the constructor substitutes an empty object.
		 */
		private final JSONObject layout;

		public CriteriaLayout(JSONObject layout) {
			this.layout = layout == null ? new JSONObject() : layout;
		}

		public JSONObject toJSON() {
			return layout;
		}
	}

	/**
	 * The definition the template is stored as; a new one made by this application when the
	 * template was not loaded from a search document.
	 */
	public P8SearchDefinition getSearchDefinition() {
		// Creating the definition on demand means getProductName and getPropertySearchCriteria
		// never meet a null definition. The new definition is kept, so a later setSearchDefinition
		// replaces it.
		if (searchDefinition == null)
			searchDefinition = new P8SearchDefinition();
		return searchDefinition;
	}

	public void setSearchDefinition(P8SearchDefinition searchDefinition) {
		this.searchDefinition = searchDefinition;
	}

	/**
	 * The object stores searched, or null when none is set.
	 */
	public List<P8SearchDefinition.SearchInObjectStore> getObjectStores() {
		return objectStores;
	}

	public void addObjectStore(P8SearchDefinition.SearchInObjectStore objectStore) {
		if (objectStores == null)
			objectStores = new ArrayList<P8SearchDefinition.SearchInObjectStore>();
		objectStores.add(objectStore);
	}

	/**
	 * The product that made the stored definition.
	 */
	public String getProductName() {
		return getSearchDefinition().getProductName();
	}

	public SearchTemplate.TextSearchType getTextSearchType() {
		return textSearchType;
	}

	public void setTextSearchType(SearchTemplate.TextSearchType textSearchType) {
		this.textSearchType = textSearchType;
	}

	/**
	 * Text searches cascade unless the template asks for verity.
	 */
	public boolean isCascade() {
		// A missing type and cascade both give true, and any other enum value gives false.
		return textSearchType == null || textSearchType == SearchTemplate.TextSearchType.cascade;
	}

	public CriteriaLayout getTextSearchCriteriaLayout() {
		return textSearchCriteriaLayout;
	}

	/**
	 * True when the first class is searched with its subclasses.
	 */
	public boolean isFirstClassSearchSubclasses() {
		List<SearchClass> classes = getClasses();
		// A null or empty class list gives false instead of failing on get(0).
		return classes != null && !classes.isEmpty() && classes.get(0).isSearchSubclasses();
	}

	/**
	 * The property criteria of the template. In a search made here, the criteria that search the
	 * text of a property (CONTAINS) are text criteria and are left out.
	 */
	public List<SearchCriterion> getPropertySearchCriteria() {
		// When the definition was made by this application, CONTAINS criteria are skipped below so
		// that they appear only in getPropertyTextSearchCriteria.
		boolean icn = getSearchDefinition().isIcnGenerated();
		List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();
		for (SearchCriteria entry : getSearchCriteria()) {
			// Entries of getSearchCriteria that are not single SearchCriterion objects are
			// skipped.
			if (!(entry instanceof SearchCriterion))
				continue;
			SearchCriterion criterion = (SearchCriterion) entry;
			if (icn && "CONTAINS".equals(criterion.getOperator()))
				continue;
			criteria.add(criterion);
		}
		return criteria;
	}

	/**
	 * The criteria that search the text of a property (CONTAINS).
	 */
	public List<SearchCriterion> getPropertyTextSearchCriteria() {
		List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();
		for (SearchCriteria entry : getSearchCriteria()) {
			// There is no isIcnGenerated check here, so for other definitions a CONTAINS criterion
			// is returned both here and by getPropertySearchCriteria.
			if (entry instanceof SearchCriterion && "CONTAINS".equals(((SearchCriterion) entry).getOperator()))
				criteria.add((SearchCriterion) entry);
		}
		return criteria;
	}

	public boolean isOperatorHidden() {
		return operatorHidden;
	}

	public boolean isCriteriaRelationshipHidden() {
		return criteriaRelationshipHidden;
	}

	public boolean isAutoResolved() {
		return autoResolved;
	}

	void setAutoResolved(boolean autoResolved) {
		this.autoResolved = autoResolved;
	}

	public boolean isInvalidRepository() {
		return invalidRepository;
	}

	void setInvalidRepository(boolean invalidRepository) {
		this.invalidRepository = invalidRepository;
	}

	public boolean isInvalidClass() {
		return invalidClass;
	}

	void setInvalidClass(boolean invalidClass) {
		this.invalidClass = invalidClass;
	}

	public boolean isInvalidFolder() {
		return invalidFolder;
	}

	void setInvalidFolder(boolean invalidFolder) {
		this.invalidFolder = invalidFolder;
	}

	public boolean isInvalidFileType() {
		return invalidFileType;
	}

	public boolean isInvalidProperty() {
		return invalidProperty;
	}

	void setInvalidProperty(boolean invalidProperty) {
		this.invalidProperty = invalidProperty;
	}

	public boolean isInvalidTextSearch() {
		return invalidTextSearch;
	}

	@Override
	public void fromJSON(JSONObject json) {
		// The base keys are read first; the object store fallback below reads getFolders after
		// this call.
		super.fromJSON(json);

		Object stores = json.get("search_objectstores");
		// A single store object is wrapped in an array so both shapes go through the one loop.
		if (stores instanceof JSONObject) {
			JSONArray array = new JSONArray();
			array.add(stores);
			stores = array;
		}
		// The folder fallback runs only when the key is absent; a key of any other type leaves the
		// stores as they were. Unlike the array branch, the fallback does not reset objectStores
		// first, so its stores are appended to any already there.
		if (stores instanceof JSONArray) {
			// Resetting makes a repeated call replace the stores rather than append to them.
			objectStores = null;
			for (Object o : (JSONArray) stores) {
				JSONObject storeJson = (JSONObject) o;
				// The label prefers displayName and the symbolic name is kept apart; for example,
				// {"name":"OS1","displayName":"Store One"} gives the label "Store One" and the
				// symbolic name "OS1". An array element that is not an object throws
				// ClassCastException.
				String name = (String) (storeJson.get("displayName") != null ? storeJson.get("displayName") : storeJson.get("name"));
				P8SearchDefinition.SearchInObjectStore store = new P8SearchDefinition.SearchInObjectStore((String) storeJson.get("id"), name);
				store.setSymbolicName((String) storeJson.get("name"));
				store.setRepositoryId((String) storeJson.get("repositoryId"));
				addObjectStore(store);
			}
		} else if (stores == null && getFolders() != null) {
			// a unified search names the object store with each folder
			for (SearchFolder folder : getFolders())
				if (folder.getObjectStoreId() != null)
					addObjectStore(new P8SearchDefinition.SearchInObjectStore(folder.getObjectStoreId(), folder.getObjectStoreName()));
		}

		// An empty string is ignored, while a name that is not a TextSearchType constant makes
		// valueOf throw IllegalArgumentException.
		String type = (String) json.get("textSearchType");
		if (type != null && type.length() > 0)
			textSearchType = SearchTemplate.TextSearchType.valueOf(type);
		// A missing or non-object layout keeps the previous layout, which is null on a new
		// template.
		if (json.get("textCriteriaLayout") instanceof JSONObject)
			textSearchCriteriaLayout = new CriteriaLayout((JSONObject) json.get("textCriteriaLayout"));
		// These two flags change only when the key holds a Boolean; otherwise they keep their
		// current value, initially false.
		if (json.get("operatorHidden") instanceof Boolean)
			operatorHidden = ((Boolean) json.get("operatorHidden")).booleanValue();
		if (json.get("criteriaRelationshipHidden") instanceof Boolean)
			criteriaRelationshipHidden = ((Boolean) json.get("criteriaRelationshipHidden")).booleanValue();
	}

	/**
	 * Fills the template from a stored search definition: the object type, classes, folders,
	 * object stores, property criteria (a set or range of conditions becomes one criterion with its
	 * values), text criteria, version option, the join of the criteria and the result columns.
	 */
	void fromSearchDefinition(P8SearchDefinition definition) {
		// The definition is kept as it is, because fromJSON below never touches searchDefinition.
		this.searchDefinition = definition;
		JSONObject json = new JSONObject();

		// The document clause wins. The folder clause is used only when there is no document
		// clause, and if neither exists, clause stays null with objectType folder, so classes,
		// criteria, text criteria and results display are all left out.
		P8SearchDefinition.SearchClause clause = definition.getSearchClause(ObjectType.document);
		ObjectType objectType = ObjectType.document;
		if (clause == null) {
			clause = definition.getSearchClause(ObjectType.folder);
			objectType = ObjectType.folder;
		}
		json.put("objectType", objectType.toString());
		if (definition.getTextSearchType() != null)
			json.put("textSearchType", definition.getTextSearchType().toString());
		// The version option is nested under moreOptions.versionOption.
		if (definition.getVersionSelection() != null) {
			JSONObject moreOptions = new JSONObject();
			moreOptions.put("versionOption", definition.getVersionSelection().toString());
			json.put("moreOptions", moreOptions);
		}

		JSONArray stores = new JSONArray();
		for (P8SearchDefinition.SearchInObjectStore store : definition.getObjectStores()) {
			JSONObject storeJson = new JSONObject();
			storeJson.put("id", store.getId());
			// The symbolic name goes to "name" and the display name to "displayName", matching how
			// fromJSON reads them back.
			storeJson.put("name", store.getSymbolicName());
			storeJson.put("displayName", store.getName());
			storeJson.put("repositoryId", store.getRepositoryId());
			stores.add(storeJson);
		}
		// Leaving the key out when there are no stores lets fromJSON fall back to the object store
		// ids of the folders.
		if (!stores.isEmpty())
			json.put("search_objectstores", stores);

		JSONArray folders = new JSONArray();
		for (P8SearchDefinition.SearchInFolder folder : definition.getFolders()) {
			JSONObject folderJson = new JSONObject();
			folderJson.put("id", folder.getId());
			folderJson.put("pathName", folder.getPathName());
			folderJson.put("searchSubfolders", folder.isSearchSubfolders());
			if (folder.getView() != null)
				folderJson.put("view", folder.getView().toString());
			folderJson.put("objectStoreId", folder.getObjectStoreId());
			folderJson.put("itemId", folder.getItemId());
			folders.add(folderJson);
		}
		if (!folders.isEmpty())
			json.put("search_folders", folders);

		if (clause != null) {
			JSONArray classes = new JSONArray();
			for (P8SearchDefinition.Subclass subclass : clause.getSubclasses()) {
				// Unselected subclasses are not passed to the client at all.
				if (subclass.isUnselected())
					continue;
				JSONObject classJson = new JSONObject();
				classJson.put("name", subclass.getName());
				classJson.put("displayName", subclass.getDisplayName());
				if (subclass.getObjectType() != null)
					classJson.put("objectType", subclass.getObjectType().toString());
				classJson.put("searchSubclasses", subclass.isSearchSubclasses());
				if (subclass.getEditProperty() != null)
					classJson.put("editProperty", subclass.getEditProperty().toString());
				classJson.put("itemId", subclass.getItemId());
				classes.add(classJson);
			}
			if (!classes.isEmpty())
				json.put("search_classes", classes);

			P8SearchDefinition.Clause where = clause.getWhereClause();
			// andSearch is written only when the top clause is an ordinary container, not the
			// common marker, an include or a range. Any join other than or gives true, and in the
			// other cases the base class's default stands.
			if (where instanceof P8SearchDefinition.Container && where != P8SearchDefinition.COMMON_CLAUSE
					&& !((P8SearchDefinition.Container) where).isInclude() && !((P8SearchDefinition.Container) where).isRange())
				json.put("andSearch", ((P8SearchDefinition.Container) where).getJoin() != P8SearchDefinition.Operator.or);
			JSONArray criteria = new JSONArray();
			addCriteria(where, criteria);
			// searchCriteria is written whenever a clause exists, even as an empty array.
			json.put("searchCriteria", criteria);

			JSONArray textCriteria = new JSONArray();
			if (clause.getContentCriteria() != null)
				addTextCriteria(clause.getContentCriteria().getContentClause(), textCriteria);
			if (!textCriteria.isEmpty())
				json.put("search_text_criteria", textCriteria);

			json.put("resultsDisplay", getResultsDisplayJson(clause.getSelectProperties()));
		}

		// The built JSON goes through the same parser as client JSON, so both paths set the fields
		// identically.
		fromJSON(json);
	}

	private static void addCriteria(P8SearchDefinition.Clause clause, JSONArray criteria) {
		// Null and the shared COMMON_CLAUSE marker add no criteria.
		if (clause == null || clause == P8SearchDefinition.COMMON_CLAUSE)
			return;
		if (clause instanceof P8SearchDefinition.Container) {
			P8SearchDefinition.Container container = (P8SearchDefinition.Container) clause;
			List<P8SearchDefinition.Clause> clauses = container.getClauses();
			// An include or range container becomes one criterion holding every child's literal,
			// with name, type and view taken from the first child. Without a smart operator, a
			// range of literals 10 and 20 joined by and gives BETWEEN [10,20], and any other join
			// gives NOTBETWEEN. Every child must be a WhereClauseCondition, or the cast throws
			// ClassCastException.
			if ((container.isInclude() || container.isRange()) && !clauses.isEmpty()) {
				P8SearchDefinition.WhereClauseCondition first = (P8SearchDefinition.WhereClauseCondition) clauses.get(0);
				JSONArray values = new JSONArray();
				for (P8SearchDefinition.Clause c : clauses)
					values.add(((P8SearchDefinition.WhereClauseCondition) c).getLiteral());
				String operator = first.getSmartOperator() != null ? P8SearchUtil.convertP8SearchDefinitionOperator(P8SearchDefinition.Operator
						.valueOf(first.getSmartOperator())) : (container.getJoin() == P8SearchDefinition.Operator.and ? "BETWEEN" : "NOTBETWEEN");
				criteria.add(criterionJson(first, operator, values));
			} else {
				// Other containers, and empty include or range containers, are flattened, so
				// nesting and inner joins are not kept in the list.
				for (P8SearchDefinition.Clause c : clauses)
					addCriteria(c, criteria);
			}
		} else if (clause instanceof P8SearchDefinition.WhereClauseCondition) {
			P8SearchDefinition.WhereClauseCondition condition = (P8SearchDefinition.WhereClauseCondition) clause;
			JSONArray values = new JSONArray();
			// A null literal gives an empty values array rather than a null entry.
			if (condition.getLiteral() != null)
				values.add(condition.getLiteral());
			criteria.add(criterionJson(condition, P8SearchUtil.convertP8SearchDefinitionOperator(condition.getOperator()), values));
		}
	}

	private static JSONObject criterionJson(P8SearchDefinition.WhereClauseCondition condition, String operator, JSONArray values) {
		JSONObject json = new JSONObject();
		json.put("name", condition.getPropSymbolicName());
		json.put("displayName", condition.getPropName());
		json.put("dataType", P8SearchUtil.convertP8SearchDefinitionDataType(condition.getPropDataType()));
		json.put("selectedOperator", operator);
		json.put("values", values);
		SearchEditProperty view = condition.getView();
		// The view sets at most one of the three flags, and a null or other view leaves all three
		// false.
		json.put("readOnly", view == SearchEditProperty.readonly);
		json.put("hidden", view == SearchEditProperty.hidden);
		json.put("required", view == SearchEditProperty.required);
		if (condition.getItemId() != null)
			json.put("itemId", condition.getItemId());
		return json;
	}

	private static void addTextCriteria(P8SearchDefinition.Clause clause, JSONArray textCriteria) {
		if (clause instanceof P8SearchDefinition.Container) {
			for (P8SearchDefinition.Clause c : ((P8SearchDefinition.Container) clause).getClauses())
				addTextCriteria(c, textCriteria);
		} else if (clause instanceof P8SearchDefinition.ContentClauseItem) {
			P8SearchDefinition.ContentClauseItem item = (P8SearchDefinition.ContentClauseItem) clause;
			// Items that name a property are left out of the text criteria.
			if (item.getPropertySymbolicName() != null)
				return;
			StringBuilder text = new StringBuilder();
			for (P8SearchDefinition.ContentTerm term : item.getContentTerms()) {
				if (text.length() > 0)
					text.append(' ');
				// Terms are joined by single spaces and phrases are quoted; for example, terms
				// annual and the phrase sales report give: annual "sales report".
				text.append(term.isPhrase() ? "\"" + term.getValue() + "\"" : term.getValue());
			}
			JSONObject json = new JSONObject();
			json.put("text", text.toString());
			// Either the proximity modifier or the near group action gives "near"; otherwise the
			// group action's name is used.
			String operator = item.isSearchModifierProximity() || item.getGroupAction() == P8SearchDefinition.GroupAction.near ? "near" : item
					.getGroupAction().toString();
			json.put("operator", operator);
			// The range is written even when the operator is not near.
			json.put("proximityDistance", item.getSearchModifierRange());
			if (item.getItemId() != null)
				json.put("itemId", item.getItemId());
			textCriteria.add(json);
		}
	}

	/**
	 * The columns are the selected properties; the sort is the property with the lowest sort level.
	 */
	private static JSONObject getResultsDisplayJson(List<P8SearchDefinition.SelectProperty> selectProperties) {
		JSONObject json = new JSONObject();
		JSONArray columns = new JSONArray();
		// The TreeMap orders entries by sort level, so its first value is the lowest level; when
		// two properties share a level, the later one replaces the earlier.
		Map<Integer, P8SearchDefinition.SelectProperty> sorted = new TreeMap<Integer, P8SearchDefinition.SelectProperty>();
		for (P8SearchDefinition.SelectProperty property : selectProperties) {
			columns.add(property.getSymbolicName());
			// Every selected property becomes a column, but only a positive level with an order
			// other than none makes it a sort candidate.
			if (property.getSortLevel() > 0 && property.getSortOrder() != P8SearchDefinition.SortOrder.none)
				sorted.put(property.getSortLevel(), property);
		}
		json.put("columns", columns);
		if (!sorted.isEmpty()) {
			P8SearchDefinition.SelectProperty sortBy = sorted.values().iterator().next();
			json.put("sortBy", sortBy.getSymbolicName());
			// Any order except descending counts as ascending; for example, levels 2 descending
			// and 1 ascending give sortBy on the level-1 property and sortAsc true.
			json.put("sortAsc", sortBy.getSortOrder() != P8SearchDefinition.SortOrder.descending);
		}
		return json;
	}
}
