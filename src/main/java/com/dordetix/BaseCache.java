package com.dordetix;

import java.io.IOException;
import java.util.List;

/**
 * An archive whose entries are extracted into a cache folder and served from there. The answers
 * below are those of an archive that lacks the feature; subclasses override what they have.
 */
public abstract class BaseCache {
	public final String cachePath;

	public BaseCache(String cachePath) {
		this.cachePath = cachePath;
	}

	/**
	 * The file in the cache folder for a path inside the archive.
	 */
	public String toLocalPath(String path) {
		return cachePath + (path.startsWith("/") ? "" : "/") + path;
	}

	/**
	 * The local file holding the entry at path, extracted if it isn't yet.
	 */
	public abstract String resolve(String path) throws IOException;

	public abstract List<SearchResult> search(SearchQuery query) throws Exception;

	/**
	 * The archive's home page, if it names one.
	 */
	public String getHomePage() {
		return null;
	}

	/**
	 * The page to show where the archive names no home page.
	 */
	public String getDefaultPage() {
		return null;
	}

	public boolean hasContents() throws IOException {
		return false;
	}

	public int getIndexCount(String path) throws IOException {
		return 0;
	}

	public String findTopic(String path) throws IOException {
		return null;
	}

	public String findUrl(String url) throws IOException {
		return null;
	}

	/**
	 * Whether the entries have an order that nextEntry and previousEntry follow.
	 */
	public boolean isSeekable() throws IOException {
		return false;
	}

	public int indexOf(String path) throws IOException {
		return -1;
	}

	public String nextEntry(String path) throws IOException {
		return null;
	}

	public String previousEntry(String path) throws IOException {
		return null;
	}
}
