/*
 * Holds the settings captured from a target object store before it is reset, as a map from fixed
 * string keys to values, so that they can be written back afterwards. Code in the same package
 * fills it through put, and readers use the typed getters or hasGroup. Most values are strings.
 * The four X keys hold byte arrays and the secured-protocol key holds a Boolean, so each getter
 * casts to the type its key is stored with. A key that was never put and a key put with null both
 * read back as null.
 */
package com.ibm.casemgmt.intgimpl.reinitos;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of a target object store that a re-initialization must keep: the object store id
 * and the web application settings of its isolated region, and its CM8 and IBM BPM integration
 * data. They are captured before the store is reset and written back afterwards.
 */
public final class ObjectStoreManifest
{
	/**
	 * The key constants double as group names for hasGroup: every CM8 integration key starts with
	 * "CM8" and every BPM key with "BPM", while OSID and the two PE_ keys match neither group.
	 */
	static final String OSID = "OSID";
	static final String PE_LMMWEBSVR = "PE_LMMWebSvr";
	static final String PE_LMMWEBAPP = "PE_LMMWebApp";
	static final String CM8LIBRARYNAME = "CM8LibraryName";
	static final String CM8LIBRARYCONNECTIONNAME = "CM8LibraryConnectionName";
	static final String CM8SCHEMANAME = "CM8SchemaName";
	static final String CM8HOSTNAME = "CM8HostName";
	static final String CM8PORTNUMBER = "CM8PortNumber";
	static final String CM8USERNAME1 = "CM8UserName1";
	static final String CM8USERNAME2 = "CM8UserName2";
	static final String CM8USERPASSWORD1 = "CM8UserPassword1";
	static final String CM8USERPASSWORD2 = "CM8UserPassword2";
	static final String CM8USERPASSWORDDATETIME1 = "CM8UserPasswordDateTime1";
	static final String CM8USERPASSWORDDATETIME2 = "CM8UserPasswordDateTime2";
	static final String CM8USERX1 = "CM8UserX1";
	static final String CM8USERX2 = "CM8UserX2";
	static final String CM8DBCONNTYPE = "CM8DBConnType";
	static final String CM8JDBCDRIVER = "CM8JDBCDriver";
	static final String CM8JDBCURL = "CM8JDBCURL";
	static final String CM8DBUSERNAME1 = "CM8DBUserName1";
	static final String CM8DBUSERNAME2 = "CM8DBUserName2";
	static final String CM8DBUSERPASSWORD1 = "CM8DBUserPassword1";
	static final String CM8DBUSERPASSWORD2 = "CM8DBUserPassword2";
	static final String BPMHOSTNAME = "BPMHostName";
	static final String BPMPORTNUMBER = "BPMPortNumber";
	static final String BPMCALLBACKHOSTNAME = "BPMCallbackHostName";
	static final String BPMCALLBACKPORTNUMBER = "BPMCallbackPortNumber";
	static final String BPMUSERNAME1 = "BPMUserName1";
	static final String BPMUSERNAME2 = "BPMUserName2";
	static final String BPMUSERPASSWORD1 = "BPMUserPassword1";
	static final String BPMUSERPASSWORD2 = "BPMUserPassword2";
	static final String BPMUSERPASSWORDDATETIME1 = "BPMUserPasswordDateTime1";
	static final String BPMUSERPASSWORDDATETIME2 = "BPMUserPasswordDateTime2";
	static final String BPMUSERX1 = "BPMUserX1";
	static final String BPMUSERX2 = "BPMUserX2";
	static final String BPMUSESECUREDPROTOCOL = "BPMUseSecuredProtocol";

	/**
	 * A HashMap accepts null values, so a put with null leaves an entry that getters return as
	 * null and hasGroup skips.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();

	/**
	 * The constructor is package-private, so only code in this package can create an instance and
	 * fill it.
	 */
	ObjectStoreManifest()
	{
	}

	void put(String key, Object value)
	{
		// Replaces any earlier value under the same key. The array or object passed in is stored
		// as given.
		values.put(key, value);
	}

	/**
	 * @return true when any setting of the given group (key prefix, e.g. "CM8" or "BPM") was
	 *         captured
	 */
	boolean hasGroup(String keyPrefix)
	{
		// Scans every entry, because keys are matched by prefix and not by exact lookup.
		for (String key : values.keySet())
		{
			// An entry counts only when its value is non-null. If every CM8 key was put with null,
			// hasGroup("CM8") returns false, and the restore step skips that group.
			if (key.startsWith(keyPrefix) && values.get(key) != null)
				return true;
		}
		return false;
	}

	public String getOSID()
	{
		return (String) values.get(OSID);
	}

