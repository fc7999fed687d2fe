/*
 * Builds and takes apart prefixed names of the form prefix, underscore, name, and strips spaces
 * from solution names to make roster names. The get methods join the prefix, "_" and the name by
 * plain concatenation. The is methods test whether a name starts with that preamble, and the
 * getSimple methods remove it. No state is shared beyond the underscore constant, so calls can
 * come in any order.
 */
package com.ibm.casemgmt.intgimpl.design;

/**
 * The class generates service names. Some of the PE classes like VWRoster class uses it.
 */
public class SafeName
{
    private static final String UNDERSCORE = "_";

    /**
     * The private constructor means no instances can be made; every member is static.
     */
    private SafeName( ) {
    }

    public static String getRosterName(String solutionName) {
        return removeWhiteCharacters( solutionName );
    }

    public static String getSolutionIdentiferFieldValue(String solutionName, String prefix) {
        return prefix + UNDERSCORE + solutionName;
    }

    public static String getSafePersonalInbasketName( String name, String prefix ) {
        return prefix + UNDERSCORE + name;
    }

    public static boolean isSafePersonalInbasketName(String name, String prefix) {
        String preamble = prefix + UNDERSCORE;
        // An indexOf of 0 means the name starts with the preamble: prefix "ab" matches "ab_x" but
        // not "xab_x".
        return name.indexOf(preamble) == 0;
    }

    public static String getSimplePersonalInbasketName(String name, String prefix) {
        String simpleName = name;
        String preamble = prefix + UNDERSCORE;
        if (name.indexOf(preamble) == 0) {
            // With prefix "ab", the name "ab_Inbox" becomes "Inbox"; a name without the preamble
            // is returned unchanged.
            simpleName = name.substring(preamble.length());
        }
        return simpleName;
    }

    public static String getPersonalInbasketAttrRemovePrefixValue(String prefix) {
        return prefix + UNDERSCORE;
    }

    public static String getSafePropertyName(String simpleName, String prefix) {
        return prefix + UNDERSCORE + simpleName;
    }

    public static boolean isSafePropertyName(String name, String prefix) {
        boolean is;

        // With a null or empty prefix, no name counts as prefixed, so the result is false without
        // looking at the name.
        if ( (prefix == null) || (prefix.length() == 0) )
            is = false;
        else {
        String preamble = prefix + UNDERSCORE;
            // Very simple check.
            // Assumes the name was generated with this class.
            is = name.indexOf(preamble) == 0;
        }
        return is;
    }

    public static String getSimplePropertyName(String safeName, String prefix) {
        String simpleName;

        // With no prefix there is nothing to strip, so the name comes back as given.
        if ( (prefix == null) || (prefix.length() == 0) )
            simpleName = safeName;
        else {
            simpleName = safeName;
            String preamble = prefix + UNDERSCORE;
            if (safeName.indexOf(preamble) == 0) {
                simpleName = safeName.substring(preamble.length());
            }
        }
        return simpleName;
    }

    public static String getSafeCaseTypeName(String simpleName, String prefix) {
        return prefix + UNDERSCORE + simpleName;
    }
    
    public static String getSimpleCaseTypeName(String safeName, String prefix) {
        String simpleName;

        if ( (prefix == null) || (prefix.length() == 0) )
            simpleName = safeName;
        else {
            simpleName = safeName;
            String preamble = prefix + UNDERSCORE;
            if (safeName.indexOf(preamble) == 0) {
                simpleName = safeName.substring(preamble.length());
            }
        }
        return simpleName;
    }
    
    public static String getCaseTypeEventLogName(String simpleName, String prefix) {
        return prefix + UNDERSCORE + simpleName;
    }

    private static String removeWhiteCharacters( String name ) {
        StringBuilder sb = new StringBuilder( );

        for ( int i = 0; i < name.length( ); i++ ) {
            // Only the ASCII space is dropped, so "My Solution" becomes "MySolution"; tabs and
            // other whitespace stay.
            if ( name.codePointAt( i ) != 0x20 ) {
                sb.append( name.charAt( i ) );
            }
        }
        return sb.toString( );
    }
}
