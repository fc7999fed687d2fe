/*
 * Handles the views of one task type: its view type name is the SDF task name, and a default view
 * found by the inherited view handling is recorded in the case configuration under that task name.
 * setConfiguration only remembers the reference name; setDefaultViewName writes it, and writes
 * nothing unless a non-null name was stored first.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce;

import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ViewsHandler;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;
import com.ibm.xmlns.prod.ecm.acm.sdf.TaskType;

public final class TaskViewsHandler extends ViewsHandler {
	
	private final String taskTypeName;
	
	public TaskViewsHandler(SingleTaskTypeHandler.Context handlerCtx, TaskType sdfTaskType) {
		super(handlerCtx);
		this.taskTypeName = sdfTaskType.getName();
	}

	public void preProcessSDF() {
		// currently no-op
	}

	@Override
	protected String getViewTypeName() {
		return this.taskTypeName;
	}
	
	@Override
	protected void setConfiguration(String referenceName, Id viewId) {
		// The view Id is not used; only the reference name becomes the default view name.
		this.defaultViewName = referenceName;
	}

	@Override
	protected void setDefaultViewName() {
		if (this.defaultViewName != null) {
			SingleTaskTypeHandler.Context taskCtx =
					(SingleTaskTypeHandler.Context)this.handlerCtx;
			CaseConfiguration caseConfig = taskCtx.getCaseConfiguration();
			caseConfig.setTaskDefaultViewReferenceNames(this.taskTypeName, this.defaultViewName);
		}
	}
}
