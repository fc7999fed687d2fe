/*
 * Wraps text in Unicode embedding marks so it displays in a fixed direction: LRE or RLE opens the
 * run and PDF closes it. An "auto" direction is resolved from the first strongly directional
 * character, and any other direction value leaves the text unchanged.
 */
package com.ibm.ecm.util;

public class BidiUtil { 
	public static final char LRE = '\u202A';
    public static final char RLE = '\u202B';
    public static final char PDF = '\u202C';
    
    public static final String LTR = "ltr";
	public static final String RTL = "rtl";
	public static final String AUTO = "auto";

    private static String getResolvedTextDirection(String input) {
        int len = input.length();
        // Neutral characters such as digits and spaces are skipped. For "123 abc", the letter 'a'
        // is the first strong character, so the result is ltr.
        for ( int i = 0; i < len; ++i) {
            final byte dir = Character.getDirectionality(input.charAt(i));
            if ( dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || 
            	dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)
                return RTL;
            else if ( dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT) 
            	return LTR;
        }
        // No strong character was found, and this empty value matches neither ltr nor rtl, so the
        // caller returns the input without marks.
        return "";
    }
	
	public static String enforceTextDirWithUCC(String input, String textDir)
	{
	    if ( input == null || textDir == null)
	        return input;
	    
	    // Direction names are compared without regard to case, so "AUTO" and "Rtl" are also
	    // accepted.
	    if ( textDir.equalsIgnoreCase(BidiUtil.AUTO) == true) {
	        textDir = getResolvedTextDirection(input);
	    }
	    
	    StringBuffer buffer = new StringBuffer();
	    if ( textDir.equalsIgnoreCase(BidiUtil.LTR) == true) {
	        buffer.append(LRE); 
	        buffer.append(input); 
	        buffer.append(PDF); 
	        return buffer.toString();
	    }
	    if ( textDir.equalsIgnoreCase(BidiUtil.RTL) == true) {
	        buffer.append(RLE); 
	        buffer.append(input); 
	        buffer.append(PDF); 
	        return buffer.toString();
	    }
	    
	    return input;
	}
}
