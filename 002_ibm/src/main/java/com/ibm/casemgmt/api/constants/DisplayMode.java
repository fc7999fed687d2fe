package com.ibm.casemgmt.api.constants;

/**
 * Indicates the expected or configured display mode for content viewer calls
 * for entities like cases, activities, and documents.
 * <br><br>
 * If READ_ONLY is specified, such viewers will be read-only. If READ_WRITE
 * is specified, such viewers will be writeable.
 */
public enum DisplayMode
{
   /**
    * No stored code; parse with Enum.valueOf using the exact constant name.
    */
   READ_ONLY,
   READ_WRITE
}
