/*
 * Opens one archive file, reads its headers and directory, and locates entries by walking index
 * chunks from the root down to a listing chunk. Uncompressed entries are copied straight from the
 * file. Compressed ones are decoded as LZX blocks located through the reset table, with the three
 * most recently used decoded blocks and ten parsed chunks held in LRU caches. The constructor also
 * fills homePage, contentsFile and indexFile from the window and system entries. All reads go
 * through one DataReader, and the methods that reposition it are synchronized on the document.
 */
package com.dordetix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.dordetix.ChmUtil.LruCache;

public class ChmDocument implements ChmSource {
	private static Logger LOG =Logger.getLogger("ChmDocument");
	/**
	 * A shared reader: seek, seekRange, setBase and setLength change its window. A stream returned
	 * by openStream or openSection is therefore valid only until the next call that repositions
	 * it.
	 */
	private DataReader source;
	public ItsfHeader header;
	public DirectoryHeader chunkDirectory;
	public LzxcHeader controlData;
	public ChunkHeader resetTable;

	public WindowTable windowTable;
	public SystemInfo systemData;

	/**
	 * Decoded output keyed by LZX block number, each array blockLen bytes long; decompressRange
	 * reuses the eldest array once three are held.
	 */
	private LruCache<Integer, byte[]> outputCache = new LruCache<Integer, byte[]>(3);
	/**
	 * Parsed directory chunks keyed by chunk index, filled by loadChunk for findEntry.
	 */
	private LruCache<Integer, ChmChunk> pageCache = new LruCache<Integer, ChmChunk>(10);

	public String path;

