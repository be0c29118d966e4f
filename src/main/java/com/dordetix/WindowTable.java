package com.dordetix;

/**
 * #WINDOWS: the window types of a book, each pointing into #STRINGS.
 */
public class WindowTable {
	public WindowEntry[] entries;

	public WindowTable(byte[] data) {
		DataReader in = new ByteArrayReader(data);
		entries = new WindowEntry[in.readInt()];
		int entrySize = in.readInt();
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new WindowEntry(in, 8 + i * entrySize);
		}
	}

	public static class WindowEntry {
		/** The default page, the book's home page. */
		public int homePageOffset;
		/** The contents file (.hhc). */
		public int contentsOffset;
		/** The index file (.hhk). */
		public int indexOffset;

		public WindowEntry(DataReader in, int start) {
			in.seek(start + 0x60);
			contentsOffset = in.readInt();
			indexOffset = in.readInt();
			homePageOffset = in.readInt();
		}
	}
}
