/*
 * Holds one desktop's feature settings as string properties on the inherited configuration object,
 * typed per key by getDataType. Flags are stored as "true"/"false" text and read back through
 * getBooleanPropertyValue, while the repository and view lists are packed with arrayToString and
 * unpacked with stringToArray. load installs this class's default map before the inherited load
 * runs. toJSON reads every setting back through its getter and adds the object id with its leading
 * prefix removed.
 */
package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

public class DesktopFeatureConfig extends ConfigurationObject implements Serializable {
	
	/**
	 * Serialization ID.
	 */
	private static final long serialVersionUID = 7842182111995472559L;

	/**
	 * Default repository
	 */
	private static final String DEFAULT_REPOSITORY = "defaultRepository";
	
	/**
	 * Show tree view
	 */
	private static final String SHOW_TREE_VIEW = "showTreeView";
	
	/**
	 * Show repositories
	 */
	private static final String SHOW_REPOSITORIES = "showRepositories";

	/**
	 * Show views
	 */
	private static final String SHOW_VIEWS = "showViews";

	/**
	 * Show document info pane
	 */
	private static final String SHOW_DOCUMENT_INFO_PANE = "showDocumentInfoPane";

	/**
	 * Default document info pane opened
	 */
	private static final String DOCUMENT_INFO_PANE_DEFAULT_OPEN = "documentInfoPaneDefaultOpen";
	
	/**
	 * Default document info pane open on selection.
	 */
	private static final String DOCUMENT_INFO_PANE_OPEN_ON_SELECTION = "documentInfoPaneOpenOnSelection";
	
	/**
	 * Whether to show the My Checkouts folder
	 */
	private static final String SHOW_MY_CHECKOUTS = "showMyCheckouts";
	
	private static final String FEATURE_CONFIGURATION = "featureConfiguration";
	
