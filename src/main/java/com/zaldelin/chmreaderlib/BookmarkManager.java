package com.zaldelin.chmreaderlib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the bookmarks of each book.
 */
public class BookmarkManager {
	public static final BookmarkManager INSTANCE = new BookmarkManager();

	public static class Bookmark {
		public String name;
		public String page;
		/** Thousandths of the page's height. */
		public int position;
	}

	public static class BookmarkFile {
		public String filePath;
		public List<Bookmark> bookmarks = new ArrayList<Bookmark>();
	}

	public BookmarkFile loadBookmarks(String fileName) throws IOException {
		throw new UnsupportedOperationException("[bookmarks]");
	}

	public void saveBookmarks(BookmarkFile file) throws IOException {
		throw new UnsupportedOperationException("[bookmarks]");
	}
}
