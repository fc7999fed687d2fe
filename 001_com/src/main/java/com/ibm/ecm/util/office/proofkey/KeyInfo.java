/*
 * Holds one RSA public key as three strings; ProofKeyHelper builds the key from the modulus and
 * exponent, both Base64 text.
 */
package com.ibm.ecm.util.office.proofkey;

public class KeyInfo 
{
	private String _key;
	private String _exponent;
	private String _modulus;
	
	public KeyInfo(String key, String modulus, String exponent) 
	{
		_key = key; 
		_exponent = exponent;
		_modulus = modulus;
	}

	public String getKey() 
	{
		return _key;
	}
	
	public String getExponent() 
	{
		return _exponent;
	}
	
	public String getModulus() 
	{
		return _modulus;
	}
}
