package com.zaldelin.chmreaderlib;

import com.lib.json.mapper.JsonMapper;
import com.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the bookmarks of each book, as JSON in a file of its own under CHMApp.storageRoot.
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

	private static File storeOf(String fileName) {
		return new File(CHMApp.storageRoot + "/bookmarks" + new File(fileName).getAbsolutePath() + ".json");
	}

	/**
	 * The bookmarks of a book; an empty list for a book with none.
	 */
	public BookmarkFile loadBookmarks(String fileName) throws IOException {
		File store = storeOf(fileName);
		if (!store.exists()) {
			BookmarkFile file = new BookmarkFile();
			file.filePath = fileName;
			return file;
		}
		return JsonMapper.INSTANCE.fromJson(IoUtils.readFile(store), BookmarkFile.class);
	}

	public void saveBookmarks(BookmarkFile file) throws IOException {
		File store = storeOf(file.filePath);
		store.getParentFile().mkdirs();
		Writer writer = new OutputStreamWriter(new FileOutputStream(store), "UTF-8");
		try {
			JsonMapper.INSTANCE.writeTo(writer, file);
		} finally {
			writer.close();
		}
	}
}
