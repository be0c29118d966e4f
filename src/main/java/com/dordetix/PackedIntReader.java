package com.dordetix;

/**
 * Reads the scale-and-root coded integers of a full-text index.
 */
public class PackedIntReader {
	public PackedIntReader(DataReader reader) {
	}

	public int read(int scale, int root) {
		throw new UnsupportedOperationException("[search]");
	}

	public void alignByte() {
		throw new UnsupportedOperationException("[search]");
	}
}
