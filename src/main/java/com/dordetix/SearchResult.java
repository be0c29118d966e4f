package com.dordetix;

/**
 * A page found by a search: its topic title, its URL and how often the words stand in it.
 */
public class SearchResult {
	public String title;
	public String url;
	public int weight;

	public SearchResult() {
	}

	public SearchResult(String title) {
		this.title = title;
	}
}
