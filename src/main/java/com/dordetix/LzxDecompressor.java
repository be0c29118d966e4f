package com.dordetix;

/**
 * LZX decoder for a book's compressed section.
 */
public class LzxDecompressor {
	public LzxDecompressor(int windowSize, long frameSize) {
	}

	public int decompress(byte[] in, int inLength, byte[] out, int outOffset, int outLength) {
		throw new UnsupportedOperationException("[chm]");
	}
}
