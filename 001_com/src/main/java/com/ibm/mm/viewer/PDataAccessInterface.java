package com.ibm.mm.viewer;

import java.io.IOException;
import java.io.InputStream;

/**
	Data access abstraction for reading binary data at absolute offsets.
 */
interface PDataAccessInterface {
	
	/**
		Sets whether multi-byte numbers are read as big endian
	*/
	void setBigEndian(boolean isBigEndian);
	
	/**
		Tells whether multi-byte numbers are read as big endian
	*/
	boolean getBigEndian();

	/**
		Read a byte
		@param offset absolute offset in the data source
	*/
	byte getByte(int offset) throws IOException;

	/**
		Read a byte array.
	*/
	byte[] getByteArray(int offset, int count) throws IOException;
	
	
	/**
		Read a byte array.
	*/
	byte[] getByteArray(int offset, int count, boolean bEndianCheck) throws IOException ;



	/**
	 * Offsets and counts are int, so only the first Integer.MAX_VALUE bytes of a source can be
	 * addressed. This variant writes into the caller's dataBuffer starting at bufoffset.
	 */
	int getByteArray(int offset, int count, byte[] dataBuffer, int bufoffset)
				throws IOException ;	
	
	/**
		Read a unsigned short, but use a integer as container.
	*/
	int getShort(int offset) throws IOException;

	/**
		Read an integer
	*/
	int getInt(int offset) throws IOException;
	
	/**
		Read a short array, but use a integer array as the container
	*/
	int[] getShortArray(int offset, int count) throws IOException;

	/**
		Read a integer array
	*/
	int[] getIntArray(int offset, int count) throws IOException;
	
	/**
		Check if the offset is valid
	*/
	boolean isValidOffset(int offset);
	
	/**
		Returns a stream over the data source
	 */
	InputStream getInputStream();
	
	/**
	 * Ends use of the data source. The interface makes no promise that reads still work
	 * afterwards.
	 */
	void dispose();
	
}
