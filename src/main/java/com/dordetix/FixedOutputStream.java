package com.dordetix;

import java.io.OutputStream;

/**
 * Writes into a fixed array; getLength tells how much was written.
 */
public class FixedOutputStream extends OutputStream {
	private final byte[] buffer;
	private int length;

	public FixedOutputStream(byte[] buffer) {
		this.buffer = buffer;
	}

	@Override
	public void write(int b) {
		buffer[length++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		System.arraycopy(b, off, buffer, length, len);
		length += len;
	}

	public int getLength() {
		return length;
	}
}
