/*
 * Mutable counters for one upgrade run, which the plug-in service reads after the upgrade returns
 * to build its JSON reply. Each update method adds exactly one and nothing resets or lowers a
 * count, so a fresh instance is needed per run.
 */
package com.ibm.ecm.teamspace.plugin;

public class Stats{
	
	private int totalProcessed=0;
	private int totalCount=0;
	private int batchFailures=0;
	/**
	 * Starts at 1 rather than 0, so the totalBatches value reported by the service counts the
	 * first batch before updateCurrentBatch is ever called.
	 */
	private int currentBatch=1;
	private int skipped=0;
	/**
	 * Reported to the client as updatedFolders; false unless setUpdatedParentFolders(true) is
	 * called.
	 */
	private boolean udpateParentFolders = false;
	public boolean getUpdatedParentFolders() {
		return udpateParentFolders;
	}
	public void setUpdatedParentFolders(boolean udpateParentFolders) {
		this.udpateParentFolders = udpateParentFolders;
	}
	/**
	 * Defaults to true, so a run is treated as administrative unless something calls
	 * setAdmin(false).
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

	
	public int getCurrentBatch(){
		return this.currentBatch;
	}
	public void updateCurrentBatch(){
		this.currentBatch++;
	}
	public int getTotalProcessed(){
		return this.totalProcessed;
	}
	public void updateTotalProcessed(){
		this.totalProcessed++;
	}
	public int getTotalCount(){
		return this.totalCount;
	}
	public void updateTotalCount(){
		this.totalCount++;
	}
	public int getBatchFailures(){
		return this.batchFailures;
	}
	public void updateBatchFailures(){
		this.batchFailures++;
	}

	
}
