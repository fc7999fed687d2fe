package com.ibm.casemgmt.onebpm;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Factory;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

import java.security.MessageDigest;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores the OneBPM connection information.
 * 
 */
public final class OneBPMConnectionInfo
{
	
	/**
	 * The host name.
	 */
	private String host = null;

	/**
	 * The host port.
	 */
	private String port = null;

	/**
	 * The user name.
	 */
	private String username = null;

	/**
	 * The password for the user.
	 */
	private String password = null;
	
	/**
	 * Whether the secured protocol (https) is used.
	 */
	private boolean isSecure = false;

	/**
	 * Flag indicating whether the information has been retrieved from the target
	 * object store.
	 */
	private boolean initialized;

	/**
	 * Default constructor.
	 */
	public OneBPMConnectionInfo()
	{
		;	// NOP
	}
	
	/**
	 * Gets the host name.
	 * 
	 * @return the host.
	 */
	public String getHost()
	{
		return host;
	}

	/**
	 * Gets the port number.
	 * 
	 * @return the port
	 */
	public String getPort()
	{
		return port;
	}

	/**
	 * Gets the user name.
	 * 
	 * @return the username
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * Gets the password of the user.
	 * 
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Is the connection secure (https) or not.
	 * 
	 * @return true if https is used
	 */
	public boolean isSecure()
	{
		return isSecure;
	}
	
	/**
	 * Lazy way to extract all the BPM connection details 
	 */
	public void getOneBPMConnectionObject(ObjectStoreReference osRef) throws Exception
	{
		// Once initialized is true, later calls return without reading the object store again. A
		// call that throws leaves it false, so the next call retries from the start.
		if (initialized)
		{
			// Already done
			return;
		}

		CustomObject integrationData = null;

		// The connection details live in the default value of a property on this class definition,
		// not in a separately stored object.
		final ClassDefinition classDef = 
				Factory.ClassDefinition.fetchInstance(osRef.getFetchlessCEObject(), "CmAcmTaskWorkflowLaunchSubscription", null);

		final PropertyDefinitionList pdl = classDef.get_PropertyDefinitions();

		final Iterator<PropertyDefinition> iter = pdl.iterator();
		while (iter.hasNext())
		{
			final PropertyDefinition pd = iter.next();
			final String symName = pd.get_SymbolicName();
			// The symbolic name must match exactly, including case. The first match ends the
			// search.
			if (symName.compareTo("CmAcmIntegrationData") == 0)
			{
				// This throws ClassCastException if the default value is not a CustomObject.
				integrationData = (CustomObject) pd.getProperties().get("PropertyDefaultObject").getEngineObjectValue();
				break;
			}
		}

		// integrationData is still null here when no property has that name, or when its default
		// value is unset.
		if (integrationData == null)
		{
			// Can't find the Custom Object in the default value, this means administrator has not added. 
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0496W.IBM_BPM_INTEGRATION_DATA_NOT_FOUND");
		}

		//Have to refresh here as dealing with default value in class definition
		integrationData.refresh();

		//Success: Now the first object has been fetched:
		this.host = integrationData.getProperties().getStringValue("CmAcmHostName");
		// These fields are assigned before decryption. If both pairs then fail, they keep the
		// values read here while initialized stays false.
		this.port = integrationData.getProperties().getStringValue("CmAcmHostPort");	
		this.username = integrationData.getProperties().getStringValue("CmAcmUserName1");
		this.password = integrationData.getProperties().getStringValue("CmAcmUserPassword1");
		this.isSecure = integrationData.getProperties().getBooleanValue("CmAcmUseSecuredProtocol");

		//Optional: See if there are password 2 to be decrypted too:
		//The premise is this - attempt decryption of password1 first - and if successful let it be.
		//if decryption fails, then try doing decryption for second pair.
		final byte[] x1Key = integrationData.getProperties().getBinaryValue("CmAcmX1");
		final byte[] x2Key = integrationData.getProperties().getBinaryValue("CmAcmX2");
		final String userPasswordDate1 = integrationData.getProperties().getStringValue("CmAcmUserPasswordDateTime1");
		final String userPasswordDate2 = integrationData.getProperties().getStringValue("CmAcmUserPasswordDateTime2");

		// Pair 1 is tried first. An exception from either call switches both username and password
		// to pair 2, so a username already decrypted with pair 1 is replaced.
		try
		{
			username = decrypt(userPasswordDate1, x1Key, 
					username);
			password = decrypt(userPasswordDate1, x1Key, 
					password);
		}
		catch (Exception e)
		{
			//Decrypt using second pair
			//Decrypt password 2
			username =  integrationData.getProperties().getStringValue("CmAcmUserName2");
			password = integrationData.getProperties().getStringValue("CmAcmUserPassword2");

			// An exception from the second pair propagates to the caller.
			username = decrypt(userPasswordDate2, x2Key, 
					username);
			password = decrypt(userPasswordDate2, x2Key, 
					password);
		}

		// This is set only after one key pair has decrypted both values.
		initialized = true;
	}

