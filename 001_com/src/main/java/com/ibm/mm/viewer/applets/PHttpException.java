package com.ibm.mm.viewer.applets;

/**
 * An HTTP request answered with a status other than the one expected. The message is the status
 * code followed by the server's response message, for example "403 Forbidden".
 */
class PHttpException extends Exception
{
	PHttpException(int statusCode, String message)
	{
		super(statusCode + " " + message);
	}
}
