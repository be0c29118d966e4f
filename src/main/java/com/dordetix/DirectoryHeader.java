package com.dordetix;

/**
 * The ITSP header of a book's directory.
 */
public class DirectoryHeader {
	public static final byte[] TAG = "ITSP".getBytes();

	/** Length of this header: the chunks follow it. */
	public int dirOffset;
	public int chunkSize;
	public int density;
	public int depth;
	public int rootIndex;
	/** The first listing chunk: listEntries walks forward from it through nextChunk. */
	public int firstListingIndex;
	public int chunkCount;

	public DirectoryHeader(DataReader in) {
		ChmUtil.assertTagEquals(TAG, in.readBytes(TAG.length));
		in.skip(4);
		dirOffset = in.readInt();
		in.skip(4);
		chunkSize = in.readInt();
		density = in.readInt();
		depth = in.readInt();
		rootIndex = in.readInt();
		firstListingIndex = in.readInt();
		in.skip(8);
		chunkCount = in.readInt();
	}

	/**
	 * The root index chunk, or the only listing chunk where there is no index.
	 */
	public int getRootChunkIndex() {
		return rootIndex == -1 ? firstListingIndex : rootIndex;
	}
}
