/*
 * Pairs each trigger kind with a fixed integer code; fromIntValue scans values() in declaration
 * order and returns the first constant whose code matches.
 */
package com.ibm.casemgmt.intgimpl.constants;

import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

/**
 * TriggerType describes the operation that triggers the Start Another Case step.
 *
 */
public enum TriggerType
{
   CASE_PROPERTY_UPDATE(0),
   DOCUMENT_FILING(1),
   MILESTONE(2),
   BUSINESS_ENTITY(3),
   TASK_PROPERTY_UPDATE(4);

   private final int intValue;
   
   private TriggerType(int intValue)
   {
      this.intValue = intValue;
   }
   
   public static TriggerType fromIntValue(int intValue)
   {
      for (TriggerType t : TriggerType.values())
      {
         if (t.intValue == intValue) {
            return t;
         }
      }
      // Any code with no matching constant, such as 7, ends here as a BAD_REQUEST error that
      // carries that code.
      throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0077E.INVALID_PAGE_TYPE", ErrorCategory.BAD_REQUEST, new Object[]{intValue});
   }
   
   public int intValue()
   {
      return this.intValue;
   }

   
}
