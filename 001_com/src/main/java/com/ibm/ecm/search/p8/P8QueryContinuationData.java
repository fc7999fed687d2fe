/*
 * Turns query continuation state into a single '*'-separated string and back, and guards it with a
 * salted SHA-256 checksum. saveToString writes the Base64 session key and the numeric variant,
 * lets the concrete subclass append its own fields through saveToParts, and ends with the
 * checksum. loadContinuationData splits the string, picks or checks the subclass from the variant,
 * and lets loadFromParts read fields from index 2 onward. It then rejects the result if the
 * recomputed checksum differs. Both directions depend on each subclass writing and reading the
 * same fields in the same order.
 */
package com.ibm.ecm.search.p8;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public abstract class P8QueryContinuationData 
{
	/**
	 * Prepended to the hashed text, so the checksum depends on this constant as well as on the
	 * fields.
	 */
	protected static final String SALT = "CHECKSUM_SALT_PLACEHOLDER";
    
    /**
     * Reads the subclass's fields starting at index and must return the index just past the last
     * part it consumed, which is where the checksum is expected.
     */
    protected abstract int loadFromParts(String[] parts, int index) throws UnsupportedEncodingException;
    /**
     * Appends the subclass's fields as strings, in the same order that loadFromParts reads them
     * back.
     */
    protected abstract void saveToParts(List<String> parts) throws UnsupportedEncodingException;
    
    public String sessionKey;
    
    public static P8QueryContinuationData loadContinuationData(String serializedForm) throws UnsupportedEncodingException 
    {
        // Passing null and -1 lets the variant in the string choose the subclass, with no variant
        // check.
        return loadContinuationData(serializedForm, null, -1);
    }
    
    protected static P8QueryContinuationData loadContinuationData
        (String serializedForm, P8QueryContinuationData knownContinuationData, int expectedVariant) throws UnsupportedEncodingException 
    {
        P8QueryContinuationData continuationData = knownContinuationData;
        
        // splitPreserveAllTokens keeps empty tokens, so a field encoded as "" still takes its
        // slot; for example, "a**b" gives three parts, not two.
        String[] parts = StringUtils.splitPreserveAllTokens(serializedForm, '*');
        
        String sessionKey = dec(parts[0]);        
        int variant = decInt(parts[1]);
        
        // Only a positive expectedVariant is checked; a caller that already holds an instance
        // passes it together with its variant.
        if ((expectedVariant > 0) && (expectedVariant != variant)) 
        {
            throw new RuntimeException("Expected variant mismatch (" + variant + "/" + expectedVariant + ")!");
        }
        
        if (continuationData == null) 
        {
            continuationData = createVariant(variant);            
        }
                
        continuationData.sessionKey = sessionKey;

        // Fields must be loaded before the checksum is computed, because calculateChecksum
        // re-serializes the loaded fields.
        int nextIdx = continuationData.loadFromParts(parts, 2);
        // The part right after the subclass fields holds the checksum; any parts after it are
        // ignored.
        String checksum = parts[nextIdx];
        
        String calculatedChecksum = continuationData.calculateChecksum();
        
        // The checksum recomputed from the decoded fields must match exactly, so a change to any
        // field, including the session key, makes loading fail.
        if (!StringUtils.equals(checksum, calculatedChecksum)) 
        {
            throw new RuntimeException("Invalid checksum!");
        }
        
        return continuationData;
    }
    
    private static P8QueryContinuationData createVariant(int variant) throws UnsupportedEncodingException {
    	
        P8QueryContinuationData continuationData = null; // need a concrete instance for loadFromParts to be called on
        
        // These numbers must stay in step with getVariant, which maps each subclass back to the
        // same number.
        switch(variant) {
            
        case 1: 
            
            continuationData = new P8SearchContinuationData();
            break;
            
        case 2:
            
            continuationData = new P8WorkContinuationData();
            break;
            
        case 3:
            
            continuationData = new P8RelatedContinuationData();
            break;
            
        default:
            
            throw new UnsupportedEncodingException("Continuation data implementation is unknown.");
        }
 
        return continuationData;
    }
    
    /**
     * Inverse of createVariant: 1 for search, 2 for work and 3 for related; any other subclass
     * throws.
     */
    private static int getVariant(P8QueryContinuationData continuationData) throws UnsupportedEncodingException {
        
        int variant = 0;
        
        if (continuationData instanceof P8SearchContinuationData)
        {
            variant = 1;
        } 
        else if (continuationData instanceof P8WorkContinuationData)
        {
            variant = 2;
        }
        else if (continuationData instanceof P8RelatedContinuationData)
        {
            variant = 3;
        }
        else
        {
            throw new UnsupportedEncodingException("Continuation data implementation is unknown.");
        }
        
        return variant;
        
    }
    
    public String saveToString() throws UnsupportedEncodingException 
    {
        List<String> parts = new ArrayList<String>();
        
        parts.add(enc(sessionKey));
        parts.add(enc(getImplVariant()));
        saveToParts(parts);
        
        // Computed after saveToParts and appended last, so the loader finds it at the index that
        // loadFromParts returns.
        String checksum = calculateChecksum();
        parts.add(checksum);
        String result = StringUtils.join(parts, '*');
        
        return result;
    }
    
    protected int getImplVariant() throws UnsupportedEncodingException {
        return getVariant(this);
    }
    
    protected static String dec(String encoded) throws UnsupportedEncodingException 
    {
        // An empty part decodes to "" rather than null, so a null string saved through enc comes
        // back as an empty string.
        if (StringUtils.isEmpty(encoded)) 
        {
            return "";
        }
        else 
        {
            return new String(Base64.decodeBase64(encoded), "UTF-8");
        }
    }
    
    protected static int decInt(String encoded) throws UnsupportedEncodingException 
    {
        // The integer is stored as Base64 of its decimal text; an empty part makes dec return "",
        // and parseInt then throws NumberFormatException.
        String sValue = dec(encoded);
        return Integer.parseInt(sValue);
    }
    
    protected static boolean decBool(String encoded) 
    {
        // Anything other than exactly "1", including an empty part, reads as false.
        return StringUtils.equals(encoded, "1");
    }
    
    protected static byte[] decBytes(String encoded) 
    {
        // An empty part maps back to null, matching enc(byte[]), which writes "" for null.
        if (StringUtils.isEmpty(encoded)) 
        {
            return null;
        }
        else 
        {
            return Base64.decodeBase64(encoded);
        }
    }
    
    protected static String enc(String str) throws UnsupportedEncodingException 
    {
        if (StringUtils.isEmpty(str)) 
        {
            return "";
        }
        else 
        {
            // trim drops any surrounding whitespace from the encoder output, so only Base64
            // characters go into a part.
            return Base64.encodeBase64String(str.getBytes("UTF-8")).trim();
        }
    }
    
    protected static String enc(int value) throws UnsupportedEncodingException 
    {
        String sValue = String.valueOf(value);
        return enc(sValue);
    }
    
    protected static String enc(byte[] bytes) 
    {
        if (bytes == null) 
        {
            return "";
        }
        else 
        {
            return Base64.encodeBase64String(bytes).trim();
        }
    }
    
    protected static String enc(boolean bool) 
    {
        // Booleans are stored as plain "1" or "0", not as Base64, matching decBool.
        return (bool ? "1" : "0");
    }
    
    protected String calculateChecksum() {
        // The hashed text is the salt, the raw session key, and then the variant and subclass
        // fields joined with '*'. These are the same parts that saveToString writes after the
        // session key, without the checksum.
        String str = SALT + (sessionKey == null ? "" : sessionKey) + serializedFields();
        // The 32-byte digest is Base64-encoded, which gives a 44-character checksum.
        String checksumString = enc(DigestUtils.sha256(str));
        return checksumString;
    }
    
    private String serializedFields() {
        List<String> parts = new ArrayList<String>();
        try {
            parts.add(enc(getImplVariant()));
            saveToParts(parts);
        } catch (UnsupportedEncodingException e) {
            // The checked exception is rethrown as an unchecked one because calculateChecksum
            // declares no exceptions.
            throw new RuntimeException(e);
        }
        return StringUtils.join(parts, '*');
    }
}
