/*
 * Pairs each workflow system with an integer code and a display string, and finds a constant from
 * either one by a linear scan of values().
 */
package com.ibm.casemgmt.intgimpl.constants;

/**
 * WorkflowType identifies the workflow system, by integer and by display string.
 *
 */
public enum WorkflowType
{
   PE(0, "PE"),
   IBM_BPM(1, "IBM BPM");

   private final int intValue;
   private final String strValue;
   
   private WorkflowType(int intValue, String strValue)
   {
      this.intValue = intValue;
      this.strValue = strValue;
   }
   
   public static WorkflowType fromIntValue(int intValue)
   {
      for (WorkflowType t : WorkflowType.values())
      {
         if (t.intValue == intValue) {
            return t;
         }
      }
      // An unknown code, such as 2, fails with the code as the exception message.
      throw new IllegalArgumentException(Integer.toString(intValue));
   }
   
   public static WorkflowType fromStringValue(String strValue)
   {
      for (WorkflowType t : WorkflowType.values())
      {
         // The match is exact and case-sensitive, so "ibm bpm" fails; because equals is called on
         // each constant's string, a null argument matches nothing and reaches the throw.
         if (t.strValue.equals(strValue)) {
            return t;
         }
      }
      throw new IllegalArgumentException(strValue);
   }
   
   public int intValue()
   {
      return this.intValue;
   }

   public String stringValue()
   {
      return this.strValue;
   }
   
}
