package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * Since load and save do nothing, values exist only in the in-memory properties and are never read
 * from or written to the backing configuration.
 */
public abstract class RecentConfig extends ConfigurationObject implements Serializable{
    private static final long serialVersionUID = 6391061476824472201L;

    /**
     * Constructor.
     * @param configuration The {@link Configuration}.
     * @param idPrefix The ID prefix applied to the object ID.
     * @param objectId The object ID.
     */
    public RecentConfig(Configuration configuration, String idPrefix, String objectId) {
        super(configuration, idPrefix, objectId);
    }

    /**
     * Allow just about anything for the object id
     */
    public void validateObjectId() {
    }

    public void load(){
        // do nothing
    }

    public void save() throws ConfigurationException{
        // do nothing
    } 

    /**
     * Always passes true as the third argument of the four-argument setValues.
     */
    public void setValues(JSONObject source, boolean forceUpdate, boolean isJSONModel) {
        setValues(source, forceUpdate, true, isJSONModel);
    }

    /**
     * gets the configuration json object.
     * @return The properties as a JSON object.
     */
    public JSONObject toJSON() {
        // Copies every properties entry as-is, including entries that were not set through a
        // setter.
        JSONObject jsonObject = new JSONObject();

        Set<Map.Entry<Object, Object>> keys = properties.entrySet();
        for(Map.Entry<Object, Object> entry : keys) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }
        return jsonObject;
    }
}
