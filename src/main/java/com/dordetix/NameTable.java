/*
 * Reads name records on demand: readName seeks the shared reader to an offset, and NameRecord then
 * reads an id int, an offset int and a null-terminated URL.
 */
package com.dordetix;

/**
 * 名称表：按偏移量读取名称记录。
 */

public class NameTable {
    public DataReader reader;

    public NameTable(DataReader reader) {
        this.reader = reader;
    }

    public NameRecord readName(int offset) {
        this.reader.seek(offset);

        return new NameRecord(this.reader);
    }

    public static class NameRecord {
        public int id;
        public int offset;
        public String url;

        public NameRecord(DataReader reader) {
            id = reader.readInt();
            offset = reader.readInt();
            url = reader.readCString();
        }
    }
}
