/*
 * Reads one directory record as a length-prefixed path and three variable-length ints; section 0
 * marks uncompressed data.
 */
package com.dordetix;

public class ChmEntry {
	public String path;
	public int section;
	public int offset;
	public int length;
	public ChmEntry(DataReader in) {
		path = in.readString(in.readVarInt());
		section = in.readVarInt();
		offset = in.readVarInt();
		length = in.readVarInt();
	}
    public boolean isCompressed(){
    	return section != 0;
    }
}
