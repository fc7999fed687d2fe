/*
 * Defines the Box property names used for display columns and for requesting item fields, plus
 * per-property metadata in the enum BoxProperty. The arrays mix enum names, turned into strings by
 * toString, with literal names that have no enum constant, such as "{NAME}" or "thumbnail". Each
 * enum method switches on the constant and falls back to a default after the switch. The static
 * getMessageKey maps any property name, known or not, to a message key.
 */
package com.ibm.ecm.util.box;

import java.util.ArrayList;
import java.util.List;

public class BoxPropertyConstants {
	public static final String[] BOX_DEFAULT_DISPLAY_COLUMNS = {"{NAME}", 
			BoxProperty.size.toString(),
			BoxProperty.modified_by.toString(),
			BoxProperty.modified_at.toString(),
			BoxProperty.version_number.toString()
	};
	public static final String[] BOX_DEFAULT_MAGAZINE_DISPLAY_COLUMNS = {
			BoxProperty.description.toString(),
			BoxProperty.size.toString(), 
			BoxProperty.modified_by.toString(),
			BoxProperty.modified_at.toString(),
			BoxProperty.version_number.toString(), 			
			BoxProperty.comment_count.toString(),
			BoxProperty.tags.toString(),
			"thumbnail"
	};
	public static final String[] BOX_DEFAULT_VERSION_DISPLAY_COLUMNS = {"mimeTypeIcon",
			"{NAME}",
			BoxProperty.version_number.toString(),
			BoxProperty.created_at.toString(),
			BoxProperty.modified_by.toString(),
			BoxProperty.modified_at.toString()
	};
	/**
	 * Only this list and the web link list include url, and only the file info list includes
	 * shared_link.
	 */
	public static final String[] BOX_OPEN_FOLDER_PROPERTIES = {
			"type",
			BoxProperty.id.toString(),
			BoxProperty.name.toString(),
			BoxProperty.description.toString(),
			BoxProperty.url.toString(),
			BoxProperty.owned_by.toString(),
			BoxProperty.created_by.toString(),
			BoxProperty.modified_by.toString(),
			BoxProperty.created_at.toString(),
			BoxProperty.modified_at.toString(),
			BoxProperty.content_created_at.toString(),
			BoxProperty.content_modified_at.toString(),
			BoxProperty.size.toString(),
			BoxProperty.tags.toString(),
			BoxProperty.comment_count.toString(),
			BoxProperty.version_number.toString(),
			"file_version",
			"extension",
			"lock",
			"permissions",
			"sync_state",
			"can_non_owners_invite",
			"is_externally_owned",
			"has_collaborations",
			"parent",
			"path_collection"
	};
	public static final String[] BOX_FILE_INFO_PROPERTIES = {
			"type",
			BoxProperty.id.toString(),
			BoxProperty.name.toString(),
			BoxProperty.description.toString(),
			BoxProperty.owned_by.toString(),
			BoxProperty.created_by.toString(),
			BoxProperty.modified_by.toString(),
			BoxProperty.created_at.toString(),
			BoxProperty.modified_at.toString(),
			BoxProperty.content_created_at.toString(),
			BoxProperty.content_modified_at.toString(),
			BoxProperty.size.toString(),
			BoxProperty.tags.toString(),
			BoxProperty.comment_count.toString(),
			BoxProperty.version_number.toString(),
			"file_version",
			"extension",
			"lock",
			"permissions",
			"parent",
			"path_collection",
			"shared_link"
	};
	public static final String[] BOX_FOLDER_INFO_PROPERTIES = {
			"type",
			BoxProperty.id.toString(),
			BoxProperty.name.toString(),
			BoxProperty.description.toString(),
			BoxProperty.owned_by.toString(),
			BoxProperty.created_by.toString(),
			BoxProperty.modified_by.toString(),
			BoxProperty.created_at.toString(),
			BoxProperty.modified_at.toString(),
			BoxProperty.size.toString(),
			BoxProperty.tags.toString(),
			"permissions",
			"sync_state",
			"can_non_owners_invite",
			"is_externally_owned",
			"has_collaborations",
			"parent",
			"path_collection"
	};
	public static final String[] BOX_WEB_LINK_INFO_PROPERTIES = {
			"type",
			BoxProperty.id.toString(),
			BoxProperty.name.toString(),
			BoxProperty.description.toString(),
			BoxProperty.url.toString(),
			BoxProperty.owned_by.toString(),
			BoxProperty.created_by.toString(),
			BoxProperty.modified_by.toString(),
			BoxProperty.created_at.toString(),
			BoxProperty.modified_at.toString(),
			"permissions",
			"parent",
			"path_collection"
	};
	
