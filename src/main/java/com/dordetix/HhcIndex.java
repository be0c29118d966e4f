package com.dordetix;

/**
 * The generated contents page of a book and the index of its topics.
 */
public class HhcIndex {
	public HhcIndex(String hhcPath, String idxPath) {
		throw new UnsupportedOperationException("[contents]");
	}

	public HhcIndex(HhcReader reader, String hhcPath, String idxPath) {
		throw new UnsupportedOperationException("[contents]");
	}

	public int getIndexCount(String path) {
		throw new UnsupportedOperationException("[contents]");
	}

	public String findTopic(String path) {
		throw new UnsupportedOperationException("[contents]");
	}

	public String findUrl(String url) {
		throw new UnsupportedOperationException("[contents]");
	}
}
