package com.ibm.casemgmt.cm8.api;

import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.mm.sdk.common.DKAuthenticationData;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKResults;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connection to the CM8 library server of a CM8-integrated object store, built from the CM8 host
 * configuration of that store. It lists and describes item types, checks documents and empties
 * item types.
 * <p>
 * The library is reached through its connection name (or the library name when there is none);
 * the schema goes into the connect string. There are two credential pairs; a password stored
 * together with an X key is kept encrypted (AES with the SHA-256 of its date XORed with the key,
 * hex text) and is decrypted before the logon. The second pair is tried when the first fails.
 */
public final class CM8Datastore
{
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	/** Query type of the path queries of the library server. */
	private static final short QUERY_TYPE = 7;
	private static final int KEY_BYTES = 16;

	private final String libraryConnectionName;
	private final String libraryName;
	private final String schemaName;
	private final String authToken;
	private final String[][] credentials;
	private final byte[][] keys;

	private DKDatastoreICM datastore;

	/**
	 * Describes one item type of the library.
	 */
	public static final class ItemTypeAttribs
	{
		private final int id;
		private final String symbolicName;
		private final String displayName;
		private final String description;
		private final String baseId;
		private final boolean fulltextIndexed;
		private final boolean controllableACL;
		private final boolean versionable;
		private final boolean contentStreamAllowed;

		ItemTypeAttribs(DKItemTypeDefICM def)
		{
			this.id = def.getItemTypeId();
			this.symbolicName = def.getName();
			this.displayName = def.getDescription();
			this.description = def.getDescription();
			this.baseId = def.foldersOnly() ? "cmis:folder" : "cmis:document";
			this.fulltextIndexed = def.isTextSearchable();
			this.controllableACL = def.getItemLevelACLFlag() != 0;
			this.versionable = def.getVersionControl() != 0;
			this.contentStreamAllowed = !def.foldersOnly();
		}

		public int getId()
		{
			return id;
		}

		public String getSymbolicName()
		{
			return symbolicName;
		}

		public String getDisplayName()
		{
			return displayName;
		}

		public String getDescription()
		{
			return description;
		}

		public String getBaseId()
		{
			return baseId;
		}

		public String getCreatable()
		{
			return Boolean.TRUE.toString();
		}

		public String getFileable()
		{
			return Boolean.TRUE.toString();
		}

		public String getQueryable()
		{
			return Boolean.TRUE.toString();
		}

		public String getFulltextIndexed()
		{
			return Boolean.toString(fulltextIndexed);
		}

		public String getIncludedInSupertypeQuery()
		{
			return Boolean.TRUE.toString();
		}

		public String getControllablePolicy()
		{
			return Boolean.FALSE.toString();
		}

		public String getControllableACL()
		{
			return Boolean.toString(controllableACL);
		}

		public String getVersionable()
		{
			return Boolean.toString(versionable);
		}

		public String getContentStreamAllowed()
		{
			return Boolean.toString(contentStreamAllowed);
		}
	}

	private CM8Datastore(String libraryConnectionName, String libraryName, String schemaName, String authToken,
			String userName1, String userAuth1, String userDate1, String userName2, String userAuth2, String userDate2,
			byte[] x1, byte[] x2)
	{
		this.libraryConnectionName = libraryConnectionName;
		this.libraryName = libraryName;
		this.schemaName = schemaName;
		this.authToken = authToken;
		this.credentials = new String[][] { { userName1, userAuth1, userDate1 }, { userName2, userAuth2, userDate2 } };
		this.keys = new byte[][] { x1, x2 };
	}

	/**
	 * A datastore that logs on with the plain stored credentials.
	 */
	public static CM8Datastore createDatastore(String libraryConnectionName, String libraryName, String schemaName,
			String userName1, String userAuth1, String userDate1, String userName2, String userAuth2, String userDate2,
			String hostName, String portNumber)
	{
		return new CM8Datastore(libraryConnectionName, libraryName, schemaName, null,
				userName1, userAuth1, userDate1, userName2, userAuth2, userDate2, null, null);
	}