	public enum BoxProperty
	{
		id,
		name,
		description,
		owned_by,
		created_by,
		modified_by,
		created_at,
		modified_at,
		content_created_at,
		content_modified_at,
		size,
		version_number,
		tags,
		comment_count,
		url, 
		/**
		 * The leading dollar sign is part of the constant's name, so valueOf("$mime_type") matches
		 * it and toString returns "$mime_type".
		 */
		$mime_type;
		
		/**
		 * Date constants map to "xs:timestamp" and size and comment_count map to "xs:long"; every
		 * other constant falls out of the switch to "xs:string".
		 */
		public String getDataType(){
			switch (this) {
				case created_at:
				case modified_at:
				case content_created_at:
				case content_modified_at:
					return "xs:timestamp";
				case size:
				case comment_count:
					return "xs:long";
				default:					
			}
			return "xs:string";
		}		
		
		/**
		 * Only size has a format; every other constant returns null.
		 */
		public String getFormat(){
			switch (this) {
				case size:
					return "fileSize";
				default:					
			}
			return null;
		}	

		/**
		 * Uses the same grouping as getDataType: the four timestamps sort by time, size and
		 * comment_count by number, and the rest as strings.
		 */
		public String getSortType() {
			switch (this) {
				case created_at:
				case modified_at:
				case content_created_at:
				case content_modified_at:
					return "timeSort";
				case size:
				case comment_count:
					return "numberSort";
				default:					
			}			
			return "stringSort";
		}	

		/**
		 * Only name and description return a limit, 255; every other constant returns null.
		 */
		public Integer getMaxLength() {
			switch (this) {
				case name:
				case description:
					return 255;	
				default:					
			}			
			return null;
		}
		
		/**
		 * Only name, description and url return false, and isReadOnly reuses this, so these three
		 * are the only constants it reports as not read-only.
		 */
		public boolean isSystemOwned() {
			switch (this) {
				case name:
				case description:
				case url:
					return false;	
				default:					
			}			
			return true;
		}

		public boolean isHidden() {
			return false;
		}		
		
		public boolean isReadOnly() {
			return isSystemOwned();
		}		
		
		/**
		 * Only name and url return true; every other constant returns false.
		 */
		public boolean isRequired() {
			switch (this) {
				case name:	
				case url:
					return true;				
				default:					
			}			
			return false;
		}	

		public boolean isOrderable() {
			return false;
		}
		
		/**
		 * Only created_at, modified_at and owned_by return true.
		 */
		public boolean isSearchable(){
			switch (this) {
			case created_at:
			case modified_at:
			case owned_by:
				return true;				
			default:					
		}	
			return false;			
		}
		
		/**
		 * A new list is built on each call. The two dates and size get six comparison operators,
		 * including BETWEEN, owned_by gets EQUAL and INANY, and any other constant gets an empty
		 * list.
		 */
		public List<String> getOperators() {
			List<String> operators = new ArrayList<String>();
			switch (this) {
			case created_at:
			case modified_at:
			case size:
				operators.add("EQUAL");
				operators.add("LESS");
				operators.add("LESSOREQUAL");
				operators.add("GREATER");
				operators.add("GREATEROREQUAL");
				operators.add("BETWEEN");
				break;
			case owned_by:
				operators.add("EQUAL");
				operators.add("INANY");
				break;
			default:
				break;
			}				
			return operators;	
		}

		public String getMessageKey() {
			switch (this) {
				case created_at:
					return "search.results.header.createdTimestamp"; 
				case modified_at:
					return "search.results.header.lastModifiedTimestamp"; 
				case size:
					return "search.results.header.contentSize"; 
				case comment_count:
					return "social.columnName.ClbCommentCount"; 
				case name:
					return "name"; 
				case owned_by:
					return "search.results.header.ownedBy"; 
				case created_by:
					return "search.results.header.createdByUser"; 
				case modified_by:
					return "search.results.header.lastModifiedByUser"; 
				case version_number:
					return "search.results.header.version"; 
				case tags:
					return "social.columnName.ClbTags"; 
				case $mime_type:
					return "search.results.header.mimeType";
				default:					
			}	
			// Constants without a listed key get the header prefix plus their own name, so
			// description yields "search.results.header.description" and url yields
			// "search.results.header.url".
			return "search.results.header." + this;
			
		}
	}
	
	public static String getMessageKey(String propertyName) {
		String key;		
		// valueOf throws for a name with no matching constant, so "thumbnail" falls to the catch
		// and gets "search.results.header.thumbnail". Matching is case-sensitive, so "Size" also
		// takes this path.
		try {
			BoxProperty prop = BoxProperty.valueOf(propertyName);
			key = prop.getMessageKey();
		}
		catch(Exception e) {
			key = "search.results.header." + propertyName;
		}
		return key;
	}


}
