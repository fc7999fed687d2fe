package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * <b>DesktopFeatureConfig</b> is used to reference a particular desktop feature. The object links a desktop identifier to a particular feature 
 * identifier and controls the visibility of the feature in the desktop
 */
public class DesktopFeatureConfig extends ConfigurationObject implements Serializable {

   private static final long serialVersionUID = 7842182111995472559L;
   
   private static final String DEFAULT_REPOSITORY = "defaultRepository";
   private static final String SHOW_TREE_VIEW = "showTreeView";
   private static final String SHOW_REPOSITORIES = "showRepositories";
   private static final String SHOW_VIEWS = "showViews";
   private static final String SHOW_DOCUMENT_INFO_PANE = "showDocumentInfoPane";
   private static final String DOCUMENT_INFO_PANE_DEFAULT_OPEN = "documentInfoPaneDefaultOpen";
   private static final String DOCUMENT_INFO_PANE_OPEN_ON_SELECTION = "documentInfoPaneOpenOnSelection";
   private static final String SHOW_MY_CHECKOUTS = "showMyCheckouts";
   private static final String FEATURE_CONFIGURATION = "featureConfiguration";
   
   /**
    * Booleans are kept as the strings "true" and "false". Only showMyCheckouts defaults to off.
    * Repositories, views and the default repository have no default.
    */
   private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
      private static final long serialVersionUID = 7028745709143375126L;

