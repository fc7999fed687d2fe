package com.ibm.casemgmt.api.exception;

import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeExtractor;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeRegistry;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.exception.CaseMgmtExceptionClassBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.messages.Message;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The CaseMgmtException class is the exception class used by the Case Management Java API.
 * 
 * <p>Each exception carries localized and non-localized message texts and one or more error categories.
 */
public class CaseMgmtException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * All classes in the API package log through this one logger name.
   */
  private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
  
  // Shared default category list, used when no categories are supplied
  private static final List<ErrorCategory> DEFAULT_ERROR_CATEGORIES =
      Collections.unmodifiableList(Arrays.asList(new ErrorCategory[] { ErrorCategory.GENERAL_ERROR }));
  
  // Message details and categories carried by the exception
  private String errorKey;
  private String severity;
  private String uniqueID;
  private String localizedMessageNoKey;
  private String nonLocaleMessageNoKey;
  private String localizedExplanation;
  private String nonLocaleExplanation;
  private String localizedUserResponse;
  private String nonLocaleUserResponse;
  private String localizedMessageNumber;
  private String nonLocaleMessageNumber;
  private List<ErrorCategory> assignedCategories;

  /**
   * These two fields must stay above the static block: static initializers run in text order, so
   * moving the block earlier would register a null extractor.
   */
  private static final ClassBridgeImpl classBridgeImpl = new ClassBridgeImpl();  
  private static final BridgeExtractorImpl bridgeExtractorImpl = new BridgeExtractorImpl();
  
  /**
   * Factory methods used by the bridge class to construct a CaseMgmtException
   * from a message key and its parameters.
   * 
   * Internal use only
   * 
   * @param msgKey 
   * @param params 
   */
  private static CaseMgmtException createException(String msgKey, Object... params) {
    // The single-category and no-category overloads wrap the category in a fresh one-element
    // array; GENERAL_ERROR is used when none is given.
    MessagesHolder errMsgs = CaseMgmtException.getErrorMsg(msgKey, params);
    return new CaseMgmtException(errMsgs, msgKey, new ErrorCategory[]{ErrorCategory.GENERAL_ERROR});
  }

  private static CaseMgmtException createException(String msgKey, ErrorCategory errorCat, Object... params) {
    MessagesHolder errMsgs = CaseMgmtException.getErrorMsg(msgKey, params);
    return new CaseMgmtException(errMsgs, msgKey, new ErrorCategory[]{errorCat});
  }

  /**
   * A null or empty errorCats array is accepted here; init replaces it with the shared default
   * list.
   */
  private static CaseMgmtException createException(String msgKey, ErrorCategory[] errorCats, Object... params) {
    MessagesHolder errMsgs = CaseMgmtException.getErrorMsg(msgKey, params);
    return new CaseMgmtException(errMsgs, msgKey, errorCats);
  }

  private static CaseMgmtException createException(String msgKey, Throwable cause, Object... params) {
    MessagesHolder errMsgs = CaseMgmtException.getErrorMsg(msgKey, params);
    return new CaseMgmtException(errMsgs, msgKey, new ErrorCategory[]{ErrorCategory.GENERAL_ERROR}, cause);
  }

  private static CaseMgmtException createException(String msgKey, Throwable cause, ErrorCategory errorCat, Object... params) {
    MessagesHolder errMsgs = CaseMgmtException.getErrorMsg(msgKey, params);
    return new CaseMgmtException(errMsgs, msgKey, new ErrorCategory[]{errorCat}, cause);
  }

  private static CaseMgmtException createException(String msgKey, Throwable cause, ErrorCategory[] errorCats, Object... params) {
    MessagesHolder errMsgs = CaseMgmtException.getErrorMsg(msgKey, params);
    return new CaseMgmtException(errMsgs, msgKey, errorCats, cause);
  }

  static {
    // Registration happens only when this class is initialized, so the bridge lookup by class name
    // works only once CaseMgmtException has been loaded.
    BridgeRegistry.addExtractor(CaseMgmtException.class.getName(), 
      bridgeExtractorImpl);
  }
  
  /**
   * Handy utility for use in catch blocks to get the non-null exception message
   * for a Throwable. The value of getLocalizedMessage() is examined first; if that
   * is null or empty, a formatted message naming the simple class name of t is returned. 
   * 
   * @param t
   * @return non-null exception message, or a message naming the throwable type if it has none.
   */
  public static String getEffectiveExceptionMessage(Throwable t) {
    // t must not be null, since its message is read without a check.
    String message = t.getLocalizedMessage();
    // An empty message is treated the same as a null one.
    if (message == null || message.length() == 0) {
      // No message for the throwable: build one that identifies the throwable class type.
      String typ = t.getClass().getSimpleName();
      Message msgBundle = new Message("A0092E.UNSPECIFIED_EXCEPTION_MESSAGE", typ);
      message = msgBundle.getFormattedTextWithDisplayKey(getCurrentLocale());  // A1234E UNSPECIFIED ERROR XY
    }    
    return message;
  }
  
  /**
   * Constructor to construct a CaseMgmtException.
   * 
   * Internal use only
   * 
   * @param msgHolder
   * @param key 
   * @param errorCats 
   */
  protected CaseMgmtException(MessagesHolder msgHolder, String key, ErrorCategory[] errorCats) {
    // The superclass message is the localized text with its display key, so getMessage() follows
    // the user locale, not the non-localized text.
    super(msgHolder.localizedErrorMsg);
    init(msgHolder, key, errorCats);
  }
  
  /**
   * Constructor to construct a CaseMgmtException.
   * 
   * Internal use only
   * 
   * @param msgHolder
   * @param key 
   * @param errorCats 
   * @param cause
   */
  protected CaseMgmtException(MessagesHolder msgHolder, String key, ErrorCategory[] errorCats, Throwable cause) {
    super(msgHolder.localizedErrorMsg, cause);
    init(msgHolder, key, errorCats);
  }

  /**
   * Holds only the output of getErrorMsg; the constructors read localizedErrorMsg from it before
   * init copies the other fields.
   */
  protected static class MessagesHolder {
    private String localizedErrorMsg;    
    private String nonLocaleErrorMsg;    
    private String localizedErrorMsgNoKey;    
    private String nonLocaleErrorMsgNoKey;    
    private String severity;
    private String uniqueID;
    private String localizedExplanation;
    private String nonLocaleExplanation;
    private String localizedUserResponse;
    private String nonLocaleUserResponse;
    private String localizedMessageNumber;
    private String nonLocaleMessageNumber;
  }
  
  /**
   * Helper routine to lookup an error msg and return the localized and non-localized
   * versions of it.
   *
   * @param key
   * @param params
   * 
   * Internal use only.
   */
  protected static final MessagesHolder getErrorMsg(String key, Object... params) {
    // Each localized lookup reads the locale again from the current user context, so all the
    // localized texts come from one context.
    MessagesHolder msgHolder = new MessagesHolder();
    Message msgBundle = new Message(key, params);
    msgHolder.localizedErrorMsg = msgBundle.getFormattedTextWithDisplayKey(getCurrentLocale());  // A1234E UNSPECIFIED ERROR XY
    // The methods without a locale argument fill the non-localized fields, paired one to one with
    // the localized ones above.
    msgHolder.nonLocaleErrorMsg = msgBundle.getFormattedTextWithDisplayKey();    
    msgHolder.localizedErrorMsgNoKey = msgBundle.getFormattedText(getCurrentLocale());  // UNSPECIFIED ERROR XY
    msgHolder.nonLocaleErrorMsgNoKey = msgBundle.getFormattedText();
    // getMessageType() must not return null, or building the exception fails here.
    msgHolder.severity = msgBundle.getMessageType().toString();
    msgHolder.uniqueID = msgBundle.getDisplayKey();
    msgHolder.localizedExplanation = msgBundle.getExplanation(getCurrentLocale());
    msgHolder.nonLocaleExplanation = msgBundle.getExplanation();
    msgHolder.localizedUserResponse = msgBundle.getUserResponse(getCurrentLocale());
    msgHolder.nonLocaleUserResponse = msgBundle.getUserResponse();
    msgHolder.localizedMessageNumber = msgBundle.getMessageNumber(getCurrentLocale());
    msgHolder.nonLocaleMessageNumber = msgBundle.getMessageNumber(); // A1234E
    return msgHolder;
  }

  /**
   * Internal init routine for use in the constructors for this class in order to do the
   * work of initializing the message fields and categories.
   * 
   * Internal use only.
   *
   * @param msgs
   * @param key
   * @param errorCats
   */
  private void init(MessagesHolder msgs, String key, ErrorCategory[] errorCats) {
    this.errorKey = key;
    this.severity = msgs.severity;
    this.uniqueID = msgs.uniqueID;
    this.localizedMessageNoKey = msgs.localizedErrorMsgNoKey; // UNSPECIFIED ERROR XY
    this.nonLocaleMessageNoKey = msgs.nonLocaleErrorMsgNoKey;  // UNSPECIFIED ERROR XY
    this.localizedExplanation = msgs.localizedExplanation;
    this.nonLocaleExplanation = msgs.nonLocaleExplanation;
    this.localizedUserResponse = msgs.localizedUserResponse;
    this.nonLocaleUserResponse = msgs.nonLocaleUserResponse;
    this.localizedMessageNumber = msgs.localizedMessageNumber;  // A1234E
    this.nonLocaleMessageNumber = msgs.nonLocaleMessageNumber;  // A1234E

    // Set the categories into a local immutable list. This will prevent app code from accidentally 
    // changing these values.
    if (errorCats != null && errorCats.length > 0) {
      // Arrays.asList wraps the given array rather than copying it; the unmodifiable wrapper only
      // blocks changes made through the list.
      this.assignedCategories = Collections.unmodifiableList(Arrays.asList(errorCats));
    }
    else {
      // Use the default categories which is a shared immutable list
      this.assignedCategories = DEFAULT_ERROR_CATEGORIES;
    }

    // The trace uses the non-localized text, so log entries do not depend on the locale of the
    // user who hit the error.
    CaseMgmtLogger.trace(logger, msgs.nonLocaleErrorMsg);
  }

  // Locale of the current user context
  private static Locale getCurrentLocale() {
    // Depends on a UserContext being available to the calling code.
    return UserContext.get().getLocale();
  }
  
  /**
   * Return the errorKey value that the error was initally constructed with.
   *
   * @return java.lang.String
   */
  final String getErrorKey() {
    // Package-private, so only code in this package can read the original message key.
    return errorKey;
  }

  /**
   * Return the severity level.
   *
   * @return java.lang.String
   */
  public final String getSeverity() {
    return severity;
  }
  
  /**
   * Return the unique ID (display key) for the exception.
   *
   * @return java.lang.String
   */
  public final String getUniqueID() {
    return uniqueID;
  }
  
  /**
   * Getter for assigned categories
   * 
   * @return List<ErrorCategory> assigned categories for this exception.
   */
  public final List<ErrorCategory> getAssignedCategories() {
    // The list is unmodifiable and never empty, because init falls back to the default categories.
    return assignedCategories;
  }
  
  /**
   * Evaluates the category against all the locally assigned categories to see if that
   * category has been assigned on the exception. That is any locally assigned
   * subcategories of search category will result in a true return from this API.
   * 
   * @param searchCat
   * @return true if the category was found; false if not
   */
  public final boolean hasCategory(ErrorCategory searchCat) {
    // The list is never empty, so there is always at least one category to test. Whether
    // subcategories count as a match is decided by ErrorCategory.hasCategory.
    for (ErrorCategory assignedCat : assignedCategories) {
      if (assignedCat.hasCategory(searchCat)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Find the first of the potential categories assigned to the error exception. The 
   * assigned categories are probed in their assigned order.
   *
   * @param potentialCats
   * @return the first category, null if none found
   */
  public final ErrorCategory findFirstCategory(ErrorCategory... potentialCats) {
    // Assigned order wins over the order of potentialCats. The first assigned category for which
    // findFirstCategory returns a value decides the result.
    for (ErrorCategory assignedCat : assignedCategories) {
      ErrorCategory foundCat = assignedCat.findFirstCategory(potentialCats);
      if (foundCat != null) {
        return foundCat;  // return with the first category found during the potential category search
      }
    }
    
    return null;
  }

  /**
   * Return the locallized message without the displayed number and severity lead characters.
   * 
   * @return java.lang.String
   */
  public final String getLocalizedMessageNoKey() {
    return localizedMessageNoKey;
  }
  
  /**
   * Return the non-locallized message without the displayed number and severity lead characters.
   * 
   * @return java.lang.String
   */
  public final String getMessageNoKey() {
    return nonLocaleMessageNoKey;
  }

  /**
   * Return the localized explanation for this message, with instructions and information about
   * the context of the error message.
   * 
   * @return java.lang.String
   */
  public final String getLocalizedExplanation() {
    return localizedExplanation;
  }
  
  /**
   * Return the non-localized explanation for this message, with instructions and information about
   * the context of the error message.
   * 
   * @return java.lang.String
   */
  public final String getExplanation() {
    return nonLocaleExplanation;
  }

  /**
   * Return the localized user response.
   * 
   * @return java.lang.String
   */
  public final String getLocalizedUserResponse() {
    return localizedUserResponse;
  }
  
  /**
   * Return the non-localized user response.
   * 
   * @return java.lang.String
   */
  public final String getUserResponse() {
    return nonLocaleUserResponse;
  }

  /**
   * Return the localized message number without the displayed severity lead character.
   * 
   * @return java.lang.String
   */
  public final String getLocalizedMessageNumber() {
    return localizedMessageNumber;
  }
  
  /**
   * Return the non-localized message number without the displayed severity lead character.
   * 
   * @return java.lang.String
   */
  public final String getMessageNumber() {
    return nonLocaleMessageNumber;
  }
  
/**
 * Gives bridge callers access to the private factory methods, which this class does not expose in
 * any other way.
 */
private static class ClassBridgeImpl implements CaseMgmtExceptionClassBridge {

  @Override
  public CaseMgmtException createException(String msgKey, Object... params) {
    return CaseMgmtException.createException(msgKey, params);
  }

  @Override
  public CaseMgmtException createException(String msgKey, ErrorCategory errorCat, Object... params) {
    return CaseMgmtException.createException(msgKey, errorCat, params);
  }

  @Override
  public CaseMgmtException createException(String msgKey, ErrorCategory[] errorCats, Object... params) {
    return CaseMgmtException.createException(msgKey, errorCats, params);
  }

  @Override
  public CaseMgmtException createException(String msgKey, Throwable cause, Object... params) {
    return CaseMgmtException.createException(msgKey, cause, params);
  }

  @Override
  public CaseMgmtException createException(String msgKey, Throwable cause, ErrorCategory errorCat, Object... params) {
    return CaseMgmtException.createException(msgKey, cause, errorCat, params);
  }

  @Override
  public CaseMgmtException createException(String msgKey, Throwable cause, ErrorCategory[] errorCats, Object... params) {
    return CaseMgmtException.createException(msgKey, cause, errorCats, params);
  }
  
}

private static class BridgeExtractorImpl implements BridgeExtractor {

  @Override
  public ClassBridge getClassBridge() {
    // Every call returns the same shared instance.
    return classBridgeImpl;
  }
  
  /**
   * Every call throws, so callers must not ask for an instance bridge for this type.
   */
  @Override
  public InstanceBridge getInstanceBridge(Object instance) {
    // Exceptions do not have instance bridges
    throw new UnsupportedOperationException();
  }
  
}

}
