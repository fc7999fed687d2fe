package com.ibm.casemgmt.api.constants;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

/**
 * String codes are full event class names, some with a prefix: "FileEvent" maps to FILE, while
 * "CmAcmCaseFileEvent" maps to CASE_FILE. Codes must stay unique since lookup returns the first
 * match.
 */
public enum HistoryEventType {
    CANCEL_CHECKOUT("CancelCheckoutEvent"),
    CASE_FILE("CmAcmCaseFileEvent"),
    CASE_RELATED("CmAcmCaseRelatedEvent"),
    CASE_UNFILE("CmAcmCaseUnfileEvent"),
    CHANGE_CLASS("ChangeClassEvent"),
    CHANGE_STATE("ChangeStateEvent"),
    CHECKIN("CheckinEvent"),
    CHECKOUT("CheckoutEvent"),
    CLASSIFY_COMPLETE("ClassifyCompleteEvent"),
    CREATION("CreationEvent"),
    DELETION("DeletionEvent"),
    DEMOTE_VERSION("DemoteVersionEvent"),
    FILE("FileEvent"),
    FREEZE("FreezeEvent"),
    LOCK("LockEvent"),
    MOVE_CONTENT("CmMoveContentEvent"),
    PROMOTE_VERSION("PromoteVersionEvent"),
    PUBLISH_COMPLETE("PublishCompleteEvent"),
    PUBLISH_REQUEST("PublishRequestEvent"),
    TAKE_FEDERATED_OWNERSHIP("TakeFederatedOwnershipEvent"),
    UNFILE("UnfileEvent"),
    UNLOCK("UnlockEvent"),
    UPDATE("UpdateEvent"),
    UPDATE_SECURITY("UpdateSecurityEvent");
	
	private static final String ARG_STR_VALUE = "strValue";

   private final String strValue;
   
   private HistoryEventType(String strValue) {
      this.strValue = strValue;
   }
   
	/**
	 * Return a HistoryEventType based on the string representation given.
	 * An ILLEGAL_ARGUMENT exception is thrown if the string given cannot be resolved to a known enum value.
	 *
	 * @param strValue A string representation of a HistoryEventType.
	 * @return The enum value of HistoryEventType given the string representation.
	 */
	public static HistoryEventType fromStringValue( String strValue )
	{
	   for( HistoryEventType t : values() )
	   {
	      // The match is exact and case-sensitive across all constants. A code without its "Event"
	      // suffix, a code missing its prefix, or null is rejected.
	      if( t.strValue.equals( strValue ) )
	      {
	         return t;
	      }
	   }
	   
	   throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_STR_VALUE, strValue } );
	}

   /**
    * Returns the string representation for this enum value.
    */
   public String stringValue()
   {
      return strValue;
   }
}
