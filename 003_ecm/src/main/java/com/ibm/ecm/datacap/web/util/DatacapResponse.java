package com.ibm.ecm.datacap.web.util;

/**
 * The data returned by one wTM call, together with the format it was read in.
 *
 * @param <T> the type of the response data: a JSONObject for JASON, a String for TEXT and XML
 */
public class DatacapResponse<T> {

	/**
	 * Formats that a wTM call can be asked to return (the Accept side of a request).
	 */
	public enum DataFormat {
		JASON, TEXT, XML, STREAM, IMAGE
	}

	private DataFormat dataFormat;
	private T responseData;

	public DatacapResponse(DataFormat dataFormat, T responseData) {
		this.dataFormat = dataFormat;
		this.responseData = responseData;
	}

	public DataFormat getDataFormat() {
		return dataFormat;
	}

	public T getResponseData() {
		return responseData;
	}
}
