/*
 * Stores an ordered list of crypto keys as a single space-joined string property, plus a long
 * setOn value, in ConfigurationObject's storage. The first key in the list serves as the current
 * key, and setCurrentCryptoKey replaces only that position.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * Crypto data key configuration object that stores the crypto keys and when they were set.
 */
public class DataKeyConfig extends ConfigurationObject implements Serializable
{
	// Property used for the crypto keys
	private static final String CRYPTO_KEYS = "cryptoKeys";
	private static final String SET_ON = "setOn";

	public static final String OBJECT_TYPE = "dataKey";

	/**
	 * Keys are joined and split on one space, so a key must not itself contain a space to survive
	 * a round trip.
	 */
	private final String keyDelimiter = " ";

	public DataKeyConfig(Configuration configuration, String prefix, String id)
	{
		super(configuration, prefix, id);
	}

	@Override
	public String getObjectType()
	{
		return OBJECT_TYPE;
	}

	@Override
	protected Class getDataType(String property)
	{
		// Every property other than cryptoKeys, which here means setOn, is typed as Long.
		return CRYPTO_KEYS.equals(property) ? String.class : Long.class;
	}

	public String[] getCryptoKeys()
	{
		String keys = getPropertyValue(CRYPTO_KEYS);
		// A stored "k1 k2" yields [k1, k2]. An unset or empty property yields an empty array
		// rather than null.
		return keys != null && !keys.isEmpty() ? keys.split(keyDelimiter) : new String[0];
	}

	public void setCryptoKeys(String... keys)
	{
		setProperty(CRYPTO_KEYS, String.join(keyDelimiter, keys));
	}

	public String getCurrentCryptoKey()
	{
		String[] currentKeys = getCryptoKeys();
		return currentKeys.length == 0 ? null : currentKeys[0];
	}

	public void setCurrentCryptoKey(String key)
	{
		// A null or empty key leaves the stored list untouched.
		if (key == null || key.isEmpty())
		{
			return;
		}
		String[] currentKeys = getCryptoKeys();
		if (currentKeys.length == 0)
		{
			setProperty(CRYPTO_KEYS, key);
		}
		else
		{
			// Only the first entry changes and older keys are kept: [k1, k2] with k3 becomes "k3
			// k2".
			currentKeys[0] = key;
			setProperty(CRYPTO_KEYS, String.join(keyDelimiter, currentKeys));
		}
	}

	public long getSetOn()
	{
		return getLongPropertyValue(SET_ON);
	}

	public void setSetOn(long setOn)
	{
		setProperty(SET_ON, String.valueOf(setOn));
	}

}
