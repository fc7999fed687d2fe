package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;

/**
 * Configuration backed by the configuration service
 */
class ConfigSvcConfiguration extends AbstractConfiguration implements Configuration
{
    private final static String URL_KEY_NAME = "ConfigServiceURL"; 

    private String m_tenantId = null;
    
	public ConfigSvcConfiguration(String tenantId)
	{
		// store the tenantId that is used to point to the tenant's values in the config service
		m_tenantId = tenantId;
	}

	/**
	 * Gets the service URL from the system property or environment variable.  The value
	 * in the system property will override the value in the environment variable.
	 * @return the service URL.
	 */
	public static String getServiceUrl()
	{
		// check system property..
		String configServiceUrlValue = System.getProperty( URL_KEY_NAME );
		
		// check env variable..
		if ( configServiceUrlValue == null )
			configServiceUrlValue = System.getenv( URL_KEY_NAME );
		// A system property that is set, even to blank, wins over the environment variable,
		// because only null falls through.
		if ( configServiceUrlValue != null )
			configServiceUrlValue = configServiceUrlValue.trim();

		return configServiceUrlValue;
	}
	
	public String getServiceUrlWithTenantId()
	{
		String configServiceUrlValue = getServiceUrl();
		// When no service URL is set, this returns null.
		if ( configServiceUrlValue != null )
		{
			// depending on environment value provided, insert the tenant-id
			if ( configServiceUrlValue.endsWith("/") )
			{
				configServiceUrlValue = configServiceUrlValue + m_tenantId + "/";
			}
			else
			{
				configServiceUrlValue = configServiceUrlValue + "/" + m_tenantId + "/";
			}
		}

		return configServiceUrlValue;
	}
	
	public String getTenantId()
	{
		return m_tenantId;
	}

	@Override
	public boolean containsKey(String theKey) 
	{
		// Each check makes a full GET request to the service.
		return ( getProperty( theKey ) != null );
	}

	@Override
	public Iterator getKeys() 
	{
		return null;
	}

	@Override
	public Object getProperty(String theKey) 
	{
		return getConfigFromService( theKey );
	}
	
	@Override
	public Properties getProperties( String theKey )
	{
		// Callers always get a Properties object, which is empty when the base class returns null.
		Properties theProperties = super.getProperties( theKey );
		if ( theProperties == null )
			theProperties = new Properties();
		
		return theProperties;
	}


	@Override
	public void clearProperty( String theKey )
	{
		// A setting that is already missing, answered with 404, is only logged, not treated as an
		// error.
		removeConfigFromService( theKey );
	}
	
	@Override
	public boolean isEmpty()
	{
		return false;
	}
	
	@Override
	public void setProperty(String key, Object value)
	{
		// The value goes straight to addPropertyDirect, so setting a value is a single PUT with no
		// separate clear call to the service.
		addPropertyDirect( key, value );
	}
	
	@Override
	protected void addPropertyDirect(String key, Object value) 
	{
		saveConfigToService( key, value );
	}

	/**
	 * Gets a configuration setting from the configuration service
	 * @param theKey The key used to find the setting
	 */
	private Object getConfigFromService( String theKey )
	{
		String methodName = "getConfigFromService";
		
		Object theResult = null;
		List<String> theResults = new ArrayList<String>();

		try
		{
			String urlString = getServiceUrlWithTenantId() + convertToSafeUrlValue(theKey);
			
			URL url = new URL( urlString );			
			AdminLogger.logDebug( this, methodName, methodName + "() URL: " + url.toString() );
			
			// HttpURLConnection keeps the response once it has been read, so the repeated
			// getResponseCode calls below do not send the request again.
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			try
			{
			// check response code: a 404 error indicates a missing setting but this is not fatal
			if ( conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND )
			{
				AdminLogger.logDebug( this, methodName, "Configuration setting \"" + theKey + "\" was not found."  );
			}
			else if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
			{
				String responseMessage = conn.getResponseMessage();
				if ( responseMessage == null )
					responseMessage = "Unknown error";
				throw new IOException( responseMessage + " (" + conn.getResponseCode() + ") for URL: " + urlString );
			}
			else
			{
				BufferedReader rd = new BufferedReader( new InputStreamReader( conn.getInputStream(), "UTF-8" ) );
				StringBuilder sb = new StringBuilder();
				try
				{
				String line;
				while ( ( line = rd.readLine() ) != null )
				{
					sb.append(line);
				}
				}
				finally
				{
				rd.close();
				}
				// convert result to a list of key=value entries
				theResults = jsonToArrayList( sb.toString() );
			}
			}
			finally
			{
			conn.disconnect();
			}
		}
		catch( MalformedURLException mEx )
		{
			// Errors are logged, reported to the error listeners, and then rethrown unchecked,
			// because getProperty cannot declare IOException.
			AdminLogger.logError( this, methodName, mEx );
			fireError( EVENT_READ_PROPERTY, theKey, null, mEx );
			throw new RuntimeException( mEx );
		}
		catch( IOException ioEx )
		{
			AdminLogger.logError( this, methodName, ioEx );
			fireError( EVENT_READ_PROPERTY, theKey, null, ioEx );
			throw new RuntimeException( ioEx );
		}
		
		// return the string value from the service: if only one value was saved, then return as a String; 
		// otherwise, return as a List<String>
		if ( !theResults.isEmpty() )
			theResult = ( theResults.size() > 1 ) ? theResults :  theResults.get(0);

		return theResult;
	}
	
