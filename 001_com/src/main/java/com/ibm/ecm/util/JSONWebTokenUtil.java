/*
 * Builds and reads HMAC-SHA256 signed tokens made of three dot-joined Base64 parts (header,
 * payload, signature) that carry a user's encrypted credentials and identity fields. BuildToken
 * fills the header and payload maps and hands them to CreateJWT, which serializes, encodes and
 * signs them. DecodeJWT, reached directly or through RetrieveUserCredential, recomputes the
 * signature and returns payload fields only when it matches. Both sides key the HMAC with the
 * server session key from PasswordEncrypter followed by the per-token security token, which
 * travels in the payload under "token".
 */
package com.ibm.ecm.util;

import com.ibm.json.java.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class JSONWebTokenUtil {

	public static String BuildToken(String userId, String password, String securityToken)
	{
		HashMap<String, String> mapHeader= new HashMap<String, String>();
		mapHeader.put("alg", "HS256");
		mapHeader.put("typ", "JWT");
		
		HashMap<String, String> map= new HashMap<String, String>();
		// Name and password are stored encrypted; encrypt yields null for a null input or on any
		// failure, and decrypt reverses it for whoever reads the decoded map.
		map.put("name", encrypt(userId));
		map.put("password", encrypt(password));
		map.put("sub", "1234567890");
		map.put("token", securityToken);
		// the user's identity as the Office Online login module (OfficeLoginModule) reads it: a user of the
		// "Navigator" login configuration, with no groups
		map.put("realm", "Navigator");
		map.put("securityName", userId);
		map.put("uniqueSecurityName", userId);
		map.put("accessId", "user:Navigator/" + userId);
		map.put("primaryGroupId", "");
		map.put("groupId", "");

		String jwt = CreateJWT(mapHeader, map, securityToken);
		return jwt;		
	}
	
	public static String CreateJWT(HashMap<String, String> hd, HashMap<String, String> hm, String securityKey)
	{
		
		JSONObject json1 = new JSONObject();
		Set<String> keys1 = hd.keySet();
		for(String key1 : keys1)
			json1.put(key1, hd.get(key1));
        String header = json1.toString();
        String encodedHeader = Base64.encodeBase64String(header.getBytes());
        
		JSONObject json2 = new JSONObject();
		Set<String> keys2 = hm.keySet();
		for(String key2 : keys2)
			json2.put(key2, hm.get(key2));
        String payload = json2.toString();
        String encodedPayload = Base64.encodeBase64String(payload.getBytes());
        
        // The signed input is exactly the first two encoded segments joined by a dot, the same
        // string DecodeJWT rebuilds from the received token.
        String data = encodedHeader + "." + encodedPayload;
        String encodedSignature = CreateSignatureWithhmac_sha256(securityKey, data);
        
        
        String encodedJWT = encodedHeader + "." + encodedPayload + "." + encodedSignature;
        return encodedJWT;
	}
	
    private static String CreateSignatureWithhmac_sha256(String secretKey, String data)
    {
        try {
 
            Mac mac = Mac.getInstance("HmacSHA256");
            // the server's encryption key signs too, so a token whose payload names its own key is not trusted
            String serverKey = PasswordEncrypter.byteArrayToString(PasswordEncrypter.getSessionKey(null));
            SecretKeySpec secretKeySpec = new SecretKeySpec((serverKey + secretKey).getBytes(), "HmacSHA256");
            mac.init(secretKeySpec);
            byte[] signature = mac.doFinal(data.getBytes());
            
            return Base64.encodeBase64String(signature);
        } catch (Exception e) {
            // Any failure yields null; DecodeJWT treats a null expected signature as a mismatch
            // and returns an empty map.
            return null;
        }
    }	
    
    /**
     * Encrypts a credential that is put into a token (see BuildToken); null when it cannot.
     */
    public static String encrypt(String text)
    {
        try {
            return text == null ? null : PasswordEncrypter.encrypt(null, text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypts a credential taken from a token; null when it cannot.
     */
    public static String decrypt(String encryptedText)
    {
        try {
            return PasswordEncrypter.decrypt(null, encryptedText);
        } catch (Exception e) {
            return null;
        }
    }

    public static HashMap<String, String> RetrieveUserCredential(String accessJWTToken, List<String> requestedlistItem)
    {
        // A null list defaults to the same ten keys BuildToken writes.
        if(requestedlistItem == null)
        {
	        requestedlistItem = new ArrayList<String>();
	        requestedlistItem.add("name");
	        requestedlistItem.add("password");
	        requestedlistItem.add("sub");
	        requestedlistItem.add("token");
	        requestedlistItem.add("realm");
	        requestedlistItem.add("securityName");
	        requestedlistItem.add("uniqueSecurityName");
	        requestedlistItem.add("accessId");
	        requestedlistItem.add("primaryGroupId");
	        requestedlistItem.add("groupId");
        }
        
        HashMap<String, String> hm = DecodeJWT(accessJWTToken, requestedlistItem);
        return hm;
    }	
    
    public static HashMap<String, String> DecodeJWT(String accessJWTToken, List<String> list)
    {
		HashMap<String, String> map = new HashMap<String, String>();
		
		try{
		// A token with fewer than three segments throws here and is caught below, leaving the map
		// empty.
		String[] jwtArray = accessJWTToken.split("\\.");
		
        String header = new String(Base64.decodeBase64(jwtArray[0]));
        String payload = new String(Base64.decodeBase64(jwtArray[1]));
        String encodedSignature = new String(Base64.decodeBase64(jwtArray[2]));
        
        JSONObject json = JSONObject.parse(payload);   	
        String signingToken = (String) json.get("token");
        // The signature is recomputed over the raw received segments rather than re-serialized
        // JSON, because HashMap key order makes re-encoding unreliable; a payload without "token"
        // can never verify.
        String expectedSignature = signingToken == null ? null : CreateSignatureWithhmac_sha256(signingToken, jwtArray[0] + "." + jwtArray[1]);
        // MessageDigest.isEqual compares the Base64 signature text in time that does not depend on
        // where the bytes differ; on mismatch nothing from the payload is returned.
        if(expectedSignature == null || !MessageDigest.isEqual(expectedSignature.getBytes(), jwtArray[2].getBytes()))
        	return map;
		
        // Absent keys map to null; a non-String value throws ClassCastException, which is
        // swallowed and leaves only the keys copied so far.
        for(String str : list)
        	map.put(str, (String) json.get(str));
        
		}catch(Exception e){}
        
		return map;
    }
    
}
