/*
 * Names the parameters passed to content viewers: keys shared by all viewers, image viewer keys
 * for page, scale, rotation, enhancement and capability flags, and two values naming displayable
 * document kinds. They are compile-time constants, so readers pick up changes only when
 * recompiled.
 */
package com.ibm.ecm;

public interface ViewerParamConstants {

	// common viewer parameters
	public static final String PARM_DOC_URL = "docUrl";

	public static final String PARM_CONTENT_TYPE = "contentType";

	// image viewer parameters
	public static final String PARM_TARGET_CONTENT_TYPE = "targetContentType";

	public static final String PARM_EMAIL = "email";

	public static final String PARM_SERVER_TYPE = "serverType";
	
	public static final String PARM_PAGE_NO = "pageNo";

	public static final String PARM_SCALE = "scale";

	public static final String PARM_ROTATION = "rotation";

	public static final String PARM_INVERTED = "inverted";

	public static final String PARM_BRIGHTNESS = "brightness";

	public static final String PARM_CONTRAST = "contrast";

	/**
	 * This key and the others down to PARM_RESOURCEID and JSON_REQUEST have no PARM_ prefix, but
	 * their values still follow the camelCase style.
	 */
	public static final String DISPLAYABLE_WIDTH = "displayableWidth";

	public static final String DISPLAYABLE_HEIGHT = "displayableHeight";

	public static final String LAST_MODIFIED = "lastModified";

	public static final String PARM_RESOURCEID = "resourceId";

	public static final String JSON_REQUEST = "jsonRequest";

	public static final String PARM_PAGE_COUNT = "pageCount";

	public static final String PARM_CAN_ROTATE = "canRotate";

	public static final String PARM_CAN_ENHANCE = "canEnhance";

	public static final String PARM_CAN_INVERT = "canInvert";

	public static final String PARM_CAN_SHOW_ANNOTATIONS = "canShowAnnotations";

	public static final String PARM_CAN_BALANCE = "canBalance";

	public static final String PARM_CAN_PRINT = "canPrint";

	public static final String PARM_CAN_MANIPULATE_PAGES = "canManipulatePages";

	/**
	 * The minimum and maximum scale are separate keys next to PARM_SCALE.
	 */
	public static final String PARM_MIN_SCALE = "minScale";

	public static final String PARM_MAX_SCALE = "maxScale";

	// displayable document types

	public static final String PARM_IMAGE = "image";

	public static final String PARM_DOCUMENT = "document";
	
	/**
	 * The constant name and its value "pageImageCacheId" differ, so search for both when tracing
	 * use.
	 */
	public static final String PARM_CACHE_ID = "pageImageCacheId";
}
