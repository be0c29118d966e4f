/*
 * Reads fixed-size block records by index; each lookup seeks the shared reader, so a record must
 * be read before the next seek.
 */
package com.dordetix;

/**
 * 块表：每条数据块记录长16个字节，
 * 因此第N个块的数据记录位于 N * 16 。
 */

public class BlockTable {
    public DataReader reader;
    public BlockTable(DataReader reader) {
        this.reader = reader;
    }

    public BlockRecord readBlock(int n) {
        this.reader.seek(n * 16);
        return new BlockRecord(this.reader);
    }

    public static class BlockRecord {
        public int id;
        public int titleOffset;
        public int urlTableOffset;
        public int flags;
        public int extra;

        /**
         * Fields are read in stored order: three ints, then two shorts.
         */
        public BlockRecord(DataReader reader) {
            id = reader.readInt();
            titleOffset = reader.readInt();
            urlTableOffset = reader.readInt();
            flags = reader.readShort();
            extra = reader.readShort();
        }
    }
}
