package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Date;

public class SocialDatum {

    public static final String PROP_ORIGINATOR = "originator";
    public static final String PROP_DATE_ADDED = "dateAdded";
    public static final String PROP_ITEM_VERSION = "itemVersion";

    public enum Type {
        comment, recommendation, downloadrecord, tag, boxcollaboration
    };

    private String id;
    private Type type;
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

    public SocialDatum() {}

    /**
     * Create a social data object (comment, recommendation or download record) from a JSON object
     * 
     * @param json
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    public SocialDatum(JSONObject json) throws Exception {
        // A null JSON object yields an empty datum: all strings null, type null, and both flags
        // false.
        if (json == null)
            return;

        this.id = (String)json.get("id");

        // A non-string "type" value throws ClassCastException here, before the try block, so it
        // reaches the caller.
        String typeJson = (String)json.get("type");
        if (typeJson != null) {
            try {
                // The enum constant names are the wire strings. An unknown name is swallowed and
                // leaves type null, so renaming a constant breaks parsing of existing JSON.
                this.type = Enum.valueOf(Type.class, typeJson);
            } catch (Exception ex) {}
        }

        // Only id, type, originator, itemId and itemVersionSeriesId are read. Date, version,
        // display name, email, originator id and the flags stay at their defaults until set.
        this.originator = (String)json.get("originator");

        this.itemId = (String)json.get("itemId");
        this.itemVersionSeriesId = (String)json.get("itemVersionSeriesId");
    }


    /**
     * Get the id
     * 
     * @return the id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Set the id
     * 
     * @param id the id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the item repository ID
     * 
     * @return the item repository ID
     */
    public String getItemId() {
        return this.itemId;
    }

    /**
     * Set the item repository ID
     * 
     * @param itemId the item repository ID
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Get the version series ID
     * 
     * @return the version series ID
     */
    public String getItemVersionSeriesId() {
        return this.itemVersionSeriesId;
    }

    /**
     * Set the version series ID
     * 
     * @param itemVersionSeriesId the version series ID
     */
    public void setItemVersionSeriesId(String itemVersionSeriesId) {
        this.itemVersionSeriesId = itemVersionSeriesId;
    }

    /**
     * Get the type
     * 
     * @return the type
     */
    public Type getType() {
        return this.type;
    }

    /**
     * Set the type
     * 
     * @param type the type
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Get the date when the social data was added
     * 
     * @return the date added
     */
    public Date getDateAdded() {
        return this.dateAdded;
    }

    /**
     * Set the date when the social data was added
     * 
     * @param dateAdded the date added
     */
    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    /**
     * Get the originator short name
     * 
     * @return the originator short name
     */
    public String getOriginator() {
        return this.originator;
    }

    /**
     * Set the originator display name
     * 
     * @param originatorDisplayName the originator display name
     */
    public void setOriginatorDisplayName(String originatorDisplayName) {
        this.originatorDisplayName = originatorDisplayName;
    }

    /**
     * Get the originator display name
     * 
     * @return the originator display name
     */
    public String getOriginatorDisplayName() {
        return this.originatorDisplayName;
    }

    /**
     * Set the originator short name
     * 
     * @param originator the originator short name
     */
    public void setOriginator(String originator) {
        this.originator = originator;
    }

    /**
     * Get the item version
     * 
     * @return the item version
     */
    public String getItemVersion() {
        return this.itemVersion;
    }

    /**
     * Set the item version
     * 
     * @param itemVersion the item version
     */
    public void setItemVersion(String itemVersion) {
        this.itemVersion = itemVersion;
    }

    /**
     * Returns true if the social data is editable
     * 
     * @return true if the social data is editable
     */
    public boolean isEditable() {
        return this.editable;
    }

    /**
     * Set whether or not the social data is editable
     * 
     * @param editable true if the social data is editable
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Returns true if the social data is deletable
     * 
     * @return true if the social data is deletable
     */
    public boolean isDeletable() {
        return this.deletable;
    }

    /**
     * Set whether or not the social data is deletable
     * 
     * @param deletable true if the social data is deletable
     */
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    /**
     * Get the originator email address
     * 
     * @return the originator email address
     */
    public String getOriginatorEmailAddress() {
        return this.originatorEmailAddress;
    }

