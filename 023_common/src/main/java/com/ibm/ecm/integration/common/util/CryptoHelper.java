package com.ibm.ecm.integration.common.util;

import com.ibm.ecm.integration.common.authentication.exception.AuthenticationExceptionImpl;
import com.ibm.ecm.integration.common.logging.Logger;
import com.ibm.ecm.integration.common.nls.MessageId;
import com.ibm.ecm.integration.common.nls.NLSUtil;

import java.util.Date;

/**
 * This class provides a central place to manage encoding and obfuscation
 * of passwords.
 */
public class CryptoHelper 
{
	private static final Logger log_ = new Logger(CryptoHelper.class);
	
	private static final String OBFUSCATION_PASSWORD_PREFIX = "ENCODED_PASSWORD=";
	private static final String OBFUSCATION_PASSWORD_TIME_SEPARATOR_START = "{";
	private static final String OBFUSCATION_PASSWORD_TIME_SEPARATOR_END = "}";
	
	public static String encryptUserPassword(String password) 
	{
		String encryptedPassword = null;

		return encryptedPassword;
	}

	public static String decryptUserPassword(String encryptUserPassword)
	{
		String password = null;

		return password;
	}
	
	/**
	 * Encodes the password as Base64 of its ASCII bytes.
	 * The encoding is very weak.  This is intended to allow the user to hide
	 * a password in plain text in a configuration file. But it should not be used to secure
	 * the password against determined attack.
	 * @param password The cleartext password to be encoded.
	 * @return The encoded password
	 */
	public static String encodeUserPassword(String password)
	{
		try
		{
			// Characters outside ASCII are replaced and cannot be recovered on decode. Any
			// failure, including a null password, is rethrown as AuthenticationExceptionImpl.
			return EncodingUtil.encodeBase64(password.getBytes("ASCII"));
		}
		catch(Throwable exc)
		{
			String errorMsg = NLSUtil.getMessage(MessageId.INTERNAL_ERROR_ENCODING_1,
					new String [] {NLSUtil.getMessage(MessageId.INSERT_DATA_PASSWORD)});
			throw new AuthenticationExceptionImpl(errorMsg, exc);
		}
	}

	public static String decodeUserPassword(String encryptUserPassword)
	{
		try
		{
			// The decoded bytes are turned into text with the platform default charset.
			return new String(EncodingUtil.decodeBase64(encryptUserPassword));
		}
		catch(Throwable exc)
		{
			String errorMsg = NLSUtil.getMessage(MessageId.INTERNAL_ERROR_DECODING_1,
					new String [] {NLSUtil.getMessage(MessageId.INSERT_DATA_PASSWORD)});
			throw new AuthenticationExceptionImpl(errorMsg, exc);
		}
	}
	
	/** 
	 * Obfuscates an string that is already either obfuscated or not obfuscated yet.
	 * This obfuscation operation is idempotent, so it is safe to obfuscate something
	 * that is already obfuscated without losing information.
	 * 
	 * @param rawPassword the password that may or may not be already obfuscated.
	 * @return the same password in obfuscated format.
	 */
	public static String obfuscatePassword(String rawPassword)
	{
		String obfuscatedPassword = rawPassword;

		// Check if the password has already been obfuscated or not
		byte[] rawDecodedPassword = EncodingUtil.decodeBase64( obfuscatedPassword);
		if (null != rawDecodedPassword) {
			String decodedPassword = new String(rawDecodedPassword);
			// Only the presence of the three markers anywhere in the decoded text is checked, not
			// their position or order.
			if (	(-1 != decodedPassword.indexOf(OBFUSCATION_PASSWORD_PREFIX)) &&
					(-1 != decodedPassword.indexOf(OBFUSCATION_PASSWORD_TIME_SEPARATOR_START)) &&
					(-1 != decodedPassword.indexOf(OBFUSCATION_PASSWORD_TIME_SEPARATOR_END))
				) {
				if (log_.isDebugEnabled()) log_.debug("obfuscatePassword", "Password has already been obfuscated");
			}
			else {
				obfuscatedPassword = addPrefixesAndObfuscatePassword(rawPassword);
			}			
		}
		else {
			obfuscatedPassword = addPrefixesAndObfuscatePassword(rawPassword);
		}		
		
		return obfuscatedPassword;
	}
	
	private static String addPrefixesAndObfuscatePassword(String rawPassword)
	{
		if (log_.isDebugEnabled()) log_.debug("addPrefixesAndObfuscatePassword", "Obfuscating password...");
		long msecs = new Date().getTime();
		String stringToBeEncoded = OBFUSCATION_PASSWORD_PREFIX + OBFUSCATION_PASSWORD_TIME_SEPARATOR_START + msecs + OBFUSCATION_PASSWORD_TIME_SEPARATOR_END + rawPassword;
		String obfuscatedPassword = encodeUserPassword(stringToBeEncoded);
		return obfuscatedPassword;
	}
	
	public static String unObfuscatePassword(String obfuscatedPassword)
	{
		// The input is returned as given unless its decoded text carries all three markers. Input
		// that cannot be decoded raises AuthenticationExceptionImpl.
		String rawPassword = obfuscatedPassword;
		String decodedPassword = decodeUserPassword(rawPassword);
		if (	(-1 != decodedPassword.indexOf(OBFUSCATION_PASSWORD_PREFIX)) &&
				(-1 != decodedPassword.indexOf(OBFUSCATION_PASSWORD_TIME_SEPARATOR_START)) &&
				(-1 != decodedPassword.indexOf(OBFUSCATION_PASSWORD_TIME_SEPARATOR_END))
			) {
			String passwordWithTimePrefixed = decodedPassword.substring(OBFUSCATION_PASSWORD_PREFIX.length());
			// Everything after the first '}' is taken as the password, so "{1000}a}b" yields
			// "a}b".
			rawPassword = passwordWithTimePrefixed.substring(passwordWithTimePrefixed.indexOf(OBFUSCATION_PASSWORD_TIME_SEPARATOR_END) + 1);
		}	
		else {
			if (log_.isDebugEnabled()) log_.debug("unObfuscatePassword", "Password has not been obfuscated yet. Doing it.");
		}
		
		return rawPassword;
	}
}
