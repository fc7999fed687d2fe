/*
 * Holds typed handles for the persistent fields of Batches, which the JPA provider assigns when
 * the persistence unit initializes, letting Criteria queries filter or order batches without
 * string field names.
 */
package com.ibm.ecm.task.entities;

import java.sql.Timestamp;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA entity metamodel class for the Batches.java class.
 *
 */
@StaticMetamodel(Batches.class)
public class Batches_ {
	  public static volatile SingularAttribute<Batches, Long> id;
	  public static volatile SingularAttribute<Batches, Long> sequenceId;
	  public static volatile SingularAttribute<Batches, Long> status;
	  public static volatile SingularAttribute<Batches, Long> totalCount;
	  public static volatile SingularAttribute<Batches, Long> successCount;
	  public static volatile SingularAttribute<Batches, Timestamp> startTime;
	  public static volatile SingularAttribute<Batches, Timestamp> stopTime;
	  public static volatile SingularAttribute<Batches, byte[]> batchData;
	  public static volatile SingularAttribute<Batches, Long> taskID;
	  public static volatile SingularAttribute<Batches, String> createdBy;

}
