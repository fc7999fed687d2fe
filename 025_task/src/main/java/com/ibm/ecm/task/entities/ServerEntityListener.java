package com.ibm.ecm.task.entities;

import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

/**
 * The ServerEntityListener entity class contains the JPA lifecycle callback methods invoked 
 * to provide notifications of entity lifecycle events to event listeners configured for 
 * their associated entity beans.
 */
public class ServerEntityListener 
{
	// The JPA pre-persist lifecycle event notification callback method
	@PrePersist
	void onPrePersist(Server server) {
	}	
	
	// The JPA post-persist lifecycle event notification callback method
	@PostPersist
	void onPostPersist(Server server) {
	}	

	// The JPA pre-update lifecycle event notification callback method
	@PreUpdate
	public void onPreUpdate(Server server) {	
	}

	// The JPA post-update lifecycle event notification callback method
	@PostUpdate
	public void onPostUpdate(Server server) {	
	}

	// The JPA post-load lifecycle event notification callback method
	@PostLoad
	void onPostLoad(Server server) {		
	}

	// The JPA pre-remove lifecycle event notification callback method
	@PreRemove
	void onPreRemove(Server server) {
	}

	// The JPA post-remove lifecycle event notification callback method
	@PostRemove
	void onPostRemove(Server server) {
	}
}
