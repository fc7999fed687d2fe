package com.ibm.ecm.task.entities;

import com.ibm.ecm.task.Constants;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * The BatchesEntityListener entity class contains the JPA lifecycle callback methods invoked 
 * to provide notifications of entity lifecycle events to event listeners configured for 
 * their associated entity beans.
 */
public class BatchesEntityListener 
{
	// The JPA pre-persist and pre-update lifecycle event notification callback method;
	// initializes the status and counters of a batch that has no status yet
	@PrePersist
	@PreUpdate
	public void preUpdate(Batches batch) {
		// The reset runs only when status is null. Setting status to null before an update also
		// sets the total and success counts back to 0, and a batch saved with a status keeps its
		// counters as given, even if they are null.
		if ( batch.getStatus() == null ) {
			batch.setStatus(Constants.BATCH_STATUS_INIT);
			batch.setTotalCount(0L);
			batch.setSuccessCount(0L);
		}
	}	
}
