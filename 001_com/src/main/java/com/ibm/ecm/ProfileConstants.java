/*
 * Declares the string names of user capabilities in two groups, server profile capabilities and
 * workflow privileges, plus one notice string. As interface fields, each is implicitly public,
 * static and final, so a class that implements the interface can use them without qualification.
 * Every value is a compile-time constant, which the compiler copies into each class that reads it.
 * A changed value therefore reaches those classes only after they are recompiled.
 */
package com.ibm.ecm;

public interface ProfileConstants {
	
	// Copyright Constant

	public static final String COPY_RIGHT_NOTICE = "Licensed Materials - Property of IBM "
			+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
			+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
			+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
			+ "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
			+ "US Government Users Restricted Rights Use, duplication or disclosure restricted "
			+ "by GSA ADP Schedule Contract with IBM Corporation";

	// Server Profile capability names

	public static final String CAN_CHANGEPASSWORD = "canChangePassword";

	/**
	 * Listing templates and searching for templates are separate capability names, so one can be
	 * present without the other.
	 */
	public static final String CAN_LISTTEMPLATES = "canListTemplates";

	public static final String CAN_SEARCHFORTEMPLATES = "canSearchForTemplates";

	public static final String CAN_BROWSEFOLDERS = "canBrowseFolders";

	public static final String CAN_SEARCH = "canSearch";

	public static final String CAN_SAVESEARCH = "canSaveSearch";

	public static final String CAN_VIEWCONTENT = "canViewContent";

	public static final String CAN_VIEWNOTES = "canViewNotes";

	public static final String CAN_PRINTNOTES = "canPrintNotes";

	public static final String CAN_EDITPROPERTIES = "canEditProperties";

	public static final String CAN_EDITCONTENT = "canEditContent";

	/**
	 * Server-side printing and local printing use separate names, so each can be allowed or denied
	 * on its own.
	 */
	public static final String CAN_SERVERPRINT = "canServerPrint";

	public static final String CAN_LOCALPRINT = "canLocalPrint";

	public static final String CAN_EMAIL = "canEmail";

	/**
	 * The value spells "properties" with a lowercase p, unlike the constant name, so copy the
	 * string from here rather than rebuilding it from the name.
	 */
	public static final String CAN_DOWNLOADPROPERTIES = "canDownloadproperties";

	public static final String CAN_IMPORT = "canImport";

	public static final String CAN_CHECKOUT = "canCheckout";

	public static final String CAN_UNLOCK = "canUnlock";

	public static final String CAN_CHECKIN = "canCheckin";

	public static final String CAN_DELETE = "canDelete";

	public static final String CAN_VIEWHISTORY = "canViewHistory";

	public static final String CAN_VIEWVERSIONS = "canViewVersions";

	public static final String CAN_REPLACEDOCUMENT = "canReplaceDocument";

	public static final String CAN_CREATEFOLDER = "canCreateFolder";

	public static final String CAN_ADDTOFOLDER = "canAddToFolder";

	public static final String CAN_REMOVEFROMFOLDER = "canRemoveFromFolder";

	// Workflow privilege capability names

	public static final String CAN_VIEWWORKFLOW = "canViewWorkflow";

	/**
	 * The workflow values are all distinct from the server profile values above, so both groups
	 * can sit in one set of names without clashes.
	 */
	public static final String CAN_STARTONWORKFLOW = "canStartOnWorkflow";

	public static final String CAN_EDITWORKFLOWPROPERTIES = "canEditWorkflowProperties";

	public static final String CAN_EDITWORKFLOWVARIABLES = "canEditWorkflowVariables";

	public static final String CAN_REMOVEFROMWORKFLOW = "canRemoveFromWorkflow";

	public static final String CAN_CONTINUEWORKFLOW = "canContinueWorkflow";

	public static final String CAN_RESUMEWORKFLOW = "canResumeWorkflow";

	public static final String CAN_SUSPENDWORKFLOW = "canSuspendWorkflow";

	/**
	 * The constant name is spelled CAN_EDITSUSPESION while its value is "canEditSuspension", so
	 * search for both spellings when tracing its use.
	 */
	public static final String CAN_EDITSUSPESION = "canEditSuspension";
}
