package com.dordetix;

/**
 * A full-text search: its words, whole words only or prefixes too, titles only, and how many
 * results at most.
 */
public class SearchQuery {
	public String text;
	public boolean exactMatch;
	public boolean titleOnly;
	public int maxResults = 100;
}
