package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.exception.CaseMgmtException;

/**
 * Exception to indicate an error occurred, but that deployment should continue to 
 * the continuation level included in the exception.
 */
public final class ContinuableStepException extends CaseMgmtException
{    
    private static final long serialVersionUID = 2988025283493242035L;

    
    /**
     * Create a continuable step exception with the specified exception message and parameters.
     * @param continuationLevel the new deployment continuation level     
     * @param msgKey CMAPI (non-PE) message key
     * @param params parameters for the message
     * @return a new continuable exception with the specified message
     */
    public static ContinuableStepException createContinuableStepException(DeploymentContinuationLevel continuationLevel,
                                                                         String msgKey, Object... params)
    {
        // The message text is resolved now from the key and parameters. The key is also kept on
        // the exception.
        MessagesHolder errMsgs = CaseMgmtException.getErrorMsg(msgKey, params);
        return new ContinuableStepException(continuationLevel, errMsgs, msgKey);
    }
    
    
    /**
     * Create a continuable step exception with the specified exception message, parameters, and
     * exception chain.
     * @param continuationLevel the new deployment continuation level     
     * @param msgKey CMAPI (non-PE) message key
     * @param cause exception chain
     * @param params parameters for the message
     * @return a new continuable exception with the specified message and chain 
     * 
     */
    public static ContinuableStepException createContinuableStepException(DeploymentContinuationLevel continuationLevel,
                                                                         String msgKey, Throwable cause, Object... params)
    {
        // Same as above, but the underlying exception is kept as the cause.
        MessagesHolder errMsgs = CaseMgmtException.getErrorMsg(msgKey, params);
        return new ContinuableStepException(continuationLevel, errMsgs, msgKey, cause);
    }
    
    
    private ContinuableStepException(DeploymentContinuationLevel continuationLevel, CaseMgmtException.MessagesHolder errMsgs, String key)
    {
        // No error categories are given. The cast gives the null argument its parameter type.
        super(errMsgs, key, (ErrorCategory[])null);
        this.continuationLevel = continuationLevel;
    }

    
    private ContinuableStepException(DeploymentContinuationLevel continuationLevel, CaseMgmtException.MessagesHolder errMsgs, String key, Throwable cause)
    {
        super(errMsgs, key, (ErrorCategory[])null, cause);
        this.continuationLevel = continuationLevel;
    }

    
    /**
     * Gets the continuation level
     * @return level used to boost to the next appropriate level
     */
    public DeploymentContinuationLevel getContinuationLevel()
    {
        return continuationLevel;
    }
    
    /**
     * Fixed at construction. A handler that catches the exception reads it to decide at which
     * level deployment resumes, for example the next case type.
     */
    private final DeploymentContinuationLevel continuationLevel;
}
