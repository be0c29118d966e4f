package com.dordetix;

import java.io.Reader;

/**
 * Reads the topics of a .hhc sitemap.
 */
public class HhcReader {
	public HhcReader(Reader reader, int bufferSize) {
	}

	public void close() {
		throw new UnsupportedOperationException("[contents]");
	}
}