    /**
     * Set the originator email address
     * 
     * @param originatorEmailAddress the originator email address
     */
    public void setOriginatorEmailAddress(String originatorEmailAddress) {
        this.originatorEmailAddress = originatorEmailAddress;
    }

    /**
     * Get the originator id
     * 
     * @return the originator id
     */
    public String getOriginatorId() {
        return this.originatorId;
    }

    /**
     * Set the originator id
     * 
     * @param originatorId the originator id
     */
    public void setOriginatorId(String originatorId) {
        this.originatorId = originatorId;
    }

    /**
     * Returns this result as a JSON object
     * 
     * @return this result as a JSON object
     */
    @SuppressWarnings("unchecked")
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        // Set id, version series ID, type, attributes, editable, deletable
        jsonObject.put("id", getId());

        String vsId = getItemVersionSeriesId();
        // Null and empty are both treated as absent, so the key is left out entirely.
        if (vsId != null && !vsId.isEmpty()) {
            jsonObject.put("itemVersionSeriesId", vsId);
        }

        Type type = getType();
        if (type != null) {
            // Enum toString gives the constant name, which the JSON constructor reads back with
            // valueOf.
            jsonObject.put("type", type.toString());
        }

        jsonObject.put("attributes", toAttributesJSONObject());
        jsonObject.put("editable", isEditable());
        jsonObject.put("deletable", isDeletable());

        return jsonObject;
    }

    /**
     * Returns the social data attributes as a JSON Object
     * 
     * @return return the social data attributes as a JSON Object
     */
    @SuppressWarnings("unchecked")
    public JSONObject toAttributesJSONObject() {
        // Each attribute is an array read by position. Index 0 is the value, 1 the type, 3 the
        // display name, and 6 an optional object of extra information. The unused slots must stay
        // as nulls so the later entries keep their positions.
        JSONObject jsonAttributes = new JSONObject();

        // <key>: [ <value>, <type>, <engineType>, <displayName>, <arraySizeLimit>, <isSystem> ] 
        JSONArray jsonAttributeInfo = new JSONArray();

        jsonAttributeInfo.add(getOriginator());
        jsonAttributeInfo.add("xs:string");
        jsonAttributeInfo.add(null);
        jsonAttributeInfo.add(this.getOriginatorDisplayName());
        jsonAttributeInfo.add(null);
        jsonAttributeInfo.add(null);
        // The array is put by reference, so the userInfo object added below still appears under
        // this key.
        jsonAttributes.put(SocialDatum.PROP_ORIGINATOR, jsonAttributeInfo);

        JSONObject userInfo = new JSONObject();
        userInfo.put("emailAddress", this.getOriginatorEmailAddress());
        userInfo.put("shortName", this.getOriginator());
        userInfo.put("id", this.getOriginatorId());
        JSONObject originatorInfo = new JSONObject();
        originatorInfo.put("userInfo", userInfo);
        // This becomes element 6 of the originator array, after the six positional slots.
        jsonAttributeInfo.add(originatorInfo);

        jsonAttributeInfo = new JSONArray();
        // itemVersion is written even when null, and it has only the value and type slots.
        jsonAttributeInfo.add(getItemVersion());
        jsonAttributeInfo.add("xs:string");
        jsonAttributes.put(SocialDatum.PROP_ITEM_VERSION, jsonAttributeInfo);

        // dateAdded is omitted completely when unset, rather than written as null.
        if (getDateAdded() != null) {
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add(DateUtil.getISODateString(getDateAdded(), true));
            jsonAttributeInfo.add("xs:timestamp");
            jsonAttributeInfo.add(null);
            jsonAttributeInfo.add(null);
            jsonAttributeInfo.add(null);
            jsonAttributeInfo.add(null);
            JSONObject extraInfo = new JSONObject();
            // The system flag sits in the extra-info object at index 6, not in the isSystem slot
            // (index 5), which stays null.
            extraInfo.put("isSystem", true);
            jsonAttributeInfo.add(extraInfo);
            jsonAttributes.put(SocialDatum.PROP_DATE_ADDED, jsonAttributeInfo);
        }

        return jsonAttributes;
    }

    /**
     * Returns a string representation of this object.
     * 
     * @return a string representation of this object.
     */
    @Override
    public String toString() {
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
