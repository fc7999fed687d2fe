package com.ibm.ecm.util;

/**
 * Defines string constants parsed from JSON responses.
 */
public abstract class JSONConstants {

	/**
	 * The string "children".
	 */
	public static final String CHILDREN = "children"; //$NON-NLS-1$
	
	/**
	 * The string "id".
	 */
	public static final String ID = "id"; //$NON-NLS-1$
	
	/**
	 * The string "identifier".
	 */
	public static final String IDENTIFIER = "identifier"; //$NON-NLS-1$
	
	/**
	 * The string "items".
	 */
	public static final String ITEMS = "items"; //$NON-NLS-1$
	
	/**
	 * The string "label".
	 */
	public static final String LABEL = "label"; //$NON-NLS-1$
	
	/**
	 * The string "attributes".
	 */
	public static final String ROW_ATTRIBUTES = "attributes"; //$NON-NLS-1$

}
