package com.ibm.casemgmt.api.constants;

/**
 * Indicates the expected or configured modification intent for content viewer calls
 * for entities like cases, activities, and documents.
 * <br><br>
 * If MODIFY is specified, such viewers will be usable for entities which can be
 * modified. For entities which cannot be modified but you have the permission
 * to view, those will remain read-only.
 * <br><br>
 * If NOT_MODIFY is specified, such viewers will be read-only, regardless of
 * modifiability or modification permissions for the entity.
 */
public enum ModificationIntent
{
   /**
    * No stored code or lookup method; Enum.valueOf with the exact constant name is the only
    * parser.
    */
   MODIFY,
   NOT_MODIFY
}
