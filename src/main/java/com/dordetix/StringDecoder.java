package com.dordetix;

/**
 * Decodes the NUL-terminated string at the start of a buffer.
 */
public class StringDecoder {
	private final byte[] data;

	public StringDecoder(byte[] data) {
		this.data = data;
	}

	public String decode(String encoding) {
		int end = 0;
		while (end < data.length && data[end] != 0) {
			end++;
		}
		return DataReader.decode(data, end, encoding);
	}
}