	/**
	 * Decrypts the username or password. 
	 * 
	 * @param salt
	 * @param obscurityKey
	 * @param hexText
	 * @return the decrypted text
	 * @throws Exception
	 */
	private static String decrypt(String salt, final byte[] obscurityKey, String hexText) throws Exception
	{

		// Every exception is rethrown unchanged. The caller depends on this to fall back to the
		// second pair.
		try
		{
			// Hash the salt
			byte[] key = new byte[KEY_BYTES];

			// Convert String salt into byte array
			final int n = salt.length();

			final byte[] ba = new byte[n];

			for (int i = 0; i < n; i++)
			{
				ba[i] = (byte) (salt.charAt(i) & (byte) 0xFF);
			}

			// Now hash the salt and XOR with X1/X2
			int balen = ba.length;

			// SHA-256 gives 32 bytes, and only the first KEY_BYTES of them are used.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(ba, 0, balen);

			final byte[] digest = md.digest();

			// XOR 
			for (int i = 0; i < KEY_BYTES; i++)
			{
				// obscurityKey must hold at least KEY_BYTES bytes. The result is a 128-bit AES
				// key.
				key[i] = (byte) ((digest[i] ^ obscurityKey[i]) & 0xFF);
			}

			// Password is hexText, so first convert hexText into a byte array
			final int hexLength = hexText.length();

			// Each pair of hex digits becomes one byte. An odd-length hexText makes charAt(i + 1)
			// throw on the last pair.
			final int encryptedLength = hexLength / 2;

			final byte[] encrypted = new byte[encryptedLength];

			int j = 0;

			int ch;
			int hi;
			int lo;

			for (int i = 0; i < hexLength; j++, i = i + 2)
			{
				ch = hexText.charAt(i);
				hi = ch & 0xFF;
				// Digits above '9' are mapped as uppercase letters, so 'A' gives 10. For example,
				// "3F" gives hi 3 and lo 15, which makes 0x3F.
				hi = (byte) ((hi <= '9' ? (hi - '0') : (hi + 10 - 'A')) & 0xFF);

				ch = hexText.charAt(i + 1);
				lo = ch & 0xFF;
				lo = (byte) ((lo <= '9' ? (lo - '0') : (lo + 10 - 'A')) & 0xFF);

				encrypted[j] = (byte) ((hi << 4 | lo) & 0xFF);
			}

			// As password is encrypted with AES using the digest key generate Cipher
			Cipher c = Cipher.getInstance("AES");
			// "AES" alone uses the provider's default mode and padding, so the stored values must
			// have been encrypted the same way.
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			final byte[] decrypted = c.doFinal(encrypted);

			final int decryptedLength = decrypted.length;

			// Convert decrypted string from byte array into a String
			StringBuffer sb = new StringBuffer();

			int t1;
			int t2;

			// The first four decrypted bytes are not part of the text. Each following pair forms
			// one char, high byte first: 0x00 0x41 gives 'A'.
			for (int i = 4; i < decryptedLength; i = i + 2)
			{
				t1 = decrypted[i];
				t2 = decrypted[i + 1];
				sb.append((char) (((t1 & 0xFF) << 8) | (t2 & 0xFF)));
			}

			//return the decrypted string
			return new String(sb);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * The size of the AES key in bytes. 
	 */
	private final static int KEY_BYTES = 16;

}
