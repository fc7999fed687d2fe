package com.valrinex.faspmanager;

/**
 * Source of the data of a stream-to-file transfer.
 */
public interface StreamReader {
	/**
	 * @return the next block of data; a block of length -1 marks the end of the data
	 */
	StreamReadBlock read();
}
