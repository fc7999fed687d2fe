package com.ibm.casemgmt.onebpm;

/**
 * The reply of the process server to one REST request: HTTP status code and message, content
 * type and body text.
 */
public class OneBPMResponse
{
	private int httpResponseCode;
	private String httpResponseMsg;
	private String responseContentType;
	private String responseBody;

	public int getHttpResponseCode()
	{
		return httpResponseCode;
	}

	public void setHttpResponseCode(int httpResponseCode)
	{
		this.httpResponseCode = httpResponseCode;
	}

	public String getHttpResponseMsg()
	{
		return httpResponseMsg;
	}

	public void setHttpResponseMsg(String httpResponseMsg)
	{
		this.httpResponseMsg = httpResponseMsg;
	}

	public String getResponseContentType()
	{
		return responseContentType;
	}

	public void setResponseContentType(String responseContentType)
	{
		this.responseContentType = responseContentType;
	}

	public String getResponseBody()
	{
		return responseBody;
	}

	public void setResponseBody(String responseBody)
	{
		this.responseBody = responseBody;
	}
}
