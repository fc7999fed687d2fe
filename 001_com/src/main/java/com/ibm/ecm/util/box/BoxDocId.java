/*
 * Holds a Box document identifier made of a type, a Box id and an optional version id, joined by
 * commas in its string form. The string constructor parses that form and toString rebuilds it, so
 * "file,123,7" round-trips through both.
 */
package com.ibm.ecm.util.box;

import java.util.StringTokenizer;

public class BoxDocId {
	public static final String DOCID_SEPARATOR = ",";
	
	public String getVersionId() {
		return versionId;
		
	}
	public void setVersionId(String version) {
		this.versionId = version;
		
	}
	private String type=null;
	private String boxId=null;
	private String versionId=null;
	private BoxDocId(){
		
	}
	public static boolean isBoxDocId(String docId) {
		return (docId.indexOf(DOCID_SEPARATOR)!=-1);
	}
	/**
	 * Without a comma, the whole string becomes the Box id and type stays null, so isValid returns
	 * false. With commas, StringTokenizer skips empty tokens, so "file,,7" yields type "file", Box
	 * id "7" and no version.
	 */
	public BoxDocId (String docId){
		if (!isBoxDocId(docId)) {
			boxId = docId;
		} else {
			StringTokenizer docIdTok = new StringTokenizer(docId, DOCID_SEPARATOR);
			this.type = (docIdTok.hasMoreTokens())? docIdTok.nextToken() : null;
			this.boxId = (docIdTok.hasMoreTokens())? docIdTok.nextToken():null;
			this.versionId= (docIdTok.hasMoreTokens())? docIdTok.nextToken():null;
		}
	}
	
	public BoxDocId (String type, String boxId){
		this.type=type;
		this.boxId = boxId;
		
	}
	public BoxDocId (String type, String boxId,String version){
		this.type=type;
		this.boxId = boxId;
		this.versionId = version;
	}
	
	/**
	 * The version is appended only when set, so an id built from type and Box id alone prints as
	 * "type,id".
	 */
	public String toString() {
		StringBuffer sBuf = new StringBuffer();
		sBuf.append(this.type).append(DOCID_SEPARATOR).append(this.boxId);
		if (this.versionId!=null) {
			sBuf.append(DOCID_SEPARATOR).append(this.versionId);
		}
		return sBuf.toString();
	}
	protected Object clone() throws CloneNotSupportedException {
		BoxDocId cloned = new BoxDocId();
		cloned.type = this.type;
		cloned.boxId = this.boxId;
		cloned.versionId = this.versionId;
		return cloned;
	}
	
	public boolean equals(Object o){
		boolean returnValue=false;
		if (o instanceof BoxDocId){
			BoxDocId to = (BoxDocId)o;
			// Type must match exactly, while Box id and version id compare case-insensitively; a
			// null type or version matches only another null.
			returnValue = ((this.type == null) ? (to.type == null) : this.type.equals(to.type))&&this.boxId.equalsIgnoreCase(to.boxId)&&((this.versionId == null) ? (to.versionId == null) : this.versionId.equalsIgnoreCase(to.versionId));
		}
		return returnValue;
	}
	
	public String getBoxId() {
		return boxId;
	}
	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isValid(){
		return (this.type!=null)&&(this.boxId!=null);
	}
}
