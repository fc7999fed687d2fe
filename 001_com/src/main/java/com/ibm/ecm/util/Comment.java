/*
 * Holds one comment on an item, with its text and the version state of the commented item, and
 * turns it into JSON. It builds typed attribute entries and merges them into the attributes object
 * made by the superclass. The getters and setters only store and return values; toJSONObject and
 * toString read them.
 */
package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class Comment extends SocialDatum {
	
	private String commentText;
	private int itemVersionStatus;
	private String itemVersionStatusLabel;
	private boolean itemCurrentVersion;
	private boolean replyComment;
	
	@Override
	public Type getType()
	{
		return Type.comment;
	}

	public String getCommentText() {
		return commentText;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText;
	}
	
	public int getItemVersionStatus() {
		return itemVersionStatus;
	}

	public void setItemVersionStatus(int versionStatus) {
		this.itemVersionStatus = versionStatus;
	}
	
	public String getItemVersionStatusLabel() {
		return itemVersionStatusLabel;
	}

	public void setItemVersionStatusLabel(String itemVersionStatusLabel) {
		this.itemVersionStatusLabel = itemVersionStatusLabel;
	}
	
	public boolean isItemCurrentVersion() {
		return itemCurrentVersion;
	}

	public void setItemCurrentVersion(boolean currentVersion) {
		this.itemCurrentVersion = currentVersion;
	}
	
	public boolean isReplyComment() {
		return replyComment;
	}

	public void setReplyComment(boolean replyComment) {
		this.replyComment = replyComment;
	}
	
	@Override
	public JSONObject toJSONObject()
	{
		// Each attribute is an array whose first slot is the value and whose second is its XML
		// Schema type name, for example ["Nice work", "xs:string"].
		JSONObject jsonAttributes = new JSONObject();
		
		JSONArray jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(getCommentText());
		jsonAttributeInfo.add("xs:string");
		jsonAttributes.put("commentText", jsonAttributeInfo);
		
		jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(getItemVersionStatus());
		jsonAttributeInfo.add("xs:integer");
		// The third slot stays null so that the display label sits in the fourth slot.
		jsonAttributeInfo.add(null);
		jsonAttributeInfo.add(getItemVersionStatusLabel());
		jsonAttributes.put("itemVersionStatus", jsonAttributeInfo);
		
		jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(isItemCurrentVersion());
		jsonAttributeInfo.add("xs:boolean");
		jsonAttributes.put("itemCurrentVersion", jsonAttributeInfo);
		
		jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(getItemId());
		jsonAttributeInfo.add("xs:string");
		jsonAttributes.put("itemId", jsonAttributeInfo);
		
		jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(isReplyComment());
		jsonAttributeInfo.add("xs:boolean");
		jsonAttributes.put("replyComment", jsonAttributeInfo);
		
		JSONObject jsonObject = super.toJSONObject();
	
		// The superclass JSON must hold a JSONObject under "attributes". putAll adds these five
		// entries and replaces any superclass entry with the same key.
		JSONObject superAttributes = (JSONObject)jsonObject.get("attributes");
		superAttributes.putAll(jsonAttributes);
		
		return jsonObject;
	}
	
	
	@Override
	public String toString()
	{
		// Appends this class's fields after the superclass text, each as ", name = value".
		StringBuilder str = new StringBuilder(super.toString());
		str.append(", commentText = ").append(this.commentText);
		str.append(", itemVersionStatus = ").append(this.itemVersionStatus);
		str.append(", itemVersionStatusLabel = ").append(this.itemVersionStatusLabel);
		str.append(", itemCurrentVersion = ").append(this.itemCurrentVersion);
		return str.toString();
	}
	
}
