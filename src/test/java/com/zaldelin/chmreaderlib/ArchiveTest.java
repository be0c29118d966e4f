/*
 * Opens a ZIP and an MHT file through the viewer and checks the page it lands on and the bytes
 * served for it. For the ZIP it also checks page turning in entry order and that a search finds
 * nothing. The MHT tests check quoted-printable decoding and how part URLs become local names
 * under a .files folder. They also check that malformed input throws PreconditionException.
 */
package com.zaldelin.chmreaderlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.Menu;

import com.app.chm.mht.MhtParser;
import com.dordetix.SearchQuery;
import com.util.PreconditionException;
import com.zaldelin.chmpath.UriChain;
import com.zaldelin.chmreaderlib.ChmResourceIds.ViewIds;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ZIP and MHT archives opened in the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	byte[] picture;

	@Before
	public void newProcess() throws Exception {
		// The archive map is static and outlives a single test, so it is emptied to make each test
		// open its files afresh.
		CHMContentProvider.archiveCache.clear();
		picture = Files.readAllBytes(new File("src/main/res/drawable/chm.png").toPath());
	}

	@Test
	public void aZipOpensOnItsFirstPageAndTurnsInEntryOrder() throws Exception {
		File zip = temp.newFile("pages.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// Entries are written in this order, which page turning must follow; pic.png holds real
		// image bytes so binary serving is checked too.
		for (String name : new String[] { "a.html", "dir/b.html", "c.html", "pic.png" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write(name.equals("pic.png") ? picture : ("<p>" + name + "</p>").getBytes());
		}
		out.close();
		String prefix = ViewerTest.PREFIX + zip.getPath() + "::/";
		CHMViewerActivity viewer = ViewerTest.open(zip.getPath()).get();
		assertEquals(prefix + "a.html", ViewerTest.loaded(viewer));
		assertEquals("<p>a.html</p>", new String(ViewerTest.served(ViewerTest.loaded(viewer))));
		assertArrayEquals(picture, ViewerTest.served(prefix + "pic.png"));
		Menu menu = ViewerTest.menu(viewer);
		viewer.onMenuItemSelected(0, menu.findItem(ViewIds.itemNext));
		assertEquals(prefix + "dir/b.html", ViewerTest.follow(viewer, ViewerTest.loaded(viewer)));
		assertEquals("<p>dir/b.html</p>", new String(ViewerTest.served(ViewerTest.loaded(viewer))));
		viewer.onMenuItemSelected(0, menu.findItem(ViewIds.itemPrevious));
		assertEquals(prefix + "a.html", ViewerTest.follow(viewer, ViewerTest.loaded(viewer)));
		SearchQuery query = new SearchQuery();
		query.text = "html";
		// Every page contains the word html, yet a search over the ZIP must return no results.
		assertEquals(0, CHMApp.fileLoader.search(query).size());
	}

	@Test
	public void anMhtOpensOnItsPageWithItsPicture() throws Exception {
		File mht = temp.newFile("saved.mht");
		String png = Base64.getMimeEncoder().encodeToString(picture);
		// The page part uses quoted-printable: =3D stands for an equals sign, and a trailing =
		// joins the next line, as the expected text below shows.
		Files.write(mht.toPath(), ("From: <Saved by a browser>\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/related;\r\n\ttype=\"text/html\";\r\n\tboundary=\"----=_Part_0\"\r\n\r\n"
				+ "------=_Part_0\r\nContent-Type: text/html; charset=\"utf-8\"\r\n"
				+ "Content-Transfer-Encoding: quoted-printable\r\nContent-Location: http://example.com/page.html\r\n\r\n"
				+ "<html><body><p>1 =3D 1, a line broken=\r\n here</p><img src=3D\"http://example.com/img/pic.png\"><a href=3Dhttp://example.com/img/pic.png>pic</a></body></html>\r\n"
				+ "------=_Part_0\r\nContent-Type: image/png\r\nContent-Transfer-Encoding: base64\r\n"
				+ "Content-Location: http://example.com/img/pic.png\r\n\r\n" + png + "\r\n\r\n------=_Part_0--\r\n").getBytes());
		CHMViewerActivity viewer = ViewerTest.open(mht.getPath()).get();
		// The page is served from the MHT's own path with .htm appended.
		assertEquals(ViewerTest.PREFIX + mht.getPath() + ".htm", ViewerTest.loaded(viewer));
		String page = new String(ViewerTest.served(ViewerTest.loaded(viewer)), "UTF-8");
		// Absolute part URLs in src and href, quoted or not, become paths relative to the page
		// under saved.mht.files.
		assertTrue(page, page.startsWith("<html><body><p>1 = 1, a line broken here</p><img src=\"saved.mht.files/example.com/img/pic.png\">"
				+ "<a href=saved.mht.files/example.com/img/pic.png>pic</a>"));
		// The relative link is resolved against the last part of the current URL, the way UriChain
		// resolves a link with a parent.
		assertArrayEquals(picture, ViewerTest.served(new UriChain("saved.mht.files/example.com/img/pic.png", CHMApp.state.currentUrl).toString()));

		File bare = temp.newFile("bare.mht");
		// A message with no Content-Type header must make parse throw.
		Files.write(bare.toPath(), "Subject: no type\r\n\r\n<p>x</p>\r\n".getBytes());
		try {
			new MhtParser(bare.getPath(), temp.getRoot().getPath()).parse();
			fail();
		} catch (PreconditionException expected) {
		}
	}

	@Test
	public void quotedPrintableAndLocalNames() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each call decodes one line and ends it with a newline unless the line ends in a soft
		// break. The three leading escapes are dropped, so the first line writes only a=b.
		MhtParser.writeQuotedPrintable("=EF=BB=BFa=3Db", out);
		MhtParser.writeQuotedPrintable("soft=", out);
		MhtParser.writeQuotedPrintable("end", out);
		assertEquals("a=b\nsoftend\n", out.toString());
		try {
			// An escape cut short after one hex digit must throw.
			MhtParser.writeQuotedPrintable("bad=4", out);
			fail();
		} catch (PreconditionException expected) {
		}
		MhtParser parser = new MhtParser("/x/a.mht", "/out");
		// The query follows the path directly, and its slash becomes an underscore so it cannot
		// open a new folder.
		assertEquals("h.com/p/q.php" + "x=1_2", parser.toLocalName(new URL("http://h.com/p/q.php?x=1/2")));
		// A URL ending in a slash is named index.html.
		assertEquals("h.com/dir/index.html", parser.toLocalName(new URL("http://h.com/dir/")));
		assertEquals("/out/page.htm", parser.rewriteUrl("file:///C:/saved/page.htm"));
		assertEquals("/out/img/p.png", parser.rewriteUrl("file:///C:/saved/img/p.png"));
		// The result runs up to and including the last shared slash: /x/a and /x/b/c first differ
		// at a versus b, giving /x/.
		assertEquals("/x/", MhtParser.commonPrefix("/x/a", "/x/b/c"));
	}
}
