package com.ibm.ecm.util.p8;

import java.util.StringTokenizer;

/**
 * Simple class to hold a Content document id in.
 *
 */
public class P8DocID 
{
	/**
	 * Joins the three parts of a "class,objectStore,object" docid. Its presence alone is what
	 * isP8DocId checks.
	 */
	public static final String DOCID_SEPARATOR = ",";

	
	private String classID = null;
	private String objectStoreID = null;
	private String objectID = null;
	
	private P8DocID() {
		
	}

	/**
	 * Any comma means the three-part form. nDocId must not be null.
	 */
	public static boolean isP8DocId(String nDocId) 
	{
		return (nDocId.indexOf(P8DocID.DOCID_SEPARATOR) != -1);
	}
	
	/**
	 * Create a new P8DocID object from a cbr style docid.
	 * @param nDocId
	 */
	public P8DocID(String nDocId)
	{
		// "Document,OS1,{ABC}" gives class Document, object store OS1 and object {ABC}. Missing
		// parts stay null. StringTokenizer skips empty tokens, so "A,,B" gives object store B and
		// a null object id.
		if(!isP8DocId(nDocId)) {
			// naively just set the object id to the docid passed in
			objectID = nDocId;
		} else {
			StringTokenizer docIdTok = new StringTokenizer(nDocId,",");
			classID = docIdTok.hasMoreTokens() ? docIdTok.nextToken():null;
			objectStoreID = docIdTok.hasMoreTokens() ? docIdTok.nextToken():null;
			objectID = docIdTok.hasMoreTokens() ? docIdTok.nextToken():null; 
		}
	}
	
	/**
	 * Creates this P8 docid
	 * @param nClassId class id
	 * @param nObjectStoreId object store id
	 * @param nObjectId object id
	 */
	public P8DocID(String nClassId, String nObjectStoreId, String nObjectId) 
	{
		classID = nClassId;
		objectStoreID = nObjectStoreId;
		objectID = nObjectId;
	}



	/**
	 * Return this docid as a cbr style docid.
	 */
	public String toString() 
	{
		// Null parts are written as the text "null".
		StringBuffer sBuf = new StringBuffer();
		sBuf.append(classID);
		sBuf.append(P8DocID.DOCID_SEPARATOR);
		sBuf.append(objectStoreID);
		sBuf.append(P8DocID.DOCID_SEPARATOR);
		sBuf.append(objectID);
		return sBuf.toString();
	}

	protected Object clone() throws CloneNotSupportedException 
	{
		P8DocID cloned = new P8DocID();
		
		cloned.classID = classID;
		cloned.objectStoreID = objectStoreID;
		cloned.objectID = objectID;
		return cloned;

	}

	/**
	 * The class id is compared with case; the object store and object ids ignore case.
	 */
	public boolean equals(Object o) 
	{
		boolean returnValue = false;
		
		if (o instanceof P8DocID) 
		{
			P8DocID to = (P8DocID)o;
			
			returnValue =
				(classID == null ? to.classID == null : classID.equals(to.classID)) &&
				(objectStoreID == null ? to.objectStoreID == null : objectStoreID.equalsIgnoreCase(to.objectStoreID)) && 
				(objectID == null ? to.objectID == null : objectID.equalsIgnoreCase(to.objectID));
		}
		return returnValue;
	}

	/**
	 * Consistent with equals: the class id is hashed with case, the other parts by length only.
	 */
	public int hashCode()
	{
		int h = (classID == null) ? 0 : classID.hashCode();
		h = 31 * h + ((objectStoreID == null) ? -1 : objectStoreID.length());
		h = 31 * h + ((objectID == null) ? -1 : objectID.length());
		return h;
	}

	public String getObjectID() 
	{
		return objectID;
	}
	
	public void setObjectID(String nObjectId)
	{
		objectID = nObjectId;
	}

	public String getClassID() 
	{
		return classID;
	}

	public String getObjectStoreID() 
	{
		return objectStoreID;
		
	}
	
	/**
	 * True only when all three parts were present when the docid was built.
	 */
	public boolean isValid()
	{
		return classID != null && objectID != null && objectStoreID != null;
	}
}
