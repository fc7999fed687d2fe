package com.ibm.owasp.esapi.waf.actions;

import org.owasp.esapi.waf.actions.Action;

/**
 * Do nothing action
 * @see Action
 */
public class DoNothingAction extends Action {
	
	/**
	 * Returns the failed state of the DoNothing action rule
	 * @return
	 */
    @Override
    public boolean failedRule ()
    {
    	return failed;
    }
    
	/**
	 * Returns false since no action is taken
	 * @return boolean
	 */
    @Override
    public boolean isActionNecessary() {
    	// Always false, so callers never need to act on this rule.
    	return false;
    }

}