	public String homePage;
	public String contentsFile;
	public String indexFile;
	/**
	 * Any failure while parsing closes the reader and is rethrown as ChmException naming the file.
	 */
	public ChmDocument(String fileName) {
		try {
			LOG.debug("ChmDocument start: fileName: " + fileName);
			// new file, parse header info and directory info
			path = new File(fileName).getAbsolutePath();
			source = new FileDataReader(path);
			header = new ItsfHeader(source);
			LOG.info("header Readed");
			// The directory header sits at header.dataOffset.
			source.seek(header.dataOffset);
			chunkDirectory = new DirectoryHeader(source);

			// Left null when absent. decompressRange reads windowSize and resetInterval from it
			// and offsets from resetTable, so compressed entries need both.
			DataReader stream = openStream("::DataSpace/Storage/MSCompressed/ControlData");
			if (stream != null) {
				controlData = new LzxcHeader(stream);
				LOG.info("control data Readed");
			}

			// The first call only tests that the entry exists. The second positions the shared
			// reader at the entry's start again for ChunkHeader.
			if (openStream("::DataSpace/Storage/MSCompressed/Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable") != null) {
				resetTable = new ChunkHeader(
						openStream("::DataSpace/Storage/MSCompressed/Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable"));
				LOG.info("reset table Readed");
			}
			// A failure while reading the window table is printed and ignored, and the names then
			// fall back to the system entry below.
			try {
				byte[] data = readBytes("/#WINDOWS");
				if (data != null) {
					byte[] buf = new byte[1024];
					windowTable = new WindowTable(data);
					ChmEntry stringsEntry = findEntry("/#STRINGS");
					// Only the last window entry is used. Its offsets point into the #STRINGS
					// entry, and each name is read as up to 1024 decompressed bytes, decoded in
					// the document encoding and trimmed.
					WindowTable.WindowEntry entry = windowTable.entries[windowTable.entries.length - 1];
					readEntryRange(stringsEntry, entry.homePageOffset, buf.length,
							buf);
					homePage = new StringDecoder(buf).decode(getEncoding()).trim();
					readEntryRange(stringsEntry, entry.contentsOffset, buf.length, buf);
					contentsFile =  new StringDecoder(buf).decode(getEncoding()).trim();

					readEntryRange(stringsEntry, entry.indexOffset, buf.length, buf);
					indexFile =  new StringDecoder(buf).decode(getEncoding()).trim();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// System data fills only the names that are still null or empty after the window
			// table.
			byte[] bytes = readBytes("/#SYSTEM");
			if (bytes != null) {

				systemData = new SystemInfo(bytes, getEncoding());
				if ((homePage == null || homePage.length() == 0) && systemData.defaultPage != null) {
					homePage = systemData.defaultPage.trim();
				}
				if ((contentsFile == null || contentsFile.length() == 0) && systemData.contentsFile != null) {
					contentsFile = systemData.contentsFile.trim();
				}
				if ((indexFile == null || indexFile.length() == 0) && systemData.indexFile != null) {
					indexFile = systemData.indexFile.trim();
				}
			}
			// A contents name ending in .html or .htm is taken as a page: it becomes homePage and
			// contentsFile is cleared, so findHhcName falls back to scanning for a .hhc entry.
			if(contentsFile != null && (contentsFile.endsWith(".html") || contentsFile.endsWith(".htm"))){
				homePage = contentsFile;
				contentsFile = null;
			}
		} catch (Exception e) {
			if (source != null)
				source.close();
			throw new ChmException("Error parsing CHM:"+path, e);
		}
	}

	/**
	 * Chunks lie back to back after the directory header. With dataOffset 96, dirOffset 84 and
	 * chunkSize 4096, chunk 2 starts at 96 + 84 + 8192 = 8372.
	 */
	private long chunkOffset(int index) {
		return header.dataOffset + chunkDirectory.dirOffset + chunkDirectory.chunkSize * index;
	}

	/**
	 * Limits the reader to one chunk and picks the chunk type by its four-byte tag; an unknown tag
	 * throws. Parsed chunks are kept in pageCache by index.
	 */
	synchronized private ChmChunk loadChunk(int chunkIndex) {
		ChmChunk result = pageCache.get(chunkIndex);
		if (result == null) {
			source.seek(chunkOffset(chunkIndex));
			source.setLength(chunkDirectory.chunkSize);
			byte[] tag = source.readBytes(IndexChunk.TAG.length);
			if(Arrays.equals(tag,IndexChunk.TAG)) {
				result = new IndexChunk(source);
			} else if(Arrays.equals(tag,ListingChunk.TAG)) {
				result = new ListingChunk(source);
			} else {
				throw new ChmException("Error parsing index, Unknown tag: "
						+ new String(tag));
			}
			pageCache.put(chunkIndex, result);
		}
		return result;
	}

	/**
	 * Names not starting with '/', ':' or '#' get a leading '/', so index.htm is looked up as
	 * /index.htm. An empty name throws because its first character is read.
	 */
	public synchronized ChmEntry findEntry(
			String name) {
		ChmEntry result = null;
		char chr0 = name.charAt(0);
		if(chr0 != '/' && chr0 != ':' && chr0 != '#') {
			name = '/' + name;
		}
		int chunk = chunkDirectory.getRootChunkIndex();
		// Each index chunk names the child to descend into. A result of -1 means the name sorts
		// before every key, and the result stays null. The listing chunk that is reached matches
		// names case-insensitively.
		while (chunk != -1) {
			ChmChunk chunkObj = loadChunk(chunk);
			if (chunkObj instanceof IndexChunk) {
				chunk = ((IndexChunk) chunkObj).findChunk(name);
			} else {
				result = ((ListingChunk) chunkObj).findEntry(name);
				break;
			}

		}
		return result;
	}

	public List<ChmEntry> getEntries() {
		return listEntries(false);
	}
	/**
	 * Follows nextChunk links from firstListingIndex until the index is negative, parsing each
	 * chunk afresh rather than through pageCache. Entries whose path starts with :: are kept only
	 * when includeMetaEntries is true.
	 */
	public synchronized List<ChmEntry> listEntries(boolean includeMetaEntries) {
		List<ChmEntry> result = new ArrayList<ChmEntry>();
		int currentChunk = chunkDirectory.firstListingIndex;
		while (currentChunk >= 0) {
			source.seek(chunkOffset(currentChunk));
			source.setLength(chunkDirectory.chunkSize);
			byte[] tag = source.readBytes(ListingChunk.TAG.length);
			ChmUtil.assertTagEquals(ListingChunk.TAG, tag);
			ListingChunk chunkInfo = new ListingChunk(source);
			for (ChmEntry entry : chunkInfo.entries) {
				if (includeMetaEntries || !entry.path.startsWith("::"))
					result.add(entry);
			}
			currentChunk = chunkInfo.nextChunk;
		}
		return result;
	}

	/**
	 * @param fileName '/'-starting path
	 * @param os - output OutputStream
	 * @return Length of entry data
	 * @throws FileNotFoundException 
	 */
	public synchronized int writeEntry(String fileName, final OutputStream os) throws FileNotFoundException {
		ChmEntry entry = findEntry(fileName);
		if(entry == null)
			throw new FileNotFoundException("fileName: "+fileName +"; chmFileName="+path);
		copyEntry(entry, os);
		return entry.length;
	}
	
	/**
	 * Returns the shared reader limited to the entry, or null when the entry is missing.
	 */
	private DataReader openStream(
			String fileName) {
		ChmEntry entry = findEntry(fileName);
		return entry == null ? null : seekEntry(entry);
	}

	synchronized private DataReader seekEntry(
			ChmEntry entry) {
		// Entry offsets are relative to the content area, which starts at header.contentOffset.
		source.seekRange(header.contentOffset + entry.offset, entry.length);
		return source;
	}

	/**
	 * buf must hold the whole entry; the number of bytes written into it is returned.
	 */
	public int readEntry(ChmEntry entry, byte[] buf) {
		FixedOutputStream stream = new FixedOutputStream(buf);		
		copyEntry(entry, stream);
		return stream.getLength();
	}

	/**
	 * Returns null for a missing entry; otherwise it returns an array exactly entry.length long.
	 */
	public byte[] readBytes(String fileName) {
		ChmEntry entry = findEntry(fileName);
		byte[] buf;
		if (entry == null) {
			buf = null;
		} else {
			buf =new byte[entry.length];
			readEntry(entry, buf);
		}
		return buf;
	}
	/**
	 * Section 0 is copied raw from the file. Any other section is treated as an offset and length
	 * in the decompressed stream, and decoding errors are wrapped in ChmException naming both the
	 * archive and the entry.
	 */
	public synchronized void copyEntry(ChmEntry entry, OutputStream stream) {
		if (!entry.isCompressed()) {
			seekEntry(entry).writeTo(stream);
		} else {
			try {
				decompressRange(entry.offset, entry.length, stream);
			} catch (Exception e) {
				throw new ChmException("Error parse file: chm=" +path
						+ "; file=" + entry.path, e);
			}

		}
	}

	/**
	 * Accepts only compressed entries. maxLength is cut to the bytes left after offset: length
	 * 100, offset 90 and maxLength 1024 decode 10 bytes.
	 */
	public int readEntryRange(ChmEntry entry, int offset, int maxLength,
			byte[] buf) {
		ChmUtil.assertTrue(entry.isCompressed());

		try {
			FixedOutputStream stream = new FixedOutputStream(buf);

			int size = entry.length - offset;
			if (maxLength > size)
				maxLength = size;
			decompressRange(entry.offset + offset, maxLength,stream);
			return stream.getLength();
		} catch (Exception e) {
			throw new ChmException("Error parse file: chm=" + path
					+ "; file=" + entry.path + ";offset=" + offset+ ";length=" + maxLength, e);
		}
	}
	/**
	 * An input buffer shared across calls. The soft reference lets it be reclaimed under memory
	 * pressure, after which it is reallocated at twice blockLen.
	 */
	private SoftReference<byte[]> decompressBuffer;

	public synchronized void decompressRange(int start, int maxLength, OutputStream stream) throws IOException {
		// Bytes of decompressed output per reset interval; resetInterval 2 and blockSize 32768
		// give 65536.
		int blockLen = controlData.resetInterval  * (int) resetTable.blockSize;

		// With blockLen 65536, start 70000 and maxLength 100000, the first block is 1 and
		// startInBlock is 4464. Since 170000 / 65536 = 2, the count is 2 - 1 + 1 = 2 blocks,
		// namely 1 and 2.
		int initial_lzx_block = start / blockLen;
		int startInBlock = start % blockLen;
		int num_lzx_blocks = (start + maxLength) / blockLen - initial_lzx_block + 1;

		LzxDecompressor lzxd = new LzxDecompressor(controlData.windowSize, resetTable.blockSize);
		byte[] decompressIn;
		if(decompressBuffer == null || (decompressIn = decompressBuffer.get()) == null) {
			decompressIn = new byte[blockLen * 2];
			decompressBuffer = new SoftReference<byte[]>(decompressIn);
			LOG.trace("decompressRegion:  new decompressIn");
		}

		for (int i = 0; i < num_lzx_blocks; i++) {
			int this_lzx_block = initial_lzx_block + i;
			byte[] cachedBlock = outputCache.get(this_lzx_block);

			if (cachedBlock == null) {
				// reuse the array of the block that is about to be evicted
				Map.Entry<Integer, byte[]> eldest = outputCache.eldestEntry();
				if (eldest != null) {
					cachedBlock = eldest.getValue();
				} else {
					cachedBlock = new byte[blockLen];
					LOG.trace("decompressRegion:  new decompressOut");
				}
				try {
					// The compressed data for LZX block n starts at reset-table block
					// resetInterval * n; readInto returns how many bytes it read.
					lzxd.decompress(decompressIn,
							openSection(controlData.resetInterval * this_lzx_block).readInto(decompressIn),
							cachedBlock, 0, blockLen);
				} catch (LzxDecompressor.MissingHistoryException e) {
					lzxd = decoderAfter(this_lzx_block - 1, decompressIn, blockLen);
					lzxd.decompress(decompressIn,
							openSection(controlData.resetInterval * this_lzx_block).readInto(decompressIn),
							cachedBlock, 0, blockLen);
				}
				outputCache.put(this_lzx_block, cachedBlock);
			}
			// If this is the first block of this range pick out the
			// piece we're actually interested in
			int copy_start, copy_len;
			// Continuing the example, block 1 copies 65536 - 4464 = 61072 bytes from 4464, and the
			// last block copies 170000 % 65536 = 38928 bytes from 0, 100000 in total. When one
			// block holds the whole range both rules apply: start 100 and maxLength 50 copy 150 -
			// 100 = 50 bytes.
			if (i == 0) {
				copy_len = blockLen - startInBlock;
				copy_start = startInBlock;
			} else {
				copy_len = blockLen;
				copy_start = 0;
			}
			// don't copy more than user requested
			if (i == num_lzx_blocks - 1)
				copy_len = (maxLength + start) % blockLen - copy_start;

			stream.write(cachedBlock, copy_start, copy_len);
		}
	}

	/**
	 * A decoder whose history is the given block, for a block that refers back into it: decoding
	 * starts after the nearest earlier block whose output is cached, or at the first block.
	 */
	private LzxDecompressor decoderAfter(int block, byte[] in, int blockLen) {
		// Walks back to the nearest cached block, or to -1 when none is cached. Every block after
		// it, up to and including block, is then decoded into a scratch array, so the decoder's
		// history ends with block. For block 5 with block 3 cached, it primes with 3 and decodes 4
		// and 5. The in array is overwritten.
		int from = block;
		while (from >= 0 && !outputCache.containsKey(from)) {
			from--;
		}
		LzxDecompressor lzxd = new LzxDecompressor(controlData.windowSize, resetTable.blockSize);
		if (from >= 0) {
			lzxd.setHistory(outputCache.get(from));
		}
		byte[] out = new byte[blockLen];
		while (++from <= block) {
			lzxd.decompress(in, openSection(controlData.resetInterval * from).readInto(in), out, 0, blockLen);
		}
		return lzxd;
	}

	/**
	 * block is a reset-table index. The range runs to the entry resetInterval later, or to the end
	 * of the content stream for the last interval; with resetInterval 2, block 4 ends at
	 * blockOffsets[6] when blockCount exceeds 6.
	 */
	public synchronized DataReader openSection(int block) {
		DataReader stream = openStream("::DataSpace/Storage/MSCompressed/Content");
		long offset = resetTable.blockOffsets[block];
		int nextBlock = controlData.resetInterval + block;
		long endOffset;
		if (nextBlock < resetTable.blockCount) {
			endOffset = resetTable.blockOffsets[nextBlock];
		} else {
			endOffset = stream.length();
		}

		stream.setBase(offset);
		stream.setLength(endOffset - offset);
		return stream;
	}

	/**
	 * An explicit contents name wins. Otherwise the entries are scanned once, and only when
	 * density is below 40, for the first path ending in .hhc, which is then stored in
	 * contentsFile. hhcSearchDone stops repeated scans after a miss.
	 */
	public String findHhcName() {
		if (contentsFile != null && contentsFile.length() > 0) {
			return contentsFile;
		}

		if (!hhcSearchDone) {
			if (chunkDirectory.density < 40) {
				for (ChmEntry entry : getEntries()) {
					if (entry.path.toLowerCase().endsWith(".hhc")) {
						return this.contentsFile = entry.path;
					}
				}
			}
			hhcSearchDone = true;
		}
		return null;
	}

	boolean hhcSearchDone;
	

	/**
	 * As a side effect, the found name is stored in contentsFile.
	 */
	public boolean hasHhc() {
		this.contentsFile = findHhcName();
		return this.contentsFile != null && this.contentsFile.length() > 0;
	}

	public String getEncoding() {
		return header.getEncoding();
	}

	public void close() {
		source.close();
	}

	@Override
	public int getLength(String path) throws FileNotFoundException {
		ChmEntry entry = findEntry(path);
		if(entry == null)
			throw new FileNotFoundException(path);
		return entry.length;
	}

	/**
	 * Throws FileNotFoundException for a missing path. Reads go through readEntryRange, so only
	 * compressed entries are accepted.
	 */
	@Override
	public int readFrom(String path, int offset, int maxLength, byte[] buf) throws FileNotFoundException {
		ChmEntry entry = findEntry(path);
		if(entry == null)
			throw new FileNotFoundException(path);
		return readEntryRange(entry, offset, maxLength, buf);
	}
}
