/*
 * Exposes a remote HTTP configuration service as an Apache Commons Configuration scoped to one
 * tenant. Each read, write or removal builds a URL from the service base URL, the tenant id and a
 * sanitized key, then issues a GET, PUT or DELETE. Values travel as JSON objects. On read they
 * come back as "key=value" strings, returned as one string or a list. On write, a list of such
 * strings or a ';'-separated string is turned back into a JSON object. I/O failures are logged,
 * reported as configuration error events and rethrown unchecked.
 */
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

class ConfigSvcConfiguration extends AbstractConfiguration implements Configuration
{
	/**
	 * The name is looked up first as a JVM system property, then as an environment variable.
	 */
	private final static String URL_KEY_NAME = "ConfigServiceURL";
	private String m_tenantId = null;

	public ConfigSvcConfiguration(String tenantId)
	{
		super();

		m_tenantId = tenantId;
	}

	/**
	 * Returns the trimmed base URL, or null when neither source defines it; the system property
	 * wins over the environment variable.
	 */
	public static String getServiceUrl() {
		String configServiceUrlValue = System.getProperty(URL_KEY_NAME);
		if (configServiceUrlValue == null)
			configServiceUrlValue = System.getenv(URL_KEY_NAME);
		if (configServiceUrlValue != null)
			configServiceUrlValue = configServiceUrlValue.trim();
		return configServiceUrlValue;
	}

	public String getServiceUrlWithTenantId() {
		String configServiceUrlValue = getServiceUrl();

		if (configServiceUrlValue != null) {
			if (configServiceUrlValue.endsWith("/")) {
				configServiceUrlValue = configServiceUrlValue + m_tenantId + "/";
			} else {
				configServiceUrlValue = configServiceUrlValue + "/" + m_tenantId + "/";
			}
		}
		return configServiceUrlValue;
	}

	public String getTenantId() {
		return m_tenantId;
	}

	@Override
	public boolean containsKey(String theKey)
	{
		// A key counts as present only when the GET returns a value; a 404 yields null and so
		// false.
		return getProperty(theKey) != null;
	}

	public Iterator getKeys()
	{
		// not implemented
		return null;
	}

	public Object getProperty(String theKey)
	{
		// Every read goes to the service; nothing is cached in this class.
		return getConfigFromService(theKey);
	}

	@Override
	public Properties getProperties(String theKey)
	{
		// Never returns null, so callers can use the result without a check.
		Properties theProperties = super.getProperties(theKey);
		if (theProperties == null)
			theProperties = new Properties();
		return theProperties;
	}

	@Override
	public void clearProperty(String theKey)
	{
		removeConfigFromService(theKey);
	}

	public boolean isEmpty()
	{
		// Always reports non-empty, since the remote store is not inspected here.
		return false;
	}

	@Override
	public void setProperty(String key, Object value)
	{
		// Goes straight to addPropertyDirect, so each set issues exactly one PUT carrying the
		// whole value.
		this.addPropertyDirect(key, value);
	}

	protected void addPropertyDirect(String key, Object value)
	{
		saveConfigToService(key, value);
	}

