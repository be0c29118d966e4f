/*
 * Serves the entries of one document as files under a cache directory. resolve maps a request path
 * to a local file inside that directory and extracts the entry from the document on first use. The
 * contents page is handled separately: loadHhc builds an HhcIndex from the document's contents
 * file once, keeps it in hhcCache and in two files on disk, and the navigation methods delegate to
 * it. search intersects the full-text hits of each term, then looks up each topic's title and URL
 * through the topic, string and URL tables.
 */
package com.dordetix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChmCache extends BaseCache{
	private static Logger LOG =Logger.getLogger("ChmDocumentCache");
	/**
	 * Built by loadHhc and reused afterwards; it stays null until then, and also while the
	 * document has no contents file.
	 */
	private HhcIndex hhcCache;

	public ChmDocument document;

	public ChmCache(String source,String cachePath) {
		super(cachePath);
		document = new ChmDocument(source);
	}

	public ChmDocument getDocument() {
		return document;
	}

	/**
	 * Canonical forms resolve '..' segments and links before comparing. The trailing separator
	 * stops a sibling such as /data/cache2 from matching base /data/cache. The original,
	 * non-canonical path is returned.
	 */
	private String requireInsideCache(String localPath) throws IOException {
		String base = new File(cachePath).getCanonicalPath();
		String target = new File(localPath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix))
			throw new FileNotFoundException(localPath);
		return localPath;
	}

	@Override
	public String resolve(String path) throws IOException {
		// The containment check runs before any file is touched or extracted.
		String cachedPath = requireInsideCache(toLocalPath(path));
		// The contents page is generated at cachedPath by loadHhc rather than extracted from the
		// document.
		if(path.equals("/hhc_index.html")){
			if(loadHhc() == null)
				throw new FileNotFoundException("hhc_index.html");
		} else {
			File cachedFile = new File(cachedPath);
			// When the path already exists as a directory, because deeper entries were extracted
			// beneath it, the entry itself is stored beside it with the suffix .index.html.
			if(cachedFile.isDirectory()){
				cachedPath += ".index.html";
				cachedFile = new File(cachedPath);
			}
			// Extraction happens only when the file is absent. The .info and .part side files for
			// the same path are removed once a fresh copy exists.
			if(!cachedFile.exists()) {
				extractTo(path, cachedPath);
				new File(cachedPath+".info").delete();
				new File(cachedPath+".part").delete();
			}
		}
		return cachedPath;
	}
	/**
	 * Looks the entry up as given, then in upper case. It writes the data to a temporary file in
	 * the target directory and renames that file to cachedPath afterwards, so cachedPath is never
	 * written to directly.
	 */
	private void extractTo(String path,String cachedPath) throws IOException {
		String localDir = ChmUtil.ensureParentDir(cachedPath);
		if(document.findEntry(path) == null){
			path = path.toUpperCase();
			if(document.findEntry(path) == null)
				throw new FileNotFoundException(path);
		}
		File tempFile = File.createTempFile("decompress", ".tmp", new File(localDir));
		FileOutputStream os = new FileOutputStream(tempFile);
		try {
			document.writeEntry(path, os);
		} finally {
			os.close();
		}
		tempFile.renameTo(new File(cachedPath));
	}

	@Override
	public String getHomePage() {
		return getDocument().homePage;
	}
	@Override
	public String getDefaultPage() {
		// A default page exists only when a contents file is found.
		return document.hasHhc() ? "hhc_index.html" : null;
	}
	@Override
	public boolean hasContents() throws IOException {
		return document.hasHhc();
	}
	/**
	 * Tries three sources in order: the in-memory index, the html and .idx pair left on disk by an
	 * earlier build (both files must exist), and a fresh build from the contents file, which is
	 * extracted through resolve. Returns null when the document has no contents file.
	 */
	public HhcIndex loadHhc() throws IOException {
		if(hhcCache != null)
			return hhcCache;
		String hhcPath= cachePath+"/hhc_index.html";
		String hhcIdxPath = hhcPath + ".idx";
		if(new File(hhcPath).exists() && new File(hhcIdxPath).exists()) {
			hhcCache = new HhcIndex(hhcPath,hhcIdxPath);
			return hhcCache;
		}

		LOG.debug("getHHC: start");
		String hhcName = document.findHhcName();
		LOG.info("getHHC: after getHHCFileName");
		if (hhcName == null) {
			return null;
		}
		String localPath = resolve(hhcName);
		LOG.info("getHHC: after unzip");

		FileInputStream fis = new FileInputStream(localPath);
		BufferedInputStream bis = new BufferedInputStream(fis);
		// The contents file is decoded with the document's own encoding.
		InputStreamReader reader = new InputStreamReader(bis, document.getEncoding());
		HhcReader hhcReader = new HhcReader(reader, 8192);
		
		try {
			hhcCache = new HhcIndex(hhcReader, hhcPath,hhcIdxPath);
			LOG.info("getHHC: after HHC converted");
		} finally {
			hhcReader.close();
		}
		
		return hhcCache;
	}
	/**
	 * @param path requested url path
	 */
	@Override
	public int getIndexCount(String path) throws IOException {
		// The second loadHhc call returns the cached index. This and the navigation methods below
		// give 0 or null when there is no contents file.
		return loadHhc() != null ? loadHhc().getIndexCount(path) :  0;
	}


	@Override
	public String findTopic(String path) throws IOException {
		return loadHhc() != null ? loadHhc().findTopic(path) :  null;
	}
	@Override
	public String findUrl(String url) throws IOException {
		return loadHhc() != null ? loadHhc().findUrl(url) :  null;
	}

	@Override
	public String nextEntry(String path) throws IOException {
		return loadHhc() != null ? loadHhc().nextUrl(path) : null;
	}

	@Override
	public String previousEntry(String path) throws IOException {
		return loadHhc() != null ? loadHhc().previousUrl(path) : null;
	}

	/**
	 * Fails with IOException when the document lacks the entry. Otherwise it applies the same
	 * containment check as resolve, creates the parent directory, and passes the location, url and
	 * document to CachedFileReader.
	 */
	public DataReader openTopic(String url) throws IOException {
		ChmEntry entry = getDocument().findEntry(url);
		if(entry == null)
			throw new IOException(url);
		String location = requireInsideCache(toLocalPath(url));
		ChmUtil.ensureParentDir(location);

		return new CachedFileReader(location, url, getDocument());
	}
	public ChmIndex openFullTextIndex() throws IOException {
		return new ChmIndex(openTopic("/$FIftiMain"),document.getEncoding());
	}
	public BlockTable openTopics() throws IOException {
		return new BlockTable(openTopic("/#TOPICS"));
	}
	public StringTable openStrings() throws IOException {
		return new StringTable(openTopic("/#STRINGS"));
	}
	public NameTable openUrlStrings() throws IOException {
		return new NameTable(openTopic("/#URLSTR"));
	}
	public UrlTable openUrlTable() throws IOException {
		return new UrlTable(openTopic("/#URLTBL"));
	}
	/**
	 * Terms are split on single spaces, and every term must match. query.text is replaced by each
	 * term in turn, so it holds the last term afterwards.
	 */
	@Override
	public List<SearchResult> search(SearchQuery query) throws Exception {
		String terms[] = query.text.split(" ");
		List<ChmIndex.Section>[] termDocs = new List[terms.length];
		
		ChmIndex index = openFullTextIndex();
		List<SearchResult> results = new ArrayList<SearchResult>();
		for (int i = 0; i < terms.length; i++) {
			query.text = terms[i];
			termDocs[i] = index.search(query);
			// Any term with no hits ends the search with an empty list.
			if(termDocs[i].size() == 0){
				return results;
			}
		}
		// Sorting by hit count puts the rarest term first. The first pass then seeds the smallest
		// topic set and later passes only filter it; hit counts 40, 3 and 12 are processed as 3,
		// 12, 40.
		Arrays.sort(termDocs, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareSizes((List<ChmIndex.Section>) o1, (List<ChmIndex.Section>) o2);
			}

			public int compareSizes(List<ChmIndex.Section> d1, List<ChmIndex.Section> d2) {
				return Integer.valueOf(d1.size()).compareTo(Integer.valueOf(d2.size()));
			}
		});

		// Null marks the first pass, which accepts every topic. Each later pass keeps only topics
		// already present, so the map ends as the intersection over all terms, holding the chunk
		// from the last term as value.
		Map<Integer,ChmIndex.ChunkInfo> topicMap = null;
		for (List<ChmIndex.Section> sections : termDocs) {
			//Merge list of documents
			Map<Integer,ChmIndex.ChunkInfo> newTopicMap = new LinkedHashMap<Integer, ChmIndex.ChunkInfo>();
			for (ChmIndex.Section section : sections) {
				index.loadSection(section);
				for (ChmIndex.ChunkInfo chunk : section.topics) {
					if (topicMap == null || topicMap.containsKey(chunk.topicIndex)){
						newTopicMap.put(chunk.topicIndex, chunk);
					}
				}
			}
			topicMap = newTopicMap;
		}
		BlockTable topics = openTopics();
		StringTable strings = openStrings();
		UrlTable urlTable = openUrlTable();
		NameTable urlStrings = openUrlStrings();
		// Each topic index leads to a topic record. Its title offset is read from the string
		// table, and its URL table offset gives the URL's offset in the URL strings. The weight is
		// the count in the last term's chunk. The limit is checked after adding, so one result is
		// returned even when maxResults is zero.
		for (Map.Entry<Integer, ChmIndex.ChunkInfo> entry : topicMap.entrySet()) {
			SearchResult result = new SearchResult();
			results.add(result);
			BlockTable.BlockRecord topic = topics.readBlock(entry.getKey());
			result.title = strings.readString(topic.titleOffset);
			int urlStrOffset = urlTable.readRecord(topic.urlTableOffset).urlStrOffset;
			result.url = urlStrings.readName(urlStrOffset).url;
			result.weight = entry.getValue().count;

			if (results.size() >= query.maxResults)
				break;
		}

		return results;
	}

}
