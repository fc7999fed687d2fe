/*
 * Mutable holder for a panel's workflow id, page type, HTML markup and panel name, filled by the
 * constructor or setters and read back through getters; nothing is validated, so any field may be
 * null.
 */
package com.ibm.ecm.datacap.web.pluginservice;

public class Panel {

	private Integer workflowId;
	private String pageType;
	private String htmlMarkup;
	private String panelName;

	public Panel(Integer workflowId, String pageType, String htmlMarkup,
			String panelName) {
		super();
		this.workflowId = workflowId;
		this.pageType = pageType;
		this.htmlMarkup = htmlMarkup;
		this.panelName = panelName;
	}

	public Integer getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Integer workflowId) {
		this.workflowId = workflowId;
	}

	public String getPageType() {
		return pageType;
	}

	public void setPageType(String pageType) {
		this.pageType = pageType;
	}

	public String getHtmlMarkup() {
		return htmlMarkup;
	}

	public void setHtmlMarkup(String htmlMarkup) {
		this.htmlMarkup = htmlMarkup;
	}

	public String getPanelName() {
		return panelName;
	}

	public void setPanelName(String panelName) {
		this.panelName = panelName;
	}

}
