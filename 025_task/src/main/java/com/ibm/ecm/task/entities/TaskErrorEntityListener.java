/*
 * Declares one method for each JPA lifecycle event of a TaskError. Every method body is empty, so
 * these callbacks change no fields and cannot block persist, update, load or remove.
 */
package com.ibm.ecm.task.entities;

import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

public class TaskErrorEntityListener {

	/**
	 * The TaskError parameter type restricts these callbacks to TaskError entities.
	 */
	@PrePersist
    void onPrePersist(TaskError anyEntity) {
    }

    @PostPersist
    void onPostPersist(TaskError anyEntity) {
    }

    @PreUpdate
    public void onPreUpdate(TaskError anyEntity) {
    }

    @PostUpdate
    public void onPostUpdate(TaskError anyEntity) {
    }

    @PostLoad
    void onPostLoad(TaskError anyEntity) {
    }

    @PreRemove
    void onPreRemove(TaskError anyEntity) {
    }

    @PostRemove
    void onPostRemove(TaskError anyEntity) {
    }
}
