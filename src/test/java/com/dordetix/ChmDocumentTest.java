/*
 * Checks the library's reading of compiled help books against their sources. Every expected entry
 * of two sample books must be listed and come out byte for byte. Home page, contents file and
 * encoding must match, lookups must ignore case, and partial reads must land at the right offset.
 * The cache must extract an entry once, and bad files must fail with ChmException. The last test
 * feeds LzxDecompressor a hand-built bit stream written through Bits, covering an aligned block,
 * uncompressed blocks and the end of input.
 */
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reading a book, the library side: ChmDocument opens the sample books, lists and finds their
 * entries and gives each entry's exact bytes.
 */
public class ChmDocumentTest {
	static final String BOOKS = "src/test/resources/books/";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	public static byte[] source(String book, String path) throws Exception {
		// The big page is not kept under resources: SampleBook regenerates the same bytes the book
		// was built from.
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
				// The path is checked in the listing first, so a missing entry fails with its own
				// path as the message rather than on a content mismatch.
				assertTrue(path, names.contains(path));
				assertArrayEquals(path, source(book[0], path), entry(document, path));
			}
		}
	}

	@Test
	public void titleContentsEncodingAndRangesFollowTheProject() throws Exception {
		ChmDocument sample = new ChmDocument(BOOKS + "sample.chm");
		// Slashes are stripped so the check holds whether the name is stored with a leading slash
		// or not.
		assertEquals("index.html", sample.homePage.replace("/", ""));
		assertEquals("toc.hhc", sample.contentsFile.replace("/", ""));
		assertEquals("windows-1252", sample.getEncoding());
		// An upper-case path still finds the lower-case entry, so lookup ignores case.
		assertEquals(471473, sample.findEntry("/BIG.HTML").length);
		assertNull(sample.findEntry("/missing.html"));
		byte[] big = SampleBook.bigPage();
		byte[] slice = new byte[70000];
		assertEquals(slice.length, sample.readFrom("/big.html", 200000, slice.length, slice));
		assertArrayEquals(Arrays.copyOfRange(big, 200000, 270000), slice);
		ChmDocument plain = new ChmDocument(BOOKS + "plain.chm");
		assertEquals("start.htm", plain.homePage.replace("/", ""));
		assertEquals("windows-1251", plain.getEncoding());
	}

	@Test
	public void cacheExtractsOnceAndServesFromTheFolder() throws Exception {
		ChmCache cache = new ChmCache(BOOKS + "sample.chm", temp.getRoot().getPath());
		String local = cache.resolve("/sub/topic2.html");
		assertArrayEquals(source("sample", "/sub/topic2.html"), Files.readAllBytes(new File(local).toPath()));
		// After the extracted copy is overwritten, resolving again must give the new text, which
		// shows the second resolve reuses the file instead of extracting anew.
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

	/** Writes bits from the most significant, into 16-bit little-endian words, as LZX reads them. */
	static class Bits {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int word, count;

		Bits put(int value, int bits) {
			for (int i = bits - 1; i >= 0; i--) {
				// Bits go in from the most significant end, and each full word is written low byte
				// first, so put(0x1234, 16) emits 0x34 then 0x12.
				word = word << 1 | (value >> i & 1);
				if (++count == 16) {
					out.write(word & 0xff);
					out.write(word >> 8 & 0xff);
					word = count = 0;
				}
			}
			return this;
		}

		Bits code(String bits) {
			for (char c : bits.toCharArray()) {
				put(c - '0', 1);
			}
			return this;
		}

		/** A pre-tree with the given lengths for some of its 20 symbols. */
		Bits preTree(int... symbolAndLength) {
			int[] lengths = new int[20];
			for (int i = 0; i < symbolAndLength.length; i += 2) {
				lengths[symbolAndLength[i]] = symbolAndLength[i + 1];
			}
			for (int length : lengths) {
				put(length, 4);
			}
			return this;
		}

		/** An uncompressed block: header, padding to the next word, R0-R2, the bytes, a pad byte if odd. */
		Bits uncompressed(String text) {
			// The 24-bit size is split into a zero high 16 bits and the length. When the header
			// already ends on a word boundary, a whole zero word is still written, so the padding
			// is 1 to 16 bits.
			put(3, 3).put(0, 16).put(text.length(), 8).put(0, count == 0 ? 16 : 16 - count);
			out.write(new byte[] { 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0 }, 0, 12);
			out.write(text.getBytes(), 0, text.length());
			// An odd length gets a pad byte so the next block starts word aligned: XYZ12, with 5
			// bytes, gets one, while OK does not.
			if (text.length() % 2 == 1) {
				out.write(0);
			}
			return this;
		}
	}

	@Test
	public void lzxAlignedAndUncompressedBlocksAndTheEndOfInput() {
		// A clear first bit, block type 2, then a size of 19: sixteen literals plus one 3-byte
		// match.
		Bits bits = new Bits().put(0, 1).put(2, 3).put(0, 16).put(19, 8);
		for (int length : new int[] { 2, 2, 2, 3, 3, 0, 0, 0 }) {
			bits.put(length, 3); // aligned tree: 0 "00", 1 "01", 2 "10", 3 "110", 4 "111"
		}
		// main tree, literals: 'a' length 1, 'b' length 2 (pre-tree 15: "00", 16: "01", 17: "10", 18: "11")
		bits.preTree(15, 2, 16, 2, 17, 2, 18, 2).code("11").put(31, 5).code("11").put(26, 5).code("01").code("00");
		// Pre-tree symbol 18 gives runs of 20 plus 5 bits of zeros, so 51 + 46 places 'a' at 97.
		// Three more runs of 51 and symbol 17's run of 4 fill the rest: 97 + 2 + 153 + 4 = 256
		// literals.
		bits.code("11").put(31, 5).code("11").put(31, 5).code("11").put(31, 5).code("10").put(0, 4);
		// main tree, matches: element 65 (slot 8, length 3) length 2 (pre-tree 15: "0", 17: "10", 18: "11")
		bits.preTree(15, 1, 17, 2, 18, 2).code("11").put(25, 5).code("11").put(0, 5).code("0");
		// Here 45 + 20 zeros reach element 65, and 153 + 37 more close the 256 match elements: 65
		// + 1 + 190.
		bits.code("11").put(31, 5).code("11").put(31, 5).code("11").put(31, 5).code("11").put(17, 5);
		// length tree: all zero (pre-tree 18: "0")
		bits.preTree(18, 1);
		// Four runs of 51 and one of 45 set all 249 length-tree lengths to zero.
		for (int run : new int[] { 31, 31, 31, 31, 25 }) {
			bits.code("0").put(run, 5);
		}
		for (int i = 0; i < 8; i++) {
			bits.code("010"); // 'a' then 'b'
		}
		bits.code("11").code("10"); // the match: offset 16 - 2 + aligned 2, so "aba" from position 0
		bits.uncompressed("XYZ12").uncompressed("OK");
		byte[] in = bits.out.toByteArray();
		byte[] out = new byte[64];
		// The 26 bytes are 19 from the aligned block plus 5 and 2 from the uncompressed ones.
		assertEquals(26, new LzxDecompressor(1 << 16, 32768).decompress(in, in.length, out, 0, out.length));
		assertEquals("abababababababababaXYZ12OK", new String(out, 0, 26));
	}
}
