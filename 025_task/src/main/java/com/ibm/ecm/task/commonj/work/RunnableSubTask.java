/*
 * Adapts an IRunnableSubTask to commonj Work and runs it as daemon work; any Exception it throws
 * is logged at SEVERE and rethrown wrapped in RuntimeException.
 */
package com.ibm.ecm.task.commonj.work;

import com.ibm.ecm.task.TaskLogger;

import commonj.work.Work;

public class RunnableSubTask 
	implements Work
{
	private IRunnableSubTask runnable;

	public RunnableSubTask(IRunnableSubTask runnable)
	{
		this.runnable = runnable;
	}
	
	@Override
	public void run() 
	{
		TaskLogger.fine("RunnableSubTask", "run", "Enter run");
		try
		{
			runnable.run();
		} catch (Exception ex) {
			TaskLogger.severe("RunnableSubTask", "run", "Exception", ex);
			throw new RuntimeException(ex);
		} finally {
			TaskLogger.fine("RunnableSubTask", "run", "Exit run");
		}
	}

	/**
	 * Marks the work as daemon (long-running) for the commonj work manager.
	 */
	@Override
	public boolean isDaemon() 
	{
		return true;
	}

	@Override
	public void release() 
	{
	}

	public IRunnableSubTask getRunnableSubTask() 
	{
		return runnable;
	}

}
