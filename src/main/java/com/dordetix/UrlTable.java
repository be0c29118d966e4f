package com.dordetix;

/**
 * #URLTBL: the URL records of a book's topics.
 */
public class UrlTable {
	public UrlTable(DataReader reader) {
	}

	public UrlRecord readRecord(int offset) {
		throw new UnsupportedOperationException("[search]");
	}

	public static class UrlRecord {
		public int urlStrOffset;
	}
}