	/**
	 * A datastore that logs on with the stored credentials, decrypted with the X keys. The four
	 * connect options after the second date and the database settings are not needed by the
	 * library logon.
	 */
	public static CM8Datastore createDatastore(String libraryConnectionName, String libraryName, String schemaName,
			String userName1, String userAuth1, String userDate1, String userName2, String userAuth2, String userDate2,
			String hostName, String portNumber, String option1, String option2, String option3, String option4,
			byte[] x1, byte[] x2, String dbConnType, String jdbcDriver, String dbUserName1, String dbUserAuth1,
			String dbUserName2, String dbUserAuth2, String jdbcUrl)
	{
		return new CM8Datastore(libraryConnectionName, libraryName, schemaName, null,
				userName1, userAuth1, userDate1, userName2, userAuth2, userDate2, x1, x2);
	}

	/**
	 * Like the full createDatastore, with the caller's authentication token for connectToken.
	 */
	public static CM8Datastore createDatastoreWithToken(String libraryConnectionName, String libraryName,
			String hostName, String portNumber, String schemaName, String authToken,
			String userName1, String userAuth1, String userDate1, String userName2, String userAuth2, String userDate2,
			String option1, String option2, String option3, String option4, byte[] x1, byte[] x2,
			String dbConnType, String jdbcDriver, String dbUserName1, String dbUserAuth1,
			String dbUserName2, String dbUserAuth2, String jdbcUrl)
	{
		return new CM8Datastore(libraryConnectionName, libraryName, schemaName, authToken,
				userName1, userAuth1, userDate1, userName2, userAuth2, userDate2, x1, x2);
	}

	/**
	 * @return the item id part of a CM8 persistent identifier string
	 */
	public static String getItemIdFromPid(String pid) throws DKException
	{
		return new DKPidICM(pid).getItemId();
	}

	/**
	 * Logs on with the first credential pair, or the second when the first fails.
	 * 
	 * @return true when connected
	 */
	public boolean connect()
	{
		for (int i = 0; i < credentials.length; i++)
		{
			String user = credentials[i][0];
			if (user == null || user.length() == 0)
				continue;
			DKDatastoreICM ds = new DKDatastoreICM();
			try
			{
				String password = credentials[i][1];
				byte[] key = keys[i];
				if (key != null && key.length >= KEY_BYTES)
				{
					user = decrypt(credentials[i][2], key, user);
					password = decrypt(credentials[i][2], key, password);
				}
				ds.connect(getServerName(), user, password, getConnectString());
				this.datastore = ds;
				return true;
			}
			catch (Exception e)
			{
				CaseMgmtLogger.warn(logger, "CM8 logon with credential pair " + (i + 1) + " to library " + getServerName()
						+ " failed: " + e.getLocalizedMessage());
			}
		}
		return false;
	}

	/**
	 * Logs on with the caller's authentication token; without a token, logs on as connect() does.
	 * 
	 * @return true when connected
	 */
	public boolean connectToken()
	{
		if (authToken == null || authToken.length() == 0)
			return connect();
		DKDatastoreICM ds = new DKDatastoreICM();
		try
		{
			DKAuthenticationData credential = new DKAuthenticationData();
			credential.setCredential(authToken);
			ds.connectWithCredential(getServerName(), credential, getConnectString());
			this.datastore = ds;
			return true;
		}
		catch (Exception e)
		{
			CaseMgmtLogger.warn(logger, "CM8 token logon to library " + getServerName() + " failed: " + e.getLocalizedMessage());
			return false;
		}
	}

	public void disconnect()
	{
		if (datastore != null)
		{
			datastore.disconnect();
			datastore = null;
		}
	}

	/**
	 * @return item type name to display name, for every item type of the library, by name
	 */
	public Map<String, String> getAllItemTypes() throws DKException
	{
		Map<String, String> types = new TreeMap<String, String>();
		dkIterator it = connected().listEntities().createIterator();
		while (it.more())
		{
			Object entity = it.next();
			if (entity instanceof DKItemTypeDefICM)
			{
				DKItemTypeDefICM def = (DKItemTypeDefICM) entity;
				types.put(def.getName(), def.getDescription());
			}
		}
		return types;
	}

