package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.text.Collator;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * <b>Favorite</b> is used to store details about individual users' favorite documents.
 */
public class FavoriteConfig extends ConfigurationObject implements Serializable, Comparable {

   private static final long serialVersionUID = 2659354106064538152L;
   
   private static final String REPOSITORY_ID = "repositoryId";
   private static final String ALIAS = "alias";
   private static final String ITEM_ID = "itemId";
   private static final String TYPE = "type";
   private static final String TEMPLATE = "template";
   private static final String MIMETYPE = "mimetype";
   private static final String VSID = "vsId";
   private static final String HAS_CONTENT_FLAG = "hasContentFlag";
   private static final String REPOSITORY_LABEL = "repositoryLabel";
   private static final String SYNC_ENABLED = "syncEnabled";
   private static final String SYNC_ID = "syncId";
   private static final String SYNC_DEVICES = "syncDevices";
   private static final String HIDDEN = "hidden";
   private static final String SUBTYPE = "subType";
   private static final String SYNC_REPOSITORY_ID = "syncRepositoryId";
   /**
    * Parts parsed from the object id: 0 desktop, 1 user, 2 repository, 3 item. They are filled on
    * first use and never refreshed, even if the item id changes later.
    */
   private String[] ids;
   
   transient Collator collator = Collator.getInstance();
   
   
   /**
    * Both sync ids default to "0"; the flags default to "false".
    */
   private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
      private static final long serialVersionUID = 3637163557978341627L;

