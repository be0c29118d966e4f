package com.dordetix.core;

import com.dordetix.BaseCache;
import com.dordetix.SearchQuery;
import com.dordetix.SearchResult;
import com.dordetix.lib.SearchEngine;

import java.io.IOException;
import java.util.List;

/**
 * The viewer's loader over one archive: its home and contents pages, page turning and search.
 */
public class ChmFile implements SearchEngine {
	public final BaseCache cache;

	public ChmFile(BaseCache cache) {
		this.cache = cache;
	}

	/**
	 * The archive's home page, else its default page.
	 */
	public String getHomePath() {
		String homePage = cache.getHomePage();
		return homePage != null && homePage.length() > 0 ? homePage : cache.getDefaultPage();
	}

	/**
	 * The generated contents page, or null where the archive has no contents.
	 */
	public String getContentPath() throws IOException {
		return cache.hasContents() ? cache.getDefaultPage() : null;
	}

	/**
	 * Whether pages can be turned: in an archive's own order, or in the order of its contents.
	 */
	public boolean hasNextPage() throws IOException {
		return cache.isSeekable() || cache.hasContents();
	}

	public String getNextPage(String page) throws IOException {
		return cache.nextEntry(page);
	}

	public String getPreviousPage(String page) throws IOException {
		return cache.previousEntry(page);
	}

	/**
	 * The anchor of a page's topic in the contents page.
	 */
	public int getTocAnchor(String page) throws IOException {
		return cache.getIndexCount(page);
	}

	@Override
	public List<SearchResult> search(SearchQuery query) throws Exception {
		return cache.search(query);
	}
}
