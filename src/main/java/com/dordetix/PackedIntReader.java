package com.dordetix;

/**
 * Reads the scale-and-root coded integers of a full-text index, bit by bit from the most
 * significant bit of each byte. With scale 2, a number is a run of n one-bits ended by a zero,
 * then root + n - 1 bits (root bits where n is 0); where n is more than 0 those bits follow an
 * implied leading one.
 */
public class PackedIntReader {
	private final DataReader reader;
	private int current;
	private int bitsLeft;

	public PackedIntReader(DataReader reader) {
		this.reader = reader;
	}

	private int readBit() {
		if (bitsLeft == 0) {
			current = reader.readByte() & 0xff;
			bitsLeft = 8;
		}
		return current >> --bitsLeft & 1;
	}

	public int read(int scale, int root) {
		if (scale != 2) {
			throw new ChmException("Unsupported scale: " + scale);
		}
		int ones = 0;
		while (readBit() == 1) {
			ones++;
		}
		int bits = ones == 0 ? root : root + ones - 1;
		int value = 0;
		for (int i = 0; i < bits; i++) {
			value = value << 1 | readBit();
		}
		return ones == 0 ? value : value | 1 << bits;
	}

	/**
	 * Drops the rest of the current byte.
	 */
	public void alignByte() {
		bitsLeft = 0;
	}
}
