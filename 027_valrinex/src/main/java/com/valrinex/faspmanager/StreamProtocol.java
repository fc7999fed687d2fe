/*
 * Messages that open, write at an offset into, and close one remote destination file.
 */
package com.valrinex.faspmanager;

import java.io.IOException;

public interface StreamProtocol {
	void sendPut(String destFile) throws IOException;
	void sendWrite(String destFile, long destOffset, byte[] source, int sourceOffset, int size) throws IOException;
	void sendClose(String destFile) throws IOException;
}
