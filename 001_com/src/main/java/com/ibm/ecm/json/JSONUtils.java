package com.ibm.ecm.json;

/**
 * The JSON helpers under the name some callers import; the work is done by
 * {@link com.ibm.ecm.util.JSONUtils}.
 */
public class JSONUtils extends com.ibm.ecm.util.JSONUtils {
}
