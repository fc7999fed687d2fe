/*
 * Action subclass holding a redirect URL through a plain setter and getter; starts null.
 */
package com.ibm.owasp.esapi.waf.actions;

import org.owasp.esapi.waf.actions.Action;

/**
 * redirect action
 */

public class RedirectAction extends Action {

	private String url=null;

	public void setRedirectURL(String s) { this.url=s; }
	public String getRedirectURL() { return this.url; }

}