	public String getPE_LMMWebSvr()
	{
		return (String) values.get(PE_LMMWEBSVR);
	}

	public String getPE_LMMWebApp()
	{
		return (String) values.get(PE_LMMWEBAPP);
	}

	public String getLibraryName()
	{
		return (String) values.get(CM8LIBRARYNAME);
	}

	public String getLibraryConnectionName()
	{
		return (String) values.get(CM8LIBRARYCONNECTIONNAME);
	}

	public String getSchemaName()
	{
		return (String) values.get(CM8SCHEMANAME);
	}

	public String getHostName()
	{
		return (String) values.get(CM8HOSTNAME);
	}

	/**
	 * The port is kept as a string. The capture step converts the integer port with
	 * Integer.toString, so port 8080 is stored as "8080".
	 */
	public String getPortNumber()
	{
		return (String) values.get(CM8PORTNUMBER);
	}

	public String getUserName1()
	{
		return (String) values.get(CM8USERNAME1);
	}

	public String getUserName2()
	{
		return (String) values.get(CM8USERNAME2);
	}

	public String getUserPassword1()
	{
		return (String) values.get(CM8USERPASSWORD1);
	}

	public String getUserPassword2()
	{
		return (String) values.get(CM8USERPASSWORD2);
	}

	public String getUserPasswordDateTime1()
	{
		return (String) values.get(CM8USERPASSWORDDATETIME1);
	}

	public String getUserPasswordDateTime2()
	{
		return (String) values.get(CM8USERPASSWORDDATETIME2);
	}

	public byte[] getUserX1()
	{
		// The cast fails with ClassCastException if something other than a byte array was put
		// under this key.
		byte[] v = (byte[]) values.get(CM8USERX1);
		// Returns a copy, so a caller that changes the returned array does not change the stored
		// one. Null stays null.
		return v == null ? null : v.clone();
	}

	public byte[] getUserX2()
	{
		byte[] v = (byte[]) values.get(CM8USERX2);
		// Returns a copy in the same way as getUserX1.
		return v == null ? null : v.clone();
	}

	public String getDBConnType()
	{
		return (String) values.get(CM8DBCONNTYPE);
	}

	public String getJDBCDriver()
	{
		return (String) values.get(CM8JDBCDRIVER);
	}

	public String getJDBCURL()
	{
		return (String) values.get(CM8JDBCURL);
	}

	public String getDBUserName1()
	{
		return (String) values.get(CM8DBUSERNAME1);
	}

	public String getDBUserName2()
	{
		return (String) values.get(CM8DBUSERNAME2);
	}

	public String getDBUserPassword1()
	{
		return (String) values.get(CM8DBUSERPASSWORD1);
	}

	public String getDBUserPassword2()
	{
		return (String) values.get(CM8DBUSERPASSWORD2);
	}

	public String getIBMBPMHostName()
	{
		return (String) values.get(BPMHOSTNAME);
	}

	public String getIBMBPMPortNumber()
	{
		return (String) values.get(BPMPORTNUMBER);
	}

	public String getIBMBPMCallbackHostName()
	{
		return (String) values.get(BPMCALLBACKHOSTNAME);
	}

	public String getIBMBPMCallbackPortNumber()
	{
		return (String) values.get(BPMCALLBACKPORTNUMBER);
	}

	public String getIBMBPMUserName1()
	{
		return (String) values.get(BPMUSERNAME1);
	}

	public String getIBMBPMUserName2()
	{
		return (String) values.get(BPMUSERNAME2);
	}

	public String getIBMBPMUserPassword1()
	{
		return (String) values.get(BPMUSERPASSWORD1);
	}

	public String getIBMBPMUserPassword2()
	{
		return (String) values.get(BPMUSERPASSWORD2);
	}

	public String getIBMBPMUserPasswordDateTime1()
	{
		return (String) values.get(BPMUSERPASSWORDDATETIME1);
	}

	public String getIBMBPMUserPasswordDateTime2()
	{
		return (String) values.get(BPMUSERPASSWORDDATETIME2);
	}

	public byte[] getIBMBPMUserX1()
	{
		byte[] v = (byte[]) values.get(BPMUSERX1);
		// Returns a copy in the same way as the CM8 X getters.
		return v == null ? null : v.clone();
	}

	public byte[] getIBMBPMUserX2()
	{
		byte[] v = (byte[]) values.get(BPMUSERX2);
		return v == null ? null : v.clone();
	}

	public Boolean getIBMBPMUseSecuredProtocol()
	{
		// Null when no BPM data was captured. Otherwise it holds the Boolean put by the capture
		// step.
		return (Boolean) values.get(BPMUSESECUREDPROTOCOL);
	}
}
