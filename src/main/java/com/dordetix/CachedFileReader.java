package com.dordetix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * DataReader over an entry of a book, extracted once to location and read from there.
 */
public class CachedFileReader extends FileDataReader {

	public CachedFileReader(String location, String url, ChmDocument document) throws IOException {
		super(extract(location, url, document));
	}

	private static String extract(String location, String url, ChmDocument document) throws IOException {
		if (!new File(location).exists()) {
			File temp = new File(location + ".part");
			FileOutputStream os = new FileOutputStream(temp);
			try {
				document.writeEntry(url, os);
			} finally {
				os.close();
			}
			temp.renameTo(new File(location));
		}
		return location;
	}
}
