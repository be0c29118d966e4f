/*
 * Serves DataReader's absolute reads from a random-access file through one cached 8192-byte block,
 * which is reloaded whenever a wanted byte lies outside it; the file's I/O errors surface as
 * ChmException.
 */
package com.dordetix;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * DataReader over a file, read through a buffer of one block.
 */
public class FileDataReader extends DataReader {
	private final RandomAccessFile file;
	private final byte[] block = new byte[8192];
	/**
	 * With start -1 and length 0, every nonnegative position lies outside the block, so the first
	 * read loads it.
	 */
	private long blockStart = -1;
	private int blockLength;

	public FileDataReader(String path) {
		try {
			file = new RandomAccessFile(path, "r");
			seek(0);
		} catch (IOException e) {
			throw new ChmException(e);
		}
	}

	@Override
	protected int read(long position, byte[] buf, int off, int len) {
		try {
			int done = 0;
			while (done < len) {
				long at = position + done;
				if (at < blockStart || at >= blockStart + blockLength) {
					blockStart = at;
					file.seek(at);
					// A load at or past the end of the file gives 0 bytes, ending the loop with a
					// short count.
					blockLength = Math.max(0, file.read(block));
					if (blockLength == 0) {
						break;
					}
				}
				int count = (int) Math.min(len - done, blockStart + blockLength - at);
				System.arraycopy(block, (int) (at - blockStart), buf, off + done, count);
				done += count;
			}
			return done;
		} catch (IOException e) {
			throw new ChmException(e);
		}
	}

	@Override
	protected long sourceLength() {
		try {
			return file.length();
		} catch (IOException e) {
			throw new ChmException(e);
		}
	}

	@Override
	public void close() {
		try {
			file.close();
		} catch (IOException e) {
			throw new ChmException(e);
		}
	}
}