      {
         put(HAS_CONTENT_FLAG, "false");
         put(SYNC_ENABLED, "false");
         put(SYNC_ID, "0");
         put( HIDDEN, "false" );
         put( SYNC_REPOSITORY_ID, "0" );
      }
   });
   
   /**
    * Constructs a <b>Favorite</b> object.
    * @param configuration configuration
    * @param idPrefix configuration id prefix
    * @param objectId configuration id
    */
   public FavoriteConfig(Configuration configuration, String idPrefix, String objectId) {
      super(configuration, idPrefix, objectId);
   }

   /**
    * Loads the configuration properties for this object.
    */
   public void load() {
      DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
      super.load();
   }

   /**
    * The item part is cut off first, then the rest is split into desktop, user and repository. The
    * trailing "- 1" also removes the dot before the item part. Returns null when the object id is
    * null or sequence is above 3.
    */
   private String getIdsFromObjectId(int sequence){
      String result = null;
      if(this.ids == null) {
         String objectId = this.getObjectId();
         if (objectId != null) {
            this.ids = new String[4];
            
            //There are multiple ways in which the objectId can look like
            String tempId = null;
            String tempItemId = this.getItemId();
            if (tempItemId != null && !tempItemId.isEmpty()) {
               //The favorite id has the favorite itemId at the end    
               if (objectId.endsWith (tempItemId)){
                  // The stored item id is kept as part 3 even in the branch where it does not end
                  // the object id.
                  this.ids[3] = tempItemId;
                  // For "d.u.r.ITEM" with item id "ITEM", tempId becomes "d.u.r".
                  tempId = objectId.substring(0, objectId.length() - this.getItemId ().length () - 1);
               } else {
                  //The favorite id does not contain the favorite itemId at the end
                  this.ids[3] = tempItemId;
                  //Remove the last 32 characters and the separating dot
                  tempId = objectId.substring(0, objectId.length() - 32 - 1);
               }
            } else {
               //There is no favorite itemId, split by dot and take the last part
               String[] tempIds = objectId.split("\\."); 
               this.ids[3] = tempIds[tempIds.length-1];
               //Remove the last information
               tempId = objectId.substring(0, objectId.length() - tempIds[tempIds.length-1].length() - 1);
            }
            
            //Split at the first and the last dot: desktop id, user id, repository id
            String[] tempIds = tempId.split("(?<=^[^\\.]+)\\.|\\.(?=[^\\.]+$)");
            // "d.u.x.r" yields "d", "u.x" and "r", so a user id may contain dots. With fewer than
            // two dots there is no index 2 and this throws.
            this.ids[0] = tempIds[0];
            this.ids[2] = tempIds[2];
            this.ids[1] = tempIds[1];
         }
      }
      if(this.ids != null && this.ids.length > sequence){
         result = this.ids[sequence];
      }
      return result;
   }
    
   public String getUserIdFromObjectId(){
      return this.getIdsFromObjectId(1);
   }
   
   public String getDesktopIdFromObjectId(){
      return this.getIdsFromObjectId(0);
   }
   
   public String getRepositoryIdFromObjectId(){
      return this.getIdsFromObjectId(2);
   }

   public String getItemIdFromObjectId(){
      return this.getIdsFromObjectId(3);
   }
   
   /**
    * The order here is desktop.repository.user, all lowercased, unlike the desktop.user.repository
    * order of the object id. Any missing part makes this throw.
    */
   public String getUserConfigIdFromObjectId(){
      return this.getDesktopIdFromObjectId().toLowerCase() + "." + this.getRepositoryIdFromObjectId().toLowerCase() + "." + this.getUserIdFromObjectId().toLowerCase();
   }
   
   /**
    * The item part must have at least three comma-separated fields; the third one is returned.
    */
   public String getDocumentGUIDFromObjectId(){
      return this.getIdsFromObjectId(3).split(",")[2];
   }
   
   /**
    * Gets the type of the object
    * @return the object type
    */
   public String getObjectType() {
      return "favorite";
   }
   
   /**
    * Gets the data type of the property value
    * @param key the property name
    * @return the data type of that property
    */
   protected Class getDataType(String key) {
      return String.class;
   }

   /**
    * Gets the repository identifier
    * @return the repository identifier
    */
   public String getRepositoryId() {
      return properties.getProperty(REPOSITORY_ID);
   }

   /**
    * Sets the repository identifier
    * @param id the repository identifier
    */
   public void setRepositoryId(String id) {
      properties.setProperty(REPOSITORY_ID, id);
   }
   
   /**
    * Gets the repository label
    * @return the label name
    */
   public String getRepositoryLabel() {
      return properties.getProperty(REPOSITORY_LABEL);
   }

   /**
    * Sets the repository label
    * @param label the label name
    */
   public void setRepositoryLabel(String label) {
      properties.setProperty(REPOSITORY_LABEL, label );
   }

   /**
    * Gets the alias name for the Favorite object
    * @return the alias name
    */
   public String getAlias() {
      return properties.getProperty(ALIAS);
   }

   /**
    * Sets the alias name of the Favorite object
    * @param alias the alias name
    */
   public void setAlias(String alias) {
      properties.setProperty(ALIAS, alias );
   }
   
   /**
    * Gets the item id of the property value
    * @return the item id 
    */
   public String getItemId() {
      return properties.getProperty(ITEM_ID);
   }

   /**
    * Sets the item id
    * @param itemId the item id
    */
   public void setItemId(String itemId) {
      properties.setProperty(ITEM_ID, itemId);
   }

   /**
    * Gets the type of the object
    * @return the type of the object
    */
   public String getType() {
      return properties.getProperty(TYPE);
   }

   /**
    * Sets the type of the object
    * @param type of the object
    */
   public void setType(String type) {
      properties.setProperty(TYPE, type);
   }
   
   /**
    * Compares aliases with String.compareTo, which is case-sensitive and not locale-aware. A null
    * alias throws.
    */
   public int compareTo(Object other) {
      return getAlias().compareTo(((FavoriteConfig) other).getAlias());
   }
   
   /**
    * Sets the item template
    * @param template of the object
    */
   public void setTemplate (String template) {
      properties.setProperty (TEMPLATE, template);
   }
   
   /**
    * Gets the template of the object
    * @return the template of the object
    */
   public String getTemplate () {
      return properties.getProperty (TEMPLATE);
   }
   
   /**
    * Sets the mimetype
    * @param mimetype of the object
    */
   public void setMimeType (String mimetype) {
      properties.setProperty (MIMETYPE, mimetype);
   }
   
   /**
    * Gets the mimetype of the object
    * @return the mimetype of the object
    */
   public String getMimeType () {
      return properties.getProperty (MIMETYPE);
   }
   
   /**
    * Sets the VersionSeriesId
    * @param vsId of the object
    */
   public void setVersionSerieId(String vsId){
      properties.setProperty(VSID, vsId);
   }
   
   /**
    * Gets the VersionSeriesId of the object
    * @return the VersionSeriesId of the object
    */
   public String getVersionSerieId(){
      return properties.getProperty(VSID);
   }
   
   /**
    * @return if it has an hasContentFlag flag
    */
   public boolean getHasContentFlag () {
      return getBooleanPropertyValue(HAS_CONTENT_FLAG);
   }
   
   /**
    * Sets the hasContentFlag, which is false by default.
    * @param hasContentFlag flag
    */
   public void setHasContentFlag (boolean hasContentFlag) {
      properties.setProperty (HAS_CONTENT_FLAG, Boolean.toString(hasContentFlag));
   }
   
   /**
    * @return true if synchronization is enabled
    */
   public boolean getSyncEnabled () {
      return getBooleanPropertyValue(SYNC_ENABLED);
   }
   
   /**
    * @param syncEnabled true to enable synchronization
    */
   public void setSyncEnabled (boolean syncEnabled) {
      properties.setProperty(SYNC_ENABLED, Boolean.toString(syncEnabled));
   }
   
   /**
    * @return the syncId
    */
   public long getSyncId () {
      return getLongPropertyValue(SYNC_ID);
   }
   
   /**
    * @param syncId the syncId to set
    */
   public void setSyncId (long syncId) {
      properties.setProperty(SYNC_ID, new Long(syncId).toString());
   }
   
   /**
    * @return the syncDevices
    */
   public String getSyncDevices () {
      return properties.getProperty(SYNC_DEVICES);
   }
   
   /**
    * @param syncDevices the syncDevices to set
    */
   public void setSyncDevices (String syncDevices) {
      properties.setProperty(SYNC_DEVICES, syncDevices);
   }
   
   /**
    * If you want to see whether the synchronization is enabled, call getSyncEnabled.
    * @return the syncRepositoryId, 0 by default
    */
   public long getSyncRepositoryId(){
      return getIntPropertyValue(SYNC_REPOSITORY_ID);
   }
   /**
    * @param syncRepositoryId the syncRepositoryId to set
    */
   public void setSyncRepositoryId ( long syncRepositoryId ) {
      properties.setProperty( SYNC_REPOSITORY_ID, new Long(syncRepositoryId).toString() );
   }
   
   /**
    * Enables synchronization and copies the synchronization data from the sync item configuration.
    * @param syncItemConfig the sync item configuration
    */
   public void copySyncDataFromSyncItemConfig (SyncItemConfig syncItemConfig ) {
      // Null sync devices are stored as "" rather than left unset.
      this.setSyncEnabled ( true );
      this.setSyncId ( syncItemConfig.getSyncId () );
      this.setSyncRepositoryId ( syncItemConfig.getSyncRepositoryId () );
      if ( syncItemConfig.getSyncDevices () != null ) 
         this.setSyncDevices ( syncItemConfig.getSyncDevices () );
      else
         this.setSyncDevices ( "" );
   }
   
   /**
    * Sets whether the object is hidden or not
    * @param hidden is true if the object is hidden
    */
   public void setHidden( boolean hidden ){
      properties.setProperty(HIDDEN, Boolean.toString(hidden));
   }
   
   /**
    * Determines whether the object is hidden or not
    * @return true if the object is hidden; otherwise, return false
    */
   public boolean isHidden() {
      return getBooleanPropertyValue(HIDDEN);
   }
   
   /**
    * Sets the subtype for the object
    * @param subType the subtype name
    */
   public void setSubType( String subType ){
      properties.setProperty( SUBTYPE, subType );
   }
   
   /**
    * Gets the subtype for the object
    * @return the subtype name
    */
   public String getSubType() {
      return properties.getProperty(SUBTYPE);
   }
   
   /**
    * Same as isNew.
    */
   public boolean isEmpty() {
      return isNew();
   }
   
   public boolean isNew() {
      boolean result = false;
      result = super.isNew();
      // A stored favorite whose item id is missing or empty still counts as new.
      if( !result && (getItemId() == null || getItemId().isEmpty()) ){
         result = true;
      }
      return result;
   }
   
   /**
    * Converts a <b>Favorite</b> object into a JSON object
    * @return a JSON object for the Favorite
    */
   public JSONObject toJSON() {
      JSONObject json = new JSONObject();
      json.put("id", getPublicObjectId() );
      json.put("name", getAlias());
      json.put("itemId", getItemId() );
      json.put("mimetype", getMimeType());
      json.put("repositoryId", getRepositoryId() );
      json.put("template", getTemplate());
      json.put("type", getType() );
      json.put("vsId", getVersionSerieId());
      json.put("syncId", getSyncId() );
      json.put("syncEnabled", getSyncEnabled());
      json.put("syncRepositoryId", getSyncRepositoryId());
      json.put("repositoryLabel", getRepositoryLabel());
      json.put("hidden", isHidden());
      json.put("subType", getSubType() );
      try
      {
    	 // Sync devices are stored as raw text, and only text that parses as a JSON array appears
    	 // in the output.
    	 json.put("syncDevices", JSONArray.parse(getSyncDevices()));
      }
      catch(Exception e)
      {
    	  // Sync devices that cannot be parsed are left out
      }
      return json;
   }
   
   public String getPublicObjectId(){
      String id = this.getDesktopIdFromObjectId() + "." + this.getUserIdFromObjectId() + "." + this.getRepositoryIdFromObjectId();
      id = id.replaceAll("\\\\", "%5C");
      
      if (getItemId() != null && !getItemId().isEmpty()) {
         id += "." + getItemId();
      } else {
         id += "." + this.getItemIdFromObjectId();
      }
      return id;
   }
}
