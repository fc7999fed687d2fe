/*
 * Holds shared string constants, including the logger name that BackgroundWorker and CEObject log
 * under and a read-only list of reserved name prefixes.
 */
package com.ibm.casemgmt.intgimpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class contains a few miscellaneous constants.
 *
 */
public class CaseMgmtConstants
{
    public static final String LOGGER_API = "com.ibm.casemgmt.api";
    public static final String PROPERTY_JAVA_IO_TEMPDIR = "java.io.tmpdir";
    public static final String EMPTY_STRING = "";
    public static final String UNDERSCORE = "_";
    public static final String EMPTY_CASES = "*** EMPTY ***";
    private static final String[] DISALLOWED_PREFIXES_ARRAY = { 
        "CM", 
        "DITA", 
        "RM", 
        "EDM", 
        "EDISC", 
        "ICC", 
        "VWV" 
        };
    /**
     * The unmodifiable wrapper makes any add, remove or set call from callers throw
     * UnsupportedOperationException, while the private array stays its only backing store.
     */
    public static final List<String> DISALLOWED_PREFIXES = Collections.unmodifiableList( Arrays.asList(DISALLOWED_PREFIXES_ARRAY) );

    // Root tree node name for document types.
    public static final String DOCTYPE_TREE_ROOTNODE_NAME = "_Document";
}
