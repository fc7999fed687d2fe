/*
 * Runnable that also exposes a Throwable and a terminate-processing check.
 */
package com.ibm.ecm.task.commonj.work;

public interface IRunnableSubTask 
	extends Runnable
{
	public Throwable getException();
	public boolean shouldTerminateProcessing();
}