	/**
	 * @throws DKException when the library has no item type of that name
	 */
	public ItemTypeAttribs getItemTypeDefinition(String itemTypeName) throws DKException
	{
		DKItemTypeDefICM def = findItemType(itemTypeName);
		if (def == null)
			throw new DKException("item type " + itemTypeName + " not found");
		return new ItemTypeAttribs(def);
	}

	/**
	 * @return true when an item with this persistent identifier can be retrieved
	 */
	public boolean existsDocument(String pid)
	{
		try
		{
			DKDDO ddo = connected().createDDOFromPID(pid);
			connected().retrieveObject(ddo, 0);
			return true;
		}
		catch (Exception e)
		{
			CaseMgmtLogger.trace(logger, "CM8 item " + pid + " not found: " + e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Deletes every item of each of the given item types.
	 * 
	 * @return the number of item types emptied; an item type that does not exist or whose items
	 *         cannot all be deleted is not counted
	 */
	public int resetCM8(String[] itemTypes)
	{
		int processed = 0;
		for (String itemType : itemTypes)
		{
			try
			{
				if (findItemType(itemType) == null)
				{
					CaseMgmtLogger.warn(logger, "resetCM8: item type " + itemType + " not found");
					continue;
				}
				List<DKDDO> items = new ArrayList<DKDDO>();
				DKResults results = (DKResults) connected().evaluate("/" + itemType, QUERY_TYPE, null);
				dkIterator it = results.createIterator();
				while (it.more())
					items.add((DKDDO) it.next());
				for (DKDDO item : items)
					connected().deleteObject(item);
				CaseMgmtLogger.info(logger, "resetCM8: deleted " + items.size() + " items of item type " + itemType);
				processed++;
			}
			catch (Exception e)
			{
				CaseMgmtLogger.error(logger, "resetCM8: item type " + itemType + ": " + e.getLocalizedMessage(), e);
			}
		}
		return processed;
	}

	private DKItemTypeDefICM findItemType(String itemTypeName) throws DKException
	{
		dkCollection entities = connected().listEntities();
		dkIterator it = entities.createIterator();
		while (it.more())
		{
			Object entity = it.next();
			if (entity instanceof DKItemTypeDefICM && ((DKItemTypeDefICM) entity).getName().equals(itemTypeName))
				return (DKItemTypeDefICM) entity;
		}
		return null;
	}

	private DKDatastoreICM connected()
	{
		if (datastore == null)
			throw new IllegalStateException("not connected to CM8 library " + getServerName());
		return datastore;
	}

	private String getServerName()
	{
		return (libraryConnectionName != null && libraryConnectionName.length() > 0) ? libraryConnectionName : libraryName;
	}

	private String getConnectString()
	{
		return (schemaName != null && schemaName.length() > 0) ? "SCHEMA=" + schemaName : "";
	}

	/**
	 * Decrypts a stored user name or password: the AES key is the SHA-256 of the date string
	 * XORed with the X key; the text is hex, and the clear text starts after four bytes, two
	 * bytes per character.
	 */
	private static String decrypt(String salt, byte[] obscurityKey, String hexText) throws Exception
	{
		byte[] saltBytes = new byte[salt.length()];
		for (int i = 0; i < saltBytes.length; i++)
			saltBytes[i] = (byte) (salt.charAt(i) & 0xFF);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(saltBytes);
		byte[] key = new byte[KEY_BYTES];
		for (int i = 0; i < KEY_BYTES; i++)
			key[i] = (byte) (digest[i] ^ obscurityKey[i]);

		byte[] encrypted = new byte[hexText.length() / 2];
		for (int i = 0; i < encrypted.length; i++)
			encrypted[i] = (byte) Integer.parseInt(hexText.substring(2 * i, 2 * i + 2), 16);

		Cipher c = Cipher.getInstance("AES");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] decrypted = c.doFinal(encrypted);

		StringBuilder sb = new StringBuilder();
		for (int i = 4; i + 1 < decrypted.length; i += 2)
			sb.append((char) (((decrypted[i] & 0xFF) << 8) | (decrypted[i + 1] & 0xFF)));
		return sb.toString();
	}
}
