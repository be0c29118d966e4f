/*
 * Parses an index chunk of the directory tree into name and child-chunk records and chooses which
 * child a lookup descends into.
 */
package com.dordetix;

import java.util.ArrayList;
import java.util.List;

public class IndexChunk extends ChmChunk {
	public static final byte [] TAG = "PMGI".getBytes();

	public List<StringRecord> entries = new ArrayList<StringRecord>();
	public int freeSpace;
	public long endOffset;
	public IndexChunk(DataReader in) {
		freeSpace = in.readInt();
        // Records are read while more than freeSpace bytes remain in the reader's window; the free
        // area and a trailing long follow them.
        while (in.length() - in.position() > freeSpace) {
        	entries.add(new StringRecord(in));
        }
        in.skip(freeSpace);
        endOffset = in.readLong();
	}

	/**
	 * Returns the chunk of the last record whose name is not greater than path, ignoring case. It
	 * returns -1 when path sorts before the first record, and the last record's chunk when path
	 * sorts after all of them.
	 */
	public int findChunk(String path) {
		int result;
		for(int i=0; i < entries.size();i++) {
			if(entries.get(i).name.compareToIgnoreCase(path) > 0) {
				if(i == 0) {
					result = -1;
				} else {
					result = entries.get(i - 1).chunkIndex;
				}
				return result;
			}
		}
		return  entries.get(entries.size()-1).chunkIndex;
	}
}