	@SuppressWarnings("unchecked")
	private Object getConfigFromService(String theKey)
	{
		String methodName = "getConfigFromService";
		Object theResult = null;
		List<String> theResults = new ArrayList<String>();

		try {
			String urlString = getServiceUrlWithTenantId() + convertToSafeUrlValue(theKey);

			URL url = new URL(urlString);
			AdminLogger.logDebug(this, methodName, methodName + "() URL: " + url.toString());

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try {

			// A 404 leaves theResults empty, so the method returns null rather than failing.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				// not found - just return null
				AdminLogger.logDebug(this, methodName, "Configuration setting \"" + theKey + "\" was not found.");
			} else if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				String responseMessage = conn.getResponseMessage();
				if (responseMessage == null)
					responseMessage = "Unknown error"; 
				// Any status other than 200 and 404 becomes an IOException, handled below in the
				// same way as a connection failure.
				throw new IOException(responseMessage + " (" + conn.getResponseCode() + ") for URL: " + urlString);
			} else {
				// Get response data
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				try {
				String line;
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				} finally {
				rd.close();
				}
				theResults = jsonToArrayList(sb.toString());
			}
			} finally {
			// Disconnecting in finally releases the connection on every path, including the thrown
			// status error.
			conn.disconnect();
			}
		} catch (MalformedURLException mEx) {
			AdminLogger.logError(this, methodName, mEx);

			fireError(EVENT_READ_PROPERTY, theKey, null, mEx);
			// Error listeners are notified first, then the failure is wrapped unchecked because
			// the Configuration getters declare no checked exceptions.
			throw new RuntimeException(mEx);
		}
		catch (IOException ioEx) {
			AdminLogger.logError(this, methodName, ioEx);

			fireError(EVENT_READ_PROPERTY, theKey, null, ioEx);
			throw new RuntimeException(ioEx);
		}

		// One entry is returned as a plain String and several as the List itself. For example,
		// ["a=1"] gives "a=1", while ["a=1","b=2"] gives the list.
		if(theResults.isEmpty())
		{
			theResult = null;
		}
		else
		{
			if(theResults.size()>1)
				theResult = theResults; // results are a List
			else
				theResult = theResults.get(0); // result is a single value
		}

		return theResult;
	}

	private void saveConfigToService(String theKey, Object theValue)
	{
		String methodName = "saveConfigFromService";

		//  make PUT request to save the key/value setting
		try {
			String urlString = getServiceUrlWithTenantId() + convertToSafeUrlValue(theKey);

			// Send PUT request
			URL url = new URL(urlString);
			AdminLogger.logDebug(this, methodName, methodName + "() URL: " + url.toString());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setRequestProperty("Content-Type", "application/json");

			OutputStream out = conn.getOutputStream();
			Writer writer = new OutputStreamWriter(out, "UTF-8");
			
			// A List must hold "key=value" strings. Any other value is cast to String and parsed
			// as ';'-separated pairs.
			if (theValue instanceof List<?>)
				writer.write(arrayListToJsonString((List<String>)theValue));
			else
				writer.write(stringToJsonString((String)theValue));

			writer.close();
			out.close();
			
			// Both 200 and 204 count as success for a PUT.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
				String responseMessage = conn.getResponseMessage();
				if (responseMessage == null)
					responseMessage = "Unknown error"; 
				conn.disconnect();
				throw new IOException(responseMessage + " (" + conn.getResponseCode() + ") for URL: " + urlString);
			} else {
				// Get response data
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				rd.close();
				conn.disconnect();
				AdminLogger.logDebug(this, methodName, "save response:  " + sb.toString());
			}
		} catch (IOException ioEx) {
			AdminLogger.logError(this, methodName, ioEx);

			fireError(EVENT_SET_PROPERTY, theKey, theValue, ioEx);
			throw new RuntimeException(ioEx);
		}
	}

	private void removeConfigFromService(String theKey)
	{
		String methodName = "removeConfigFromService";

		//  make DELETE request to delete the key/value setting
		try {
			String urlString = getServiceUrlWithTenantId() + convertToSafeUrlValue(theKey);

			// Send DELETE request
			URL url = new URL(urlString);
			AdminLogger.logDebug(this, methodName, methodName + "() URL: " + url.toString());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("DELETE");

			// Deleting a key the service does not have is logged and otherwise treated as done.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				// not found - just return
				AdminLogger.logDebug(this, methodName, "Configuration setting \"" + theKey + "\" was not found.");
			} else if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				String responseMessage = conn.getResponseMessage();
				if (responseMessage == null)
					responseMessage = "Unknown error"; 
				conn.disconnect();
				throw new IOException(responseMessage + " (" + conn.getResponseCode() + ") for URL: " + urlString);
			} else {
				// Get response data
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				rd.close();
				AdminLogger.logDebug(this, methodName, "delete response:  " + sb.toString());
			}
			conn.disconnect();
		} catch (IOException ioEx) {
			AdminLogger.logError(this, methodName, ioEx);

			fireError(EVENT_CLEAR_PROPERTY, theKey, null, ioEx);
			throw new RuntimeException(ioEx);
		}		
	}

	private String convertToSafeUrlValue(String theString)
	{
		if (theString != null)
			theString = theString.replaceAll("[-@/]+", "_");
		return theString;
	}

	private String arrayListToJsonString(List<String> valueList)
	{
		JSONObject jsonObject = new JSONObject();
		
		for (int i=0; i<valueList.size(); i++) {
			String theValue = valueList.get(i);
			// Splits at the first '=' only, so "k=x=y" maps key "k" to "x=y". An entry with no '='
			// maps to JSON null.
			int nIndex = theValue.indexOf("=");
			if(nIndex == -1)
			{
				jsonObject.put(theValue, null);
				continue;
			}
			String key = theValue.substring(0, nIndex);
			String value = theValue.substring(nIndex+1);
			jsonObject.put(key, value);
		}
		
		return jsonObject.toString();
	}

	private List<String> jsonToArrayList(String jsonString) throws IOException
	{
		List<String> arrayList = new ArrayList<String>();
		
		// The settings sit in a "configData" member, or in "config" as a fallback. That member may
		// be a nested object or a string holding JSON, which is parsed a second time.
		JSONObject jsonObject = JSONObject.parse(jsonString);

		// get the object called configData.  This is where the config information is kept.
		Object configValue = jsonObject.get("configData");
		if (configValue == null)
			configValue = jsonObject.get("config");
		if(configValue instanceof String)
			configValue = JSONObject.parse((String)configValue);
		JSONObject jsonConfig = (JSONObject)configValue;

		// Get an Iterator for the keys, and loop through to build the property string
		Iterator<?> keys =  jsonConfig.keySet().iterator();
		while( keys.hasNext() ){
			String key = (String)keys.next();
			// Empty keys are skipped. A null value still yields "key=" so the key is kept in the
			// result.
			if(key==null || key.isEmpty())
				continue;
			Object value = jsonConfig.get(key);
			if(value==null)
				arrayList.add(key + "=");
			else
				arrayList.add(key + "=" + value.toString());
		}
		
		return arrayList;
	}
	
	private String stringToJsonString(String valueString)
	{
		JSONObject jsonObject = new JSONObject();
		// Example: "a=1;b;;c=x=y" gives {"a":"1","b":null,"c":"x=y"}. Empty segments are skipped,
		// a segment without '=' maps to null, and only the first '=' splits a pair.
		String[] valueList = valueString.split(";");
		
		for (int i=0; i<valueList.length; i++) {
			String tmpKey = valueList[i];
			if (tmpKey==null || tmpKey.isEmpty())
				continue;
			
			int nIndex = tmpKey.indexOf("=");
			if (nIndex == -1) {
				jsonObject.put(tmpKey, null);
			} else {
				String key = tmpKey.substring(0, nIndex);
				String value = tmpKey.substring(nIndex+1);
				jsonObject.put(key, value);
			}
		}
		
		return jsonObject.toString();
	}
}
