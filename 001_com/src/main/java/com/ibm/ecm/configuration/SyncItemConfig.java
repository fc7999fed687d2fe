package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.text.Collator;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * Get access to raw data source for offline docs and folders.
 */
public class SyncItemConfig extends ConfigurationObject implements Serializable, Comparable {

	private static final long serialVersionUID = 5075248326358615055L;

	// Locally synched items configuration keys
	private static final String REPOSITORY_ID = "repositoryId";
	private static final String ALIAS = "alias";
	private static final String ITEM_ID = "itemId";
	private static final String TYPE = "type";
	private static final String TEMPLATE = "template";
	private static final String MIMETYPE = "mimetype";
	private static final String VSID = "vsId"; // version series id
	private static final String HAS_CONTENT_FLAG = "hasContentFlag";
	private static final String REPOSITORY_LABEL = "repositoryLabel";
	private static final String SYNC_ID = "syncId";
	private static final String SYNC_DEVICES ="syncDevices"; // json array containing
	// devices where this item is defined as synched
	private static final String HIDDEN = "hidden"; // whether this is a hidden item
	private static final String SUBTYPE = "subType";
	private static final String SYNC_REPOSITORY_ID = "syncRepositoryId"; // repository id for sync item

	// Default configuration values
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
		private static final long serialVersionUID = 1277512230265520016L;

