/*
 * Stores one user's favorite item as string properties, identified by an object id built as
 * desktop.user.repository.item. getIdsFromObjectId splits that id into four segments once and
 * caches them in ids; the user segment is found reliably only when setCurrentUserId is called
 * before the first lookup. The getters for the parsed segments feed getObjectIdAlias,
 * getPublicObjectId and toJSON, and sync fields can be copied from a SyncItemConfig. Favorites
 * sort by alias, and a favorite without an item id counts as new and empty.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

public class FavoriteConfig extends ConfigurationObject implements Serializable, Comparable, UserBasedConfig {

	/**
	 * Serialization ID.
	 */
	private static final long serialVersionUID = 2659354106064538152L;
	
	private static final String REPOSITORY_ID = "repositoryId";
	private static final String ALIAS = "alias";
	private static final String ITEM_ID = "itemId";
	private static final String TYPE = "type";
	private static final String TEMPLATE =  "template";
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
	 * Parsed object-id segments: [0] desktop, [1] user, [2] repository, [3] item. They are filled
	 * on the first lookup and never reset, so later changes to the current user or the item id do
	 * not affect them.
	 */
	private String[] ids;
	private String currentUserId;
	
	transient Collator collator = Collator.getInstance();
	
	/**
	 * Sync id and sync repository id default to "0", and all three flags default to false.
	 */
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {

		/**
		 * Serial version ID.
		 */
		private static final long serialVersionUID = 3637163557978341627L;

		{
			put(HAS_CONTENT_FLAG, "false");
			put(SYNC_ENABLED, "false");
			put(SYNC_ID, "0");
			put(HIDDEN, "false");
			put(SYNC_REPOSITORY_ID, "0");
		}
	});
	
	public FavoriteConfig(Configuration configuration, String idPrefix, String objectId) {
		super(configuration, idPrefix, objectId);
	}
	
	/**
	 * Lets IllegalArgumentException from the inherited validator propagate. Any other failure,
	 * such as an exception thrown while parsing the segments, is only logged as a warning.
	 */
	public void validateObjectId() {
		try {
			validateObjectId(getDesktopIdFromObjectId());
			validateObjectId(getRepositoryIdFromObjectId());
		} catch (IllegalArgumentException e){
			throw e;
		} catch (Exception e){
			AdminLogger.logWarning(this, "validateObjectId", "Failed to validate the object Id: " + e);
		}
	}

	public void load() {
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}
	
	/**
	 * Parses the object id on the first call only and returns the requested segment from the cache
	 * afterwards. When objectId is null, nothing is cached and the result is null.
	 */
	private String getIdsFromObjectId(int sequence) {
		String result = null;
		if (ids == null) {
			String objectId = getObjectId(); 
			if(objectId != null){
				ids = new String[4];
				// Handles the case where the current user id is known and the lower-cased object
				// id contains ".user.". For "desk.jdoe.repo.item.x" with user "jdoe", the result
				// is desk, jdoe, repo and "item.x". The user segment takes the lower-cased current
				// user id, not the original casing.
				if(this.currentUserId != null && !this.currentUserId.isEmpty() && objectId.toLowerCase().contains("." + this.currentUserId + ".") ){
					ids[0] = objectId.substring(0, objectId.indexOf("."));
					ids[1] = this.currentUserId;
					String tempId = objectId.substring(objectId.toLowerCase().indexOf("." + this.currentUserId + ".") + this.currentUserId.length() + 2);
					ids[2] = tempId.substring(0, tempId.indexOf("."));
					ids[3] = tempId.substring(tempId.indexOf(ids[2]) + ids[2].length() + 1);
					return ids[sequence];
				}
				String tempId = null;
				String tempItemId = getItemId();
				// When the item id property is set, it becomes segment 3. If the object id ends
				// with it, the item id and its preceding dot are cut off; otherwise the last 33
				// characters are cut off.
				if(this.getItemId() != null && !this.getItemId().isEmpty()){
					if(objectId.endsWith(tempItemId))
					{
						ids[3] = tempItemId;
						tempId = objectId.substring(0, objectId.length() - getItemId().length() - 1);
					}
					else
					{
						//The object ID does not end with the item ID, so assume an item ID length of 32
						ids[3] = tempItemId;						
						tempId = objectId.substring(0, objectId.length() - 32 - 1);
					}
				}
				else
				{
					// Without an item id, every part after the fourth is folded back into the
					// fourth. For example, "d.u.r.a.b" gives item "a.b" and leaves "d.u.r".
					String[] tempIds = objectId.split("\\.");
					if(tempIds.length > 4){
						String[] adjustedIds = Arrays.copyOf(tempIds, 4);
						for (int nIndex = 4; nIndex < tempIds.length; ++nIndex) {
							adjustedIds[3] += "." + tempIds[nIndex];
						}
						tempIds = adjustedIds;
					}
					ids[3] = tempIds[tempIds.length - 1];
					tempId = objectId.substring(0, objectId.length() - tempIds[tempIds.length - 1].length() - 1);
				}
				
				// Splits only at the first and the last dot, so a user segment containing dots
				// stays whole. For example, "d.first.last.r" gives d, first.last and r.
				String[] tempIds = tempId.split("(?<=^[^\\.]+)\\.|\\.(?=[^\\.]+$)");
				ids[0] = tempIds[0];
				ids[2] = tempIds[2];
				ids[1] = tempIds[1];
			}
		}
		
		if (ids != null) {
			if(ids.length > sequence) {
				result = ids[sequence];
			}
		}
		return result;
	}
	
	public String getUserIdFromObjectId() {
		return getIdsFromObjectId(1);
	}

	public String getDesktopIdFromObjectId() {
		return getIdsFromObjectId(0);
	}
	
	public String getRepositoryIdFromObjectId() {
		return getIdsFromObjectId(2);
	}
	
	public String getItemIdFromObjectId() {
		return getIdsFromObjectId(3);
	}
	
	/**
	 * Reorders the segments to desktop.repository.user, all lower-cased. For example,
	 * "Desk.jdoe.Repo.x" becomes "desk.repo.jdoe".
	 */
	public String getUserConfigIdFromObjectId() {
		return getDesktopIdFromObjectId().toLowerCase() + "." + getRepositoryIdFromObjectId().toLowerCase() + "." + getUserIdFromObjectId().toLowerCase();
	}
	
    public String getDocumentGUIDFromObjectId() {
        // Takes the third comma-separated part of the item segment. For example, "a,b,guid" yields
        // "guid".
        return getIdsFromObjectId(3).split(",")[2];
    }

	@Override
	public String getObjectType() {
		return "favorite";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigurationObject#getDataType(java.lang.String)
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected Class getDataType(String key) {
		// Every key is typed as String, including the flags and the numeric sync fields.
		return String.class;
	}
	
	public String getRepositoryId() { 
		return properties.getProperty(REPOSITORY_ID);
	}
	
	public void setRepositoryId(String id) {
		properties.setProperty(REPOSITORY_ID, id);
	}
	
	public String getRepositoryLabel() { 
		return properties.getProperty(REPOSITORY_LABEL);
	}
	
	public void setRepositoryLabel(String label) {
		properties.setProperty(REPOSITORY_LABEL, label);
	}
	
	public String getAlias() { 
		return properties.getProperty(ALIAS);
	}
	
	public void setAlias(String alias) {
		properties.setProperty(ALIAS, alias);
	}
	
	public String getItemId() { 
		return properties.getProperty(ITEM_ID);
	}
	
	public void setItemId(String itemId) {
		properties.setProperty(ITEM_ID, itemId);
	}

	public String getType() {
		return properties.getProperty(TYPE);
	}
	
	public void setType(String type) {
		properties.setProperty(TYPE, type);
	}
	
	public int compareTo(Object other) {
		// Uses case-sensitive String ordering of aliases, not the collator.
		return this.getAlias().compareTo(((FavoriteConfig) other).getAlias());
	}
	
	public void setTemplate(String template) {
		properties.setProperty(TEMPLATE, template);
	}
	
	public String getTemplate() {
		return properties.getProperty(TEMPLATE);
	}
	
	public void setMimeType(String mimetype) {
		properties.setProperty(MIMETYPE, mimetype);
	}
	
	public String getMimeType() {
		return properties.getProperty(MIMETYPE);
	}
	
	public void setVersionSerieId(String vsId) {
		properties.setProperty(VSID, vsId);
	}
	
	public String getVersionSerieId() {
		return properties.getProperty(VSID);
	}
	
	public boolean getHasContentFlag(){
		return getBooleanPropertyValue(HAS_CONTENT_FLAG);
	}
	
	public void setHasContentFlag(boolean hasContentFlag) {
		properties.setProperty(HAS_CONTENT_FLAG, Boolean.toString(hasContentFlag));
	}
	
	public boolean getSyncEnabled(){
		return getBooleanPropertyValue(SYNC_ENABLED);
	}
	
	public void setSyncEnabled(boolean syncEnabled) {
		properties.setProperty(SYNC_ENABLED, Boolean.toString(syncEnabled));
	}
	
	public long getSyncId(){
		return getLongPropertyValue(SYNC_ID);
	}
	
	public void setSyncId(long syncId) {
		setProperty(SYNC_ID, new Long(syncId).toString());
	}
	
	public String getSyncDevices(){
		return properties.getProperty(SYNC_DEVICES);
	}
	
	public void setSyncDevices(String syncDevices) {
		properties.setProperty(SYNC_DEVICES, syncDevices);
	}
	
	public long getSyncRepositoryId(){
		return getIntPropertyValue(SYNC_REPOSITORY_ID);
	}
	
	public void setSyncRepositoryId(long syncRepositoryId) {
		setProperty(SYNC_REPOSITORY_ID, new Long(syncRepositoryId).toString());
	}
	
	public void copySyncDataFromSyncItemConfig(SyncItemConfig syncItemConfig){
		setSyncEnabled(true);
		setSyncId(syncItemConfig.getSyncId());
		// The sync repository id is written as text by the setter below.
		setSyncRepositoryId(syncItemConfig.getSyncRepositoryId());
		// A null device list is stored as an empty string instead.
		if(syncItemConfig.getSyncDevices() != null){
			setSyncDevices(syncItemConfig.getSyncDevices());
		}else{
			setSyncDevices("");
		}
	}

	public void setHidden(boolean hidden) {
		properties.setProperty(HIDDEN, Boolean.toString(hidden));
	}
	
	public boolean isHidden() {
		return getBooleanPropertyValue(HIDDEN);
	}
	
	public void setSubType(String subType) {
		properties.setProperty(SUBTYPE, subType);
	}
	
	public String getSubType() {
		return properties.getProperty(SUBTYPE);
	}
	
	/**
	 * See if this favorite item is empty.
	 * @return boolean Whether or not this favorite item is empty.
	 */
	public boolean isEmpty() {
		return isNew();	  
	}
	
	/**
	 * Determines whether this configuration object is new. A favorite without an item ID is also
	 * treated as new.
	 * @return false if the object has properties set for it and was already load/stored.
	 */
	public boolean isNew() {
		// Adds a further condition to the inherited check: a stored favorite whose item id is null
		// or empty is still reported as new.
		boolean result = super.isNew();
		if (!result && (getItemId() == null || getItemId().isEmpty())) {
	      result = true;
	    }
	    return result;
	}
	 
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// The id comes from getObjectIdAlias, which prefers the item id property over the parsed
		// item segment.
		json.put("id", getObjectIdAlias());
		json.put("name", getAlias());
		json.put("itemId", getItemId());
		json.put("mimetype", getMimeType());
		json.put("repositoryId", getRepositoryId());
		json.put("template", getTemplate());
		json.put("type", getType());
		json.put("vsId", getVersionSerieId());
		json.put("syncId", getSyncId());
		json.put("syncEnabled", getSyncEnabled());
		json.put("syncRepositoryId", getSyncRepositoryId());
		json.put("repositoryLabel", getRepositoryLabel());
		json.put("hidden", isHidden());
		json.put("subType",  getSubType());
		// syncDevices holds JSON array text. If parsing it throws, for instance on an empty or
		// non-array value, the key is left out.
		try{
			json.put("syncDevices", JSONArray.parse(getSyncDevices()));
		}catch(Exception e){
			//Ignore.  We'll just skip putting the syncDevices array.
		}
		return json;
	}

	public String getObjectIdAlias() {
		String id;
		// Rebuilds the id in desktop.user.repository order from the parsed segments, and appends
		// the item id property when it is set or the parsed item segment otherwise.
		id = getDesktopIdFromObjectId() + "." + getUserIdFromObjectId() + "." + getRepositoryIdFromObjectId();
		if(getItemId() != null && !getItemId().isEmpty()){
			id += "." + getItemId();
		}else{
			id += "." + getItemIdFromObjectId();
		}
		
		return id;
	}

	public String getPublicObjectId(){
		String id = this.getDesktopIdFromObjectId() + "." + this.getUserIdFromObjectId() + "." + this.getRepositoryIdFromObjectId();
		// Backslashes in the first three segments become "%5C", so "DOMAIN\jdoe" turns into
		// "DOMAIN%5Cjdoe". The appended item part is not encoded.
		id = id.replaceAll("\\\\", "%5C");
		
		if (getItemId() != null && !getItemId().isEmpty()) {
			id += "." + getItemId();
		} else {
			id += "." + this.getItemIdFromObjectId();
		}
		return id;
	}

	public String getCurrentUserId() {
		return currentUserId;
	}

	public void setCurrentUserId(String userId) {
		// Lower-cased so it matches the lower-cased object id in getIdsFromObjectId. It must be
		// set before the first segment lookup, because the parsed segments are cached.
		this.currentUserId = (userId == null) ? userId : userId.toLowerCase();
	}

}
