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
 * Stores sync item configuration.
 * A sync item consists of:
 *   - the repository id where the item is located
 *   - the ECM id for the item
 *   - the type of the item
 *   
 * All configuration data for an item is stored in the properties structure inherited 
 * from ConfigurationObject.  This simplifies reading, writing and storing these 
 * properties.
 */
public class SyncItemConfig extends ConfigurationObject implements Serializable, Comparable
{
	/**
	 * automatically generated
	 */
	private static final long serialVersionUID = 5075248326358615055L;

	private static final String REPOSITORY_ID = "repositoryId"; //$NON-NLS-1$
	private static final String ALIAS = "alias"; //$NON-NLS-1$
	private static final String ITEM_ID = "itemId"; //$NON-NLS-1$
	private static final String TYPE = "type"; //$NON-NLS-1$
	private static final String TEMPLATE = "template"; //$NON-NLS-1$
	private static final String MIMETYPE = "mimetype"; //$NON-NLS-1$
	private static final String VSID = "vsId"; //$NON-NLS-1$
	private static final String HAS_CONTENT_FLAG = "hasContentFlag"; //$NON-NLS-1$
	private static final String REPOSITORY_LABEL = "repositoryLabel"; //$NON-NLS-1$
	private static final String SYNC_ID = "syncId"; //$NON-NLS-1$
	private static final String SYNC_DEVICES = "syncDevices"; //$NON-NLS-1$
	private static final String HIDDEN = "hidden"; //$NON-NLS-1$
	private static final String SUBTYPE = "subType"; //$NON-NLS-1$
	private static final String SYNC_REPOSITORY_ID = "syncRepositoryId"; //$NON-NLS-1$
	
	/*
	 * Defaults for the map
	 */
	private static final Map<String, String> defaultsMap = 
		Collections.unmodifiableMap(
			new HashMap<String, String>(){
				private static final long serialVersionUID = 1277512230265520016L;
				{
					// Both flags default to "false" and both numeric ids to "0".
					put(HAS_CONTENT_FLAG, "false"); //$NON-NLS-1$
					put(HIDDEN, "false"); //$NON-NLS-1$
					put(SYNC_ID, "0"); //$NON-NLS-1$
					put(SYNC_REPOSITORY_ID, "0"); //$NON-NLS-1$
				}
			});

	Collator collator = Collator.getInstance();
	/**
	 * Creates the sync item object
	 * 
	 * @param configuration The configuration this item is part of
	 * @param configPrefix The id prefix
	 * @param objectId The ID of this item
	 */
	public SyncItemConfig( Configuration configuration, String configPrefix, String objectId )
	{
		super( configuration, configPrefix, objectId );
	}

