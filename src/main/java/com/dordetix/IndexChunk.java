package com.dordetix;

import java.util.ArrayList;
import java.util.List;

public class IndexChunk extends ChmChunk {
	public static final byte [] TAG = "PMGI".getBytes();

	public List<StringRecord> entries = new ArrayList<StringRecord>();
	public int entriesEnd;
	public long endOffset;
	public IndexChunk(DataReader in) {
		entriesEnd = in.readInt();
        while (in.length() - in.position() > entriesEnd) {
        	entries.add(new StringRecord(in));
        }
        in.skip(entriesEnd);
        endOffset = in.readLong();
	}

	public int findChunk(String path) {
		int result;
		for(int i=0; i < entries.size();i++) {
			if(entries.get(i).name.compareToIgnoreCase(path) > 0) {
				if(i == 0) {
					result = -1;
				} else {
					result = entries.get(i - 1).offset;
				}
				return result;
			}
		}
		return  entries.get(entries.size()-1).offset;
	}
}
