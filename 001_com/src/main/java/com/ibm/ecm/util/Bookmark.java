/*
 * Video annotation that holds a bookmark's text, title and time as strings, plus the annotated
 * item's version status, status label and current-version flag. toJSONObject turns the fields into
 * typed attribute arrays and merges them into the attributes object built by the parent class.
 * toString adds the same fields to the parent's text.
 */
package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class Bookmark extends VideoAnnotation
{
	private String bookmarkText;
	private String bookmarkTitle;
	private String bookmarkTime;

	/** Version Status */
	private int itemVersionStatus;
	/** Version Status Label */
	private String itemVersionStatusLabel;

	/** Flag showing if the annotation is for the current Item version */
	private boolean itemCurrentVersion;

	@Override
	public Type getType()
	{
		return Type.bookmark;
	}

	public String getBookmarkText()
	{
		return bookmarkText;
	}

	public void setBookmarkText(
			String bookmarkText
	)
	{
		this.bookmarkText = bookmarkText;
	}

	public String getBookmarkTitle()
	{
		return bookmarkTitle;
	}

	public void setBookmarkTitle(
			String bookmarkTitle
	)
	{
		this.bookmarkTitle = bookmarkTitle;
	}

	public String getBookmarkTime()
	{
		return bookmarkTime;
	}

	public void setBookmarkTime(
			String bookmarkTime
	)
	{
		this.bookmarkTime = bookmarkTime;
	}

	public int getItemVersionStatus()
	{
		return itemVersionStatus;
	}

	public void setItemVersionStatus(
			int versionStatus
	)
	{
		this.itemVersionStatus = versionStatus;
	}

	public String getItemVersionStatusLabel()
	{
		return itemVersionStatusLabel;
	}

	public void setItemVersionStatusLabel(
			String itemVersionStatusLabel
	)
	{
		this.itemVersionStatusLabel = itemVersionStatusLabel;
	}

	public boolean isItemCurrentVersion()
	{
		return itemCurrentVersion;
	}

	public void setItemCurrentVersion(
			boolean currentVersion
	)
	{
		this.itemCurrentVersion = currentVersion;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJSONObject()
	{
		// Each attribute maps to an array whose first slot is the value and whose second is an XML
		// Schema type name, for example bookmarkTime becomes [time, "xs:string"].
		JSONObject jsonAttributes = new JSONObject();
		JSONArray jsonAttributeInfo = new JSONArray();

		jsonAttributeInfo.add(getBookmarkText());
		jsonAttributeInfo.add("xs:string");
		jsonAttributes.put("bookmarkText", jsonAttributeInfo);

		jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(getBookmarkTime());
		jsonAttributeInfo.add("xs:string");
		jsonAttributes.put("bookmarkTime", jsonAttributeInfo);

		jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(getItemVersionStatus());
		jsonAttributeInfo.add("xs:integer");
		// The third slot is left null for list values, which keeps the status label in the fourth
		// slot, as in [status, "xs:integer", null, label].
		jsonAttributeInfo.add(null); // no list values
		jsonAttributeInfo.add(getItemVersionStatusLabel()); // version status label
		jsonAttributes.put("itemVersionStatus", jsonAttributeInfo);

		jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(isItemCurrentVersion());
		jsonAttributeInfo.add("xs:boolean");
		jsonAttributes.put("itemCurrentVersion", jsonAttributeInfo);

		jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(getItemId());
		jsonAttributeInfo.add("xs:string");
		// The key is written as "item Id" with a space, so code reading this JSON has to use that
		// exact key.
		jsonAttributes.put("item Id", jsonAttributeInfo);

		// The parent's object must contain an "attributes" object here, or the next line fails on
		// null. putAll replaces any parent entry that has the same key with the bookmark's value.
		JSONObject jsonObject = super.toJSONObject();

		// add bookmark attributes
		JSONObject superAttributes = (JSONObject) jsonObject.get("attributes");
		superAttributes.putAll(jsonAttributes);

		return jsonObject;
	}

	@Override
	public String toString()
	{
		// Starts from the parent's text, so the bookmark fields come after the common annotation
		// fields.
		StringBuilder str = new StringBuilder(super.toString());
		str.append(", bookmarkText = ").append(this.bookmarkText); //$NON-NLS-1$
		str.append(", bookmarkTime = ").append(this.bookmarkTime); //$NON-NLS-1$
		str.append(", itemVersionStatus = ").append(this.itemVersionStatus); //$NON-NLS-1$
		str.append(", itemVersionStatusLabel = ").append(this.itemVersionStatusLabel); //$NON-NLS-1$
		str.append(", itemCurrentVersion = ").append(this.itemCurrentVersion); //$NON-NLS-1$
		return str.toString();
	}
}
