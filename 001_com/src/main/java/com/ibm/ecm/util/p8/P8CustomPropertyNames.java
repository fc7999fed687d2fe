/*
 * Keeps the symbolic names of custom properties as shared string constants, so that readers and
 * writers of these properties use the same spelling.
 */
package com.ibm.ecm.util.p8;

public class P8CustomPropertyNames {

   /**
    * The values are exact property names, so a typo here breaks every lookup that uses the
    * constant.
    */
   public static final String DOCUMENT_TITLE =				"DocumentTitle";
   
   public static final String FOLDER_NAME = 				"FolderName";
   
   public static final String CONTAINER_TYPE = 				"ContainerType";

   public static final String ENTRY_TEMPLATE_OBJECTSTORE =	"EntryTemplateObjectStoreName";

   public static final String ENTRY_TEMPLATE_ID = 			"EntryTemplateId";
   
   /**
    * Has the same value as P8EntryTemplateWorkflow.ENTRY_TEMPLATE_LAUNCH_WORKFLOW_NUMBER.
    * saveWorkflowNumber writes through this constant while isWorkflowRunning reads through the
    * other, so the two must stay equal.
    */
   public static final String ENTRY_TEMPLATE_LAUNCHED_WORKFLOW_NUMBER =	"EntryTemplateLaunchedWorkflowNumber";
   
   /**
    * The Clb-prefixed names below are grouped by their prefix.
    */
   public static final String CLB_ACTIVE_REVIEW =			"ClbActiveReview";
   
   public static final String CLB_REVIEWS =					"ClbReviews";
   
   public static final String CLB_SECURITY_CONTROLLER =		"ClbSecurityController";
   
   public static final String COMPONENT_BINDING_LABEL =		"ComponentBindingLabel";
   
   public static final String DEPENDENT_DOCUMENTS =			"DependentDocuments";

   public static final String IGNORE_REDIRECT = 			"IgnoreRedirect";
   
   public static final String OWNER_DOCUMENT = 				"OwnerDocument";
   
   public static final String PUBLISHING_SUBSIDIARY_FOLDER = "PublishingSubsidiaryFolder";
   
   public static final String LINK_IDS =					"LinkIDs";
   
   public static final String TARGET_OBJECT_CLASS_ID=		"TargetObjectClassId";

   public static final String TARGET_OBJECT_STORE_NAME=		"TargetObjectStoreName";

   public static final String TARGET_OBJECT_TYPE=			"TargetObjectType";
   
   public static final String RECORD_INFORMATION=			"RecordInformation";
   
   /**
    * The Icn-prefixed names that follow are kept with their prefix as written.
    */
   public static final String AUTO_RUN =					"IcnAutoRun";
   
   public static final String SHOW_IN_TREE =				"IcnShowInTree";
   
   public static final String SEARCHING_REPOSITORIES =		"IcnSearchingRepositories";
   
   public static final String DOWNLOAD_COUNT =				"ClbDownloadCount";
   
   public static final String COMMENT_COUNT =				"ClbCommentCount";
   
   public static final String RECOMMENDATION_COUNT =		"ClbRecommendationCount";
   
   public static final String RECOMMENDATIONS =				"ClbRecommendations";
   
   public static final String TAGS =						"ClbTags";
   
   public static final String TAG_VALUE =					"ClbTagValue";
   
   public static final String ORIGINATOR =					"ClbOriginator";
   
   /**
    * The Box summary, share and version names are paired values that are kept apart only by their
    * suffixes.
    */
   public static final String BOX_SUMMARY_SHARE_RECORDS =	"IcnBoxSummaryShareRecords";   
   public static final String BOX_SUMMARY_VERSION_SERIES =	"IcnBoxSummaryVersionSeries";
   
   public static final String BOX_SHARED_DOCUMENT =			"IcnBoxSharedDocument";
   public static final String BOX_DOCUMENT_MAJOR_VERSION = 	"IcnBoxDocumentMajorVersion";
   public static final String BOX_DOCUMENT_MINOR_VERSION = 	"IcnBoxDocumentMinorVersion";
   public static final String BOX_SHARED_VERSION_SERIES = 	"IcnBoxSharedVersionSeries";
   public static final String BOX_CLIENT_ID =				"IcnBoxClientId";
   public static final String BOX_FILE_ID =					"IcnBoxFileId";
   
   public static final String BOX_SUMMARY_DATA =			"IcnBoxSummaryData";   
   public static final String BOX_SHARE_RECORDS =			"IcnBoxShareRecords";
   
   public static final String ICN_CLASS_NAME =				"IcnClassName";
   
   public static final String ICN_WORKFLOW_NAME =			"IcnWorkflowName";
   
}
