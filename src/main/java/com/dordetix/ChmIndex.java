/*
 * Searches a B-tree word index and decodes the topic locations of matching entries. The
 * constructor checks fixed header values and records the tree shape and the bit-coding parameters
 * kept in Layout. findChunk descends from rootChunk through IndexNode levels to a ListingChunk,
 * whose readEntries returns matching Section records, and search follows the nextChunk chain for
 * prefix queries. Every node, chunk and Section.load resets the range of the one shared input, so
 * each must finish reading before the next is built.
 */
package com.dordetix;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * 构建索引
 */

public class ChmIndex {
    public Layout layout = new Layout();
    public DataReader input;
    public String encoding;

    public int chunkSize;      //区块大小
    public int rootChunk;      //根索引
    public int indexLength;    //索引数据的长度
    public int treeDepth;      //树深度
    public int numChunks;      //区块数量

    /**
     * Reads the header fields in fixed order; any value that differs from the expected constant
     * fails in ChmUtil.assertEquals. The skipped bytes and the last int are read only to advance.
     */
    public ChmIndex(DataReader input, String encoding) {
        this.input = input;

        ChmUtil.assertEquals(0x00280000, this.input.readInt());
        chunkSize = this.input.readInt();
        rootChunk = this.input.readInt();     //根索引
        ChmUtil.assertEquals(0, this.input.readInt());
        numChunks = this.input.readInt();
        // The header stores the root chunk twice, and both copies must agree.
        ChmUtil.assertEquals(rootChunk, this.input.readInt());
        treeDepth = this.input.readShort();     //树的深度
        ChmUtil.assertEquals(7, this.input.readInt());

        layout.topicIndexScale = this.input.readByte();
        layout.topicIndexRoot = this.input.readByte();
        layout.locationCountScale = this.input.readByte();
        layout.locationCountRoot = this.input.readByte();
        layout.locationScale = this.input.readByte();
        layout.locationRoot = this.input.readByte();

        this.input.skip(10);
        indexLength = this.input.readInt();
        this.input.readInt();
        this.encoding = encoding;
    }

    /**
     * Descends treeDepth - 1 levels: with depth 1 the root is itself the listing chunk, and with
     * depth 3 there are two hops. A negative final index gives null.
     */
    public ListingChunk findChunk(String key) {
        int childChunk = rootChunk;

        for (int i = 0; i < treeDepth - 1; i++) {
            childChunk = new IndexNode(childChunk).findChunkIndex(key);
        }

        return childChunk < 0 ? null : new ListingChunk(childChunk);
    }