	/**
	 * Saves a configuration setting to the configuration service
	 * @param theKey The configuration setting key
	 * @param theValue The configuration setting value
	 */
	private void saveConfigToService( String theKey, Object theValue )
	{
		String methodName = "saveConfigFromService";
		
		try
		{
			String urlString = getServiceUrlWithTenantId() + convertToSafeUrlValue(theKey);
			
			URL url = new URL( urlString );			
			AdminLogger.logDebug( this, methodName, methodName + "() URL: " + url.toString() );

			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod( "PUT" );
			conn.setDoOutput( true );
			conn.setDoInput( true );
			conn.setUseCaches( false );
			conn.setAllowUserInteraction( false );
			conn.setRequestProperty( "Content-Type", "application/json" );

			// write value to the request's output stream
			OutputStream out = conn.getOutputStream();
			// The body is encoded as UTF-8 to match the JSON content type.
			Writer writer = new OutputStreamWriter( out, "UTF-8" );
			
			// if the setting is a List, convert its entries to a JSON object; otherwise parse it as a semicolon-separated string
			if ( theValue instanceof List )
				writer.write( arrayListToJsonString( (List<String>)theValue ) );
			else
				writer.write( stringToJsonString( (String)theValue ) );
			
			// Closing the writer flushes the JSON body before getResponseCode completes the
			// request.
			writer.close();
			out.close();

			// get the response
			if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT )
			{
				// Both 200 and 204 count as success. A 204 simply yields an empty response body
				// below.
				String responseMessage = conn.getResponseMessage();
				if ( responseMessage == null )
					responseMessage = "Unknown error";
				throw new IOException( responseMessage + " (" + conn.getResponseCode() + ") for URL: " + urlString );
			}
			
			BufferedReader rd = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
			StringBuilder sb = new StringBuilder();
			String line;
			while ( ( line = rd.readLine() ) != null )
			{
				sb.append(line);
			}
			rd.close();

			conn.disconnect();
			AdminLogger.logDebug( this, methodName, "save response:  " + sb.toString() );
		}
		catch( IOException ioEx )
		{
			AdminLogger.logError( this, methodName, ioEx );
			fireError( EVENT_SET_PROPERTY, theKey, theValue, ioEx );
			throw new RuntimeException( ioEx );
		}
		
	}

	/**
	 * Removes a configuration setting from the configuration service
	 * @param theKey The configuration setting key
	 */
	private void removeConfigFromService( String theKey )
	{
		String methodName = "removeConfigFromService";
		
		try
		{
			String urlString = getServiceUrlWithTenantId() + convertToSafeUrlValue(theKey);
			
			URL url = new URL( urlString );			
			AdminLogger.logDebug( this, methodName, methodName + "() URL: " + url.toString() );

			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod( "DELETE" );

			// get the response
			if ( conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND )
			{
				AdminLogger.logDebug( this, methodName, "Configuration setting \"" + theKey + "\" was not found."  );
			}
			else if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
			{
				String responseMessage = conn.getResponseMessage();
				if ( responseMessage == null )
					responseMessage = "Unknown error";
				throw new IOException( responseMessage + " (" + conn.getResponseCode() + ") for URL: " + urlString );
			}
			else
			{
				BufferedReader rd = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
				StringBuilder sb = new StringBuilder();
				String line;
				while ( ( line = rd.readLine() ) != null )
				{
					sb.append(line);
				}
				rd.close();

				AdminLogger.logDebug( this, methodName, "delete response:  " + sb.toString() );
			}
			conn.disconnect();
		}
		catch( IOException ioEx )
		{
			AdminLogger.logError( this, methodName, ioEx );
			fireError( EVENT_CLEAR_PROPERTY, theKey, null, ioEx );
			throw new RuntimeException( ioEx );
		}
		
	}

	/**
	 * Replaces each run of dashes (-), at signs (@) and forward slashes (/)
	 * in the specified configuration setting key with an underscore.
	 * @param theString The key value to convert
	 * @return The converted key value
	 */
	private String convertToSafeUrlValue( String theString )
	{
		if ( theString != null )
			theString = theString.replaceAll( "[-@/]+", "_" );
				
		return theString;
	}
	
	/**
	 * Converts a list of key=value entries to a JSON string
	 * @param valueList The list of configuration settings
	 * @return Returns the configuration settings as a JSON object string
	 */
	private String arrayListToJsonString( List<String> valueList )
	{
		JSONObject jsonObject = new JSONObject();
		
        for ( int i=0; i<valueList.size(); i++) 
        {
       		String theValue = valueList.get(i);

       		// in the arrayList, the keys and values are stored in the form key=value
       		// however, it is possible to save a null value; thus, the "=" cannot be found
       		int nIndex = theValue.indexOf( "=" );
       		// Same rule as in stringToJsonString. An entry with no '=' is sent as a key with a
       		// null value, and "u=x=y" splits into "u" and "x=y".
       		if ( nIndex == -1 )
       				jsonObject.put( theValue, null );
       		else
         		{
	             String key = theValue.substring( 0, nIndex );
	             String value = theValue.substring( nIndex + 1 );
	             
	             jsonObject.put( key, value );
       		}
        }
		
		return jsonObject.toString();
	}
	
	/**
	 * Converts the configuration setting's JSONObject to an ArrayList
	 * @param jsonString The JSON configuration settings string
	 * @return Returns the configuration settings as an ArrayList
	 */
	@SuppressWarnings("unchecked")
	private List<String> jsonToArrayList( String jsonString ) throws IOException
	{
		List<String> arrayList = new ArrayList<String>();
		
		JSONObject jsonObject = (JSONObject)JSONObject.parse( jsonString );
		
		// check for configData or config
		Object configValue = jsonObject.get("configData");
		if ( configValue == null )
			configValue = jsonObject.get("config");
		// The service may return the settings object as a JSON string rather than a nested object,
		// so it is parsed a second time. {"configData":"{\"a\":\"1\"}"} yields ["a=1"].
		if ( configValue instanceof String )
			configValue = JSONObject.parse((String)configValue);
		
		JSONObject jsonConfig = (JSONObject)configValue;

		Iterator<?> keys = jsonConfig.keySet().iterator();

		while ( keys.hasNext() )
		{
			String key = (String)keys.next();
			// skip null or empty keys
			if( key == null || key.isEmpty() ){
				continue;
			}
			Object value = jsonConfig.get(key);
			// A null value read back becomes "key=", which is the form arrayListToJsonString later
			// splits into an empty string.
			if ( value != null )
				arrayList.add( key + "=" + value.toString() );
			else
				arrayList.add( key + "=" );
		}
		
		return arrayList;
	}
	
	/**
	 * Converts a configuration setting string to a JSON object
	 * @param valueString The list of configuration settings
	 * @return Returns the configuration settings as a JSON object string
	 */
	private String stringToJsonString(  String valueString )
	{
		JSONObject jsonObject = new JSONObject();
		// Each ';'-separated entry becomes one JSON member, and empty entries are dropped, so
		// "a=1;;b" gives {"a":"1","b":null}.
		String[] valueList = valueString.split(";");
		
        for ( int i=0; i<valueList.length; i++ ) 
        {
       			String tmpKey = valueList[i];
       			if ( tmpKey != null && !tmpKey.isEmpty() )
       			{
	        		// the keys and values are stored in the form key=value
	        		// however, it is possible to save a null value; thus, the "=" cannot be found
	        		int nIndex = tmpKey.indexOf( "=" );
	        		// An entry with no '=' is sent with a null value. Only the first '=' splits,
	        		// so "u=x=y" gives key "u" with value "x=y".
	        		if ( nIndex == -1 )
	        			jsonObject.put( tmpKey, null );
	        		else
	        		{
		             String key = tmpKey.substring( 0, nIndex );
		             String value = tmpKey.substring( nIndex + 1 );
		             
		             jsonObject.put( key, value );
	        		}
       			}
        }
		
		return jsonObject.toString();
	}
}
