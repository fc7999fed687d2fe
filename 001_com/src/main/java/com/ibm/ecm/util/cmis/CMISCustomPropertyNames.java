package com.ibm.ecm.util.cmis;

import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumPropertiesBase;

/**
 * These are property id constants. CONTAINER_TYPE takes the base type id name from the OpenCMIS
 * enum rather than a literal.
 */
public class CMISCustomPropertyNames {
	/**
	 * Query name property
	 */
	public static final String QUERY_NAME = "cmis:queryName"; //$NON-NLS-1$
	
	/**
	 * The CMIS base type id property
	 */
	public static final String CONTAINER_TYPE = EnumPropertiesBase.CMIS_BASE_TYPE_ID.value();
	    
    /**
     *  Target Object Store name
     */
    public static final String TARGET_OBJECT_STORE_NAME = "cmis:repositoryName"; //$NON-NLS-1$

}