		{
			put(HAS_CONTENT_FLAG, "false");
			put(HIDDEN, "false");
			put(SYNC_ID, "0");
			put(SYNC_REPOSITORY_ID, "0");
			
		}
	});

	Collator collator = Collator.getInstance();

	/**
	 * Constructor
	 * 
	 * @param configuration
	 * @param prefix
	 * @param objectId
	 */
	public SyncItemConfig(Configuration configuration, String prefix, String objectId) {
		super(configuration, prefix, objectId);
	}

	@Override
	public void load() {
		// Set before super.load() so the base load runs with these defaults.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}
	

	/**
	 * Null input, or fewer than four dot-separated parts, gives null. The last part is replaced by
	 * its third comma-separated field, for example "d.u.r.a,b,c" gives "d.u.r.c". A last part with
	 * fewer than three comma fields throws ArrayIndexOutOfBoundsException.
	 */
	public static String createSyncItemIdFromFavoriteId(String favoriteId) {
		String synchronizedItemId = null;
		if ( favoriteId != null ) {
			String [] pd = favoriteId.split("\\."); 
			if ( pd.length >= 4 ) {
				synchronizedItemId = favoriteId.substring(0, favoriteId.length() - pd[ pd.length - 1].length() );
				synchronizedItemId += pd[pd.length - 1].split(",")[2];
			}
		}
		 
		return synchronizedItemId;
		
	}
	
	/**
	 * Moves the second-to-last part to just after the first part and drops the last part. For
	 * example, "d.u.r.g" gives "d.r.u" and "d.u1.u2.r.g" gives "d.r.u1.u2". The "- 2" removes the
	 * two dots before those parts. Null input, or fewer than four parts, gives null.
	 */
	public static String createUserConfigIdFromSyncId(String synchronizedItemId) {
		String synchronizedUserId = null;
		if ( synchronizedItemId != null ) {
			String [] pd = synchronizedItemId.split("\\."); 
			if ( pd.length >= 4 ) {
				synchronizedUserId = pd[0] + "." + pd[pd.length - 2] + synchronizedItemId.substring( 
						pd[0].length(), 
						synchronizedItemId.length() - pd[pd.length - 2].length() - pd[pd.length - 1].length() - 2);
				
			}
		}
	
		return synchronizedUserId;
		
	}

	/**
	 * Create SyncItemConfig from FavoriteConfig
	 * 
	 * @param favoriteConfig
	 * @param applicationName
	 */
	public static SyncItemConfig createFromFavorite(FavoriteConfig favoriteConfig, String applicationName) throws ConfigurationException, MissingValueException {
		// The id has four dot-separated parts: desktop.user.repository.guid. A dot inside any part
		// adds segments and shifts what the split-based helpers above pick out.
		String syncItemId = favoriteConfig.getDesktopIdFromObjectId() + 
						   "." + 
						   favoriteConfig.getUserIdFromObjectId() + 
						   "." + 
						   favoriteConfig.getRepositoryIdFromObjectId() + 
						   "." + 
						   favoriteConfig.getDocumentGUIDFromObjectId();
		// Looked up through the static Config. The overload below uses the ConfigInterface passed
		// in.
		SyncItemConfig syncItemConfig = com.ibm.ecm.configuration.Config.getSyncItemConfig(
				applicationName,
				syncItemId);
		syncItemConfig.copyFromFavorite(favoriteConfig);

		return syncItemConfig;
	}
	
	/**
	 * Create SyncItemConfig from FavoriteConfig
	 * 
	 * @param config
	 * @param favoriteConfig
	 * @param applicationName
	 */
	public static SyncItemConfig createFromFavorite(ConfigInterface config, FavoriteConfig favoriteConfig, String applicationName) throws ConfigurationException, MissingValueException {
		String syncItemId = favoriteConfig.getDesktopIdFromObjectId() + 
						   "." + 
						   favoriteConfig.getUserIdFromObjectId() + 
						   "." + 
						   favoriteConfig.getRepositoryIdFromObjectId() + 
						   "." + 
						   favoriteConfig.getDocumentGUIDFromObjectId();
		SyncItemConfig syncItemConfig = config.getSyncItemConfig(
				applicationName,
				syncItemId);
		syncItemConfig.copyFromFavorite(favoriteConfig);

		return syncItemConfig;
	}

	/**
	 * Copy data from FavoriteConfig to SyncItemConfig
	 * 
	 * @param favoriteConfig
	 */
	public void copyFromFavorite(FavoriteConfig favoriteConfig) {
		// A null vsId leaves the current value unchanged. A null label, null devices or a null
		// subType are stored as "". All other values are copied as returned.
		setAlias(favoriteConfig.getAlias());
		setHasContentFlag(favoriteConfig.getHasContentFlag());
		setHidden(favoriteConfig.isHidden());
		setItemId(favoriteConfig.getItemId());
		setMimeType(favoriteConfig.getMimeType());
		setRepositoryId(favoriteConfig.getRepositoryId());
		setType(favoriteConfig.getType());
		setTemplate(favoriteConfig.getTemplate());
		if (favoriteConfig.getVersionSerieId() != null) {
			setVersionSerieId(favoriteConfig.getVersionSerieId());
		}
		if (favoriteConfig.getRepositoryLabel() != null) {
			setRepositoryLabel(favoriteConfig.getRepositoryLabel());
		} else {
			setRepositoryLabel("");
		}
		setSyncId( favoriteConfig.getSyncId() );
		if ( favoriteConfig.getSyncDevices() != null ) {
			setSyncDevices( favoriteConfig.getSyncDevices() );
		} else {
			setSyncDevices("");
		}
		if ( favoriteConfig.getSubType()!= null) {
			setSubType( favoriteConfig.getSubType());
		} else {
			setSubType("");
		}
		setSyncRepositoryId(favoriteConfig.getSyncRepositoryId());

	}

	/**
	 * Get the object type
	 * 
	 * @return - returns the object type
	 */
	public String getObjectType() {
		return "syncItem";
	}

	/**
	 * Get the type of a specific property.
	 */
	protected Class getDataType(String key) {
		return String.class;
	}

	/**
	 * Get desktop repository id
	 * 
	 * @return - desktop repository id
	 */
	public String getRepositoryId() {
		return (String) properties.getProperty(REPOSITORY_ID);
	}

	/**
	 * Set the specified the desktop repository id
	 */
	public void setRepositoryId(String repositoryId) {
		properties.setProperty(REPOSITORY_ID, repositoryId);
	}

	/**
	 * Get repository label
	 * 
	 * @return - repository label
	 */
	public String getRepositoryLabel() {
		return (String) properties.getProperty(REPOSITORY_LABEL);
	}

	/**
	 * Set the specified repository label
	 */
	public void setRepositoryLabel(String repositoryLabel) {
		properties.setProperty(REPOSITORY_LABEL, repositoryLabel);
	}

	/**
	 * Get alias
	 * 
	 * @return - Gets the alias
	 */
	public String getAlias() {
		return (String) properties.getProperty(ALIAS);
	}

	/**
	 * Sets alias
	 */
	public void setAlias(String alias) {
		properties.setProperty(ALIAS, alias);
	}

	/**
	 * Get itemId
	 * 
	 * @return - Gets the itemId
	 */
	public String getItemId() {
		return (String) properties.getProperty(ITEM_ID);
	}

	/**
	 * Sets itemId
	 */
	public void setItemId(String itemId) {
		properties.setProperty(ITEM_ID, itemId);
	}

	/**
	 * Get type
	 * 
	 * @return - Gets the type
	 */
	public String getType() {
		return (String) properties.getProperty(TYPE);
	}

	/**
	 * Sets type
	 */
	public void setType(String type) {
		properties.setProperty(TYPE, type);
	}

	/**
	 * Orders by alias with String.compareTo, which is case-sensitive. A null own alias compares
	 * equal to everything. A non-null own alias against a null other alias throws
	 * NullPointerException. A non-SyncItemConfig argument throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		int rc = 0;

		String myAlias = getAlias();
		if (myAlias != null) {
			String theirAlias = ((SyncItemConfig) o).getAlias();
			rc = getAlias().compareTo(theirAlias);
		}
		return rc;
	}

	/**
	 * Sets template
	 */
	public void setTemplate(String template) {
		properties.setProperty(TEMPLATE, template);
	}

	/**
	 * Get template
	 * 
	 * @return - Gets the template name
	 */
	public String getTemplate() {
		return (String) properties.getProperty(TEMPLATE);
	}

	/**
	 * Sets mimeType
	 */
	public void setMimeType(String mimeType) {
		properties.setProperty(MIMETYPE, mimeType);
	}

	/**
	 * Get mimetype
	 */
	public String getMimeType() {
		return (String) properties.getProperty(MIMETYPE);
	}

	/**
	 * Sets versionSerieId
	 */
	public void setVersionSerieId(String versionSerieId) {
		properties.setProperty(VSID, versionSerieId);
	}

	/**
	 * Get versionSerieId
	 */
	public String getVersionSerieId() {
		return (String) properties.getProperty(VSID);
	}

	/**
	 * Get hasContentFlag
	 * 
	 * @return - hasContentFlag
	 */
	public boolean getHasContentFlag() {
		return getBooleanPropertyValue(HAS_CONTENT_FLAG);
	}

	/**
	 * Set hasContentFlag
	 * 
	 * @param hasContentFlag
	 */
	public void setHasContentFlag(boolean hasContentFlag) {
		properties.setProperty(HAS_CONTENT_FLAG, Boolean.toString(hasContentFlag));
	}
	
	/**
	 * Get syncId
	 * 
	 * @return - sync id 
	 */
	public long getSyncId() {
		// Read through the long accessor. The setter stores the full long as decimal text.
		return getLongPropertyValue(SYNC_ID);
	}

	/**
	 * Set sync id
	 * 
	 * @param  id
	 */
	public void setSyncId(long id) {
		properties.setProperty(SYNC_ID, new Long(id).toString());
	}

 
	/**
	 * Get Synch Devices
	 * 
	 * @return - synchronized devices
	 */
	public String getSyncDevices() {
		return (String) properties.getProperty(SYNC_DEVICES);
	}
	
	public void setSyncDevices(String syncDevices) {
		 properties.setProperty(SYNC_DEVICES, syncDevices);
	}
	
	/**
	 * Get syncRepositoryId 
	 * 
	 * @return - sync repository id 
	 */
	public long getSyncRepositoryId() {
		// Read through the int accessor.
		return getIntPropertyValue(SYNC_REPOSITORY_ID);
	}

	/**
	 * Set  syncRepositoryId 
	 * 
	 * @param  id
	 */
	public void setSyncRepositoryId(long id) {
		properties.setProperty(SYNC_REPOSITORY_ID, new Long(id).toString());
	}

	/**
	 * Sets whether this item is hidden
	 */
	public void setHidden( boolean hidden ) {
		properties.setProperty(HIDDEN, Boolean.toString(hidden));
	}
	
	public boolean isHidden() {
		return getBooleanPropertyValue(HIDDEN);
	}
	
	/**
	 * Sets subType
	 */
	public void setSubType(String subType ) {
		 properties.setProperty(SUBTYPE, subType);
	}
	
	public String getSubType() {
		return (String)properties.getProperty(SUBTYPE);
	}
	
	/**
	 * Build a json object from the properties
	 * 
	 * @return JSON object
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("id", getObjectId());
		json.put("name", getAlias());
		json.put("itemId", getItemId());
		json.put("mimetype", getMimeType());
		json.put("repositoryId", getRepositoryId());
		json.put("template", getTemplate());
		json.put("type", getType());
		json.put("vsId", getVersionSerieId());
		// syncId and syncRepositoryId go out as numbers. Every other field goes out as stored.
		json.put("syncId", getSyncId());
		json.put("syncRepositoryId", getSyncRepositoryId());
		json.put("repositoryLabel", getRepositoryLabel());
		json.put("hidden", isHidden());
		json.put("subType", getSubType());
		try {
			// syncDevices is kept as JSON array text. If parsing throws, for example on the ""
			// that copyFromFavorite stores, the key is left out of the result.
			json.put("syncDevices", JSONArray.parse(getSyncDevices()));
		} catch (Exception ex) {
			
		} 
		return json;
	}

}
