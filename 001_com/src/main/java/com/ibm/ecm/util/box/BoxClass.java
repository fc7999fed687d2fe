package com.ibm.ecm.util.box;

import com.ibm.ecm.util.box.BoxPropertyConstants.BoxProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Class used to describe different types of Box items.
 */
public enum BoxClass {
	file, folder, web_link;
	
	/**
	 * List of properties that should be returned for each file.
	 */
	private final static List<BoxProperty> FILE_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			BoxProperty.id, 
			BoxProperty.name, 
			BoxProperty.description, 
			BoxProperty.owned_by, 
			BoxProperty.created_by, 
			BoxProperty.modified_by,
			BoxProperty.created_at,
			BoxProperty.modified_at,
			BoxProperty.content_created_at,
			BoxProperty.content_modified_at,
			BoxProperty.size,
			BoxProperty.version_number,
			BoxProperty.tags,
			BoxProperty.comment_count,
			BoxProperty.$mime_type
			));

	
	/**
	 * List of properties that should be returned for each folder.
	 */
	private final static List<BoxProperty> FOLDER_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			BoxProperty.id, 
			BoxProperty.name, 
			BoxProperty.description,
			BoxProperty.owned_by, 
			BoxProperty.created_by, 
			BoxProperty.modified_by,
			BoxProperty.created_at,
			BoxProperty.modified_at,
			BoxProperty.size,
			BoxProperty.tags
			));

	
	/**
	 * List of properties that should be returned for each web_link.
	 */
	private final static List<BoxProperty> WEB_LINK_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			BoxProperty.id, 
			BoxProperty.name, 
			BoxProperty.description, 
			BoxProperty.url,
			BoxProperty.owned_by, 
			BoxProperty.created_by, 
			BoxProperty.modified_by,
			BoxProperty.created_at,
			BoxProperty.modified_at,
			BoxProperty.$mime_type
			));

	
	/**
	 * Empty list of properties.
	 */
	public final static List<BoxProperty> NO_PROPERTIES = Collections.unmodifiableList(Arrays.<BoxProperty>asList(
			));

	
	/**
	 * Returns a list of properties that must be returned for the given Box class.
	 * 
	 * @return list of properties
	 */
	public List<BoxProperty> getProperties() {
		List<BoxProperty> properties = NO_PROPERTIES;
		switch (this) {
		case file: return FILE_PROPERTIES;
		case folder: return FOLDER_PROPERTIES;
		case web_link: return WEB_LINK_PROPERTIES;
		}
		return properties;
	}

	
	/**
	 * Returns the key that can be used to retrieve the message for the 
	 * given Box class.  The returned key can be used as a message key with the standard
	 * ECM message resource bundles.
	 * 
	 * @return repository message key
	 */
	public String getMessageKey() {
		switch (this) {
		case file:
		case folder:
		case web_link:
			return "box.class.display.name" + this.toString();
		default:
			return this.toString();
		}
	}
}
