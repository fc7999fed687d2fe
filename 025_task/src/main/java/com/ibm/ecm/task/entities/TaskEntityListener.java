package com.ibm.ecm.task.entities;

import com.ibm.ecm.task.Constants;

import java.sql.Timestamp;

import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

public class TaskEntityListener {

    @PrePersist
    void onPrePersist(Task anyEntity) {
    	initialize(anyEntity);
    }

    @PostPersist
    void onPostPersist(Task anyEntity) {
    }

    @PreUpdate
    public void onPreUpdate(Task anyEntity) {
    	initialize(anyEntity);
    }

    @PostUpdate
    public void onPostUpdate(Task anyEntity) {
    }

    @PostLoad
    void onPostLoad(Task anyEntity) {
    }

    @PreRemove
    void onPreRemove(Task anyEntity) {
    }

    @PostRemove
    void onPostRemove(Task anyEntity) {
    }
    
    void initialize(Task anyEntity) {
    	// A null start time marks a task as not yet initialized. Defaults are applied only then,
    	// on insert or on an update that finds start time cleared.
    	if(anyEntity.getStartTime()==null) { 
        	// on creation - initialize table entity here, otherwise leave it as it is 		
        	if(anyEntity.getLoggingLevel()==null)
        		anyEntity.setLoggingLevel("INFO");
        	anyEntity.setLocalState(0L);
        	anyEntity.setTotalCount((long) 0);
        	anyEntity.setSuccessCount((long) 0);
    		// Overwrites any status the caller set, so every newly saved task starts at 2.
    		anyEntity.setStatus(Constants.TASK_STATUS_INIT);	//as a start state for a task on creation
    		if(anyEntity.getAutoResume()==null)
    			anyEntity.setAutoResume(0L);
    		// set task start time (when it is created)
            anyEntity.setStartTime(new Timestamp(System.currentTimeMillis()));

    	}
    }
}
