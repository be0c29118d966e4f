package com.dordetix;

import java.io.FileNotFoundException;

/**
 * Entries of a book, read by path.
 */
public interface ChmSource {
	int getLength(String path) throws FileNotFoundException;

	int readFrom(String path, int offset, int maxLength, byte[] buf) throws FileNotFoundException;
}
