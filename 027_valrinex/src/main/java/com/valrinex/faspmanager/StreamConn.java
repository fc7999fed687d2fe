/*
 * Writes text-framed PUT, WRITE and CLOSE messages to a management channel, each a "FASPMGR 4"
 * line, header lines and a closing blank line, encoded as UTF-8. Every send holds the channel's
 * monitor, so messages from different threads cannot interleave.
 */
package com.valrinex.faspmanager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class StreamConn implements StreamProtocol {
	public static final Charset CHARSET = StandardCharsets.UTF_8;
	
	private final WritableByteChannel mgmtChan;
	
	public StreamConn(WritableByteChannel mgmtConn) {
		mgmtChan = mgmtConn;
	}
	
	private void writeToManagement(String message) throws IOException {
		writeToManagement(ByteBuffer.wrap(message.getBytes(CHARSET)));
	}
	
	private void writeToManagement(ByteBuffer b) throws IOException {
		// A channel write may take only part of the buffer, so this loops until every byte is out.
		while (b.hasRemaining()) {
			mgmtChan.write(b);
		}
	}
	
	@Override
	public void sendPut(String destFile) throws IOException {
		String putMessage = String.format("FASPMGR 4\n"
				+"Type: PUT\n"
				+"Destination: %s\n"
				+ "\n",
				destFile);
		synchronized (mgmtChan) {
			writeToManagement(putMessage);
		}
	}
	
	@Override
	public void sendWrite(String destFile, long destOffset, byte[] source, int sourceOffset, int size) 
			throws IOException
	{
		String header = String.format("FASPMGR 4\n"
				+"Type: WRITE\n"
				+"Destination: %s\n"
				+"Offset: %d\n"
				+"Size: %d\n"
				+ "\n",
				destFile, destOffset, size);
		// One WRITE is the header, exactly Size raw bytes, then two newlines. The lock spans all
		// three writes so no other message lands between header and payload.
		synchronized (mgmtChan) {
			writeToManagement(header);
			writeToManagement(ByteBuffer.wrap(source, sourceOffset, size));
			writeToManagement("\n\n");
		}
	}
	
	@Override
	public void sendClose(String destFile) throws IOException {
		String closeMessage = String.format("FASPMGR 4\n"
				+"Type: CLOSE\n"
				+"Destination: %s\n"
				+ "\n",
				destFile);
		synchronized (mgmtChan) {
			writeToManagement(closeMessage);
		}
	}
}
