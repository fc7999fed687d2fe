/*
 * Holds the inputs for one proof check: ProofKeyHelper builds the signed bytes from the token, URL
 * and timestamp, and verifies the proof and oldProof Base64 signatures against them.
 */
package com.ibm.ecm.util.office.proofkey;

public class ProofKeyValidationInput 
{
    private String _accessToken;
    /**
     * Written as eight big-endian bytes inside the expected proof.
     */
    private long _timestamp;
    private String _url;
    private String _proof;
    private String _oldProof;

    public ProofKeyValidationInput(String accessToken, long timestamp, String url, String proof, String oldProof)
    {
        _accessToken = accessToken;
        _timestamp = timestamp;
        _url = url;
        _proof = proof;
        _oldProof = oldProof;
    }

    public String getAccessToken() 
    {
    	return _accessToken;
    }
    
    public long getTimestamp() 
    {
    	return _timestamp;
    }
    
    public String getUrl() 
    {
    	return _url;
    }
    
    public String getProof() 
    {
    	return _proof;
    }
    
    public String getOldProof() 
    {
    	return _oldProof;
    }    
}
