package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * Box Collaboration social record
 */
public class BoxCollaborationRecord extends SocialDatum
{
	/**
	 * Available types of collaboration
	 */
	public enum CollaborationType
	{
		/**
		 * Only share exists. intValue maps it to 1, and any constant added without a case here
		 * falls through to 0.
		 */
		share;

		public int intValue()
		{
			switch (this)
			{
				case share:
					return 1;
			}
			return 0;
		}
	}

	private String boxClientId;
	private String boxFileId;
	private CollaborationType collaborationType;

	public BoxCollaborationRecord()
	{
		super();
		setType(SocialDatum.Type.boxcollaboration);
	}

	/**
	 * Returns the constant directly rather than a stored value, matching what the constructor
	 * passes to setType.
	 */
	@Override
	public Type getType()
	{
		return SocialDatum.Type.boxcollaboration;
	}

	/**
	 * Get Box client id
	 */
	public String getBoxClientId()
	{
		return boxClientId;
	}

	/**
	 * Set Box client id
	 */
	public void setBoxClientId(String boxClientId)
	{
		this.boxClientId = boxClientId;
	}

	/**
	 * Get Box file id
	 */
	public String getBoxFileId()
	{
		return boxFileId;
	}

	/**
	 * Set Box file id
	 */
	public void setBoxFileId(String boxFileId)
	{
		this.boxFileId = boxFileId;
	}

	/**
	 * Get type of collaboration
	 */
	public CollaborationType getCollaborationType()
	{
		return collaborationType;
	}

	/**
	 * Set type of collaboration
	 */
	public void setCollaborationType(CollaborationType collaborationType)
	{
		this.collaborationType = collaborationType;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.util.SocialDatum#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject()
	{
		// write the value to JSON
		JSONObject jsonAttributes = new JSONObject();
		// write the boxClientId
		JSONArray jsonAttributeInfo = new JSONArray();
		// Each attribute is written as a two-element array holding the value and then its type
		// name, xs:string.
		jsonAttributeInfo.add(getBoxClientId());
		jsonAttributeInfo.add("xs:string");
		jsonAttributes.put("boxClientId", jsonAttributeInfo);
		// write the boxFileId
		jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(getBoxFileId());
		jsonAttributeInfo.add("xs:string");
		jsonAttributes.put("boxFileId", jsonAttributeInfo);
		// write the itemId
		jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(getItemId());
		jsonAttributeInfo.add("xs:string");
		jsonAttributes.put("itemId", jsonAttributeInfo);
		// write the type
		jsonAttributeInfo = new JSONArray();
		// collaborationType must be set before serializing, because name() on a null type throws
		// NullPointerException.
		jsonAttributeInfo.add(getCollaborationType().name());
		jsonAttributeInfo.add("xs:string");
		jsonAttributes.put("collaborationType", jsonAttributeInfo);
		// merge super class attributes
		JSONObject jsonObject = super.toJSONObject();
		// The parent JSON must carry an attributes object. putAll lets these keys replace any
		// parent attribute of the same name.
		JSONObject superAttributes = (JSONObject) jsonObject.get("attributes");
		superAttributes.putAll(jsonAttributes);
		return jsonObject;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.util.SocialDatum#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder(super.toString());
		str.append(", boxClientId = ").append(this.boxClientId);
		str.append(", boxFileId = ").append(this.boxFileId);
		str.append(", collaborationType = ").append(this.collaborationType);
		return str.toString();
	}

}
