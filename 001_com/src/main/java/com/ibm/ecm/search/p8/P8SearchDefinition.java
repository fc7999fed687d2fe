package com.ibm.ecm.search.p8;

import com.ibm.ecm.P8Constants;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.SearchTemplateBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The definition of a P8 search as stored in a search document: the object stores and folders
 * searched in, and for each kind of object searched (document, folder, the clause common to both,
 * the social summary table) a search clause with the properties selected, the classes searched,
 * the property conditions (a tree of containers and conditions) and the content (text) criteria
 * (a tree of containers and content items). Each condition and item carries the id of the dialog
 * item of the search template it belongs to.
 * <p>
 * The search runner turns a definition into content engine SQL; the search template documents
 * read and write it as XML ({@link #parse(InputStream)}, {@link #toXml()}).
 */
public class P8SearchDefinition {

	/**
	 * Stands in a where clause for the where clause of the common search clause. It counts as a
	 * container.
	 */
	public static final Clause COMMON_CLAUSE = new Clause() {
		public boolean isContainer() {
			return true;
		}

		public void setSearchClause(SearchClause searchClause) {
		}
	};

	public static enum SortOrder {
		ascending, descending, none
	}

	public static enum DataType {
		typestring, typeobject, typedate, typebinary, typeboolean, typedouble, typeguid, typelong
	}

	public static enum GroupAction {
		all, any, near, none, paragraph, sentence, in, vql
	}

	public static enum RequiredState {
		prohibited, required, none
	}

	public static enum JoinType {
		inner, leftouter, fullouter
	}

	public static enum CbrColumn {
		rank, contentsummary, highlightoffsets
	}

	/**
	 * Comparison operators of conditions and the joins (and, or) of containers.
	 */
	public static enum Operator {
		and, or, eq, neq, gt, gte, lt, lte, like, notlike, in, notin, inany, isnull, isnotnull, between, notbetween, startswith, endswith,
		contains
	}

	public static enum VeritySearchOperator {
		soundex, stem, thesaurus, wildcard, word, none
	}

	private String productName = P8Constants.STORED_SEARCH_APPLICATION_NAME;
	private String productVersion = String.valueOf(P8Constants.STORED_SEARCH_PRODUCT_SCHEMA_VERSION);
	private SearchTemplateBase.VersionOption versionSelection;
	private String mergeOption;
	private boolean template = false;
	private boolean apiIncompatible = false;
	private SearchTemplate.TextSearchType textSearchType;
	private List<SearchInObjectStore> objectStores = new ArrayList<SearchInObjectStore>();
	private List<SearchInFolder> folders = new ArrayList<SearchInFolder>();
	private List<SearchClause> searchClauses = new ArrayList<SearchClause>();

	/**
	 * A definition made by this application, with no clauses yet.
	 */
	public P8SearchDefinition() {
	}

	/**
	 * True when the definition was made by this application rather than by another search
	 * designer.
	 */
	public boolean isIcnGenerated() {
		return productName == null || productName.equals(P8Constants.STORED_SEARCH_APPLICATION_NAME);
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	/**
	 * A template prompts for values when it is run; a saved search runs with the values it holds.
	 */
	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	/**
	 * True when the search was changed in a way a stored search cannot express, so it is run from
	 * its SQL.
	 */
	public boolean isApiIncompatible() {
		return apiIncompatible;
	}

	public void setApiIncompatible(boolean apiIncompatible) {
		this.apiIncompatible = apiIncompatible;
	}

	/**
	 * True when the results of several object stores are merged as a union; otherwise only objects
	 * found in all of them are returned.
	 */
	public boolean isMergeOptionUnion() {
		return mergeOption == null || !mergeOption.equalsIgnoreCase("intersection");
	}

	public void setMergeOption(String mergeOption) {
		this.mergeOption = mergeOption;
	}

	public SearchTemplateBase.VersionOption getVersionSelection() {
		return versionSelection;
	}

	/**
	 * Sets the version selection by its name; null or empty clears it.
	 */
	public void setVersionSelection(String versionSelection) {
		this.versionSelection = (versionSelection == null || versionSelection.length() == 0) ? null : SearchTemplateBase.VersionOption
				.valueOf(versionSelection);
	}

	public SearchTemplate.TextSearchType getTextSearchType() {
		return textSearchType;
	}

	public void setTextSearchType(SearchTemplate.TextSearchType textSearchType) {
		this.textSearchType = textSearchType;
	}

	/**
	 * Content searches are cascade searches unless the definition asks for verity.
	 */
	public boolean isCascade() {
		return textSearchType == null || textSearchType == SearchTemplate.TextSearchType.cascade;
	}

	public List<SearchInObjectStore> getObjectStores() {
		return objectStores;
	}

	public void addObjectStore(SearchInObjectStore objectStore) {
		objectStores.add(objectStore);
	}

	public List<SearchInFolder> getFolders() {
		return folders;
	}

	public void setFolders(List<SearchInFolder> folders) {
		this.folders = folders;
	}

	public List<SearchClause> getSearchClauses() {
		return searchClauses;
	}

	/**
	 * The first search clause for the object type, or null.
	 */
	public SearchClause getSearchClause(SearchTemplateBase.ObjectType objectType) {
		for (SearchClause searchClause : searchClauses) {
			if (searchClause.getFrom() == objectType)
				return searchClause;
		}
		return null;
	}

	public void addSearchClause(SearchClause searchClause) {
		searchClause.setSearchDefinition(this);
		searchClauses.add(searchClause);
	}

	// ////////////////////////////// clauses ////////////////////////////////

	/**
	 * A node of a where clause or content clause tree.
	 */
	public static interface Clause {
		boolean isContainer();

		void setSearchClause(SearchClause searchClause);
	}

	/**
	 * A leaf of a clause tree: a property condition or a content item, with the id of its dialog
	 * item and the container that holds it (null at the top of the tree).
	 */
	public static abstract class ClauseItem implements Clause {
		private String itemId;
		private Container container;
		private SearchClause searchClause;

		public boolean isContainer() {
			return false;
		}

		public String getItemId() {
			return itemId;
		}

		public void setItemId(String itemId) {
			this.itemId = itemId;
		}

		public Container getContainer() {
			return container;
		}

		void setContainer(Container container) {
			this.container = container;
		}

		public SearchClause getSearchClause() {
			return searchClause;
		}

		public void setSearchClause(SearchClause searchClause) {
			this.searchClause = searchClause;
		}
	}

	/**
	 * Clauses joined by and or or. An include container holds the conditions a set operator (in,
	 * not in, in any) was exploded into.
	 */
	public static class Container implements Clause {
		private Operator join;
		private boolean include = false;
		private List<Clause> clauses = new ArrayList<Clause>();
		private SearchClause searchClause;

		public Container(Operator join) {
			this.join = join;
		}

		/**
		 * The join by its name (and, or).
		 */
		public Container(String join) {
			this(join == null ? Operator.and : Operator.valueOf(join));
		}

		public boolean isContainer() {
			return true;
		}

		public Operator getJoin() {
			return join;
		}

		public void setJoin(Operator join) {
			this.join = join;
		}

		public boolean isInclude() {
			return include;
		}

		public void setInclude(boolean include) {
			this.include = include;
		}

		/**
		 * True for the conditions a range (between, not between) was exploded into: conditions on
		 * one property with comparison operators only.
		 */
		public boolean isRange() {
			if (include || clauses.isEmpty())
				return false;
			String property = null;
			for (Clause clause : clauses) {
				if (!(clause instanceof WhereClauseCondition))
					return false;
				WhereClauseCondition condition = (WhereClauseCondition) clause;
				Operator operator = condition.getOperator();
				if (operator != Operator.gt && operator != Operator.gte && operator != Operator.lt && operator != Operator.lte
						&& operator != Operator.eq && operator != Operator.neq)
					return false;
				if (property == null)
					property = condition.getPropSymbolicName();
				else if (!property.equals(condition.getPropSymbolicName()))
					return false;
			}
			return true;
		}

		public List<Clause> getClauses() {
			return clauses;
		}

		public void setClauses(List<Clause> clauses) {
			this.clauses = clauses;
			for (Clause clause : clauses) {
				if (clause instanceof ClauseItem)
					((ClauseItem) clause).setContainer(this);
			}
		}

		public void addClause(Clause clause) {
			clauses.add(clause);
			if (clause instanceof ClauseItem)
				((ClauseItem) clause).setContainer(this);
		}

		/**
		 * Puts the new clause where the old one was; nothing changes when the old one is not here.
		 */
		public void replaceClause(Clause oldClause, Clause newClause) {
			int index = clauses.indexOf(oldClause);
			if (index < 0)
				return;
			clauses.set(index, newClause);
			if (newClause instanceof ClauseItem)
				((ClauseItem) newClause).setContainer(this);
			if (oldClause instanceof ClauseItem)
				((ClauseItem) oldClause).setContainer(null);
		}

		public SearchClause getSearchClause() {
			return searchClause;
		}

		public void setSearchClause(SearchClause searchClause) {
			this.searchClause = searchClause;
		}
	}

	/**
	 * A condition on a property: the operator, the property (symbolic and display name, the class
	 * type it belongs to, its data type, its choice list and markings), how the template shows it,
	 * and the value (literal). A condition an in/between operator was exploded into also knows that
	 * operator and how many conditions it made.
	 */
	public static class WhereClauseCondition extends ClauseItem {
		private Operator operator;
		private String propSymbolicName;
		private String propName;
		private SearchTemplateBase.ObjectType propObjectType;
		private DataType propDataType;
		private boolean propHasChoices;
		private String propChoiceId;
		private boolean propHasMarkings;
		private SearchTemplate.SearchEditProperty view;
		private String literal;
		private int smartCount = 0;
		private String smartOperator;
		private int databaseType = 0;

		public WhereClauseCondition(Operator operator, String propSymbolicName, String propName, SearchTemplateBase.ObjectType propObjectType,
				DataType propDataType, boolean propHasChoices, String propChoiceId, boolean propHasMarkings,
				SearchTemplate.SearchEditProperty view, String literal) {
			this.operator = operator;
			this.propSymbolicName = propSymbolicName;
			this.propName = propName;
			this.propObjectType = propObjectType;
			this.propDataType = propDataType;
			this.propHasChoices = propHasChoices;
			this.propChoiceId = propChoiceId;
			this.propHasMarkings = propHasMarkings;
			this.view = view;
			this.literal = literal;
		}

		public Operator getOperator() {
			return operator;
		}

		public void setOperator(Operator operator) {
			this.operator = operator;
		}

		public String getPropSymbolicName() {
			return propSymbolicName;
		}

		public String getPropName() {
			return propName;
		}

		public SearchTemplateBase.ObjectType getPropObjectType() {
			return propObjectType;
		}

		public DataType getPropDataType() {
			return propDataType;
		}

		public SearchTemplate.SearchEditProperty getView() {
			return view;
		}

		public String getLiteral() {
			return literal;
		}

		public void setLiteral(String literal) {
			this.literal = literal;
		}

		public int getSmartCount() {
			return smartCount;
		}

		public void setSmartCount(int smartCount) {
			this.smartCount = smartCount;
		}

		public String getSmartOperator() {
			return smartOperator;
		}

		public void setSmartOperator(String smartOperator) {
			this.smartOperator = smartOperator;
		}

		/**
		 * The kind of database of the object store the condition was made for; 1 is a database
		 * whose LIKE patterns treat square brackets as character sets. 0 when unknown.
		 */
		public int getDatabaseType() {
			return databaseType;
		}
	}

	/**
	 * The content (text) criteria of a search clause: the tree of content items, how it is joined
	 * to the property conditions, and what the results show of the text search.
	 */
	public static class ContentCriteria {
		private Clause contentClause;
		private JoinType join = JoinType.inner;
		private boolean showRank = false;
		private boolean showContentSummary = false;
		private SearchTemplate.TextSearchType textSearchType;
		private SearchClause searchClause;

		public Clause getContentClause() {
			return contentClause;
		}

		public void setContentClause(Clause contentClause) {
			this.contentClause = contentClause;
			if (contentClause instanceof ClauseItem)
				((ClauseItem) contentClause).setContainer(null);
		}

		public JoinType getJoin() {
			return join;
		}

		public void setJoin(JoinType join) {
			this.join = join;
		}

		public boolean isShowRank() {
			return showRank;
		}

		public void setShowRank(boolean showRank) {
			this.showRank = showRank;
		}

		public boolean isShowContentSummary() {
			return showContentSummary;
		}

		public void setShowContentSummary(boolean showContentSummary) {
			this.showContentSummary = showContentSummary;
		}

		public SearchTemplate.TextSearchType getTextSearchType() {
			return textSearchType;
		}

		public void setTextSearchType(SearchTemplate.TextSearchType textSearchType) {
			this.textSearchType = textSearchType;
		}

		/**
		 * Cascade unless verity is asked for (by the criteria or else by the definition).
		 */
		public boolean isCascade() {
			if (textSearchType != null)
				return textSearchType == SearchTemplate.TextSearchType.cascade;
			return searchClause == null || searchClause.getSearchDefinition() == null || searchClause.getSearchDefinition().isCascade();
		}

		public SearchClause getSearchClause() {
			return searchClause;
		}

		public void setSearchClause(SearchClause searchClause) {
			this.searchClause = searchClause;
		}
	}

	/**
	 * A content item: terms combined by a group action (all, any, near and so on), required or
	 * prohibited, optionally searched in one property, and searched near each other (proximity)
	 * within a range.
	 */
	public static class ContentClauseItem extends ClauseItem {
		private GroupAction groupAction = GroupAction.none;
		private RequiredState requiredState = RequiredState.none;
		private String propertySymbolicName;
		private List<ContentTerm> contentTerms = new ArrayList<ContentTerm>();
		private boolean searchModifierProximity = false;
		private int searchModifierRange = 0;

		public ContentClauseItem(GroupAction groupAction, RequiredState requiredState, String propertySymbolicName) {
			this.groupAction = groupAction == null ? GroupAction.none : groupAction;
			this.requiredState = requiredState == null ? RequiredState.none : requiredState;
			this.propertySymbolicName = propertySymbolicName;
		}

		public GroupAction getGroupAction() {
			return groupAction;
		}

		public RequiredState getRequiredState() {
			return requiredState;
		}

		public String getPropertySymbolicName() {
			return propertySymbolicName;
		}

		public List<ContentTerm> getContentTerms() {
			return contentTerms;
		}

		public void addContentTerm(ContentTerm term) {
			contentTerms.add(term);
		}

		public boolean isSearchModifierProximity() {
			return searchModifierProximity;
		}

		public int getSearchModifierRange() {
			return searchModifierRange;
		}

		public void setSearchModifierProximity(boolean proximity, int range) {
			this.searchModifierProximity = proximity;
			this.searchModifierRange = range;
		}
	}

	/**
	 * A verity content item searched in a zone.
	 */
	public static class VerityClauseInItem extends ContentClauseItem {
		private String zone;

		public VerityClauseInItem(String zone) {
			super(GroupAction.in, RequiredState.none, null);
			this.zone = zone;
		}

		public String getZone() {
			return zone;
		}
	}

	/**
	 * A verity content item given as a verity query.
	 */
	public static class VerityClauseVQLItem extends ContentClauseItem {
		private String vql;

		public VerityClauseVQLItem(String vql) {
			super(GroupAction.vql, RequiredState.none, null);
			this.vql = vql;
		}

		public String getVql() {
			return vql;
		}
	}

	/**
	 * A word or phrase of a content item.
	 */
	public static class ContentTerm {
		private String value;
		private VeritySearchOperator wordVariation;
		private boolean caseSensitive;
		private boolean prohibited;
		private boolean phrase;

		public ContentTerm(String value, VeritySearchOperator wordVariation, boolean caseSensitive, boolean prohibited, boolean phrase) {
			this.value = value;
			this.wordVariation = wordVariation;
			this.caseSensitive = caseSensitive;
			this.prohibited = prohibited;
			this.phrase = phrase;
		}

		public String getValue() {
			return value;
		}

		public VeritySearchOperator getWordVariation() {
			return wordVariation;
		}

		public boolean isCaseSensitive() {
			return caseSensitive;
		}

		public boolean isProhibited() {
			return prohibited;
		}

		public boolean isPhrase() {
			return phrase;
		}
	}

	/**
	 * What is searched for one kind of object: the properties selected, the classes, the property
	 * conditions and the content criteria. A clause of another search clause (the summary table)
	 * is joined to it with its join operator.
	 */
	public static class SearchClause {
		private SearchTemplateBase.ObjectType from;
		private Operator join = Operator.and;
		private List<SelectProperty> selectProperties = new ArrayList<SelectProperty>();
		private List<Subclass> subclasses = new ArrayList<Subclass>();
		private Clause whereClause;
		private ContentCriteria contentCriteria;
		private P8SearchDefinition searchDefinition;

		/**
		 * The object type by its name (document, folder, common, summaryTable).
		 */
		public SearchClause(String from) {
			this.from = from == null ? null : SearchTemplateBase.ObjectType.valueOf(from);
		}

		public SearchTemplateBase.ObjectType getFrom() {
			return from;
		}

		public Operator getJoin() {
			return join;
		}

		public void setJoin(Operator join) {
			this.join = join;
		}

		public List<SelectProperty> getSelectProperties() {
			return selectProperties;
		}

		public void setSelectProperties(List<SelectProperty> selectProperties) {
			this.selectProperties = selectProperties;
		}

		/**
		 * The selected property with the symbolic name, or null.
		 */
		public SelectProperty getSelectProperty(String symbolicName) {
			for (SelectProperty property : selectProperties) {
				if (property.getSymbolicName().equals(symbolicName))
					return property;
			}
			return null;
		}

		public List<Subclass> getSubclasses() {
			return subclasses;
		}

		/**
		 * The class with the dialog item id, or null.
		 */
		public Subclass getSubclass(String itemId) {
			if (itemId == null)
				return null;
			for (Subclass subclass : subclasses) {
				if (itemId.equals(subclass.getItemId()))
					return subclass;
			}
			return null;
		}

		public void addSubclass(Subclass subclass) {
			subclasses.add(subclass);
		}

		public Clause getWhereClause() {
			return whereClause;
		}

		public void setWhereClause(Clause whereClause) {
			this.whereClause = whereClause;
			if (whereClause instanceof ClauseItem)
				((ClauseItem) whereClause).setContainer(null);
			if (whereClause != null && whereClause != COMMON_CLAUSE)
				whereClause.setSearchClause(this);
		}

		public ContentCriteria getContentCriteria() {
			return contentCriteria;
		}

		public void setContentCriteria(ContentCriteria contentCriteria) {
			this.contentCriteria = contentCriteria;
			if (contentCriteria != null)
				contentCriteria.setSearchClause(this);
		}

		public P8SearchDefinition getSearchDefinition() {
			return searchDefinition;
		}

		void setSearchDefinition(P8SearchDefinition searchDefinition) {
			this.searchDefinition = searchDefinition;
		}

		/**
		 * The property condition with the dialog item id, or null.
		 */
		public WhereClauseCondition getWhereClauseCondition(String itemId) {
			return (WhereClauseCondition) retrieveWhereClauseConditions().get(itemId);
		}

		/**
		 * The content item with the dialog item id, or null.
		 */
		public ContentClauseItem getContentClauseItem(String itemId) {
			return (ContentClauseItem) retrieveContentClauseItems().get(itemId);
		}

		/**
		 * The property conditions of the where clause that have a dialog item id, by that id.
		 */
		public Map<String, ClauseItem> retrieveWhereClauseConditions() {
			Map<String, ClauseItem> items = new LinkedHashMap<String, ClauseItem>();
			collectItems(whereClause, items);
			return items;
		}

		/**
		 * The content items of the content criteria that have a dialog item id, by that id.
		 */
		public Map<String, ClauseItem> retrieveContentClauseItems() {
			Map<String, ClauseItem> items = new LinkedHashMap<String, ClauseItem>();
			if (contentCriteria != null)
				collectItems(contentCriteria.getContentClause(), items);
			return items;
		}

		private static void collectItems(Clause clause, Map<String, ClauseItem> items) {
			if (clause == null || clause == COMMON_CLAUSE)
				return;
			if (clause instanceof Container) {
				for (Clause child : ((Container) clause).getClauses())
					collectItems(child, items);
			} else if (clause instanceof ClauseItem) {
				ClauseItem item = (ClauseItem) clause;
				if (item.getItemId() != null && item.getItemId().length() > 0)
					items.put(item.getItemId(), item);
			}
		}

		/**
		 * True when a property condition searches the text of a property (contains); such a
		 * condition needs the content search table.
		 */
		public boolean isPropertyContentCriteriaDefined() {
			return hasContainsCondition(whereClause);
		}

		private static boolean hasContainsCondition(Clause clause) {
			if (clause instanceof Container) {
				for (Clause child : ((Container) clause).getClauses()) {
					if (hasContainsCondition(child))
						return true;
				}
			} else if (clause instanceof WhereClauseCondition) {
				return ((WhereClauseCondition) clause).getOperator() == Operator.contains;
			}
			return false;
		}
	}

	/**
	 * A property of the select list, with its sort level (0 for none) and order.
	 */
	public static class SelectProperty {
		private String symbolicName;
		private String name;
		private SearchTemplateBase.ObjectType objectType;
		private int sortLevel;
		private SortOrder sortOrder;
		private String alignment;
		private String itemId;

		public SelectProperty(String symbolicName, String name, SearchTemplateBase.ObjectType objectType, int sortLevel, SortOrder sortOrder,
				String alignment) {
			this.symbolicName = symbolicName;
			this.name = name;
			this.objectType = objectType;
			this.sortLevel = sortLevel;
			this.sortOrder = sortOrder;
			this.alignment = alignment;
		}

		public String getSymbolicName() {
			return symbolicName;
		}

		public String getName() {
			return name;
		}

		public SearchTemplateBase.ObjectType getObjectType() {
			return objectType;
		}

		public int getSortLevel() {
			return sortLevel;
		}

		public void setSortLevel(int sortLevel) {
			this.sortLevel = sortLevel;
		}

		public SortOrder getSortOrder() {
			return sortOrder;
		}

		public void setSortOrder(SortOrder sortOrder) {
			this.sortOrder = sortOrder;
		}

		public String getItemId() {
			return itemId;
		}

		public void setItemId(String itemId) {
			this.itemId = itemId;
		}
	}

	/**
	 * A class searched, with or without its subclasses. An unselected class is kept in the
	 * definition but not searched.
	 */
	public static class Subclass {
		private String name;
		private String displayName;
		private SearchTemplateBase.ObjectType objectType;
		private SearchTemplate.SearchEditProperty editProperty;
		private String itemId;
		private boolean searchSubclasses;
		private boolean unselected = false;

		public Subclass(String name, String displayName, SearchTemplateBase.ObjectType objectType, SearchTemplate.SearchEditProperty editProperty,
				String itemId, boolean searchSubclasses) {
			this.name = name;
			this.displayName = displayName;
			this.objectType = objectType;
			this.editProperty = editProperty;
			this.itemId = itemId;
			this.searchSubclasses = searchSubclasses;
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public SearchTemplateBase.ObjectType getObjectType() {
			return objectType;
		}

		public SearchTemplate.SearchEditProperty getEditProperty() {
			return editProperty;
		}

		public String getItemId() {
			return itemId;
		}

		public boolean isSearchSubclasses() {
			return searchSubclasses;
		}

		public void setSearchSubclasses(boolean searchSubclasses) {
			this.searchSubclasses = searchSubclasses;
		}

		public boolean isUnselected() {
			return unselected;
		}

		public void setUnselected(boolean unselected) {
			this.unselected = unselected;
		}
	}

	/**
	 * A folder searched in, with or without its subfolders.
	 */
	public static class SearchInFolder {
		private String id;
		private String pathName;
		private boolean searchSubfolders;
		private SearchTemplate.SearchFolderView view;
		private String objectStoreId;
		private String itemId;

		public SearchInFolder(String id, String pathName, boolean searchSubfolders, SearchTemplate.SearchFolderView view, String objectStoreId) {
			this.id = id;
			this.pathName = pathName;
			this.searchSubfolders = searchSubfolders;
			this.view = view;
			this.objectStoreId = objectStoreId;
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

		public boolean isSearchSubfolders() {
			return searchSubfolders;
		}

		public SearchTemplate.SearchFolderView getView() {
			return view;
		}

		public String getObjectStoreId() {
			return objectStoreId;
		}

		public String getItemId() {
			return itemId;
		}

		public void setItemId(String itemId) {
			this.itemId = itemId;
		}
	}

	/**
	 * An object store searched in: its id, display name, symbolic name and the id of the
	 * repository configured for it.
	 */
	public static class SearchInObjectStore {
		private String id;
		private String name;
		private String symbolicName;
		private String repositoryId;

		public SearchInObjectStore(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getSymbolicName() {
			return symbolicName;
		}

		public void setSymbolicName(String symbolicName) {
			this.symbolicName = symbolicName;
		}

		public String getRepositoryId() {
			return repositoryId;
		}

		public void setRepositoryId(String repositoryId) {
			this.repositoryId = repositoryId;
		}
	}

	// ////////////////////////////// XML ////////////////////////////////

	/**
	 * The definition as XML (UTF-8).
	 */
	public byte[] toXml() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("searchdefinition");
		doc.appendChild(root);
		set(root, "productname", productName);
		set(root, "productversion", productVersion);
		set(root, "template", String.valueOf(template));
		set(root, "apiincompatible", String.valueOf(apiIncompatible));
		set(root, "versionselection", versionSelection);
		set(root, "mergeoption", mergeOption);
		set(root, "textsearchtype", textSearchType);

		Element stores = append(root, "objectstores");
		for (SearchInObjectStore os : objectStores) {
			Element e = append(stores, "objectstore");
			set(e, "id", os.getId());
			set(e, "name", os.getName());
			set(e, "symbolicname", os.getSymbolicName());
			set(e, "repositoryid", os.getRepositoryId());
		}
		Element foldersElement = append(root, "folders");
		for (SearchInFolder folder : folders) {
			Element e = append(foldersElement, "folder");
			set(e, "id", folder.getId());
			set(e, "pathname", folder.getPathName());
			set(e, "searchsubfolders", String.valueOf(folder.isSearchSubfolders()));
			set(e, "view", folder.getView());
			set(e, "objectstoreid", folder.getObjectStoreId());
			set(e, "itemid", folder.getItemId());
		}
		Element clausesElement = append(root, "searchclauses");
		for (SearchClause sc : searchClauses) {
			Element e = append(clausesElement, "searchclause");
			set(e, "from", sc.getFrom());
			set(e, "join", sc.getJoin());
			Element selects = append(e, "selectproperties");
			for (SelectProperty sp : sc.getSelectProperties()) {
				Element p = append(selects, "selectproperty");
				set(p, "symname", sp.getSymbolicName());
				set(p, "name", sp.getName());
				set(p, "objecttype", sp.getObjectType());
				set(p, "sortlevel", String.valueOf(sp.getSortLevel()));
				set(p, "sortorder", sp.getSortOrder());
				set(p, "alignment", sp.alignment);
				set(p, "itemid", sp.getItemId());
			}
			Element subclassesElement = append(e, "subclasses");
			for (Subclass subclass : sc.getSubclasses()) {
				Element s = append(subclassesElement, "subclass");
				set(s, "name", subclass.getName());
				set(s, "displayname", subclass.getDisplayName());
				set(s, "objecttype", subclass.getObjectType());
				set(s, "editproperty", subclass.getEditProperty());
				set(s, "itemid", subclass.getItemId());
				set(s, "searchsubclasses", String.valueOf(subclass.isSearchSubclasses()));
				set(s, "unselected", String.valueOf(subclass.isUnselected()));
			}
			if (sc.getWhereClause() != null)
				writeClause(append(e, "whereclause"), sc.getWhereClause());
			ContentCriteria cc = sc.getContentCriteria();
			if (cc != null) {
				Element c = append(e, "contentcriteria");
				set(c, "join", cc.getJoin());
				set(c, "showrank", String.valueOf(cc.isShowRank()));
				set(c, "showcontentsummary", String.valueOf(cc.isShowContentSummary()));
				set(c, "textsearchtype", cc.getTextSearchType());
				if (cc.getContentClause() != null)
					writeClause(c, cc.getContentClause());
			}
		}

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	private static void writeClause(Element parent, Clause clause) {
		if (clause == COMMON_CLAUSE) {
			append(parent, "commonclause");
		} else if (clause instanceof Container) {
			Container container = (Container) clause;
			Element e = append(parent, "container");
			set(e, "join", container.getJoin());
			set(e, "include", String.valueOf(container.isInclude()));
			for (Clause child : container.getClauses())
				writeClause(e, child);
		} else if (clause instanceof WhereClauseCondition) {
			WhereClauseCondition c = (WhereClauseCondition) clause;
			Element e = append(parent, "condition");
			set(e, "operator", c.getOperator());
			set(e, "symname", c.getPropSymbolicName());
			set(e, "name", c.getPropName());
			set(e, "objecttype", c.getPropObjectType());
			set(e, "datatype", c.getPropDataType());
			set(e, "haschoices", String.valueOf(c.propHasChoices));
			set(e, "choiceid", c.propChoiceId);
			set(e, "hasmarkings", String.valueOf(c.propHasMarkings));
			set(e, "view", c.getView());
			set(e, "itemid", c.getItemId());
			set(e, "smartcount", String.valueOf(c.getSmartCount()));
			set(e, "smartoperator", c.getSmartOperator());
			if (c.getLiteral() != null)
				e.setTextContent(c.getLiteral());
		} else if (clause instanceof ContentClauseItem) {
			ContentClauseItem item = (ContentClauseItem) clause;
			Element e = append(parent, "item");
			set(e, "groupaction", item.getGroupAction());
			set(e, "requiredstate", item.getRequiredState());
			set(e, "propsymname", item.getPropertySymbolicName());
			set(e, "proximity", String.valueOf(item.isSearchModifierProximity()));
			set(e, "range", String.valueOf(item.getSearchModifierRange()));
			set(e, "itemid", item.getItemId());
			if (item instanceof VerityClauseInItem)
				set(e, "zone", ((VerityClauseInItem) item).getZone());
			if (item instanceof VerityClauseVQLItem)
				set(e, "vql", ((VerityClauseVQLItem) item).getVql());
			for (ContentTerm term : item.getContentTerms()) {
				Element t = append(e, "term");
				set(t, "value", term.getValue());
				set(t, "wordvariation", term.getWordVariation());
				set(t, "casesensitive", String.valueOf(term.isCaseSensitive()));
				set(t, "prohibited", String.valueOf(term.isProhibited()));
				set(t, "phrase", String.valueOf(term.isPhrase()));
			}
		}
	}

	private static Element append(Node parent, String name) {
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element e = doc.createElement(name);
		parent.appendChild(e);
		return e;
	}

	private static void set(Element e, String name, Object value) {
		if (value != null)
			e.setAttribute(name, value.toString());
	}

	/**
	 * Reads a definition written by toXml.
	 */
	public static P8SearchDefinition parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Element root = builder.parse(in).getDocumentElement();

		P8SearchDefinition sd = new P8SearchDefinition();
		sd.productName = attr(root, "productname");
		sd.productVersion = attr(root, "productversion");
		sd.template = bool(root, "template");
		sd.apiIncompatible = bool(root, "apiincompatible");
		sd.setVersionSelection(attr(root, "versionselection"));
		sd.mergeOption = attr(root, "mergeoption");
		String tst = attr(root, "textsearchtype");
		sd.textSearchType = tst == null ? null : SearchTemplate.TextSearchType.valueOf(tst);

		for (Element e : children(child(root, "objectstores"), "objectstore")) {
			SearchInObjectStore os = new SearchInObjectStore(attr(e, "id"), attr(e, "name"));
			os.setSymbolicName(attr(e, "symbolicname"));
			os.setRepositoryId(attr(e, "repositoryid"));
			sd.objectStores.add(os);
		}
		for (Element e : children(child(root, "folders"), "folder")) {
			String view = attr(e, "view");
			SearchInFolder folder = new SearchInFolder(attr(e, "id"), attr(e, "pathname"), bool(e, "searchsubfolders"), view == null ? null
					: SearchTemplate.SearchFolderView.valueOf(view), attr(e, "objectstoreid"));
			folder.setItemId(attr(e, "itemid"));
			sd.folders.add(folder);
		}
		for (Element e : children(child(root, "searchclauses"), "searchclause")) {
			SearchClause sc = new SearchClause(attr(e, "from"));
			String join = attr(e, "join");
			if (join != null)
				sc.setJoin(Operator.valueOf(join));
			sd.addSearchClause(sc);
			for (Element p : children(child(e, "selectproperties"), "selectproperty")) {
				String objectType = attr(p, "objecttype");
				String sortOrder = attr(p, "sortorder");
				String sortLevel = attr(p, "sortlevel");
				SelectProperty sp = new SelectProperty(attr(p, "symname"), attr(p, "name"), objectType == null ? null
						: SearchTemplateBase.ObjectType.valueOf(objectType), sortLevel == null ? 0 : Integer.parseInt(sortLevel),
						sortOrder == null ? null : SortOrder.valueOf(sortOrder), attr(p, "alignment"));
				sp.setItemId(attr(p, "itemid"));
				sc.getSelectProperties().add(sp);
			}
			for (Element s : children(child(e, "subclasses"), "subclass")) {
				String objectType = attr(s, "objecttype");
				String edit = attr(s, "editproperty");
				Subclass subclass = new Subclass(attr(s, "name"), attr(s, "displayname"), objectType == null ? null
						: SearchTemplateBase.ObjectType.valueOf(objectType), edit == null ? null : SearchTemplate.SearchEditProperty.valueOf(edit),
						attr(s, "itemid"), bool(s, "searchsubclasses"));
				subclass.setUnselected(bool(s, "unselected"));
				sc.addSubclass(subclass);
			}
			Element where = child(e, "whereclause");
			if (where != null && !children(where, null).isEmpty())
				sc.setWhereClause(readClause(children(where, null).get(0), sc));
			Element content = child(e, "contentcriteria");
			if (content != null) {
				ContentCriteria cc = new ContentCriteria();
				String ccJoin = attr(content, "join");
				if (ccJoin != null)
					cc.setJoin(JoinType.valueOf(ccJoin));
				cc.setShowRank(bool(content, "showrank"));
				cc.setShowContentSummary(bool(content, "showcontentsummary"));
				String ccType = attr(content, "textsearchtype");
				if (ccType != null)
					cc.setTextSearchType(SearchTemplate.TextSearchType.valueOf(ccType));
				sc.setContentCriteria(cc);
				if (!children(content, null).isEmpty())
					cc.setContentClause(readClause(children(content, null).get(0), sc));
			}
		}
		return sd;
	}

	private static Clause readClause(Element e, SearchClause sc) {
		String tag = e.getTagName();
		if (tag.equals("commonclause"))
			return COMMON_CLAUSE;
		if (tag.equals("container")) {
			Container container = new Container(attr(e, "join"));
			container.setInclude(bool(e, "include"));
			container.setSearchClause(sc);
			for (Element child : children(e, null))
				container.addClause(readClause(child, sc));
			return container;
		}
		if (tag.equals("condition")) {
			String operator = attr(e, "operator");
			String objectType = attr(e, "objecttype");
			String dataType = attr(e, "datatype");
			String view = attr(e, "view");
			WhereClauseCondition c = new WhereClauseCondition(operator == null ? null : Operator.valueOf(operator), attr(e, "symname"),
					attr(e, "name"), objectType == null ? null : SearchTemplateBase.ObjectType.valueOf(objectType), dataType == null ? null
							: DataType.valueOf(dataType), bool(e, "haschoices"), attr(e, "choiceid"), bool(e, "hasmarkings"), view == null ? null
							: SearchTemplate.SearchEditProperty.valueOf(view), e.hasChildNodes() ? e.getTextContent() : null);
			c.setItemId(attr(e, "itemid"));
			String smartCount = attr(e, "smartcount");
			if (smartCount != null)
				c.setSmartCount(Integer.parseInt(smartCount));
			c.setSmartOperator(attr(e, "smartoperator"));
			c.setSearchClause(sc);
			return c;
		}
		// content item
		ContentClauseItem item;
		String groupAction = attr(e, "groupaction");
		String requiredState = attr(e, "requiredstate");
		if (attr(e, "zone") != null)
			item = new VerityClauseInItem(attr(e, "zone"));
		else if (attr(e, "vql") != null)
			item = new VerityClauseVQLItem(attr(e, "vql"));
		else
			item = new ContentClauseItem(groupAction == null ? null : GroupAction.valueOf(groupAction), requiredState == null ? null
					: RequiredState.valueOf(requiredState), attr(e, "propsymname"));
		String range = attr(e, "range");
		item.setSearchModifierProximity(bool(e, "proximity"), range == null ? 0 : Integer.parseInt(range));
		item.setItemId(attr(e, "itemid"));
		item.setSearchClause(sc);
		for (Element t : children(e, "term")) {
			String variation = attr(t, "wordvariation");
			item.addContentTerm(new ContentTerm(attr(t, "value"), variation == null ? null : VeritySearchOperator.valueOf(variation), bool(t,
					"casesensitive"), bool(t, "prohibited"), bool(t, "phrase")));
		}
		return item;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static boolean bool(Element e, String name) {
		return "true".equals(attr(e, name));
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The child elements with the name, or all child elements for a null name.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		if (parent == null)
			return list;
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName())))
				list.add((Element) node);
		}
		return list;
	}

	/**
	 * The product and the object types of the clauses, for logging.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("P8SearchDefinition: product=").append(productName).append(" clauses=");
		for (Iterator<SearchClause> i = searchClauses.iterator(); i.hasNext();) {
			sb.append(i.next().getFrom());
			if (i.hasNext())
				sb.append(",");
		}
		return sb.toString();
	}
}
