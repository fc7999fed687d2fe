package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * Holder for property mapping configuration.
 */
public class PropertyMappingConfig extends ConfigurationObject implements Serializable {

	private static final long serialVersionUID = 7074886155618170800L;

    private static final String DATA_TYPE = "dataType"; //$NON-NLS-1$
    private static final String OFFICE_PROPERTIES = "officeProperties"; //$NON-NLS-1$
    private static final String REPOSITORY_PROPERTY = "repositoryProperty"; //$NON-NLS-1$

	@Override
	public String getObjectType() {
		// Object type used for property mapping entries.
		return "propmapping"; //$NON-NLS-1$
	}

	/**
	 * Constructor.
	 * @param configuration The {@link Configuration}.
	 * @param idPrefix The ID prefix applied to the object ID.
	 * @param id The object ID.
	 */
	public PropertyMappingConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

    /**
     * Only officeProperties is split into an array; every other name, including unknown ones, is
     * read as String.
     */
    protected Class getDataType(String property) {
        if (property.equals(OFFICE_PROPERTIES)) {
            return String[].class;
        }
        // dataType and repositoryProperty are strings
        return String.class;
    }

	/**
	 * Returns the stored dataType property text, unlike getDataType(String), which returns the
	 * Java class used to read a property.
	 */
	public String getDataType() {
	    return properties.getProperty(DATA_TYPE);
	}
	
	public void setDataType(String datatype) {
	    properties.setProperty(DATA_TYPE, datatype);
	}
	
	public String getRepositoryProperty() {
	    return properties.getProperty(REPOSITORY_PROPERTY);
	}
	
	public void setRepositoryProperty(String repositoryProperty) {
	    properties.setProperty(REPOSITORY_PROPERTY, repositoryProperty);
	}

    public String[] getOfficeProperties() {
        return stringToArray(properties.getProperty(OFFICE_PROPERTIES));
    }

    public void setOfficeProperties(String[] officeProperties) {
        // Stored in the joined form that getOfficeProperties splits again.
        properties.setProperty(OFFICE_PROPERTIES, arrayToString(officeProperties));
    }

}
