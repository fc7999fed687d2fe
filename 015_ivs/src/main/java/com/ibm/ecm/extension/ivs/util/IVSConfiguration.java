/*
 * Builds one configuration from two JSON strings. The plug-in string is an array of name/value
 * pairs, kept as a map from channel id to encrypted channel secret. The IVS string is an object
 * whose "global" member supplies the channel id, the EVS URL and the channel secret. Input that is
 * null, empty or fails to parse leaves the matching fields at their defaults, and the validation
 * methods then report the configuration as incomplete. A static helper checks the current user's
 * content access to a video's source document.
 */
package com.ibm.ecm.extension.ivs.util;

import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.apiimpl.core.DocumentImpl;
import com.ibm.ecm.extension.ivs.models.VideoInfo;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Optional;

public class IVSConfiguration {

	public static final String OBJECT_NAME = "IVSConfiguration";
	public static final String CONFIG_DATA_NAME = "IVSConfigurationData";

	
	private String channelId = null;
	private String evsUrl = null;
	private String channelSecret = null;
	/**
	 * Later pairs with the same name replace earlier ones, because HashMap.put overwrites the
	 * existing value.
	 */
	private HashMap<String,String> channelData = new HashMap<String,String>();
	

	public IVSConfiguration(String pluginConfiguration, String ivsConfiguration) {

		loadPluginConfig(pluginConfiguration);
		loadIVSConfig(ivsConfiguration);		
	}

	/**
	 * Only the IVS configuration object, without the plug-in's channel data.
	 */
	public IVSConfiguration(String ivsConfiguration) {
		this(null, ivsConfiguration);
	}
		
	/**
	 * A null or empty string and a parse failure both give Optional.empty(), so callers cannot
	 * tell these cases apart.
	 */
	public static Optional<JSONObject> loadConfig(String configuration) {

		if ( (configuration != null) && !configuration.isEmpty() ) {
			try {
				JSONObject json = JSONObject.parse( configuration );
				return Optional.of( json );
			} catch (Exception e) {
				// ignore for now, report error later
			}
		}
		return Optional.empty();
	}
	
	public static Optional<JSONArray> loadArrayConfig(String configuration) {

		if ( (configuration != null) && !configuration.isEmpty() ) {
			try {
				JSONArray json = JSONArray.parse( configuration );
				return Optional.of( json );
			} catch (Exception e) {
				// ignore for now, report error later
			}
		}
		return Optional.empty();
	}

	private void loadIVSConfig(String configuration) {

		loadConfig( configuration ).ifPresent( (json) -> {
			// Without a "global" member, all three fields stay null, and validate() and
			// validateException() then fail.
			if ( json.get("global") != null ) {

				JSONObject global = (JSONObject)json.get("global");
				channelId = (String)global.get("channelId");
				evsUrl = (String)global.get("evsUrl");
				channelSecret = (String)global.get("channelSecret");
			}
		});
	}
	
	private void loadPluginConfig( String configuration ) {
		
		loadArrayConfig(configuration).ifPresent( (array) -> {

			for (Object o : array)
			{				
				// Each array element must be a JSON object. An element of any other type throws a
				// ClassCastException out of the constructor.
				JSONObject obj = (JSONObject)o;
				
				channelData.put( (String)obj.get("name"), (String)obj.get("value") );
			
			}
		});
	}
	
	public String getChannelId() {
		return channelId;
	}
	
	/**
	 * Returns null when there is no pair for the id, which includes every id when the object was
	 * built from the IVS string alone.
	 */
	public String getEncryptedChannelSecret(String channelId) {
		return channelData.get(channelId);
	}
	
	/**
	 * "dummy-secret" when the IVS configuration holds a channel secret, otherwise "": the secret
	 * itself is not handed out, and UpdateIVSConfigurationService keeps the stored secret when it
	 * gets the dummy back.
	 */
	public String getDummyChannelSecret() {
		return (channelSecret != null && !channelSecret.isEmpty()) ? "dummy-secret" : "";
	}
	
	public String getEvsUrl() {
		return evsUrl;
	}
	
	/**
	 * Returns an empty Optional rather than false, so callers test with isPresent(). For example,
	 * a channelId "c1" with no plug-in pair named "c1" gives an empty result.
	 */
	public Optional<Boolean> validate() {

		boolean valid = true;
		
		if ( channelId == null ) {
			valid = false;
		}
		
		if ( getEncryptedChannelSecret(channelId) == null ) {
			valid = false;
		}
		
		if ( evsUrl == null ) {
			valid = false;
		}
		
		return Optional.ofNullable( valid ? true : null );
	}
	
	/**
	 * Checks the caller's channel id against the plug-in pairs. The channelId field is not
	 * consulted here.
	 */
	public Optional<Boolean> validate(String channelId) {

		boolean valid = true;
		
		if ( channelId == null ) {
			valid = false;
		}
		
		if ( getEncryptedChannelSecret(channelId) == null ) {
			valid = false;
		}
		
		if ( evsUrl == null ) {
			valid = false;
		}
		
		return Optional.ofNullable( valid ? true : null );
	}
	
	public void validateException(String channelId) throws Exception {

		String error = null;
		
		if ( (channelId == null) || (getEncryptedChannelSecret(channelId) == null) ) {
			error = "service.getIVSURLService.info.noChannelSecret";
		}
		
		// This check runs after the secret check, so when both fail the thrown message is the
		// no-URL key.
		if ( evsUrl == null ) {
			error = "service.getIVSURLService.info.noIVSUrl";
		}
		
		if ( error != null ) {
			throw new Exception( error );
		}
	}
	
	public static boolean canViewDocument(CmAbstractPersistable doc) {

    	// The property's value is cast to DocumentImpl, so it must hold a repository document.
    	DocumentImpl srcDoc = (DocumentImpl)doc.getProperties().getObjectValue( VideoInfo.SOURCE_DOCUMENT_OBJECT_NAME );
    	
    	// The mask keeps only the 0x80 bit. For example, 0x81 & 0x80 gives 0x80, so access is
    	// granted, while 0x01 gives 0 and access is denied.
    	int access = srcDoc.getAccessAllowed() & 0x00000080; 
    	
        /* This value gets set if the user has View Content permissions
           of this storage file. Otherwise the value's 0. 
        */
    	return ( (access == 0x00000080) );
	}
	
}
