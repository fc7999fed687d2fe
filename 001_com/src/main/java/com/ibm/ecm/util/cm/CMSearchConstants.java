/*
 * Describes the system attributes of CM items for search, display and sorting. Each
 * SystemAttribute constant maps, by a switch on itself, to a search column name, a numeric CM type
 * code, an XML type, a size, a message key, a label id, a sort type and its search operators.
 * LegacySystemAttribute maps older names onto SystemAttribute by adding the "icn_sys_" prefix. A
 * static block fills SYSTEM_ATTRIBUTES with ten of the eleven constants and leaves out idValue.
 * Two unmodifiable operator lists are shared.
 */
package com.ibm.ecm.util.cm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CMSearchConstants {
	
	/**
	 * System attributes of CM items and their search metadata.
	 **/
	public static enum SystemAttribute {
		
		itemID,
		idValue,
		icn_sys_version,
		modifiedTimestamp,
		modifiedBy,
		createdTimestamp,
		createdBy,
		aclName,
		semanticType,
		mimeType,
		contentSize;
		
		/**
		 * itemID and idValue share one search column. aclName, mimeType and contentSize return an
		 * empty name, which getSearchable treats as not searchable.
		 */
		public String getSearchName() {
			switch(this) {
			case itemID:
			case idValue:
				return "ITEMID";
			case icn_sys_version:
				return "VERSIONID";
			case createdBy:
				return "CREATEUSERID";
			case createdTimestamp:
				return "CREATETS";
			case modifiedBy:
				return "LASTCHANGEDUSERID";
			case modifiedTimestamp:
				return "LASTCHANGEDTS";
			case semanticType:
				return "SEMANTICTYPE";	
			// Ignore Case: AclName, mimeType, contentSize
				default:
					return "";
			}
		}

		
		/**
		 * Codes 3, 4, 5, 6 and 10 count as numeric, so icn_sys_version, semanticType and
		 * contentSize (code 4) are numeric and the rest are not.
		 */
		public boolean isNumeric() {
			short type = this.getCMDataType();
			return type == 3 || type == 4  || type == 5 || type == 6 || type == 10;
		}
		
		/**
		 * Get the CM data type code of the attribute.
		 */
		public short getCMDataType() {
			switch(this) {
			case itemID:
			case idValue:
			case createdBy:
			case modifiedBy:
				return 2;
			case icn_sys_version:
				return 4;
			case createdTimestamp:
			case modifiedTimestamp:
				return 9;
			case semanticType:
				return 4;
			case aclName:
			case mimeType:
				return 2;
			case contentSize:
				return 4;
			// All eleven constants have explicit cases, so this default is not reached.
			default:
				return 0;
			}
		}
		
		/**
		 * The XML datatype of the attribute.
		 */
		public String getDataType() {
			switch(this) {
			case itemID:
			case idValue:
			case createdBy:
			case modifiedBy:
				return "xs:string";
			case icn_sys_version:
				return "xs:integer";
			case createdTimestamp:
			case modifiedTimestamp:
				return "xs:timestamp";
			case semanticType:
				return "xs:integer";
			case contentSize:
				return "xs:long";
			// Ignore Case: AclName, mimeType
			default:
				return "xs:string";
			}
		}
		
		public double getSize() {
			switch(this) {
			case modifiedTimestamp:
			case createdTimestamp:
				return 12;
			case mimeType:
				return 9;
			case itemID:
			case idValue:
				return 32.4;
			default:
				return 6;
			}
		}
		public String getMessageKey() {
			switch(this) {
			case itemID:
			case idValue:
				return "systemcm.itemID.label";
			case icn_sys_version:
				return "systemcm.version.label";
			case createdBy:
				return "systemcm.createdBy.label";
			case createdTimestamp:
				return "systemcm.createdTimestamp.label";
			case modifiedBy:
				return "systemcm.modifiedBy.label";
			case modifiedTimestamp:
				return "systemcm.modifiedTimestamp.label";
			case semanticType:
				return "systemcm.semanticType.label";
			case aclName:
				return "systemcm.aclName.label";
			case mimeType:
				return "systemcm.mimeType.label";
			case contentSize:
				return "systemcm.contentSize.label";
			default:
				return "";
			}
		}
		
		/**
		 * The concatenation uses the constant's name, for example "sys_modifiedBy".
		 * icn_sys_version is special-cased to "sys_version".
		 */
		public String getCustomLabelId() {
			switch (this) {
			case icn_sys_version:
				return "sys_"+"version";
			default:
				return "sys_"+this;
			}
		}

		public String getSortType() {
			switch(this) {
			case itemID:
			case idValue:
			case createdBy:
			case modifiedBy:
			case icn_sys_version:
				return "stringSort";
			case createdTimestamp:
			case modifiedTimestamp:
				return "timeSort";
			case contentSize:
				return "numberSort";
			// Ignore Case: AclName, mimeType, semanticType
			default:
				return "stringSort";
			}
		}
		
		/**
		 * Only contentSize, aclName and mimeType are not orderable.
		 */
		public boolean getOrderable () {
			switch(this) {
			case contentSize:
			case aclName:
			case mimeType:
				return false;
			default:
				return true;
			}
		}
		
		/**
		 * Searchability follows getSearchName, so a search name must be added before an attribute
		 * can be searched.
		 */
		public boolean getSearchable () {
			return !(this.getSearchName().isEmpty()) ;
		}
		
		public String getFormat() {
			switch(this) {
			case contentSize:
				return "fileSize";
			default:
				return null;
			}
		}
		
		/**
		 * Get a list of CM compatible search operators which are applicable to this system attribute
		 * @return List of Operator Symbol Strings, or null if the attribute is not searchable
		 */
		public List<String> getOperators() {
			// A non-searchable attribute has no operator list, and callers must handle null.
			if(this.getSearchable() == false) {
				return null;
			}
			
			switch (this) {
			
			case modifiedBy:
			case createdBy:
				return CREATED_BY_OPERATORS;
				
			default:
				// All other searchable attributes take their operators from their XML data type.
				return CMUtil.getPropertyOperators(this.getDataType(), true, false);
			}
		}
	}
	
	/**
	 * Older system attribute names.
	 */
	public static enum LegacySystemAttribute {
		
		version;
		
		/**
		 * Get the equivalent system attribute for this legacy system attribute
		 * @return The equivalent system attribute or null if none
		 */
		public SystemAttribute toSystemAttribute() {
			try {
				// For example, version becomes "icn_sys_version", which exists. A name with no
				// match makes valueOf throw, and the catch returns null.
				return SystemAttribute.valueOf("icn_sys_"+this.name());
			} catch(Exception e) {
				return null;
			}
		}
		
	}
	/**
	 * A set of the system attributes.
	 */
	public static Set<SystemAttribute> SYSTEM_ATTRIBUTES;

	/**
	 * Wrapped as unmodifiable, so any attempt to change these lists throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> ACL_NAME_OPERATORS = Collections.unmodifiableList(
		    Arrays.asList("EQUAL", "NOTEQUAL", "INANY", "NOTIN"));
	

	public static final List<String> CREATED_BY_OPERATORS = Collections.unmodifiableList(Arrays.asList("EQUAL","NOTEQUAL", "INANY", "NOTIN", "NULL", "NOTNULL"));
	
	
	/**
	 * Initialize the system attribute sets
	 */
	static {
		List<SystemAttribute> sysAttrs = 	Arrays.asList(SystemAttribute.aclName, 
								SystemAttribute.contentSize,
								SystemAttribute.createdBy,
								SystemAttribute.createdTimestamp,
								SystemAttribute.itemID,
								SystemAttribute.mimeType,
								SystemAttribute.modifiedBy,
								SystemAttribute.modifiedTimestamp,
								SystemAttribute.semanticType,
								SystemAttribute.icn_sys_version);
		// The set is unmodifiable, and its order is not defined because it is backed by a HashSet.
		SYSTEM_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<SystemAttribute>(sysAttrs));
	}
	
}
