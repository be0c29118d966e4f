package com.dordetix;

/**
 * LZX decoder for a book's compressed section, as CHM stores it: a new decoder starts at each
 * reset interval, with empty trees and the repeated offsets at 1. The input is a stream of 16-bit
 * little-endian words read from the most significant bit; it holds verbatim, aligned-offset and
 * uncompressed blocks, and is realigned to 16 bits after each frame of output. Some compressors
 * (chmcmd's) keep their window across resets, so a block may refer back into the one before it:
 * the decoder keeps its last output as that history, and setHistory gives it where the caller
 * decoded the block before with another decoder.
 */
public class LzxDecompressor {
	private static final int VERBATIM = 1, ALIGNED = 2, UNCOMPRESSED = 3;
	private static final int MIN_MATCH = 2, NUM_CHARS = 256, PRIMARY_LENGTHS = 7, SECONDARY_LENGTHS = 249;
	private static final int[] EXTRA_BITS = new int[51];
	private static final int[] POSITION_BASE = new int[51];

	static {
		for (int i = 0, bits = 0; i < 50; i += 2) {
			EXTRA_BITS[i] = EXTRA_BITS[i + 1] = bits;
			if (i != 0 && bits < 17) {
				bits++;
			}
		}
		for (int i = 1; i < 51; i++) {
			POSITION_BASE[i] = POSITION_BASE[i - 1] + (1 << EXTRA_BITS[i - 1]);
		}
	}

	private final int frameSize;
	private final Tree mainTree;
	private final Tree lengthTree = new Tree(SECONDARY_LENGTHS);
	private final Tree alignedTree = new Tree(8);
	private int r0 = 1, r1 = 1, r2 = 1;
	private byte[] history = new byte[0];

	private byte[] in;
	private int inPos, inEnd;
	private int bitBuffer, bitsLeft;

	public LzxDecompressor(int windowSize, long frameSize) {
		this.frameSize = (int) frameSize;
		int windowBits = Integer.numberOfTrailingZeros(windowSize);
		int positionSlots = windowBits == 21 ? 50 : windowBits == 20 ? 42 : windowBits * 2;
		mainTree = new Tree(NUM_CHARS + positionSlots * 8);
	}

	/**
	 * Decodes into out[outOffset, outOffset + outLength), stopping early where the input ends;
	 * returns the number of bytes written.
	 */
	public int decompress(byte[] in, int inLength, byte[] out, int outOffset, int outLength) {
		this.in = in;
		r0 = r1 = r2 = 1;
		java.util.Arrays.fill(mainTree.lengths, 0);
		java.util.Arrays.fill(lengthTree.lengths, 0);
		inPos = 0;
		inEnd = inLength;
		align();
		int intelFileSize = readBits(1) == 0 ? 0 : readBits(16) << 16 | readBits(16);
		int pos = outOffset, end = outOffset + outLength, frameEnd = outOffset + frameSize;
		int blockType = 0, blockLength = 0, blockRemaining = 0;
		while (pos < end) {
			if (blockRemaining == 0) {
				if (blockType == UNCOMPRESSED) {
					inPos += blockLength & 1;
					align();
				}
				if (inPos >= inEnd) {
					break;
				}
				blockType = readBits(3);
				blockLength = blockRemaining = readBits(16) << 8 | readBits(8);
				readBlockStart(blockType);
			}
			int start = pos;
			if (blockType == UNCOMPRESSED) {
				int count = Math.min(Math.min(blockRemaining, frameEnd - pos), Math.min(end - pos, inEnd - inPos));
				if (count <= 0) {
					break;
				}
				System.arraycopy(in, inPos, out, pos, count);
				inPos += count;
				pos += count;
			} else {
				pos = decodeSymbol(blockType, out, outOffset, pos);
			}
			blockRemaining -= pos - start;
			if (blockRemaining < 0 || pos > frameEnd) {
				throw new ChmException("LZX data overruns its block or frame at " + pos);
			}
			if (pos == frameEnd) {
				if (blockType != UNCOMPRESSED) {
					align();
				}
				frameEnd += frameSize;
			}
		}
		if (intelFileSize != 0) {
			for (int frame = outOffset; frame < pos; frame += frameSize) {
				undoCallTranslation(out, outOffset, frame, Math.min(frameSize, pos - frame), intelFileSize);
			}
		}
		history = java.util.Arrays.copyOfRange(out, outOffset, pos);
		return pos - outOffset;
	}

	/**
	 * The output of the reset interval before the next one this decoder decodes.
	 */
	public void setHistory(byte[] previous) {
		history = previous.clone();
	}

	private void readBlockStart(int blockType) {
		if (blockType == UNCOMPRESSED) {
			// 1 to 16 bits of padding up to the next 16-bit word, then R0, R1 and R2 as bytes
			if (bitsLeft == 0) {
				readBits(16);
			}
			align();
			r0 = readRawInt();
			r1 = readRawInt();
			r2 = readRawInt();
			return;
		}
		if (blockType == ALIGNED) {
			for (int i = 0; i < 8; i++) {
				alignedTree.lengths[i] = readBits(3);
			}
			alignedTree.build();
		} else if (blockType != VERBATIM) {
			throw new ChmException("Unknown LZX block type: " + blockType);
		}
		readLengths(mainTree, 0, NUM_CHARS);
		readLengths(mainTree, NUM_CHARS, mainTree.lengths.length);
		mainTree.build();
		readLengths(lengthTree, 0, SECONDARY_LENGTHS);
		lengthTree.build();
	}

