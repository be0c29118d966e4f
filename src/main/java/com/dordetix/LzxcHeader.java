/*
 * Reads an LZXC control header and throws ChmException, before reading further fields, when the
 * four bytes after the length differ from "LZXC".
 */
package com.dordetix;

import java.util.Arrays;

/**
 * 解析头文件
 */

public class LzxcHeader {
    public static final byte[] SIGNATURE = "LZXC".getBytes();

    public int length;
    public byte[] signature;
    public int type;
    public int windowSize;
    public int uncompressedSize;
    public int compressedSize;
    public int resetInterval;

    public LzxcHeader(DataReader reader) {
        this.length = reader.readInt();
        this.signature = reader.readBytes(SIGNATURE.length);
        if (!Arrays.equals(this.signature, SIGNATURE)) {
            throw new ChmException("Unmatch tag: " + new String(SIGNATURE));
        }

        // resetInterval is stored before windowSize. With type 2, a stored window of 2 becomes 2 *
        // 0x8000 = 0x10000.
        this.type = reader.readInt();
        this.resetInterval = reader.readInt();
        this.windowSize = reader.readInt();
        this.compressedSize = reader.readInt();
        this.uncompressedSize = reader.readInt();

        // 类型2的窗口大小以 0x8000 字节为单位
        if (this.type == 2)
            this.windowSize *= 0x8000;
    }
}
