package com.ibm.ecm.applets.viewer;

/**
 * Holds the latest viewer status values and pushes them to the browser status line on every
 * change.
 */
public class StatusBar {

	// Variables
	String message;
	int pageNumber;
	int pageCount;
	double scale;
	boolean inProgress;
	boolean progressIndeterminant;
	int progressPercentage;
	ViewerApplet applet;

	/**
	 * Constructor
	 */
	public StatusBar(ViewerApplet applet) {
		this.applet = applet;
	}

	/**
	 * Set status message
	 */
	public void setStatusMessage(String message) {
		this.message = message;
		updateStatus();
	}

	/**
	 * Clear status message
	 */
	public void clearStatusMessage() {
		this.message = null;
		updateStatus();
	}

	/**
	 * Set progress
	 * 
	 * @param amount
	 *            amount of progress being made 0.0 to 1.0
	 */
	public void setProgress(double amount) {
		// update percentage complete
		progressPercentage = (int) (amount * 100);
		// The cast above truncates and does not clamp, so 0.999 gives 99 and 1.5 gives 150.
		inProgress = true;
		progressIndeterminant = false;
		updateStatus();
	}

	/**
	 * Progress completed
	 */
	public void setProgressComplete() {
		// mark progress as finished
		inProgress = false;
		updateStatus();
	}

	/**
	 * Set progress to indeterminant
	 */
	public void setProgressIndeterminate() {
		// update progress status
		progressIndeterminant = true;
		updateStatus();
	}

	/**
	 * Set current page number
	 */
	public void setCurrentPage(int pageNumber) {
		this.pageNumber = pageNumber;
		updateStatus();
	}

	/**
	 * Set the page count
	 */
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		updateStatus();
	}

	/**
	 * Update scale
	 */
	public void setScale(double scale) {
		this.scale = scale;
		updateStatus();
	}

	/**
	 * Update the status bar depending on the status
	 */
	public void updateStatus() {
		// Only the message reaches the status line; with no message, an empty string is shown,
		// which clears it.
		String status = "";
		if (message != null) {
			status = message + "  ";
			if (inProgress) {
			}
		}
		// getAppletContext() returns null until the applet has a stub, so status updates made
		// before then are dropped.
		if (applet.getAppletContext() != null) {
			applet.getAppletContext().showStatus(status);
		}
	}

}
