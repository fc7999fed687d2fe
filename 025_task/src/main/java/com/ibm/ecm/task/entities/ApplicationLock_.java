/*
 * Holds typed handles for the persistent fields of ApplicationLock; the JPA provider assigns them
 * at startup, and each stays null until then.
 */
package com.ibm.ecm.task.entities;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA entity metamodel class for the JPA Entity Bean ApplicationLock.java class.
 *
 */

@StaticMetamodel(ApplicationLock.class)
public class ApplicationLock_ {
	  public static volatile SingularAttribute<ApplicationLock, Long> id;
	  public static volatile SingularAttribute<ApplicationLock, String> category;
	  public static volatile SingularAttribute<ApplicationLock, Long> objectID;
	  public static volatile SingularAttribute<ApplicationLock, Long> lockStatus;
	  /**
	   * Refers to the optimistic-locking counter, which the provider increments itself on each
	   * update.
	   */
	  public static volatile SingularAttribute<ApplicationLock, Long> version;
}
