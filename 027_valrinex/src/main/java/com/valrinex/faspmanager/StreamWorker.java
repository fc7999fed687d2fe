/*
 * Sends a StreamReader's data to one remote file on its own thread as WRITE messages of exactly
 * chunkSize bytes, except a shorter final one. It sends CLOSE whatever the outcome. stopTransfer
 * only sets a volatile flag that is checked before each read, so a write already under way still
 * finishes.
 */
package com.valrinex.faspmanager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StreamWorker implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamWorker.class);
	
	private final StreamReader source;
	private final String destFile;
	private final StreamProtocol mgmtConn;
	private final int chunkSize;
	private final ErrorCallback errorCallback;
	private long destOffset = 0;
	private volatile boolean isStopped = false;
	
	interface ErrorCallback {
		void onError(Throwable error);
	}
	
	StreamWorker(StreamReader source, String destFile, StreamProtocol mgmtConn, int chunkSize, 
			ErrorCallback errorCallback)
	{
		this.source = source;
		this.destFile = destFile;
		this.mgmtConn = mgmtConn;
		this.chunkSize = chunkSize;
		this.errorCallback = errorCallback;
	}
	
	private void writeChunk(byte[] buff, int offset, int length) throws IOException {
		mgmtConn.sendWrite(destFile, destOffset, buff, offset, length);
		// Advancing by the bytes sent keeps the writes contiguous in the destination file.
		destOffset += length;
	}
	
	private void transferData() throws IOException {
		byte[] buff = new byte[chunkSize];
		int buffLen = 0;
		while (!isStopped) {
			StreamReadBlock block = source.read();
			if (block.length == -1)
			{
				// EOF
				break;
			}
			int n = 0;
			if (buffLen > 0)
			{
				// Copy data from block to buff. 
				// If the buff is full write it. 
				n = Math.min(block.length, buff.length - buffLen);
				// With chunkSize 100 and blocks of 250 then 80 bytes, the first block sends bytes
				// 0-99 and 100-199 directly and keeps 50. The second block fills the buffer and
				// sends it at offset 200, keeps 30, and the tail write sends those at 300.
				System.arraycopy(block.buffer, 0, buff, buffLen, n);
				buffLen += n;
				if (buffLen == buff.length)
				{
					writeChunk(buff, 0, buff.length);
					buffLen = 0;
				}
			}
			
			// Write even chunks directly from block w/o copying to buff
			while (block.length - n >= chunkSize)
			{
				writeChunk(block.buffer, n, chunkSize);
				n += chunkSize;
			}
			
			// Copy remaining data in block to buff to be processed on next loop iteration
			int remaining = block.length - n;
			if (remaining > 0)
			{
				// This copy always fits. A partly filled buffer uses up the whole block above, and
				// remaining is always under chunkSize.
				System.arraycopy(block.buffer, n, buff, buffLen, remaining);
				buffLen += remaining;
			}
		}
		if (buffLen > 0)
		{
			// Write tail chunk
			writeChunk(buff, 0, buffLen);
		}
	}
	
	@Override
	public void run() {
		try {
			// Short delay before the first write
			Thread.sleep(1000);
			transferData();
		} catch (Throwable e) {
			errorCallback.onError(e);
		} finally {
			try {
				LOGGER.debug("Sending 'CLOSE' message to ascp: destination={}", destFile);
				mgmtConn.sendClose(destFile);
			} catch (Throwable e) {
				LOGGER.error("Failed to close stream-to-file transfer to destination file {}. Error:", destFile, e);
				// The callback can run a second time here if the transfer had already failed.
				errorCallback.onError(e);
			}
		}
	}
	
	public void stopTransfer() {
		isStopped = true;
	}
}
