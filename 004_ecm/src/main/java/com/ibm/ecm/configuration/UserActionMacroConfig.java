/*
 * Stores a user action macro's name, server type, user property, date property and reserved flag
 * as text properties of a configuration object whose type is "userActionMacro". The setters write
 * values straight into the inherited property set. getDataType() reports Boolean for the reserved
 * key and String for every other key, while isReserved() and setReserved() convert the flag to and
 * from its text form.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

public class UserActionMacroConfig extends ConfigurationObject implements Serializable {

	private static final long serialVersionUID = -1004508239625197204L;
    
    private static final String NAME = "name";
    private static final String SERVER_TYPE = "serverType";
    private static final String USER_PROPERTY = "userProperty";
    private static final String DATE_PROPERTY = "dateProperty";
    private static final String RESERVED = "reserved";

    @Override
    public String getObjectType() {
        return "userActionMacro";
    }
    
    public UserActionMacroConfig(Configuration configuration, String idPrefix, String id) {
        super(configuration, idPrefix, id);
    }
    
    /**
     * Matching is exact and case-sensitive, so a key such as "Reserved" is reported as String.
     */
    @Override
    protected Class getDataType(String key) {
        if (key.equals(RESERVED)) {
            return Boolean.class;
        } else {
            return String.class;
        }
    }
    
    @Override
    public String getName() {
        return properties.getProperty(NAME);
    }
    
    public void setName(String name) {
        properties.setProperty(NAME, name);
    }

    public String getServerType() {
        return properties.getProperty(SERVER_TYPE);
    }
    
    public void setServerType(String serverType) {
        properties.setProperty(SERVER_TYPE, serverType);
    }
    
    public String getUserProperty() {
        return properties.getProperty(USER_PROPERTY);
    }
    
    public void setUserProperty(String userProperty) {
        properties.setProperty(USER_PROPERTY, userProperty);
    }
    
    public String getDateProperty() {
        return properties.getProperty(DATE_PROPERTY);
    }
    
    public void setDateProperty(String dateProperty) {
        properties.setProperty(DATE_PROPERTY, dateProperty);
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case; a missing property or any
     * other text reads as false.
     */
    public boolean isReserved() {
        return Boolean.valueOf(properties.getProperty(RESERVED));
    }

    /**
     * Stored as the text "true" or "false", the form that isReserved() reads back.
     */
    public void setReserved(boolean reserved) {
        properties.setProperty(RESERVED, String.valueOf(reserved));
    }

}
