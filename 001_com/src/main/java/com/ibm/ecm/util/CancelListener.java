package com.ibm.ecm.util;

/**
 * Interface for managing cancellation
 */
public interface CancelListener
{
	/**
	 * Handle a cancellation
	 */
	public void cancel();
}