      {
         put(SHOW_MY_CHECKOUTS, "false");
         put (SHOW_TREE_VIEW, "true");
         put(SHOW_DOCUMENT_INFO_PANE, "true");
         put(DOCUMENT_INFO_PANE_DEFAULT_OPEN, "true");
         put(DOCUMENT_INFO_PANE_OPEN_ON_SELECTION, "true");
         put(FEATURE_CONFIGURATION, "");
      }
   });
   
   /**
    * Gets the type of the object
    * @return the object type
    */
   public String getObjectType() {
      return "desktopfeature";
   }

   /**
    * Constructs an <b>DesktopFeatureConfig</b> object.
    * @param configuration configuration
    * @param idPrefix configuration id prefix
    * @param id configuration id
    */
   public DesktopFeatureConfig(Configuration configuration, String idPrefix, String id) {
      super(configuration, idPrefix, id);
   }

   public void load() {
      // Assign the defaults before super.load() so that loading uses them.
      DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
      super.load();
   }
   
   /**
    * Gets the data type of the property value
    * @param key the property name
    * @return the data type of that property
    */
   protected Class getDataType(String key) {
      // showRepositories and showViews are lists; the five display flags are booleans; every other
      // key, including defaultRepository and featureConfiguration, is a plain string.
      if (key.equals(SHOW_REPOSITORIES) || key.equals(SHOW_VIEWS)) {
         return String[].class;
      } else if( key.equals(SHOW_TREE_VIEW) || key.equals(SHOW_DOCUMENT_INFO_PANE) || key.equals(DOCUMENT_INFO_PANE_DEFAULT_OPEN) 
            || key.equals(DOCUMENT_INFO_PANE_OPEN_ON_SELECTION) || key.equals(SHOW_MY_CHECKOUTS)){
         return Boolean.class;
      } else {
         return String.class;
      }
   }

   /**
    * Gets the default repository for the desktop
    * @return the default repository
    */
   public String getDefaultRepository() {
      return properties.getProperty(DEFAULT_REPOSITORY);
   }

   /**
    * Sets the default repository for the desktop
    * @param defaultRepository the default repository
    */
   public void setDefaultRepository(String defaultRepository) {
      properties.setProperty(DEFAULT_REPOSITORY, defaultRepository);
   }
   
   /**
    * Gets the configuration of the tree view in the desktop
    * @return true if a tree view is to be shown or false if not
    */
   public boolean getShowTreeView() {
      return getBooleanPropertyValue(SHOW_TREE_VIEW);
   }

   /**
    * Sets the configuration of the tree view in the desktop
    * @param showTreeView true if a tree view is to be shown
    */
   public void setShowTreeView( boolean showTreeView ){
      // Stored as "true" or "false", which getBooleanPropertyValue reads back.
      properties.setProperty(SHOW_TREE_VIEW, Boolean.toString(showTreeView));
   }
   
   /**
    * Gets the configuration of the document info pane in the desktop
    * @return true if a document info pane is to be shown or false if not
    */
   public boolean getShowDocumentInfoPane() {
      return getBooleanPropertyValue(SHOW_DOCUMENT_INFO_PANE );
   }

   /**
    * Sets the configuration of the document info pane in the desktop
    * @param showDocumentInfoPane true if a document info pane is to be shown or false if not
    */
   public void setShowDocumentInfoPane( boolean showDocumentInfoPane ){
      properties.setProperty(SHOW_DOCUMENT_INFO_PANE, Boolean.toString(showDocumentInfoPane));
   }
   
   /**
    * Gets the configuration of the document info pane in the desktop
    * @return true if a document info pane is open by default
    */
   public boolean getDocumentInfoPaneDefaultOpen() {
      return getBooleanPropertyValue(DOCUMENT_INFO_PANE_DEFAULT_OPEN);
   }

   /**
    * Sets the configuration of the document info pane in the desktop
    * @param documentInfoPaneDefaultOpen true if a document info pane is open by default
    */
   public void setDocumentInfoPaneDefaultOpen( boolean documentInfoPaneDefaultOpen ){
      properties.setProperty(DOCUMENT_INFO_PANE_DEFAULT_OPEN, Boolean.toString(documentInfoPaneDefaultOpen));
   }

   /**
    * Gets the configuration of the document info pane in the desktop
    * @return true if a document info pane opens upon selection of a document
    */
   public boolean getDocumentInfoPaneOpenOnSelection() {
      return getBooleanPropertyValue(DOCUMENT_INFO_PANE_OPEN_ON_SELECTION);
   }

   /**
    * Sets the configuration of the document info pane in the desktop
    * @param documentInfoPaneOpenOnSelection true if a document info pane opens upon selection of a document
    */
   public void setDocumentInfoPaneOpenOnSelection( boolean documentInfoPaneOpenOnSelection ){
      properties.setProperty(DOCUMENT_INFO_PANE_OPEN_ON_SELECTION, Boolean.toString(documentInfoPaneOpenOnSelection));
   }
   
   /**
    * Gets the feature configuration value of this desktop feature
    * @return the identifier of the feature configuration
    */
   public String getFeatureConfiguration() {
      return properties.getProperty(FEATURE_CONFIGURATION);
   }

   /**
    * Sets the feature configuration of this desktop feature
    * @param featureConfiguration the identifier of the feature configuration
    */
   public void setFeatureConfiguration(String featureConfiguration) {
      properties.setProperty(FEATURE_CONFIGURATION, featureConfiguration);
   }
   
   /**
    * Gets the list of repositories to show in this desktop
    * @return the array of repository configuration identifiers to show in the desktop
    */
   public String[] getShowRepositories() {
      // Null when the property is not set; toJSON then leaves out showRepositories entirely
      // instead of writing an empty array.
      String showRep = properties.getProperty(SHOW_REPOSITORIES);

      if (showRep != null) {
         return stringToArray(properties.getProperty(SHOW_REPOSITORIES));
      }
      return null;
   }

   /**
    * Sets the list of repositories to show in this desktop
    * @param repositories the array of repository configuration identifiers to show in the desktop
    */
   public void setShowRepositories(String[] repositories) {
      properties.setProperty(SHOW_REPOSITORIES, arrayToString(repositories));
   }
   
   /**
    * Gets the list of views to show in this desktop
    * @return the array of view configuration identifiers to show in the desktop
    */
   public String[] getShowViews() {
      // Null when the property is not set; toJSON then leaves out showViews.
      String showViews = properties.getProperty(SHOW_VIEWS);

      if (showViews != null) {
         return stringToArray(properties.getProperty(SHOW_VIEWS));
      }
      return null;
   }

   /**
    * Sets the list of views to show in this desktop
    * @param views the array of view configuration identifiers to show in the desktop
    */
   public void setShowViews(String[] views) {
      properties.setProperty(SHOW_VIEWS, arrayToString(views));
   }
   
   /**
    * Set show my checkout docs feature
    * @param showMyCheckouts true to show my checkout docs
    */
   public void setShowMyCheckouts( boolean showMyCheckouts ){
      properties.setProperty( SHOW_MY_CHECKOUTS, Boolean.toString(showMyCheckouts) );
   }
   
   /**
    * Get show my checkout docs feature
    * @return true if show my checkout docs feature is enabled, false otherwise
    */
   public boolean getShowMyCheckouts(){
      return getBooleanPropertyValue( SHOW_MY_CHECKOUTS );
   }
   
   /**
    * Gets the desktop feature configuration object as a string
    * @return the object as a string
    */
   public String toString() {
      // Falls back to the object id when the name is null or empty.
      return ( getName() != null && !getName().isEmpty() ) ? getName() : getObjectId();
   }
   
   /**
    * Converts a desktop feature configuration into a JSON object
    * @return a JSON object for this desktop feature
    */
   public JSONObject toJSON() {
      
      // The flag, defaultRepository and featureConfiguration keys are always written; the two
      // lists only when they are set.
      JSONObject json = new JSONObject();
      json.put("showTreeView", getShowTreeView());
      json.put("defaultRepository", getDefaultRepository());
      json.put("showDocumentInfoPane", getShowDocumentInfoPane());
      json.put("documentInfoPaneDefaultOpen", getDocumentInfoPaneDefaultOpen());
      json.put("documentInfoPaneOpenOnSelection", getDocumentInfoPaneOpenOnSelection());
      json.put("showMyCheckouts", getShowMyCheckouts());
      json.put("featureConfiguration", getFeatureConfiguration());
      
      String[] showReps = getShowRepositories();
      if (showReps != null){
          JSONArray showRepositoriesArray = new JSONArray();
          for (int i = 0; i < showReps.length; i++)
          {
              showRepositoriesArray.add(showReps[i]);
          }

          json.put("showRepositories", showRepositoriesArray);
      }
      
      String[] showViews = getShowViews();
      if( showViews != null ){
          JSONArray showViewsArray = new JSONArray();
          for( int i = 0; i<showViews.length; i++ ){
              showViewsArray.add( showViews[i] );
          }
          json.put( "showViews", showViewsArray );
      }
      
      // Everything up to and including the first dot is removed: "a.b.c" becomes "b.c". Without a
      // dot (indexOf gives -1), or with a dot only at index 0, the id is kept whole.
      String id = getObjectId();
      int dot = id.indexOf(".");
      if (dot > 0){
          id = id.substring(dot + 1);
      }
      json.put("id", id );
      
      return json;
      
   }
}
