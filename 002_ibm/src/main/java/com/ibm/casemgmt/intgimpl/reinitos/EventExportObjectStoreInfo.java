/*
 * Holds the settings of one event export store: its Id, schema, display text, database connection,
 * JNDI data source names, exporter type, and the process engine database schema and connection.
 * The constructor takes every value, getters return them, and nothing in the class changes them
 * afterward. The key constants name these settings, but this class does not read them itself.
 */
package com.ibm.casemgmt.intgimpl.reinitos;

import com.filenet.api.constants.EventExporterType;
import com.filenet.api.util.Id;

public class EventExportObjectStoreInfo {
    /**
     * Key names for the settings held below; each constant's text names one of the values.
     */
    public static final String EES_ID_KEY = "EventExportStoreId";
    public static final String SCHEMA_NAME_KEY = "SchemaName";
    public static final String DISPLAY_NAME_KEY = "DisplayName";
    public static final String DESCRIPTIVE_TEXT_KEY = "DescriptiveText";
    public static final String DB_CONN_NAME_KEY = "DBConnectionName";
    public static final String JNDIDA_KEY = "JNDIDA";
    public static final String JNDIXADA_KEY = "JNDIXADA";
    public static final String EXPORTER_TYPE_KEY = "exporterType";
    public static final String PE_DB_SCHEMA_NAME_KEY = "PEDBSchemaName";
    public static final String PE_DB_CONN_NAME_KEY = "PEDBConnectionName";

	private Id eesId;
	private String schemaName;
	private String displayName;
	private String descriptiveText;
	private String dbConnName;
    private String JNDIDA;
    private String JNDIXADA;
	/**
	 * The exporter type uses the Content Engine's EventExporterType constant rather than a string.
	 */
	private EventExporterType exporterType;
	private String pedbSchemaName;
	private String pedbConnName;
	
	public Id getEventExportStoreId() {return eesId;}
	public String getSchemaName() {return schemaName;}
	public String getDisplayName() {return displayName;}
	public String getDescriptiveText() {return descriptiveText;}
	public String getDBConnName() {return dbConnName;}
    public String getJNDIDA() {return JNDIDA;}
    public String getJNDIXADA() {return JNDIXADA;}
	public EventExporterType getExporterType() {return exporterType;}
	public String getPEDBSchemaName() {return pedbSchemaName;}
	public String getPEDBConnName() {return pedbConnName;}

	/**
	 * Stores each argument as given, with no checks, so any value may be null.
	 */
	public EventExportObjectStoreInfo(Id eventExportStoreId, String schemaName, String displayName,
		String descriptiveText, String dbConnName, String JNDIDA, String JNDIXADA, EventExporterType exporterType, String pedbSchemaName,
		String pedbConnName) {
		this.eesId = eventExportStoreId;
		this.schemaName = schemaName;
		this.displayName = displayName;
		this.descriptiveText = descriptiveText;
		this.dbConnName = dbConnName;
		this.JNDIDA = JNDIDA;
		this.JNDIXADA = JNDIXADA;
		this.exporterType = exporterType;
		this.pedbSchemaName = pedbSchemaName;
		this.pedbConnName = pedbConnName;
	}
}
