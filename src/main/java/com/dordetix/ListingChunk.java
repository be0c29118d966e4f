package com.dordetix;

import java.util.ArrayList;
import java.util.List;

public class ListingChunk extends ChmChunk {
	public static final byte [] TAG = "PMGL".getBytes();
	public List<ChmEntry> entries= new ArrayList<ChmEntry>();
	public int entriesEnd;
	public int prevChunk;
	public int freeSpace;
	public int nextChunk;
	public long endOffset;

	public ListingChunk(DataReader in) {
		entriesEnd = in.readInt();
		prevChunk = in.readInt();
		freeSpace = in.readInt();
		nextChunk = in.readInt();
		while(in.length() - in.position() > entriesEnd)
			entries.add(new ChmEntry(in));
		in.skip(entriesEnd);
		endOffset = in.readLong();
	}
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
