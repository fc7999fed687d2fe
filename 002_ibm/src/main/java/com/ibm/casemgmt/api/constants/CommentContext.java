package com.ibm.casemgmt.api.constants;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

/**
 * Int codes are grouped by hundreds per entity: 1xx case, 2xx task, 3xx work item, 4xx document.
 * Codes in both forms must stay unique, since each lookup returns the first match.
 */
public enum CommentContext
{
   CASE_CREATE("Case Create", 101),
   CASE("Case", 102),
   TASK_CREATE("Task Create", 201),
   TASK_ENABLE("Task Enable", 202),
   TASK_DISABLE("Task Disable", 203),
   TASK_START("Task Start", 204),
   TASK("Task", 205),
   WORK_ITEM_COMPLETE("Work Item Complete", 301),
   WORK_ITEM("Work Item", 302),
   DOCUMENT_ADD("Document Add", 401),
   DOCUMENT("Document", 402);

   private static final String ARG_STR_VALUE = "strValue";
   private static final String ARG_INT_VALUE = "intValue";

   private final String strValue;
   private final int intValue;

   private CommentContext(String strValue, int intValue) {
       this.strValue = strValue;
       this.intValue = intValue;
   }

   /**
    * Return a CommentContext based on the string representation given.
    * An ILLEGAL_ARGUMENT exception is thrown if the string given cannot be resolved to a known enum value.
    *
    * @param strValue A string representation of a CommentContext.
    * @return The enum value of CommentContext given the string representation.
    */
   public static CommentContext fromStringValue( String strValue )
   {
      for( CommentContext t : values() )
      {
         // String codes contain spaces and are case-sensitive: "Task Start" maps to TASK_START,
         // while "TaskStart" or null throw.
         if( t.strValue.equals( strValue ) )
         {
            return t;
         }
      }
      
      throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_STR_VALUE, strValue } );
   }

   /**
    * Return a CommentContext based on the integer representation given.
    * An ILLEGAL_ARGUMENT exception is thrown if the int given cannot be resolved to a known enum value.
    *
    * @param intValue An int representation of a CommentContext.
    * @return The enum value of CommentContext given the int representation.
    */
   public static CommentContext fromIntValue( int intValue )
   {
      for( CommentContext t : values() )
      {
         // Numbers in the gaps are not valid: 103 or 206 throw, as does 0.
         if( t.intValue == intValue )
         {
            return t;
         }
      }
      
      throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_INT_VALUE, intValue } );
   }
   
   /**
    * Returns the string representation for this enum value.
    */
   public String stringValue()
   {
       return strValue;
   }
   
   /**
    * Returns the integer representation for this enum value.
    */
   public int intValue()
   {
       return intValue;
   }
}
