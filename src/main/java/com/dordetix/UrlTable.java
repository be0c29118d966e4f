package com.dordetix;

/**
 * #URLTBL: records of 12 bytes, each the topic's index and its URL's offset in #URLSTR.
 */
public class UrlTable {
	public DataReader reader;

	public UrlTable(DataReader reader) {
		this.reader = reader;
	}

	public UrlRecord readRecord(int offset) {
		reader.seek(offset);
		return new UrlRecord(reader);
	}

	public static class UrlRecord {
		public int id;
		public int topicIndex;
		public int urlStrOffset;

		public UrlRecord(DataReader reader) {
			id = reader.readInt();
			topicIndex = reader.readInt();
			urlStrOffset = reader.readInt();
		}
	}
}