	/**
	 * Reads the code lengths [first, last) of a tree as changes to the previous ones, coded by a
	 * pre-tree of 20 symbols.
	 */
	private void readLengths(Tree tree, int first, int last) {
		Tree preTree = new Tree(20);
		for (int i = 0; i < 20; i++) {
			preTree.lengths[i] = readBits(4);
		}
		preTree.build();
		int[] lengths = tree.lengths;
		for (int x = first; x < last;) {
			int code = preTree.decode(this);
			if (code == 17) {
				for (int run = readBits(4) + 4; run > 0; run--) {
					lengths[x++] = 0;
				}
			} else if (code == 18) {
				for (int run = readBits(5) + 20; run > 0; run--) {
					lengths[x++] = 0;
				}
			} else if (code == 19) {
				int run = readBits(1) + 4;
				int length = (lengths[x] - preTree.decode(this) + 17) % 17;
				for (; run > 0; run--) {
					lengths[x++] = length;
				}
			} else {
				lengths[x] = (lengths[x] - code + 17) % 17;
				x++;
			}
		}
	}

	/**
	 * Decodes one literal or match into out at pos; returns the position after it.
	 */
	private int decodeSymbol(int blockType, byte[] out, int outStart, int pos) {
		int element = mainTree.decode(this);
		if (element < NUM_CHARS) {
			out[pos] = (byte) element;
			return pos + 1;
		}
		element -= NUM_CHARS;
		int length = element & 7;
		if (length == PRIMARY_LENGTHS) {
			length += lengthTree.decode(this);
		}
		length += MIN_MATCH;
		int slot = element >> 3;
		int offset;
		if (slot == 0) {
			offset = r0;
		} else if (slot == 1) {
			offset = r1;
			r1 = r0;
			r0 = offset;
		} else if (slot == 2) {
			offset = r2;
			r2 = r0;
			r0 = offset;
		} else {
			int extra = EXTRA_BITS[slot];
			offset = POSITION_BASE[slot] - 2;
			if (blockType == ALIGNED && extra >= 3) {
				offset += (readBits(extra - 3) << 3) + alignedTree.decode(this);
			} else {
				offset += readBits(extra);
			}
			r2 = r1;
			r1 = r0;
			r0 = offset;
		}
		if (pos + length > out.length) {
			throw new ChmException("LZX match overruns the output at " + pos);
		}
		if (pos - offset < outStart - history.length) {
			throw new MissingHistoryException("LZX match reaches before its history at " + pos);
		}
		for (int i = 0; i < length; i++, pos++) {
			int from = pos - offset;
			out[pos] = from >= outStart ? out[from] : history[history.length + from - outStart];
		}
		return pos;
	}

	/**
	 * Turns the relative targets of x86 CALL instructions (E8) back to the absolute ones the
	 * compressor replaced them with.
	 */
	private static void undoCallTranslation(byte[] out, int outStart, int frame, int length, int fileSize) {
		for (int i = frame, end = frame + length - 10; i < end; i++) {
			if ((out[i] & 0xff) != 0xe8) {
				continue;
			}
			int at = i - outStart;
			int absolute = (out[i + 1] & 0xff) | (out[i + 2] & 0xff) << 8 | (out[i + 3] & 0xff) << 16 | out[i + 4] << 24;
			if (absolute >= -at && absolute < fileSize) {
				int relative = absolute >= 0 ? absolute - at : absolute + fileSize;
				for (int b = 1; b <= 4; b++, relative >>= 8) {
					out[i + b] = (byte) relative;
				}
			}
			i += 4;
		}
	}

	private void align() {
		bitsLeft = 0;
		bitBuffer = 0;
	}

	int readBits(int count) {
		if (count == 0) {
			return 0;
		}
		while (bitsLeft < count) {
			int word = inPos + 1 < inEnd ? (in[inPos] & 0xff) | (in[inPos + 1] & 0xff) << 8 : 0;
			inPos += 2;
			bitBuffer |= word << (16 - bitsLeft);
			bitsLeft += 16;
		}
		int value = bitBuffer >>> (32 - count);
		bitBuffer <<= count;
		bitsLeft -= count;
		return value;
	}

	private int readRawInt() {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value |= (inPos < inEnd ? in[inPos] & 0xff : 0) << (8 * i);
			inPos++;
		}
		return value;
	}

	/**
	 * A match reaches back before the history this decoder has.
	 */
	public static class MissingHistoryException extends ChmException {
		public MissingHistoryException(String message) {
			super(message);
		}
	}

	/**
	 * A canonical Huffman code: shorter codes first, and by symbol within a length.
	 */
	static class Tree {
		final int[] lengths;
		private final int[] counts = new int[17];
		private final int[] symbols;

		Tree(int size) {
			lengths = new int[size];
			symbols = new int[size];
		}

		void build() {
			java.util.Arrays.fill(counts, 0);
			for (int length : lengths) {
				counts[length]++;
			}
			int[] offsets = new int[17];
			for (int len = 1; len < 16; len++) {
				offsets[len + 1] = offsets[len] + counts[len];
			}
			for (int symbol = 0; symbol < lengths.length; symbol++) {
				if (lengths[symbol] != 0) {
					symbols[offsets[lengths[symbol]]++] = symbol;
				}
			}
		}

		int decode(LzxDecompressor reader) {
			int code = 0, first = 0, index = 0;
			for (int len = 1; len <= 16; len++) {
				code |= reader.readBits(1);
				int count = counts[len];
				if (code - first < count) {
					return symbols[index + code - first];
				}
				index += count;
				first = (first + count) << 1;
				code <<= 1;
			}
			throw new ChmException("Invalid LZX Huffman code");
		}
	}
}
