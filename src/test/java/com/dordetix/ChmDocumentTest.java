package com.dordetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 6's library side: ChmDocument opens the sample books, lists and finds their entries and
 * gives each entry's exact bytes.
 */
public class ChmDocumentTest {
	static final String BOOKS = "src/test/resources/books/";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	public static byte[] source(String book, String path) throws Exception {
		return path.equals("/big.html") ? SampleBook.bigPage() : Files.readAllBytes(new File(BOOKS + book + path).toPath());
	}

	static byte[] entry(ChmDocument document, String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.writeEntry(path, out);
		return out.toByteArray();
	}

	@Test
	public void everyEntryOfEachBookComesOutExactly() throws Exception {
		String[][] books = { { "sample", "/index.html", "/topic1.html", "/sub/topic2.html", "/big.html", "/picture.png",
				"/style.css", "/doc.pdf", "/toc.hhc" }, { "plain", "/start.htm" } };
		for (String[] book : books) {
			ChmDocument document = new ChmDocument(BOOKS + book[0] + ".chm");
			List<String> names = new ArrayList<String>();
			for (ChmEntry entry : document.getEntries()) {
				names.add(entry.path);
			}
			for (String path : Arrays.copyOfRange(book, 1, book.length)) {
				assertTrue(path, names.contains(path));
				assertArrayEquals(path, source(book[0], path), entry(document, path));
			}
		}
	}

	@Test
	public void titleContentsEncodingAndRangesFollowTheProject() throws Exception {
		ChmDocument sample = new ChmDocument(BOOKS + "sample.chm");
		assertEquals("index.html", sample.title.replace("/", ""));
		assertEquals("toc.hhc", sample.contentsFile.replace("/", ""));
		assertEquals("windows-1252", sample.getEncoding());
		assertEquals(471473, sample.findEntry("/BIG.HTML").length);
		assertNull(sample.findEntry("/missing.html"));
		byte[] big = SampleBook.bigPage();
		byte[] slice = new byte[70000];
		assertEquals(slice.length, sample.readFrom("/big.html", 200000, slice.length, slice));
		assertArrayEquals(Arrays.copyOfRange(big, 200000, 270000), slice);
		ChmDocument plain = new ChmDocument(BOOKS + "plain.chm");
		assertEquals("start.htm", plain.title.replace("/", ""));
		assertEquals("windows-1251", plain.getEncoding());
	}

	@Test
	public void cacheExtractsOnceAndServesFromTheFolder() throws Exception {
		ChmCache cache = new ChmCache(BOOKS + "sample.chm", temp.getRoot().getPath());
		String local = cache.resolve("/sub/topic2.html");
		assertArrayEquals(source("sample", "/sub/topic2.html"), Files.readAllBytes(new File(local).toPath()));
		Files.write(new File(local).toPath(), "cached".getBytes());
		assertEquals("cached", new String(Files.readAllBytes(new File(cache.resolve("/sub/topic2.html")).toPath())));
	}

	@Test
	public void notABookAndATruncatedBookEndInChmException() throws Exception {
		File text = temp.newFile("x.chm");
		Files.write(text.toPath(), "not a book at all".getBytes());
		File cut = temp.newFile("cut.chm");
		byte[] book = Files.readAllBytes(new File(BOOKS + "sample.chm").toPath());
		Files.write(cut.toPath(), Arrays.copyOf(book, 3000));
		for (File file : new File[] { text, cut }) {
			try {
				new ChmDocument(file.getPath());
				fail(file.getName());
			} catch (ChmException expected) {
			}
		}
	}
}