	/**
	 * Defaults for keys that may be absent: checkouts off, the tree view and all three info-pane
	 * flags on, and the feature configuration empty. defaultRepository, showRepositories and
	 * showViews have no entry here. The anonymous HashMap subclass fills itself in its instance
	 * initializer and needs its own serialVersionUID because HashMap is Serializable.
	 */
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {

		/**
		 * Serial version ID.
		 */
		private static final long serialVersionUID = 7028745709143375126L;

		{
			put(SHOW_MY_CHECKOUTS, "false");
			put(SHOW_TREE_VIEW, "true");
			put(SHOW_DOCUMENT_INFO_PANE, "true");
			put(DOCUMENT_INFO_PANE_DEFAULT_OPEN, "true");
			put(DOCUMENT_INFO_PANE_OPEN_ON_SELECTION, "true");
			put(FEATURE_CONFIGURATION, "");
		}
	});
	
	@Override
	public String getObjectType() {
		return "desktopfeature";
	}

	/**
	 * Shares the source's Configuration and id prefix but takes a new id, then copies every
	 * property by round-tripping the source through its raw JSON form.
	 */
	public DesktopFeatureConfig(String id, DesktopFeatureConfig fromConfig) {
		super(fromConfig.getConfigurationObject(), fromConfig.getIdPrefix(), id);
		this.fromRawJSON(fromConfig.toRawJSON());
	}
	
	public DesktopFeatureConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}
	
	public void load() {
		// Points the inherited default map at this class's defaults immediately before the
		// inherited load runs, and does so on every call.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	protected Class getDataType(String key) {
		if (key.equals(SHOW_REPOSITORIES)) {
			return String[].class;
		} else if (key.equals(SHOW_VIEWS)) {
			return String[].class;
		} else if (key.equals(SHOW_TREE_VIEW)) {
			return Boolean.class;
		} else if (key.equals(SHOW_DOCUMENT_INFO_PANE)) {
			return Boolean.class;
		} else if (key.equals(DOCUMENT_INFO_PANE_DEFAULT_OPEN)) {
			return Boolean.class;
		} else if (key.equals(DOCUMENT_INFO_PANE_OPEN_ON_SELECTION)) {
			return Boolean.class;
		} else if (key.equals(SHOW_MY_CHECKOUTS)) {
			return Boolean.class;
		} else {
			return String.class;
		}
	}

	public String getDefaultRepository() {
		return properties.getProperty(DEFAULT_REPOSITORY);
	}
	
	public void setDefaultRepository(String defaultRepository) {
		properties.setProperty(DEFAULT_REPOSITORY, defaultRepository);
	}
	
	public boolean getShowTreeView() {
		return getBooleanPropertyValue(SHOW_TREE_VIEW);			
	}
	public void setShowTreeView(boolean showTreeView) {
		properties.setProperty(SHOW_TREE_VIEW, Boolean.toString(showTreeView));
	} 

	public boolean getShowDocumentInfoPane() {
		return getBooleanPropertyValue(SHOW_DOCUMENT_INFO_PANE);			
	}
	public void setShowDocumentInfoPane(boolean showDocumentInfoPane) {
		properties.setProperty(SHOW_DOCUMENT_INFO_PANE, Boolean.toString(showDocumentInfoPane));
	} 

	public boolean getDocumentInfoPaneDefaultOpen() {
		return getBooleanPropertyValue(DOCUMENT_INFO_PANE_DEFAULT_OPEN);			
	}
	public void setDocumentInfoPaneDefaultOpen(boolean documentInfoPaneDefaultOpen) {
		properties.setProperty(DOCUMENT_INFO_PANE_DEFAULT_OPEN, Boolean.toString(documentInfoPaneDefaultOpen));
	} 
	public boolean getDocumentInfoPaneOpenOnSelection() {
		return getBooleanPropertyValue(DOCUMENT_INFO_PANE_OPEN_ON_SELECTION);			
	}
	public void setDocumentInfoPaneOpenOnSelection(boolean documentInfoPaneOpenOnSelection) {
		properties.setProperty(DOCUMENT_INFO_PANE_OPEN_ON_SELECTION, Boolean.toString(documentInfoPaneOpenOnSelection));
	} 
	
	public String getFeatureConfiguration() {
		return properties.getProperty(FEATURE_CONFIGURATION);
	}
	
	public void setFeatureConfiguration(String featureConfiguration) {
		properties.setProperty(FEATURE_CONFIGURATION, featureConfiguration);
	}
	
	/**
	 * Returns null rather than an array when the property is unset. toJSON relies on this to leave
	 * out the showRepositories key entirely.
	 */
	public String[] getShowRepositories() {
		String showRep = properties.getProperty(SHOW_REPOSITORIES);
		if (showRep != null) {
			return stringToArray(properties.getProperty(SHOW_REPOSITORIES));
		} else {
			return null;
		}
	}
	public void setShowRepositories(String[] repositories) {
		properties.setProperty(SHOW_REPOSITORIES, arrayToString(repositories));
	} 

	public String[] getShowViews() {
		String showViews = properties.getProperty(SHOW_VIEWS);
		if (showViews != null) {
			return stringToArray(properties.getProperty(SHOW_VIEWS));
		} else {
			return null;
		}
	}
	public void setShowViews(String[] views) {
		properties.setProperty(SHOW_VIEWS, arrayToString(views));
	} 
	
	public void setShowMyCheckouts(boolean showMyCheckouts) {
		properties.setProperty(SHOW_MY_CHECKOUTS, Boolean.toString(showMyCheckouts));
	}
	
	public boolean getShowMyCheckouts() {
		return getBooleanPropertyValue(SHOW_MY_CHECKOUTS);
	}
	
	/**
	 * Uses the name only when it is non-null and non-empty, and otherwise falls back to the object
	 * id.
	 */
	public String toString(){
		if ((this.getName() != null) && !this.getName().isEmpty()){
			return this.getName();
		} else{
			return this.getObjectId();
		}
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("showTreeView", this.getShowTreeView());
		json.put("defaultRepository", this.getDefaultRepository());
		json.put("showDocumentInfoPane", this.getShowDocumentInfoPane());
		json.put("documentInfoPaneDefaultOpen", this.getDocumentInfoPaneDefaultOpen());
		json.put("documentInfoPaneOpenOnSelection", this.getDocumentInfoPaneOpenOnSelection());
		json.put("showMyCheckouts", this.getShowMyCheckouts());
		json.put("featureConfiguration", this.getFeatureConfiguration());
		// A list is written only when its getter returns non-null, so an unset list produces no
		// key at all rather than a null or empty array.
		String[] showReps = this.getShowRepositories();
		if (showReps != null) {
			JSONArray showRepositoriesArray = new JSONArray();
			for (int i = 0; i < showReps.length; i++) {
				showRepositoriesArray.add(showReps[i]);
			}
			json.put("showRepositories", showRepositoriesArray);
		}
		
		String[] showViews = this.getShowViews();
		if (showViews != null) {
			JSONArray showViewsArray = new JSONArray();
			for (int i = 0; i < showViews.length; i++) {
				showViewsArray.add(showViews[i]);
			}
			json.put("showViews", showViewsArray);
		}
		
		
		// Strips everything up to and including the first dot. For example, "desk1.features"
		// becomes "features" and "a.b.c" becomes "b.c". An id with no dot, or one that starts with
		// a dot, is kept unchanged.
		String id = getObjectId();
		int dot = id.indexOf(".");
		if(dot > 0){
			id = id.substring(dot + 1);
		}
		json.put("id", id);
		return json;
	}
}
