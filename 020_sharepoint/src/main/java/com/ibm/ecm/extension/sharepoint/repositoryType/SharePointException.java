package com.ibm.ecm.extension.sharepoint.repositoryType;

/**
 * SharePointException is a wrapper class for SharePoint exceptions
 *
 */
public class SharePointException extends Exception {
	/**
	 * Constructor
	 * 
	 * @param status The HTTP status id
	 */
    public SharePointException(int status){
    	super();
    	statusCode=status;
    }
    
    /**
     * Constructor
     * 
     * @param status The HTTP status
     * @param message The message for the exception, used for internal debugging
     * @param messageId The message id, used to show to users
     */
    public SharePointException(int status, String message, String messageId){
    	super(message);
    	statusCode=status;
    	errorMessageId = messageId;
    }
    
    /**
     * Returns the HTTP status code
     * 
     * @return The HTTP status code
     */
    public int getStatusCode(){
    	return statusCode;
    }
    
    /**
     * Returns the error message id
     * 
     * @return The error message id
     */
    public String getErrorMessageId(){
    	return errorMessageId;
    }
    
    /**
     * Sets the error message id
     * 
     * @param messageId The error message id
     */
    public void setErrorMessageId(String messageId){
    	errorMessageId = messageId;
    }
    
    /**
     * The HTTP status code
     */
    private int statusCode;
    
    /**
     * The error message id
     */
    private String errorMessageId;
}
