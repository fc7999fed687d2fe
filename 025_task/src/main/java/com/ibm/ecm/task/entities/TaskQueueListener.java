/*
 * Sets every TaskQueue entry's status to 0 just before its first insert, whatever the caller set.
 */
package com.ibm.ecm.task.entities;

import javax.persistence.PrePersist;

public class TaskQueueListener {
    
    @PrePersist
    public void prePersist(TaskQueue taskQueue){
        taskQueue.setStatus(0L);
    }
}
