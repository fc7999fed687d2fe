package com.ibm.casemgmt.api.context;

import com.ibm.casemgmt.api.tasks.LaunchStep;
import com.ibm.casemgmt.api.tasks.WorkItem;

import java.util.Map;

/**
 * 
 * Defines a set of dynamic client properties that may be used during 
 * work item processing that allows, e.g., server–side plug–ins to 
 * perform client–specific handling as needed.
 * <p>
 * Implementations of this class must override one or more of the methods.
 * The methods of this class return <code>null</code> by default.
 * <p>
 * An implementation of this class can be set by 
 * calling the 
 * <code>{@link CaseMgmtContext#setDynamicClientContextProvider(DynamicClientContextProvider)}</code>
 * method.
 * <p>
 * See also <code>{@link #getContextForWorkItem(WorkItem)}</code>.
 * <p>
 * See also  <code>{@link CaseMgmtContext#setClientContext(java.util.Map)}</code>.
 */
public abstract class
DynamicClientContextProvider
{
    /**
     * Constructor
     */
    protected DynamicClientContextProvider()
    {
    }

    /**
     * Gets the calculated dynamic client context corresponding to the specified 
     * launch step, or <code>null</code> if no dynamic context should be used or
     * if it doesn't apply to the launch step.
     * The default implementation returns <code>null</code>.
     * <p>
     * See  <code>{@link #getContextForWorkItem(WorkItem)}</code>.
     * 
     * @param   launchStep
     *             The LaunchStep for which to compute the dynamic context.
     * @return
     *             A map containing current dynamic client context keys and values
     *             that should apply to this launch step, or <code>null</code> for
     *             no context.
     */
    public Map<String, Object>
    getContextForLaunchStep(
        final LaunchStep launchStep)
    {
        // By default no dynamic context is provided for any launch step. The class has no abstract
        // methods, so a subclass may override only the hook it needs. Maps returned by overrides
        // are not checked here against the value types that setClientContext enforces.
        return null;
    }
    
    /**
     * Gets the calculated dynamic client context corresponding to the specified
     * work item, or <code>null</code> if no dynamic context should be used or
     * it doesn't apply to this task.
     * The default implementation returns <code>null</code>.
     * 
     * @param   workItem
     *             The work item for which to compute the dynamic context.
     * @return
     *             A map containing current dynamic client context keys and values
     *             that should apply to this task, or <code>null</code> for
     *             no context.
     */
    public Map<String, Object>
    getContextForWorkItem(
        final WorkItem workItem)
    {
        // By default no dynamic context is provided for any work item; overriding this method
        // alone leaves launch steps without context.
        return null;
    }
}
