package com.dordetix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Little-endian reader over a file or an array, kept inside a range: position() is the offset
 * inside the current range, length() the range's length. seek and seekRange take positions in the
 * whole source; setBase moves the range start relative to the current one. Reads may run past the
 * range; hasRemaining, readInto and writeTo stop at its end.
 */
public abstract class DataReader {
	protected long base;
	protected long length;
	protected long pos;
	private final byte[] scratch = new byte[8];

	/**
	 * Reads up to len bytes at an absolute position; returns the count, less only at the end.
	 */
	protected abstract int read(long position, byte[] buf, int off, int len);

	/**
	 * The length of the whole source.
	 */
	protected abstract long sourceLength();

	public void close() {
	}

	public void seekRange(long start, long length) {
		this.base = start;
		this.length = length;
		this.pos = start;
	}

	public void setRange(long start, long length) {
		seekRange(start, length);
	}

	public void seek(long position) {
		seekRange(position, sourceLength() - position);
	}

	public void setBase(long offset) {
		seekRange(base + offset, length - offset);
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long length() {
		return length;
	}

	public long position() {
		return pos - base;
	}

	public void skip(long count) {
		pos += count;
	}

	public boolean hasRemaining() {
		return position() < length;
	}

	private byte[] fill(int count) {
		if (read(pos, scratch, 0, count) < count) {
			throw new ChmException("Unexpected end of data at " + pos);
		}
		pos += count;
		return scratch;
	}

	public byte readByte() {
		return fill(1)[0];
	}

	public int readShort() {
		byte[] b = fill(2);
		return (b[0] & 0xff) | (b[1] & 0xff) << 8;
	}

	public int readInt() {
		byte[] b = fill(4);
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	public long readLong() {
		long low = readInt() & 0xffffffffL;
		return low | (long) readInt() << 32;
	}

	public byte[] readBytes(int count) {
		byte[] buf = new byte[count];
		if (read(pos, buf, 0, count) < count) {
			throw new ChmException("Unexpected end of data at " + pos);
		}
		pos += count;
		return buf;
	}

	/**
	 * Fills buf from the rest of the range; returns the count read.
	 */
	public int readInto(byte[] buf) {
		int count = read(pos, buf, 0, (int) Math.min(buf.length, length - position()));
		pos += count;
		return count;
	}

	public String readString(int count) {
		return decode(readBytes(count), count, "UTF-8");
	}

	/**
	 * A NUL-terminated UTF-8 string.
	 */
	public String readCString() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte b; (b = readByte()) != 0;) {
			bytes.write(b);
		}
		return decode(bytes.toByteArray(), bytes.size(), "UTF-8");
	}

	/**
	 * A word of a full-text index: its length plus one, how many characters it keeps of the
	 * previous word, then the rest of its bytes.
	 */
	public String readNextString(String previous, String encoding) {
		int count = (readByte() & 0xff) - 1;
		int keep = readByte() & 0xff;
		String prefix = previous == null ? "" : previous.substring(0, Math.min(keep, previous.length()));
		return prefix + decode(readBytes(count), count, encoding);
	}

	/**
	 * CHM's ENCINT: seven bits a byte, most significant first, the high bit set on all but the
	 * last.
	 */
	public int readVarInt() {
		int value = 0;
		byte b;
		do {
			b = readByte();
			value = value << 7 | (b & 0x7f);
		} while ((b & 0x80) != 0);
		return value;
	}

	/**
	 * Copies the rest of the range to the stream.
	 */
	public void writeTo(OutputStream stream) {
		byte[] buf = new byte[64 * 1024];
		try {
			for (int count; (count = readInto(buf)) > 0;) {
				stream.write(buf, 0, count);
			}
		} catch (IOException e) {
			throw new ChmException(e);
		}
	}

	static String decode(byte[] bytes, int count, String encoding) {
		try {
			return new String(bytes, 0, count, encoding);
		} catch (UnsupportedEncodingException e) {
			return new String(bytes, 0, count);
		}
	}
}
