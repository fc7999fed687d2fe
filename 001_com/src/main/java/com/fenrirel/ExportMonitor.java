package com.fenrirel;

import java.util.Vector;

/**
 * The exporter processes of a session that are running. Export adds a process while it runs and
 * removes it when it ends; once the monitor is terminated, no new export starts.
 */
public class ExportMonitor extends Vector<Process> {

	private static final long serialVersionUID = 1L;

	private volatile boolean terminated = false;

	public void setTerminated(boolean terminated) {
		this.terminated = terminated;
	}

	boolean isTerminated() {
		return terminated;
	}
}
