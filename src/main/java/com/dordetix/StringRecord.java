/*
 * Reads one record: a variable-length name length, a name of that length, then a variable-length
 * chunk index.
 */
package com.dordetix;

public class StringRecord {
    public int nameLength;
    public int chunkIndex;
    public String name;

    public StringRecord(DataReader reader) {
        this.nameLength = reader.readVarInt();
        this.name = reader.readString(this.nameLength);
        this.chunkIndex = reader.readVarInt();
    }
}
