/*
 * Holds typed handles for the persistent fields of Server, assigned by the JPA provider at
 * startup; each name here must match the Server field it mirrors for the provider to assign it.
 */
package com.ibm.ecm.task.entities;

import java.sql.Timestamp;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA entity metamodel class for Server.java class.
 *
 */
@StaticMetamodel(Server.class)
public class Server_ {
	  public static volatile SingularAttribute<Server, Long> id;
	  public static volatile SingularAttribute<Server, String> name;
	  public static volatile SingularAttribute<Server, Long> port;
	  public static volatile SingularAttribute<Server, Long> processID;
	  public static volatile SingularAttribute<Server, Long> status;
	  /**
	   * Typed as Timestamp to match the ACCESS_TIME column that the server queries order by.
	   */
	  public static volatile SingularAttribute<Server, Timestamp> lastAccessTime;
	  public static volatile SingularAttribute<Server, String> protocol;
	  public static volatile SingularAttribute<Server, String> serverURL;

}
