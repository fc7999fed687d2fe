package com.ibm.ecm.beans.cm;

import com.ibm.mm.sdk.common.DKException;

/**
 * Indicates that the requested entity is not a supported type e.g. an item type.
 */
public class CMInvalidItemTypeException extends DKException 
{

}
