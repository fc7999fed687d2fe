package com.ibm.ecm.cmis.dal.util;

import com.ibm.ecm.cmis.dal.CmisId;

/**
 * The parts of a content stream path /docId/index: the document and the position of the content
 * element in it (-1 stands for the first element).
 */
public class ParsedObjectStream
{
	/** The document id, or null when the path held none that is valid. */
	public CmisId _id = null;

	/** The index of the content element. */
	public int _index = 0;
}
