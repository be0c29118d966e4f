/*
 * Reads null-terminated strings at given offsets; each call moves the shared reader, so other
 * users must seek again.
 */
package com.dordetix;

/**
 * 字符串表：按偏移量读取以NULL结尾的字符串。
 */

public class StringTable {
    public final int bufferSize = 4 * 1024;
    public DataReader reader;

    public StringTable(DataReader reader) {
        this.reader = reader;
    }

    public String readString(int offset) {
        this.reader.seek(offset);
        return this.reader.readCString();
    }

}
