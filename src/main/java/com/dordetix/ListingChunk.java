/*
 * Parses a listing chunk: links to the previous and next listing chunks, then entry records until
 * only the free area remains, followed by a trailing long.
 */
package com.dordetix;

import java.util.ArrayList;
import java.util.List;

public class ListingChunk extends ChmChunk {
	public static final byte [] TAG = "PMGL".getBytes();
	public List<ChmEntry> entries= new ArrayList<ChmEntry>();
	public int freeSpace;
	public int reserved;
	public int prevChunk;
	public int nextChunk;
	public long endOffset;

	public ListingChunk(DataReader in) {
		freeSpace = in.readInt();
		reserved = in.readInt();
		prevChunk = in.readInt();
		nextChunk = in.readInt();
		while(in.length() - in.position() > freeSpace)
			entries.add(new ChmEntry(in));
		in.skip(freeSpace);
		endOffset = in.readLong();
	}
	/**
	 * A linear case-insensitive scan in which the first match wins; null when nothing matches.
	 */
	public ChmEntry findEntry(String path) {
		ChmEntry res = null;
		for (ChmEntry entry : entries) {
			if (entry.path.equalsIgnoreCase(path)) {
				res = entry;
				break;
			}
		}
		return res;
	}

}
