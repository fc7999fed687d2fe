/*
 * Immutable holder for one isolated region's settings: each field is set once by the constructor
 * and afterwards only read through getters.
 */
package com.ibm.casemgmt.intgimpl.reinitos;

public class IsolatedRegionInfo 
{
	private String displayName;
	private String regionNumber;
	private String id;
	private String databaseConnection;
	private String databaseSchemaName;
	private String objectStore;
	/**
	 * Boxed, so it can be null; a caller unboxing the getter's result into a boolean would then
	 * get a NullPointerException.
	 */
	private Boolean forceCaseInsensitiveSearch;
	
	public String getDisplayName() {
		return displayName;
	}

	public String getRegionNumber() {
		return regionNumber;
	}

	public String getID() {
		return id;
	}
	
	public String getDatabaseConnection() {
		return databaseConnection;
	}

	public String getDatabaseSchemaName() { 
		return databaseSchemaName;
	}

	public String getObjectStore() {
		return objectStore;
	}

	public Boolean getForceCaseInsensitiveSearch() {
		return forceCaseInsensitiveSearch;
	}

	/**
	 * Stores each argument exactly as given, with no checks, so null values are kept.
	 */
	public IsolatedRegionInfo(String displayName, 
			                  String regionNumber, 
			                  String id, 
			                  String databaseConnection, 
			                  String databaseSchemaName, 
			                  String objectStore, 
			                  Boolean forceCaseInsensitiveSearch)
	{
		this.displayName = displayName;
		this.regionNumber = regionNumber;
		this.id = id;
		this.databaseConnection = databaseConnection;
		this.databaseSchemaName = databaseSchemaName;
		this.objectStore = objectStore;
		this.forceCaseInsensitiveSearch = forceCaseInsensitiveSearch;		
	}
}