	/**
	 * Loads the properties of this object, applying the defaults
	 */
	public void load()
	{
		// Defaults must be in place before super.load() applies them.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}

	/**
	 * Create SyncItemConfig id from a favorite id.
	 * The last dot-separated part of the favorite id is replaced by its third comma-separated field.
	 */
	public static String createSyncItemIdFromFavoriteId(String favoriteId) {
		// Keeps everything up to and including the last dot and replaces the last part with its
		// third comma field. Example: "a.b.c.x,y,z" gives "a.b.c.z". Null or fewer than four dot
		// parts gives null; the last part must have at least three comma fields, or the index
		// throws.
		String itemId = null;
		if (favoriteId != null) {
			String[] ids = favoriteId.split("\\.");
			if (ids.length >= 4) {
				itemId = favoriteId.substring(0, favoriteId.length()-ids[ids.length-1].length() );
				itemId = itemId +  ids[ids.length-1].split(",")[2];
			}
		}
		return itemId;
	}
	
	/**
	 * Create UserConfig id from SyncItem id.
	 */
	public static String createUserConfigIdFromSyncId(String syncId) {
		String itemId = null;
		if (syncId != null) {
			String[] ids = syncId.split("\\.");
			if (ids.length >= 4) {
								
				// Moves the second-to-last part right after the first and drops the last part.
				// Example: "d.u.r.g" (length 7) gives "d" + ".r" + substring(1, 7-1-1-2=3) = ".u",
				// so "d.r.u"; "d.u1.u2.r.g" gives "d.r.u1.u2". Null or fewer than four parts gives
				// null.
				itemId = ids[0] + "." + ids[ids.length-2] + syncId.substring(ids[0].length(), syncId.length()-ids[ids.length-2].length()-ids[ids.length-1].length()-2);
			}
		}
		return itemId;
	}


	/**
	 * Creates a sync item from a favorite
	 * 
	 * @param favorite The FavoriteConfig to copy from
	 * @param servletPath The application name
	 */
	public static SyncItemConfig createFromFavorite( FavoriteConfig favorite, String servletPath ) throws ConfigurationException, MissingValueException
	{
		// The sync id layout is desktop.user.repository.GUID. createUserConfigIdFromSyncId takes
		// the first part and the last two, so only the user id may contain dots.
		String syncId =  favorite.getDesktopIdFromObjectId() + "." + favorite.getUserIdFromObjectId() + "." + favorite.getRepositoryIdFromObjectId() + "." + favorite.getDocumentGUIDFromObjectId();
		SyncItemConfig syncItem = Config.getSyncItemConfig(servletPath, syncId);
		syncItem.copyFromFavorite( favorite );
		return syncItem;
	}	
	
	/**
	 * Creates a sync item from a favorite using the given configuration interface
	 * 
	 * @param configInterface The configuration interface to obtain the sync item from
	 * @param favorite The FavoriteConfig to copy from
	 * @param servletPath The application name
	 */
	public static SyncItemConfig createFromFavorite( ConfigInterface configInterface, FavoriteConfig favorite, String servletPath ) throws ConfigurationException, MissingValueException
	{
		// Must build the same id as the other overload, or the two would address different sync
		// items.
		String syncId = favorite.getDesktopIdFromObjectId() + "." + favorite.getUserIdFromObjectId() + "." + favorite.getRepositoryIdFromObjectId() + "." + favorite.getDocumentGUIDFromObjectId();
		SyncItemConfig syncItem = configInterface.getSyncItemConfig(servletPath, syncId);
		syncItem.copyFromFavorite( favorite );
		return syncItem;
	}	
	
	/**
	 * Copies the values from a FavoriteItem to this item
	 * 
	 * @param favorite The FavoriteItem to copy values from
	 */
	public void copyFromFavorite( FavoriteConfig favorite )
	{
		// Overwrites this item's values from the favorite. A missing repository label, sync
		// devices or subtype is stored as an empty string; a missing version series id leaves the
		// current value in place.
		setAlias(favorite.getAlias());
		setHasContentFlag(favorite.getHasContentFlag());
		setHidden(favorite.isHidden());
		setItemId(favorite.getItemId());
		setMimeType(favorite.getMimeType());
		setRepositoryId(favorite.getRepositoryId());
		setType(favorite.getType());
		setTemplate(favorite.getTemplate());
		if (favorite.getVersionSerieId() != null)
		{
			setVersionSerieId(favorite.getVersionSerieId());
		}
		if (favorite.getRepositoryLabel() != null)
		{
			setRepositoryLabel(favorite.getRepositoryLabel());
		}
		else
		{
			setRepositoryLabel("");
		}
		setSyncId(favorite.getSyncId());
		if (favorite.getSyncDevices() != null)
			setSyncDevices(favorite.getSyncDevices());
		else
			setSyncDevices("");
		if (favorite.getSubType() != null)
		{
			setSubType(favorite.getSubType());
		}
		else
			setSubType("");
		setSyncRepositoryId(favorite.getSyncRepositoryId());
	}
	
	@Override
	public String getObjectType()
	{
		return "syncItem"; //$NON-NLS-1$
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Class getDataType( String key )
	{
		// Every key is reported as String, including the flags and numeric ids, which the getters
		// read through getBooleanPropertyValue and getIntPropertyValue.
		return String.class;
	}

	/**
	 * @return the repository id where this item is located
	 */
	public String getRepositoryId()
	{
		return properties.getProperty( REPOSITORY_ID );
	}

	/**
	 * Sets the repository id where this item is located
	 * 
	 * @param id The repository id where this item is located
	 */
	public void setRepositoryId( String id )
	{
		properties.setProperty( REPOSITORY_ID, id );
	}

	/**
	 * @return the repository label for this item
	 */
	public String getRepositoryLabel()
	{
		return properties.getProperty( REPOSITORY_LABEL );
	}

	/**
	 * Sets the repository label for this item
	 * 
	 * @param label The repository label for this item
	 */
	public void setRepositoryLabel( String label )
	{
		properties.setProperty( REPOSITORY_LABEL, label );
	}

	/**
	 * @return the alias of this item
	 */
	public String getAlias()
	{
		return properties.getProperty( ALIAS );
	}

	/**
	 * Sets the alias of this item
	 * 
	 * @param alias The alias of this item
	 */
	public void setAlias( String alias )
	{
		properties.setProperty( ALIAS, alias );
	}

	/**
	 * @return the ECM id of this item
	 */
	public String getItemId()
	{
		return properties.getProperty( ITEM_ID );
	}

	/**
	 * Sets the ECM id of this item
	 * 
	 * @param itemId The ECM id of this item
	 */
	public void setItemId( String itemId )
	{
		properties.setProperty( ITEM_ID, itemId );
	}

	/**
	 * @return the type of this item
	 */
	public String getType()
	{
		return properties.getProperty( TYPE );
	}

	/**
	 * Sets the type of this item
	 * 
	 * @param type The type of this item
	 */
	public void setType( String type )
	{
		properties.setProperty( TYPE, type );
	}

	/**
	 * Orders by alias with String.compareTo, so the order is case-sensitive and by character code.
	 * If this alias is null the result is 0; otherwise other must be a SyncItemConfig with a
	 * non-null alias, or a ClassCastException or NullPointerException follows.
	 */
	public int compareTo( Object other )
	{
		if (getAlias() != null)
		{
			return getAlias().compareTo( ((SyncItemConfig)other).getAlias());
		}
		else
		{
			return 0;
		}
		
	}
	/**
	 * Sets the template of this item
	 * 
	 * @param template The template of this item
	 */
	public void setTemplate( String template )
	{
		properties.setProperty( TEMPLATE, template );
	}

	/**
	 * @return the template id of this item
	 */
	public String getTemplate()
	{
		return properties.getProperty( TEMPLATE );
	}
	
	/**
	 * Sets the mimetype of this item
	 * 
	 * @param mimetype The mimetype of this item
	 */
	public void setMimeType( String mimetype )
	{
		properties.setProperty( MIMETYPE, mimetype );
	}

	/**
	 * @return the mimetype of this item
	 */
	public String getMimeType()
	{
		return properties.getProperty( MIMETYPE );
	}

	/**
	 * Sets the version series id of this item
	 * 
	 * @param vsId The version series id of this item
	 */
	public void setVersionSerieId( String vsId )
	{
		properties.setProperty( VSID, vsId );
	}

	/**
	 * @return the version series id of this item
	 */
	public String getVersionSerieId()
	{
		return properties.getProperty( VSID );
	}

	/**
	 * @return true if the current item has content, false otherwise
	 */
	public boolean getHasContentFlag()
	{
		return getBooleanPropertyValue( HAS_CONTENT_FLAG );
	}

	/**
	 * Set if this item has content
	 * 
	 * @param hasContentFlag True if this item has content, false otherwise
	 */
	public void setHasContentFlag( boolean hasContentFlag )
	{
		properties.setProperty( HAS_CONTENT_FLAG, Boolean.toString( hasContentFlag ) );
	}
	
	/**
	 * @return the syncId
	 */
	public long getSyncId()
	{
		// Read through getLongPropertyValue; setSyncId writes the full long as a string.
		return getLongPropertyValue( SYNC_ID );
	}

	/**
	 * @param syncId the syncId to set
	 */
	public void setSyncId( long syncId )
	{
		setProperty( SYNC_ID, new Long(syncId).toString() );
	}

	/**
	 * @return the syncDevices
	 */
	public String getSyncDevices()
	{
		return properties.getProperty( SYNC_DEVICES );
	}

	/**
	 * @param syncDevices the syncDevices to set
	 */
	public void setSyncDevices( String syncDevices )
	{
		properties.setProperty( SYNC_DEVICES, syncDevices );
	}

	/**
	 * @return the syncRepositoryId
	 */
	public long getSyncRepositoryId()
	{
		return getIntPropertyValue( SYNC_REPOSITORY_ID );
	}

	/**
	 * @param syncRepositoryId the id of the repository configuration that defined this syncItem 
	 */
	public void setSyncRepositoryId( long syncRepositoryId )
	{
		setProperty( SYNC_REPOSITORY_ID,  new Long(syncRepositoryId).toString() );
	}
	/**
	 * Set if this item is hidden
	 * 
	 * @param hidden True if this item is hidden, false otherwise
	 */
	public void setHidden( boolean hidden )
	{
		properties.setProperty( HIDDEN, Boolean.toString( hidden ) );
	}

	/**
	 * @return true if the current item is hidden, false otherwise
	 */
	public boolean isHidden()
	{
		return getBooleanPropertyValue( HIDDEN );
	}

	/**
	 * Sets the subType of this item
	 * 
	 * @param subType The subType of this item
	 */
	public void setSubType( String subType )
	{
		properties.setProperty( SUBTYPE, subType );
	}

	/**
	 * @return the subType of this item
	 */
	public String getSubType()
	{
		return properties.getProperty( SUBTYPE );
	}
	
	/**
	 * @see com.ibm.ecm.configuration.ConfigurationObject#toJSON()
	 */
	@Override
	public JSONObject toJSON()
	{
		// The JSON keys are what clients read: the alias goes out as "name", the two sync ids as
		// numbers and "hidden" as a boolean; the others are the stored strings.
		JSONObject json = new JSONObject();
		
		// object ID
		json.put("id", getObjectId());
		
		// name of item
		json.put("name", getAlias());
		
		// item's ECM id
		json.put("itemId", getItemId());
		
		// item's MimeType
		json.put("mimetype",getMimeType());
		
		// item's repository id
		json.put("repositoryId", getRepositoryId());
		
		// item's template
		json.put("template", getTemplate());

		// type of this item
		json.put("type", getType());
		
		json.put("vsId", getVersionSerieId());

		json.put("syncId", getSyncId());
		json.put("syncRepositoryId", getSyncRepositoryId());
		
		// item's repository label
		json.put("repositoryLabel", getRepositoryLabel());
		
		// hidden setting
		json.put("hidden", isHidden());
		
		// subType
		json.put("subType", getSubType());
		
		// unparseable sync devices are left out
		try {
			json.put("syncDevices", JSONArray.parse(getSyncDevices()));
		} catch( Exception e) {			
		}
		
		return json;
	}
}
