package com.dordetix.lib;

import com.dordetix.SearchQuery;
import com.dordetix.SearchResult;

import java.util.List;

/**
 * Runs full-text searches over an open archive.
 */
public interface SearchEngine {
	List<SearchResult> search(SearchQuery query) throws Exception;
}
