package com.ibm.ecm.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This class contains common methods for handling content.
 */
public class ContentUtil {

	
	public static final int READ_BUFFER_SIZE = 4096;
	
	/**
	 * Retrieve request data as byte array from servlet request.
	 * 
	 * @param request The servlet request
	 * @return Data in byte array
	 * @throws Exception
	 */
	public static byte[] getRequestData(HttpServletRequest request) throws Exception {
		
		InputStream requestInputStream = request.getInputStream();
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		byte[] buf = new byte[READ_BUFFER_SIZE];
		// Reads to end of stream in 4096-byte chunks. An empty body yields an empty array.
		int numRead = requestInputStream.read(buf);
		while ( numRead != -1 ) {
			byteOutputStream.write( buf, 0, numRead );
			numRead = requestInputStream.read(buf);
		}
		requestInputStream.close();
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
		// collected bytes.
		byteOutputStream.close();
		return byteOutputStream.toByteArray();
		
	}
	
}
