package com.valrinex.faspmanager;

/**
 * A block of data read by a {@link StreamReader}: length bytes from the start of buffer, or
 * length -1 at the end of the data.
 */
public class StreamReadBlock {
	byte[] buffer;

	int length;

	int position;

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
