package com.ibm.ecm.extension.eds;

/**
 * The EDSException is a custom exception used by the eds plugin code. 
 */
@SuppressWarnings("serial")
public class EDSException extends Exception {

    /*
     * (non-Javadoc)
     * @see java.lang.Throwable#Throwable(String)
     */
    public EDSException(String exception) {
        // The message may be null when an EDS error body has no userMessage.
        super(exception);
    }

}
