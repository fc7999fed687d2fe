package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Date;

public class VideoAnnotation
{

	public static final String PROP_ORIGINATOR      = "originator";
	public static final String PROP_DATE_ADDED      = "dateAdded";
	public static final String PROP_ITEM_VERSION    = "itemVersion";
	
	public enum Type
	{
		bookmark
	}

	private String id;
	private Type type;
	
	// Metadata
	private Date dateAdded;
	private String originator;
	private String originatorDisplayName;
	private String originatorEmailAddress;
	private String originatorId;
	private String itemVersion;
	private boolean editable;
	private boolean deletable;

	private String itemId;
	private String itemVersionSeriesId;

	public VideoAnnotation()
	{
		// do nothing
	}
	
	public VideoAnnotation(JSONObject json) throws Exception
	{
		if (json == null) {
			return;
		}
		
		this.id = (String) json.get("id");

		String typeJson = (String) json.get("type");
		if (typeJson != null) {
			try {
				this.type = Type.valueOf(typeJson);
			}
			catch (Exception e) {
				// ignore
			}
		}

		this.originator = (String) json.get("originator");	
		this.itemId = (String) json.get("itemId");
		this.itemVersionSeriesId = (String) json.get("itemVersionSeriesId");
	}
	
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getItemId()
	{
		return itemId;
	}

	public void setItemId(String itemId)
	{
		this.itemId = itemId;
	}
	
	public String getItemVersionSeriesId()
	{
		return itemVersionSeriesId;
	}

	public void setItemVersionSeriesId(String itemVersionSeriesId)
	{
		this.itemVersionSeriesId = itemVersionSeriesId;
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public Date getDateAdded()
	{
		return dateAdded;
	}

	public void setDateAdded(Date dateAdded)
	{
		this.dateAdded = dateAdded;
	}

	public String getOriginator()
	{
		return originator;
	}
	
	public void setOriginatorDisplayName(String originatorDisplayName) {
		this.originatorDisplayName = originatorDisplayName;
	}
	
	public String getOriginatorDisplayName() {
		return originatorDisplayName;
	}

	public void setOriginator(String originator)
	{
		this.originator = originator;
	}

	public String getItemVersion()
	{
		return itemVersion;
	}

	public void setItemVersion(String itemVersion)
	{
		this.itemVersion = itemVersion;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public boolean isDeletable()
	{
		return deletable;
	}

	public void setDeletable(boolean deletable)
	{
		this.deletable = deletable;
	}
	
	public String getOriginatorEmailAddress() {
		return originatorEmailAddress;
	}

	public void setOriginatorEmailAddress(String originatorEmailAddress) {
		this.originatorEmailAddress = originatorEmailAddress;
	}

	public String getOriginatorId() {
		return originatorId;
	}

	public void setOriginatorId(String originatorId) {
		this.originatorId = originatorId;
	}
	
	public JSONObject toJSONObject()
	{
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("id", getId());

		String vsId = getItemVersionSeriesId();
		if (vsId != null && !vsId.isEmpty())
			jsonObject.put("itemVersionSeriesId", vsId);

		Type type = getType();
		if (type != null)
			jsonObject.put("type", type.toString());
		
		jsonObject.put("attributes", toAttributesJSONObject());
		
		jsonObject.put("editable", isEditable());
		jsonObject.put("deletable", isDeletable());

		return jsonObject;
	}
	
	public JSONObject toAttributesJSONObject()
	{
		JSONObject jsonAttributes = new JSONObject();
		
		JSONArray jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(getOriginator());
		jsonAttributeInfo.add("xs:string");
		jsonAttributeInfo.add(null);
		jsonAttributeInfo.add(getOriginatorDisplayName());
		jsonAttributeInfo.add(null);
		jsonAttributeInfo.add(null);
		jsonAttributes.put(PROP_ORIGINATOR, jsonAttributeInfo);
		
		//[7] the JSON object containing the user info
		JSONObject userInfo = new JSONObject();
		userInfo.put("emailAddress", getOriginatorEmailAddress());
		userInfo.put("shortName", getOriginator());
		userInfo.put("id", getOriginatorId());
		JSONObject originatorInfo = new JSONObject();
		originatorInfo.put("userInfo", userInfo);
		jsonAttributeInfo.add(originatorInfo);
		
		jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(getItemVersion());
		jsonAttributeInfo.add("xs:string");
		jsonAttributes.put(PROP_ITEM_VERSION, jsonAttributeInfo);

		if (getDateAdded() != null) {
			jsonAttributeInfo = new JSONArray();
			jsonAttributeInfo.add(DateUtil.getISODateString(getDateAdded(), true));
			jsonAttributeInfo.add("xs:timestamp");
			jsonAttributeInfo.add(null);
			jsonAttributeInfo.add(null);
			jsonAttributeInfo.add(null);
			jsonAttributeInfo.add(null);

			//set the system attribute indicator 
			JSONObject extraInfo = new JSONObject();
			extraInfo.put("isSystem", true);
			jsonAttributeInfo.add(extraInfo);

			jsonAttributes.put(PROP_DATE_ADDED, jsonAttributeInfo);
		}
		
		return jsonAttributes;
	}

	public String toString()
	{
		StringBuilder str = new StringBuilder();
		str.append("id = ").append(this.id);
		str.append(", type = ").append(this.type);
		str.append(", dateAdded = ").append(this.dateAdded);
		str.append(", originator = ").append(this.originator);
		str.append(", originatorDisplayName = ").append(this.originatorDisplayName);
		str.append(", itemVersion = ").append(this.itemVersion);
		str.append(", editable = ").append(this.editable);
		str.append(", deletable = ").append(this.deletable);
		return str.toString();
	}

}
