/*
 * Hands out two shared OpenCMIS operation contexts that both disable caching and differ only in
 * whether allowable actions are requested. Each one is built on its first request by its own
 * synchronized getter and then returned to every later caller, so the public method only picks
 * between them by its flag.
 */
package com.ibm.ecm.util.cmis;

import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;

public class OperationContextFactory {

	/**
	 * Both stay null until their getter first runs, after which the same instance is kept for the
	 * life of the class.
	 */
	private static OperationContext operationContextWithoutAllowableActions = null;
    private static OperationContext operationContextWithAllowableActions = null;
    
    /**
     * Synchronized so concurrent first calls cannot each build an instance; callers share the
     * returned object, so changing its settings changes them for everyone.
     */
    private static synchronized OperationContext getOperationContextWithAllowableActions() {

        if (operationContextWithAllowableActions == null) {
            operationContextWithAllowableActions = new OperationContextImpl();
            operationContextWithAllowableActions.setCacheEnabled(false);
            operationContextWithAllowableActions.setIncludeAllowableActions(true);
        }
        return operationContextWithAllowableActions;
    }
    
    private static synchronized OperationContext getOperationContextWithoutAllowableActions() {

        if (operationContextWithoutAllowableActions == null) {
            operationContextWithoutAllowableActions = new OperationContextImpl();
            operationContextWithoutAllowableActions.setCacheEnabled(false);
            operationContextWithoutAllowableActions.setIncludeAllowableActions(false);
        }
        return operationContextWithoutAllowableActions;   
    }
	
	public static OperationContext getOperationContextCacheDisabled(Session session, boolean includeAllowableActions) {
        
        if (includeAllowableActions)
            return getOperationContextWithAllowableActions();
        else
            return getOperationContextWithoutAllowableActions();
    }
}
