/*
 * Checks that a request's signature is a valid SHA256withRSA signature over a proof built from the
 * access token, upper-cased URL and timestamp. Validate builds those proof bytes once, then passes
 * them to TryVerification with different signature and key pairs. TryVerification turns each
 * KeyInfo into an RSAPublicKey through getPublicKey and toHex. The two KeyInfo fields are set in
 * the constructor and read on each call.
 */
package com.ibm.ecm.util.office.proofkey;

import com.ibm.ecm.serviceability.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

public class ProofKeyHelper 
{
	/**
	 * Used for the first two attempts; the old key is used only for the third.
	 */
	private KeyInfo _currentKey;
	private KeyInfo _oldKey;
	

	public ProofKeyHelper(KeyInfo current, KeyInfo old)
	{
		_currentKey = current;
		_oldKey = old;
		
	}

	public boolean Validate(ProofKeyValidationInput input, HttpServletRequest request) throws UnsupportedEncodingException, Exception 
	{
		// Runs outside the try, so a null token or URL in the input throws to the caller instead
		// of returning false.
		byte[] expectedProof = getExpectedProof(input);
		boolean validationResult = false;
		try 
		{
			// Short-circuit order: current signature with current key, old signature with current
			// key, current signature with old key. The first success stops the chain, so later
			// keys are never built.
			validationResult =     TryVerification(expectedProof, input.getProof(), _currentKey, request)
								|| TryVerification(expectedProof, input.getOldProof(), _currentKey, request)
								|| TryVerification(expectedProof, input.getProof(), _oldKey, request);
			if (!validationResult)
			{
				Logger.logDebug(this, "Validate", request, "Validating proof key failed.");
			}
		}
		catch(Exception e)
		{
			Logger.logDebug(this, "Validate", request, "Error validating proof key: "+ e.getMessage());
		}
		return validationResult;
	}

	/**
	 * Returns false instead of throwing on any failure, such as a null key, bad Base64 or an
	 * unparsable number, so Validate moves on to the next pair.
	 */
	private boolean TryVerification(byte[] expectedProof, String signedProof, KeyInfo keyToTry, HttpServletRequest request) 
	{
		boolean result = false;
		try
		{
			RSAPublicKey pub = getPublicKey(keyToTry.getModulus(), keyToTry.getExponent());
	        Signature verifier = Signature.getInstance("SHA256withRSA");
	        verifier.initVerify(pub);
	        byte[] signedProofBytes = Base64.decodeBase64(signedProof);
	        verifier.update(expectedProof);
	        result = verifier.verify(signedProofBytes);
		}
		catch(Exception ex)
		{
			Logger.logDebug(this, "TryVerification", request, "Error validating proof key: "+ ex.getMessage());
			result = false;
		}

        return result;
	}
	
	/**
	 * Both strings decode to big-endian magnitude bytes. Going through hex keeps each number
	 * non-negative even when the top byte has its high bit set.
	 */
	private RSAPublicKey getPublicKey(String modulusString, String exponentString) throws NoSuchAlgorithmException, Exception
    {
    	byte[] decodedMod = Base64.decodeBase64(modulusString.getBytes());
    	byte[] decodedExp = Base64.decodeBase64(exponentString.getBytes());
    	
    	BigInteger modulus = new BigInteger(toHex(decodedMod), 16);
    	BigInteger exponent = new BigInteger(toHex(decodedExp), 16);
    	RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
    	KeyFactory factory = KeyFactory.getInstance("RSA");
    	return (RSAPublicKey)factory.generatePublic(spec);    	
    }
	
	private final String toHex(byte[] data) 
	{
        final char[] digits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
            };
        
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i=0; i<data.length; i++) {
              // The mask drops the sign bits that a negative byte brings when it widens to int.
              // Byte -81 gives 0xA here and 0xF below, so the output is "af".
              sb.append(digits[(data[i] >>> 4) & 0x0F]);
              sb.append(digits[data[i] & 0x0F]);
        }
        
        return sb.toString();
	}
	
	/**
	 * Three length-prefixed fields, each a 4-byte big-endian length followed by the bytes. For
	 * token "ab", URL "x" and any timestamp: 00000002 6162 00000001 58 00000008 plus eight
	 * timestamp bytes, 23 bytes in all.
	 */
	public byte[] getExpectedProof(ProofKeyValidationInput input) throws UnsupportedEncodingException, IOException
	{
		byte[] tokenBytes = input.getAccessToken().getBytes("UTF-8");
		byte[] hostUrlBytes = input.getUrl().toUpperCase().getBytes("UTF-8");
		Long timeStamp = input.getTimestamp();
		// Always eight bytes, so its length prefix is always 8.
		byte[] timestampBytes = longToByteArray(timeStamp);
		
		byte[] expectedProof = new byte[0];
		
		expectedProof = concat(expectedProof, intToBytes(tokenBytes.length));
		expectedProof = concat(expectedProof, tokenBytes);
		expectedProof = concat(expectedProof, intToBytes(hostUrlBytes.length));
		expectedProof = concat(expectedProof, hostUrlBytes);
		expectedProof = concat(expectedProof, intToBytes(timestampBytes.length));
		expectedProof = concat(expectedProof, timestampBytes);
		
		return expectedProof;
	}

	private byte[] concat(byte[] head, byte[] tail) 
	{
		byte[] result = new byte[head.length + tail.length];
		System.arraycopy(head, 0, result, 0, head.length);
		System.arraycopy(tail, 0, result, head.length, tail.length);
		return result;		
	}

	/**
	 * ByteBuffer defaults to big-endian, so 5 becomes 00 00 00 05.
	 */
	private byte[] intToBytes(int toConvert)
	{		
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.putInt(toConvert);
		return buffer.array();
	}
	
	/**
	 * DataOutputStream writes the high byte first, matching the int length prefixes.
	 */
	private byte[] longToByteArray(long toConvert) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8); 
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeLong(toConvert);
        byte[] longBytes =  baos.toByteArray();
        dos.close();
        return longBytes;
}
	
}
