/*
 * Adapts an InputStream to StreamReader by filling one reusable block of chunkSize bytes on each
 * read call. The same StreamReadBlock is returned every time, so its data holds only until the
 * next read, and a length of -1 means no more data.
 */
package com.valrinex.faspmanager;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InputStreamReader implements StreamReader {
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamWorker.class);
	
	private final InputStream inputStream;
	private final StreamReadBlock readBlock;
	private boolean eof = false;
	
	public InputStreamReader(InputStream inputStream, int chunkSize) {
		this.inputStream = inputStream;
		readBlock = new StreamReadBlock();
		readBlock.setBuffer(new byte[chunkSize]);
		readBlock.setLength(0);
		readBlock.setPosition(0);
	}
	
	private StreamReadBlock readChunk() throws IOException {
		if (eof) {
			readBlock.setLength(-1);
			return readBlock;
		}
		int nr = 0;
		int n;
		// Reads repeatedly until the buffer is full or the stream ends, so every block is full
		// except the last; with a 128 KiB buffer and 50 KiB reads this takes 50, 50 and then 28
		// KiB.
		while (nr < readBlock.buffer.length) {
			n = inputStream.read(readBlock.buffer, nr, readBlock.buffer.length - nr);
			if (n < 0) {
				eof = true;
				break;
			}
			nr += n;
		}
		// An empty final read reports -1, the same as end of data.
		if (nr == 0)
			nr = -1;
		readBlock.setLength(nr);
		return readBlock;
	}
	
	@Override
	public StreamReadBlock read() {
		try {
			return readChunk();
		} catch (IOException e) {
			LOGGER.error("Error reading InputStream: {}", e);
			throw new RuntimeException(e);
		}
	}
}