    /** 除重音符号 */
    public static String normalizeText(String text) {
        return Normalizer.normalize(
                text.replace('ğ', 'g')
                        .replace('ı', 'i')
                        .replace('İ', 'i')
                        .replace('Ş', ' ')
                        .replace('ş', '\t'),
                Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .replace(' ', 'Ş')
                .replace('\t', 'ş');
    }

    /** 查找section */
    public List<Section> search(SearchQuery query) {
        // Changes the caller's query text in place.
        query.text = query.text.toLowerCase();
        query.text = normalizeText(query.text);

        List<Section> result = new ArrayList<Section>();

        ListingChunk listingChunk = findChunk(query.text);

        if (listingChunk == null)
            return result;

        // Prefix mode stops at the first chunk with no match or when nextChunk is not positive.
        if (!query.exactMatch)
            while (listingChunk != null) {
                List<Section> ss = listingChunk.readEntries(query);
                if (ss.size() == 0)
                    return result;
                result.addAll(ss);
                // The entries are already read, so resetting the shared reader for the next chunk
                // is safe.
                listingChunk = listingChunk.nextChunk > 0 ? new ListingChunk(listingChunk.nextChunk) : null;
            }
        else
            result.addAll(listingChunk.readEntries(query));

        return result;
    }

    /**
     * Resets the shared reader's range, so call it only after the listing scan has finished.
     */
    public void loadSection(Section section) {
        section.load(input, layout);
    }

    public static class Layout {
        public int topicIndexScale;
        public int topicIndexRoot;
        public int locationCountScale;
        public int locationCountRoot;
        public int locationScale;
        public int locationRoot;
    }

    public class IndexNode {
        public int freeSpace;

        public IndexNode(int offset) {
            input.setRange(offset, indexLength);
            freeSpace = input.readShort();
        }

        public int findChunkIndex(String key) {
            String name = null;

            // Used bytes end at indexLength - freeSpace, and the free space follows the entries.
            while (input.position() < indexLength - freeSpace) {
                // Each name is read with the previous one passed in.
                name = input.readNextString(name, encoding);
                int nextId = input.readInt();
                ChmUtil.assertEquals(0, input.readShort());
                // The first name at or after the key, ignoring case, picks the child: key "cat"
                // against "apple", "dog" follows "dog". A key past every name gives -1.
                if (name.compareToIgnoreCase(key) >= 0)
                    return nextId;
            }

            return -1;
        }
    }

    /**
     * The ordinals are body 0 and title 1, compared with the entry's type byte.
     */
    enum EntryType {
        body,
        title
    }

    public static class Section {
        public String name;
        public int topicCount;
        public int offset;
        public int length;
        public ChunkInfo[] topics;

        public void load(DataReader reader, Layout layout) {
            reader.setRange(offset, length);
            PackedIntReader p = new PackedIntReader(reader);

            topics = new ChunkInfo[topicCount];
            int next = 0;
            for (int j = 0; j < topicCount; j++) {
                topics[j] = new ChunkInfo(next, p, layout);
                next = topics[j].topicIndex;
            }
        }

    }

    public static class ChunkInfo {
        public int topicIndex;
        public int count;
        public int[] offsets;

        public ChunkInfo(int previousTopic, PackedIntReader reader, Layout layout) {
            // Topic indexes are stored as gaps from the previous one: gaps 3 and 2 give topics 3
            // and 5.
            this.topicIndex = reader.read(layout.topicIndexScale, layout.topicIndexRoot) + previousTopic;
            this.count = reader.read(layout.locationCountScale, layout.locationCountRoot);
            this.offsets = new int[count];

            int lastValue = 0;
            for (int i = 0; i < count; i++) {
                // Offsets are running sums that restart at 0 for each topic: 10 and 4 give 10 and
                // 14.
                offsets[i] = (lastValue += reader.read(layout.locationScale, layout.locationRoot));
            }
            // Each topic's record starts on a byte boundary.
            reader.alignByte();
        }
    }

    public class ListingChunk {
        public int nextChunk;
        public int freeSpace;

        public ListingChunk(int offset) {
            input.setRange(offset, indexLength);

            nextChunk = input.readInt();
            ChmUtil.assertEquals(0, input.readShort());
            freeSpace = input.readShort();
        }

        public List<Section> readEntries(SearchQuery query) {
            String name = null;
            List<Section> result = new ArrayList<Section>();

            while (input.position() < indexLength - freeSpace) {
                name = input.readNextString(name, encoding);
                byte type = input.readByte();

                Section section = new Section();
                section.name = name;
                // All fields are read before the title filter, so a skipped entry still leaves the
                // reader at the next one.
                section.topicCount = input.readVarInt();
                section.offset = input.readInt();
                ChmUtil.assertEquals(0, input.readShort());
                section.length = input.readVarInt();

                if (query.titleOnly && type != EntryType.title.ordinal())
                    continue;

                // Entries are treated as sorted, so the scan stops once a name sorts after the
                // text (case-sensitive).
                if (name.equalsIgnoreCase(query.text) || (!query.exactMatch && name.startsWith(query.text)))
                    result.add(section);
                else if (name.compareTo(query.text) > 0)
                    break;
            }

            return result;
        }
    }
}
