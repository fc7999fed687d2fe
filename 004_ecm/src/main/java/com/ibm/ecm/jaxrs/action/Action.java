package com.ibm.ecm.jaxrs.action;

import com.ibm.ecm.jaxrs.util.MessageResources;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The getters return only what initialize and setActionPath stored, so they return null until
 * those have been called.
 */
public abstract class Action extends org.apache.struts.action.Action {

	private ActionForm actionForm;
	private String actionPath;
	private MessageResources messageResources;
	private ServletContext servletContext;
	private ServletConfig servletConfig;
	
	/**
	 * Execute the action.
	 * @param path path parameter
	 * @param request request object
	 * @param response response object
	 * @throws Exception
	 */
	public abstract void execute(String path, HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * @return the actionForm
	 */
	protected ActionForm getActionForm() {
		return actionForm;
	}
	
	/**
	 * @return the actionPath
	 */
	protected String getActionPath() {
		return actionPath;
	}
	
	/**
	 * @return the messageResources
	 */
	protected MessageResources getResources() {
		return messageResources;
	}
	
	/**
	 * @return the messageResources
	 */
	@Override
	protected MessageResources getResources(HttpServletRequest request) {
		// The request is ignored; every request gets the resources passed to initialize.
		return messageResources;
	}
	
	/**
	 * @return the servletConfig
	 */
	protected ServletConfig getServletConfig() {
		return servletConfig;
	}
	
	/**
	 * @return the servletContext
	 */
	protected ServletContext getServletContext() {
		return servletContext;
	}
	
	/**
	 * Initialize the action.
	 * @param servletContext
	 * @param servletConfig
	 * @param messageResources
	 * @param actionForm
	 */
	public void initialize(ServletContext servletContext, ServletConfig servletConfig, MessageResources messageResources, ActionForm actionForm) {
		// Must run before execute, since the overridden getters return only what is stored here.
		this.servletContext = servletContext;
		this.servletConfig = servletConfig;
		this.messageResources = messageResources;
		this.actionForm = actionForm;
	}
	
	/**
	 * Sets the action path.
	 * @param actionPath the actionPath to set
	 */
	protected void setActionPath(String actionPath) {
		// Set apart from initialize, so the path can be set or changed after it.
		this.actionPath = actionPath;
	}
}
