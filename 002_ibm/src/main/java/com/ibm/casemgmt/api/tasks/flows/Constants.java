/*
 * Holds shared constants for the task flow code: string keys and values for step fields, time unit
 * names, int unit codes, assignee types, flow editor entries and serialization names. It has no
 * methods and no mutable state. Every member is public static final, so callers read the values
 * directly without creating an instance.
 */
package com.ibm.casemgmt.api.tasks.flows;

public class Constants {
	
	// Step Constants	
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String INSTRUCTION = "instruction";
	public static final String ASSIGNEE = "assignee";
	public static final String ASSIGNEE_TYPE = "assigneeType";
	public static final String PROPERTIES = "properties";
	/**
	 * Deadline, Reminder, Reassignable, PageLayout and Parameters are capitalized, unlike the
	 * lowercase keys above, so any case-sensitive lookup by these strings must keep that case.
	 */
	public static final String DEADLINE = "Deadline";
	public static final String REMINDER = "Reminder";
	public static final String REASSIGN = "Reassignable";
	public static final String PAGELAYOUT = "PageLayout";
	public static final String PARAMETERS = "Parameters";
	/**
	 * VALUE and UNITS are declared as Object rather than String, so they still match keys with
	 * equals but need a cast wherever a String parameter is required.
	 */
	public static final Object VALUE = "value";
	public static final Object UNITS = "units";
	
	/**
	 * Each unit name pairs with the int code of the same unit below. For example, Hours pairs with
	 * HOURS = 3.
	 */
	public static final String SECONDS_STR = "Seconds";
	public static final String MINUTES_STR = "Minutes";
	public static final String HOURS_STR = "Hours";
	public static final String DAYS_STR = "Days";
	public static final String WEEKS_STR = "Weeks";
	public static final String MONTHS_STR = "Months";

    /**
     * Codes rise from 1 to 6 as the unit gets longer, running from seconds through months.
     */
    public static final int SECONDS = 1;
	public static final int MINUTES = 2;
	public static final int HOURS = 3;
	public static final int DAYS = 4;
	public static final int WEEKS = 5;
	public static final int MONTHS = 6;
    
    // Assignee Types
    public static final String ROLE = "ROLE";
    public static final String WORKGROUP = "WORKGROUP";
	
	// ACM Flow Editor
	public static final String ACM_FE_TYPE = "type";
	public static final String ACM_FE_STEP = "step";
	public static final String ACM_FE_COMPOUNDSTEP = "compoundStep";
	public static final String ACM_FE_RULESTEP = "ruleStep";
	public static final String ACM_FE_SUBTYPE = "subType";
	public static final String ACM_FE_TITLE = "title";
	public static final Object ACM_FE_DESCRIPTION = "description";
	public static final String ACM_FE_QUEUE = "queue";
	public static final String ACM_FE_PARTICIPANTS = "participants";
	public static final String ACM_FE_REASSIGNABLE = "reassignable";
	public static final String ACM_FE_PAGENAME = "pageName";
	public static final String ACM_FE_INSTRUCTION = "instruction";	
	/**
	 * ACM_FE_ID has the same text as ID, and ACM_FE_TITLE the same as TITLE. They are separate
	 * constants, so editing one leaves the other unchanged.
	 */
	public static final String ACM_FE_ID = "id";
	public static final Object ACM_FE_VALUE = "value";	
	/**
	 * By name, waitUntil pairs with the waitUntilTime key and waitFor with the waitForTime key.
	 */
	public static final String ACM_FE_SUBTYPE_WAITUNTIL_CONSTANT = "waitUntil";
	public static final String ACM_FE_SUBTYPE_WAITFOR_CONSTANT = "waitFor";
	public static final String ACM_FE_WAITUNTILTIME_CONSTANT = "waitUntilTime";
	public static final String ACM_FE_WAITFORTIME_CONSTANT = "waitForTime";
	public static final String ACM_FE_UNIT_CONSTANT = "unit";
	/**
	 * These unit names are lowercase and cover only hours through months. A case-sensitive equals
	 * will not match them against the capitalized _STR names.
	 */
	public static final String ACM_FE_HOURS_CONSTANT = "hours";
	public static final String ACM_FE_DAYS_CONSTANT = "days";
	public static final String ACM_FE_WEEKS_CONSTANT = "weeks";
	public static final String ACM_FE_MONTHS_CONSTANT = "months";
	public static final String ACM_FE_QUANTITY_CONSTANT = "quantity";
	public static final Object ACM_FE_SUBMAP = "subMap";
	public static final Object ACM_FE_SPLIT = "split";
	public static final String ACM_FE_JOIN = "join";	
	public static final String ACM_FE_RESPONSES = "responses";
	public static final String ACM_FE_OUTCONDITION = "outgoingConditionals";
	public static final String ACM_FE_EXPRESSION = "expression";
	public static final String ACM_FE_REMINDER = "reminder";
	public static final String ACM_FE_ACCESSRIGHT = "accessRight";
	public static final String ACM_FE_CONDITION = "condition";
	public static final String ACM_FE_FROM = "from";
	public static final String ACM_FE_TO = "to";
	public static final String ACM_FE_CUSTOMATTRIBS = "customAttributes";
	public static final String ACM_FE_DATAFIELDS = "dataFields";	
	public static final String ACM_FE_ATTACHMENTS = "attachments";
	public static final String ACM_FE_WORKGROUPS = "workgroups";
	public static final String ACM_FE_USER_CREATED = "userCreated";
    
	// Serialization
	public static final Object ACM_FE_NAME = "name";
	/**
	 * ACM_FE_ACCESS has the same text as ACM_FE_ACCESSRIGHT, and ACM_FE_STEP_CUSTOMATTRIBS the
	 * same as ACM_FE_CUSTOMATTRIBS. Either constant of a pair yields an equal string.
	 */
	public static final Object ACM_FE_ACCESS = "accessRight";
	public static final Object ACM_FE_PROMPT = "prompt";
	public static final Object ACM_FE_ISARRY = "array";
	public static final Object ACM_FE_INITIATE = "initiate";
	public static final Object ACM_FE_MERGETYPE = "mergeType";
	public static final Object ACM_FE_OR = "or";
	public static final Object ACM_FE_AND = "and";	
	public static final Object ACM_FE_NODES = "nodes";
	public static final Object ACM_FE_ROUTES = "routes";
	public static final Object ACM_FE_WORKFLOW = "workflow";	
	public static final Object ACM_FE_MAP = "map";
	public static final Object ACM_FE_STEP_GENERAL = "general";
	public static final Object ACM_FE_STEP_ROUTING = "routing";
	public static final Object ACM_FE_STEP_PARAMETERS = "parameters";
	public static final Object ACM_FE_STEP_CUSTOMATTRIBS = "customAttributes";
	public static final Object ACM_FE_STEP_DEADLINE = "deadline";
	public static final Object ACM_FE_GENERATED = "generated";
	/**
	 * GENERATED_ID is uppercase with an underscore, so it is a different string from the lowercase
	 * generated constant just above.
	 */
	public static final String ACM_FE_GENERATEDID = "GENERATED_ID";	
	public static final Object ACM_FE_ORIGID = "origId";
	public static final String ACM_FE_INBOX_NAME_CONSTANT = "Inbox";
	/**
	 * The prefix already ends with a dot, so appending a property name such as Status gives
	 * F_CaseFolder.Status with no extra separator.
	 */
	public static final String ACM_FE_CASE_PROP_PARAMETER_PREFIX = "F_CaseFolder.";
	
	

    
}
