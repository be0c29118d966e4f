/*
 * Reads a chunk header in order: four ints, three longs, then blockCount long block offsets; a
 * negative count makes the array allocation throw NegativeArraySizeException.
 */
package com.dordetix;

public class ChunkHeader {
    public int formatVersion;
    public int blockCount;
    public int entrySize;
    public int headerSize;
    public long uncompressedLength;
    public long compressedLength;
    public long blockSize;
    public long[] blockOffsets;

    public ChunkHeader(DataReader input) {
        this.formatVersion = input.readInt();
        this.blockCount = input.readInt();
        this.entrySize = input.readInt();
        this.headerSize = input.readInt();
        this.uncompressedLength = input.readLong();
        this.compressedLength = input.readLong();
        this.blockSize = input.readLong();

        this.blockOffsets = new long[this.blockCount];
        for (int i = 0; i < this.blockOffsets.length; i++)
            this.blockOffsets[i] = input.readLong();
    }
}
