/*
 * Gathers the shared codes used across this package: item kinds, retrieval options, query kinds,
 * versioning modes, item classes, comparison and logical operators, skip modes, attribute data
 * types, filter kinds and annotation kinds. Each CM_CONTENT value is a distinct power of two, so
 * several can sit in one int mask without overlapping.
 */
package com.ibm.ecm.beans.cm;

import java.sql.Timestamp;

public interface CMBeansConstants {

	short CM_TYPE_UNKNOWN =0;
	short CM_TYPE_DOCUMENT =1;   
	short CM_TYPE_FOLDER =2;
	short CM_TYPE_ITEM = 4;

	/**
	 * These unset markers are null, so a field holding one is tested with == null rather than
	 * equals.
	 */
	Timestamp CM_TIMESTAMP_UNDEFINED = null;
	String CM_USERID_UNDEFINED = null;
	String CM_ACLNAME_UNDEFINED = null;
	Integer CM_SEMANTICTYPE_UNDEFINED = null;

	int CM_VERSION_LATEST = 256;
	int CM_VERSION_NEW = 2;
	String CM_LATEST_VERSION = "";

	String CM_ALL_VERSIONS = "ALL_VERSIONS";

	int CM_CONTENT_IDONLY=4;
	int CM_CONTENT_ATTRONLY=2;
	int CM_CONTENT_CHILDREN = 16;
	int CM_CONTENT_ONELEVEL = 64;
	int CM_CONTENT_LINKS_INBOUND = 4096;
	int CM_CONTENT_LINKS_OUTBOUND = 2048;
	int CM_CONTENT_ITEMTREE = 128;
	int CM_CONTENT_ITEMTREE_NO_LINKS = 32;
	int CM_CONTENT_YES = 512;

	String CM_EIP_LOGOUT = "eipLogOut";
	String ANNOTATION_MIME_TYPE= "application/vnd.ibm.modcap";
	String PROP_RESULT_PAGESIZE= "pageSize";

	// Query Scope
	short CM_QS_TYPE_UNKNOWN = 0;
	short CM_QS_TYPE_PARAMETRIC = 3;
	short CM_QS_TYPE_SQL = 4;
	short CM_QS_TYPE_TEMPLATE = 5;
	short CM_QS_TYPE_FEDERATED = 6;
	short CM_QS_TYPE_XPATH = 7;

	// Item Versioning
	short CM_VERSION_CONTROL_NEVER = 0;
	short CM_VERSION_CONTROL_ALWAYS_NEW = 1;
	short CM_VERSION_CONTROL_BY_APP = 2;


	// Item Class
	short CM_CLASS_UNDEFINED = -1;
	/**
	 * Undefined is -1 in this group because 0 is already taken by CM_CLASS_ITEM.
	 */
	short CM_CLASS_ITEM 	 = 0;
	short CM_CLASS_RESOURCE_ITEM = 1;
	short CM_CLASS_ICM_DOC_MODEL = 2;
	short CM_CLASS_ICM_DOC_PART = 3;

	// Equality Operator
	short CM_OP_UNDEFINED 				= 0;
	short CM_OP_EQUAL 	  				= 1;
	short CM_OP_NOT_EQUAL               = 2;
	/**
	 * Operator codes do not follow declaration order: LESS_EQUAL is 14 while LESS is 4, so compare
	 * operators by constant, never by numeric range.
	 */
	short CM_OP_LESS_EQUAL              = 14;
	short CM_OP_LESS                    = 4;
	short CM_OP_GREATER_EQUAL           = 13;
	short CM_OP_GREATER                 = 3;
	short CM_OP_BETWEEN                 = 10;
	short CM_OP_NOT_BETWEEN             = 15;
	short CM_OP_IN                      = 11;
	short CM_OP_NOT_IN                  = 12;
	short CM_OP_LIKE                    = 5;
	short CM_OP_NOT_LIKE                = 9;
	short CM_OP_CONTAINS_TEXT           = 16;
	short CM_OP_CONTAINS_TEXT_IN_CONTENT= 17;
	
	// Logical Operator
	short CM_OP_AND = 6;
	short CM_OP_OR = 7;
	short CM_OP_NOT = 8;
	
	
	// Skip Type
	short CM_ST_SKIP_ALWAYS    = 1;
	short CM_ST_SKIP_NEVER	   = 2;
	short CM_ST_SKIP_WITH_PROMPT = 4;  
	
	// Attribute Data Types
	short CM_DATATYPE_UNDEFINED      = 0;
	short CM_DATATYPE_VSTRING        = 1;
	short CM_DATATYPE_FSTRING        = 2;
	short CM_DATATYPE_SHORT          = 3;
	short CM_DATATYPE_LONG           = 4;
	short CM_DATATYPE_FLOAT          = 5;
	short CM_DATATYPE_DECIMAL        = 6;
	short CM_DATATYPE_DATE           = 7;
	short CM_DATATYPE_TIME           = 8;
	short CM_DATATYPE_TIMESTAMP      = 9;
	short CM_DATATYPE_DOUBLE         = 10;
	/**
	 * Data type codes are not sequential: BLOB and CLOB are 18 and 19 while BYTEARRAY is 11.
	 */
	short CM_DATATYPE_BLOB           = 18;
	short CM_DATATYPE_CLOB           = 19;
	short CM_DATATYPE_BYTEARRAY      = 11;
	short CM_DATATYPE_ITEM           = 48;
	short CM_DATATYPE_OBJECT         = 49;
	short CM_DATATYPE_DATAOBJECTBASE = 50;
	
	/**
	 * The collection code is a flag above every element type, so adding it keeps the element
	 * recoverable: ITEM 48 + 1024 gives 1072 for both COLLECTION_DDO and ITEM_COLLECTION, and
	 * OBJECT 49 + 1024 gives 1073; subtracting 1024 returns the element type.
	 */
	short CM_DATATYPE_COLLECTION      = 1024;
	short CM_DATATYPE_COLLECTION_DDO = (CM_DATATYPE_ITEM + CM_DATATYPE_COLLECTION);
	short CM_DATATYPE_ITEM_COLLECTION = (CM_DATATYPE_ITEM + CM_DATATYPE_COLLECTION);
	short CM_DATATYPE_COLLECTION_XDO = (CM_DATATYPE_OBJECT + CM_DATATYPE_COLLECTION);
	short CM_DATATYPE_OBJECT_COLLECTION = (CM_DATATYPE_OBJECT + CM_DATATYPE_COLLECTION);
	
	// Search Filter Types
	short CM_FILTER_OPERATOR_STARTSWITH = 0;
	short CM_FILTER_OPERATOR_ENDSWITH = 1;
	short CM_FILTER_OPERATOR_EQUALS = 2;
	
	// Object Types
	short CM_OBJTYPE_CMObject  = 1;
	short CM_OBJTYPE_CMItem    = 2;
	
	// Annotation Types
	int CM_ANNOTATION_TYPE_STRING = 1;
	int CM_ANNOTATION_TYPE_BINARY = 2;
	
}
