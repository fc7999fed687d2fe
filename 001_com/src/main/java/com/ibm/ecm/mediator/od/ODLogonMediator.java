package com.ibm.ecm.mediator.od;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.ecm.util.od.ODRepositoryProfile;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.MessageResources;

public class ODLogonMediator extends LogonMediator {
	private static final long serialVersionUID = -4728887607403624104L;

	
	public ODServer server = null;
	
	final static public String IS_OD85 = "isOD85";
	
	private boolean changePassword = false;
	
	public boolean supportsAddDocument = false;
	/**
	 * Public constructor.
	 * 
	 * @param req the request
	 * @param resources the message replacement values
	 * @param locale the current locale
	 */
	
	public ODLogonMediator(HttpServletRequest req,
		MessageResources resources, Locale locale)
	{
		super(req, resources, locale);
	}
	
	/**
	 * Converts this logon mediator to a JSON object. The resulting
	 * object would then be used by the client. 
	 * @return a JSON object with information about the logon
	 */
	@Override
	public JSONObject toJSONObject() {
		String method = "toJSONObject";

		//need to append user Id to the instance of the returned JSONObject
		
		JSONObject object = null;
		
		// Server details are added only with a non-empty connection list, a current repository and
		// no password change in progress. Otherwise only the base logon JSON is returned.
		if (null != getODConnectionList() && getODConnectionList().size()>0 && getCurrentRepositoryId()!=null && !isChangePassword()) {	
			object = super.toJSONObject();
			Object oConnection = odConnectionList.get(getCurrentRepositoryId());
			if(oConnection != null)
			{
				addServerToJSON(object, (Connection)oConnection, getCurrentRepositoryId());
			}
		}
		else {
			object = super.toJSONObject();
			Logger.logDebug(this, method, request, "Skipping the the call to add user. isChangePassword=" + isChangePassword());
		}
		

		Logger.logDebug(this, "toJSONObject", request, new StringBuffer("Returning JSON: ").append(object.toString()).toString());
		
		return object;
	}
	
	/**
	 * Adds information about the connected server to a JSON object. The resulting
	 * object would then be used by the client. 
	 */
	public void addServerToJSON(JSONObject object, Connection conn, String repositoryId) {

		object.put("repositoryId", repositoryId);
		object.put("id", repositoryId);
		
		// Set IS_OD85
		object.put(IS_OD85, ODUtil.isODWEK85orLower());
		
		// Set AFP2PDF state				
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfigUsingIdOrServerName(request, repositoryId);
		
		// A missing or empty AFP2PDF config file disables conversion, and "useSSO" is sent only
		// when conversion is enabled.
		if (repositoryConfig == null || repositoryConfig.getAfp2PdfConfigFile() == null || repositoryConfig.getAfp2PdfConfigFile().length() <= 0) {
			object.put("afp2pdfEnabled", false);
		} else {
			object.put("afp2pdfEnabled", true);
			object.put("useSSO", repositoryConfig.getUseSSO());
		}
		
		if (conn != null) {
			ODConnection odConn = (ODConnection)conn;
			ODServer server = odConn.getODServer();
			
			String odServerVersion = null;
			String odWekVersion = null;
			
			try {
				odWekVersion = server.getVersion();
				if (Util.isVersionOrLater(odWekVersion, "9.5.0.4", ".")){
					odServerVersion = server.getServerVersion();
				} else {
					odServerVersion = null;
				}
			} catch (Throwable actionResponse) {
				//If the odServerVersion could not be retrieved, 
				//the flag supportsAddDocument will be disabled.
				odServerVersion = null;
			}
			
			if (odServerVersion == null) {
				this.supportsAddDocument = false;
			} else {
				this.supportsAddDocument = Util.isVersionOrLater(odServerVersion, "9.5.0.0", ".") && Util.isVersionOrLater(odWekVersion, "9.5.0.4", ".");
			}
			
			
			object.put("supportsAddDocument", this.supportsAddDocument);
						

			object.put("userID", conn.getUserId());			
			object.put("userLoginName", conn.getUserLoginName());	
			
			// set repository permissions
			
			odConn.addPermissionsToJSON(object, request, repositoryId);
			
			// add connected status to JSON
			object.put("connected", conn.isConnected());
			// api versions
			object.put(IS_OD85, ODUtil.isODWEK85orLower());
		}
		else
		{
			// Without a connection, the repository, AFP2PDF and version fields are still sent,
			// with connected set to false.
			object.put("connected", false);
		}
	}
	
	
	/**
	 * Maps every public no-argument getter of ODRepositoryProfile that returns primitive boolean
	 * to a key without "get", e.g. getSomeFlag becomes "someFlag". Methods returning Boolean do
	 * not match.
	 */
	public Hashtable getJSONRepoProfile()
	{
		String method = "getJSONRepoProfile";
		Logger.logEntry(this, method, request);
		Hashtable jsonHashTable = new Hashtable();
		//Retrieve OD Repository Profile
		
		StringBuffer buff = new StringBuffer();
		ODRepositoryProfile profile = new ODRepositoryProfile();
		try {
			Class _profileClass = profile.getClass();
			Method[] _profileMethods = _profileClass.getMethods();
			int j = 0;
			for (int i=0; i<_profileMethods.length; i++) {
				String methodString = _profileMethods[i].getName();
				String returnString = _profileMethods[i].getReturnType().getName();
				Class [] paramTypes = _profileMethods[i].getParameterTypes();
				
				if (paramTypes.length != 0)
					continue;

				// We want the boolean get methods only
				if (!returnString.equalsIgnoreCase("boolean") || !methodString.startsWith("get"))
					continue;  


				Logger.logDebug(this, method, request, "Passed filter: " + methodString);
				
				Method _profileMethod =_profileClass.getMethod(methodString, null);
					
				Boolean result = (Boolean)_profileMethod.invoke(profile, null);
				
				jsonHashTable.put(StringUtils.uncapitalise(methodString.substring(3)), result);
				j++;
			}
		}
		catch (Exception e) {
			// An exception stops the scan, and entries found so far are still returned.
			Logger.logError(this, method, request, e);
		}
		Logger.logExit(this, method, request);
		return jsonHashTable;
		
	}
	
	
	@Override
	public void fromJSONObject (JSONObject object) {
		super.fromJSONObject(object);
	}

	
	public void setChangePassword(boolean changePassword) {
		this.changePassword = changePassword;
	}
	
	public boolean isChangePassword() {
		return changePassword;
	}
	
}
