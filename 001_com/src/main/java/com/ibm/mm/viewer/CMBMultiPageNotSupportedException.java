package com.ibm.mm.viewer;

/**
 * Document engine exception signalling that a multi-page operation is not supported.
 * 
 */
public class CMBMultiPageNotSupportedException extends CMBDocumentEngineException
{
    //********************************************************************************************
    //***** Initialization ***********************************************************************
    //********************************************************************************************

    /**
     * Basic constructor.
     * 
     * 
     */
    public CMBMultiPageNotSupportedException ()
    {
    }


    /**
     * Constructor taking error text as a parameter.
     * 
     * @param p_message
     *          Text describing the error.
     */
    public CMBMultiPageNotSupportedException( String p_message )
    {
        // The message goes to CMBDocumentEngineException unchanged.
        super(p_message);
    }

    /**
	 * Constructor taking error text and additional error data.
	 * 
	 * @param message An error message.
	 * @param errorOID Additional data about the error
	 */
	public CMBMultiPageNotSupportedException(String message, Object errorOID) {
		// errorOID is passed to the superclass as given.
		super(message, errorOID);
	}



}
