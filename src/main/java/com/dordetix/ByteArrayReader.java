/*
 * Serves DataReader's absolute reads straight from the array, starting with a range that covers
 * all of it.
 */
package com.dordetix;

/**
 * DataReader over a byte array.
 */
public class ByteArrayReader extends DataReader {
	private final byte[] data;

	public ByteArrayReader(byte[] data) {
		this.data = data;
		seek(0);
	}

	@Override
	protected int read(long position, byte[] buf, int off, int len) {
		// Clamps the count to the bytes left after position, so a read starting at the array's end
		// returns 0.
		int count = (int) Math.max(0, Math.min(len, data.length - position));
		System.arraycopy(data, (int) position, buf, off, count);
		return count;
	}

	@Override
	protected long sourceLength() {
		return data.length;
	}
}
