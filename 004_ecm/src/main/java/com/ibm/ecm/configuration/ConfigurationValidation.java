package com.ibm.ecm.configuration;

/**
 * Lets an object record, and report to callers, a single validity flag.
 */
public interface ConfigurationValidation
{
    /**
     * @return the isValid
     */
    public boolean isValid();

    /**
     * @param isValid the isValid to set
     */
    public void setValid( boolean isValid );
}
