package com.ibm.casemgmt.api.admin.define.properties;

/**
 * Data types of a solution property.
 */
public enum PropertyType
{
	BOOLEAN,
	DATETIME,
	FLOAT,
	INTEGER,
	STRING
}
