package com.dordetix;

public class ChunkHeader {
    public int formatVersion;
    public int chunkCount;
    public int chunkSize;
    public int quickrefSize;
    public long firstChunkOffset;
    public long indexRootOffset;
    public long fileSize;
    public long[] chunkOffsets;

    public ChunkHeader(DataReader input) {
        this.formatVersion = input.readInt();
        this.chunkCount = input.readInt();
        this.chunkSize = input.readInt();
        this.quickrefSize = input.readInt();
        this.firstChunkOffset = input.readLong();
        this.indexRootOffset = input.readLong();
        this.fileSize = input.readLong();

        this.chunkOffsets = new long[this.chunkCount];
        for (int i = 0; i < this.chunkOffsets.length; i++)
            this.chunkOffsets[i] = input.readLong();
    }
}
