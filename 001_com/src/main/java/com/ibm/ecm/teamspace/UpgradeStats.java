/*
 * Holds counters for a batched upgrade run: processed, total, skipped and failed-batch counts, the
 * current batch number and an admin flag. Each counter only grows, by one per update call, and
 * none can be reset.
 */
package com.ibm.ecm.teamspace;

public class UpgradeStats {

	private int totalProcessed = 0;
	private int totalCount = 0;
	private int batchFailures = 0;
	/**
	 * Starts at 1, not 0, so the first batch is numbered 1 before any updateCurrentBatch call;
	 * after two calls it returns 3.
	 */
	private int currentBatch = 1;
	private int skipped = 0;
	/**
	 * Stays true unless setAdmin(false) is called.
	 */
	private boolean isAdmin = true;
	

	public boolean isAdmin() {
		return isAdmin;
	}
	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}
	
	
	public int getSkipped() {
		return skipped;
	}


	public void updateSkipped() {
		this.skipped++;
	}
	
	
	public int getCurrentBatch() {
		return currentBatch;
	}


	public void updateCurrentBatch() {
		this.currentBatch++;
	}



	public int getTotalProcessed() {
		return totalProcessed;
	}


	public void updateTotalProcessed() {
		this.totalProcessed++;
	}



	public int getTotalCount() {
		return totalCount;
	}


	public void updateTotalCount() {
		this.totalCount++;
	}


	
	public int getBatchFailures() {
		return batchFailures;
	}
	
	/**
	 * Increment the number of batches that failed to process.
	 */
	public void updateBatchFailures() {
		this.batchFailures++;
	}



}
