package com.ibm.owasp.esapi.waf.actions;

/**
 * redirect action
 */

public class RedirectAction extends Action {

	/**
	 * Null until setRedirectURL is called.
	 */
	private String url=null;

	public void setRedirectURL(String s) { this.url=s; }
	public String getRedirectURL() { return this.url; }

}
