/*
 * Static helpers shared by the archive code: assertions that throw ChmException, an LRU map
 * backing the block and chunk caches, path and extension helpers, size formatting, recursive
 * deletion and percent-encoding.
 */
package com.dordetix;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChmUtil {
	public static void assertTrue(boolean condition) {
		if (!condition) {
			throw new ChmException("assertTrue fail");
		}
	}
	public static void assertTagEquals(byte[] expected, byte[] got) {
		if (!Arrays.equals(expected, got)) {
			throw new ChmException("unmatch tag:" + new String(expected)
					+ "; got:" + new String(got));
		}
	}
	public static void assertEquals(int expected, int got) {
		if (expected != got) {
			throw new ChmException(String.format(
					"assertion failure:%d(0x%x); got: %d(0x%x)", expected,
					expected, got, got));
		}
	}
	

	/**
	 * Access-ordered (the third constructor argument is true), so get moves an entry to the newest
	 * position. After each put, the oldest entry is dropped once size exceeds maxSize.
	 */
	public static class LruCache<K,V> extends LinkedHashMap<K,V> {
		private int maxSize;
		public LruCache(int initialCapacity, int maxSize)
		{
			super(initialCapacity, 0.75f, true);
			this.maxSize = maxSize;
		}
		public LruCache(int maxSize)
		{
			this(maxSize, maxSize);
		}
		@Override
		 protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
		    return size() > maxSize;
		 }

		/**
		 * Returns null until the map is full, so callers allocate fresh values. Once full, it
		 * returns the least recently used entry without removing it, letting its value be reused
		 * before the next put evicts it.
		 */
		public Map.Entry<K,V> eldestEntry() {
			if(size() < maxSize)
				return null;
			return entrySet().iterator().next();
		}
	}
	/**
	 * The result keeps the dot and is lower-cased, so A.HTM gives .htm. A name whose only dot is
	 * the first character gives an empty string.
	 */
	public static String getExtension(String fileName) {
		int pos = fileName.lastIndexOf('.');
		return pos > 0 ? fileName.substring(pos).toLowerCase() : "";
	}

	/**
	 * Creates any missing parent directories, throws IOException when that fails, and returns the
	 * parent's absolute path.
	 */
	public static String ensureParentDir(String fileName) throws IOException {
		File check = new File(fileName);
		File localDir = check.getParentFile();
		if (!localDir.exists() && !localDir.mkdirs()) {
			throw new IOException("Can't create directory: " + localDir);
		}
		return localDir.getAbsolutePath();
	}
	/**
	 * Strips the fragment, the query and the directory part in that order, so /a/Page.HTM?x=1#top
	 * gives htm. A name without a dot gives an empty string.
	 */
	public static String getUrlExtension(String path) {
		if(path == null) {
			return "";
		}
		int pos = path.lastIndexOf('#');
		if(pos >= 0) {
			path = path.substring(0, pos);
		}
		pos = path.lastIndexOf('?');
		if(pos >= 0) {
			path = path.substring(0, pos);
		}
		pos = path.lastIndexOf('/');
		if(pos >= 0) {
			path = path.substring(pos+1);
		}
		pos = path.lastIndexOf('.');
		if(pos >= 0) {
			path = path.substring(pos+1).toLowerCase();
		} else{
			path = "";
		}
		return path;
	}

	/**
	 * A slash only at position 0 leaves the path unchanged, so /x stays /x while a/b gives b.
	 */
	public static String getFileName(String path) {
		int pos = path.lastIndexOf('/');
		return pos > 0 ? path.substring(pos+1) : path;
	}
	/**
	 * Uses decimal units with one fractional digit: 999 gives 999B, 1500 gives 1.5KB, and 2500000
	 * gives 2.5MB.
	 */
	public static String formatSize(long size)
	{
		NumberFormat f = new DecimalFormat("##0.0");
		return size < 1000 ? size+"B" : size < 1000000 ? f.format(size / 1E3) + "KB" : f.format(size / 1E6) + "MB"; 
	}

	public static void deleteRecursively(File file) {
		deleteContents(file, false);
	}

	/**
	 * listFiles is null for a plain file, so a file is simply deleted. keepRoot empties a
	 * directory but leaves the directory itself.
	 */
	public static void deleteContents(File file, boolean keepRoot) {
		File[] entries = file.listFiles();
		if (entries != null) {
			for (File entry : entries) {
				deleteRecursively(entry);
			}
		}
		if (!keepRoot)
			file.delete();
	}

	public static boolean startsWithIgnoreCase(String str, String prefix) {
		return str.length() >= prefix.length() &&
				str.substring(0, prefix.length()).equalsIgnoreCase(prefix);
	}
	/**
	 * ASCII letters, digits and the characters in addSafeChar are kept. Every other char is
	 * encoded as UTF-8 with one uppercase %XX per byte, so a space becomes %20 and é becomes
	 * %C3%A9.
	 */
	static String percentEncode(String str, String addSafeChar) {
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < str.length(); i++) {
				char ch = str.charAt(i);
				if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
						|| (ch >= '0' && ch <= '9' || addSafeChar.indexOf(ch) > -1)) {
					sb.append(ch);
				} else {
					byte[] bytes = new String(new char[] { ch }).getBytes("UTF-8");
					for (int j = 0; j < bytes.length; j++) {
						sb.append('%');
						sb.append("0123456789ABCDEF".charAt((bytes[j] & 0xf0) >> 4));
						sb.append("0123456789ABCDEF".charAt((bytes[j] & 0x0f)));
					}
				}
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return str;
		}
	}
	/**
	 * The safe set keeps '/' and the other path and query delimiters unencoded.
	 */
	public static String encodePath(String str) {
		return percentEncode(str, "/@#-_-!.~'()*,;:$&+=");
	}

}
