/*
 * WorkListener whose constructor ignores the given RunnableSubTask and whose four callbacks all
 * have empty bodies, so no work event is acted on.
 */
package com.ibm.ecm.task.commonj.work;

import commonj.work.WorkEvent;
import commonj.work.WorkListener;

public class RunnableSubTaskListener 
		implements WorkListener
{
	public RunnableSubTaskListener(RunnableSubTask worker)
	{
	}
	@Override
	public void workAccepted(WorkEvent arg0) 
	{
	}

	@Override
	public void workCompleted(WorkEvent arg0) 
	{
	}

	@Override
	public void workRejected(WorkEvent arg0) 
	{
	}

	@Override
	public void workStarted(WorkEvent arg0) 
	{
	}

}
