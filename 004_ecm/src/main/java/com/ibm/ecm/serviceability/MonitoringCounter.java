package com.ibm.ecm.serviceability;

/**
 * start and stop are paired calls that mark the span being counted.
 */
public interface MonitoringCounter {
	/*
	 * Starts counting services for PCH users
	 */
	public void start();
	
	/*
	 * Stops counting services for PCH users
	 */
	public void stop(); 
}
