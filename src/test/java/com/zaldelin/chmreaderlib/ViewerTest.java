/*
 * Opens books and plain pages the way another app would, then checks what the viewer's WebView
 * gets and what the content provider serves for it. The open helper sends a VIEW intent to the
 * reader and builds the viewer from the intent the reader starts. It then replays onPageStarted so
 * the viewer records the first page; follow does the same for links, letting the client redirect
 * first. Tests compare served bytes with the book's source, drive menus, keys and taps, change
 * preferences and restart the state. The static archive cache is cleared before each test, so no
 * opened archive carries over.
 */
package com.zaldelin.chmreaderlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import com.dordetix.ChmDocumentTest;
import com.zaldelin.chmpath.UriChain;
import com.zaldelin.chmreaderlib.ChmResourceIds.ViewIds;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A book or a page opened from the reader, shown through the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	/**
	 * Absolute paths, because URLs embed them after the provider prefix, as in PREFIX + SAMPLE +
	 * "::/index.html".
	 */
	static final String SAMPLE = new File("src/test/resources/books/sample.chm").getAbsolutePath();
	static final String PLAIN = new File("src/test/resources/books/plain.chm").getAbsolutePath();
	/**
	 * A book page URL is this prefix, the book's absolute path, '::' and the page path inside the
	 * book; a plain file is the prefix plus its path.
	 */
	static final String PREFIX = "content://com.zaldelin.android.chmfile";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Before
	public void newProcess() {
		CHMContentProvider.archiveCache.clear();
	}

	/** Opens a file the way another app does, with a VIEW intent to the reader. */
	static ActivityController<CHMViewerActivity> open(String path) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
		CHMReaderActivity reader = Robolectric.buildActivity(CHMReaderActivity.class, view).setup().get();
		Intent next = shadowOf(reader).getNextStartedActivity();
		// The reader starts nothing for a missing or broken file, and callers then get null.
		if (next == null) {
			return null;
		}
		ActivityController<CHMViewerActivity> viewer = Robolectric.buildActivity(CHMViewerActivity.class, next).setup();
		// Robolectric's WebView does not call its client on load, so onPageStarted is invoked by
		// hand with the URL that was loaded.
		client(viewer.get()).onPageStarted(webView(viewer.get()), loaded(viewer.get()), null);
		return viewer;
	}

	static MyWebView webView(CHMViewerActivity viewer) {
		return viewer.findViewById(ViewIds.webView);
	}

	static String loaded(CHMViewerActivity viewer) {
		return shadowOf(webView(viewer)).getLastLoadedUrl();
	}

	static WebViewClient client(CHMViewerActivity viewer) {
		return shadowOf(webView(viewer)).getWebViewClient();
	}

	static byte[] served(String url) throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(url));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads byte by byte until -1, so the whole stream is compared.
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	static byte[] source(String path) throws Exception {
		return ChmDocumentTest.source("sample", path);
	}

	/** Follows a link as the WebView does: asks the client first, and loads it where the client lets it. */
	static String follow(CHMViewerActivity viewer, String url) {
		// When the client takes over a URL, it loads a rewritten one, so the page that starts is
		// whatever the WebView last loaded. For example, PREFIX + "/sub/topic2.html" comes back
		// with the book path inserted.
		if (client(viewer).shouldOverrideUrlLoading(webView(viewer), url)) {
			url = loaded(viewer);
		}
		client(viewer).onPageStarted(webView(viewer), url, null);
		return url;
	}

	static Menu menu(CHMViewerActivity viewer) {
		// A PopupMenu supplies a real Menu without an action bar; visibility is checked on the
		// items it gets.
		Menu menu = new PopupMenu(viewer, null).getMenu();
		viewer.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void aBookOpensOnItsHomePageServedByTheProvider() throws Exception {
		CHMViewerActivity viewer = open(SAMPLE).get();
		assertEquals(PREFIX + SAMPLE + "::/index.html", loaded(viewer));
		assertEquals("sample.chm", viewer.getTitle().toString());
		// Each resource is read through the content resolver and must match the book byte for
		// byte.
		assertArrayEquals(source("/index.html"), served(loaded(viewer)));
		assertArrayEquals(source("/picture.png"), served(PREFIX + SAMPLE + "::/picture.png"));
		assertArrayEquals(source("/style.css"), served(PREFIX + SAMPLE + "::/style.css"));
		// Served entries are also written to a cache folder under storageRoot that mirrors the
		// book's absolute path.
		assertTrue(new File(CHMApp.storageRoot + "/cache" + SAMPLE + "/picture.png").exists());
	}

	@Test
	public void relativeAndRootLinksStayInsideTheBook() throws Exception {
		CHMViewerActivity viewer = open(SAMPLE).get();
		String url = follow(viewer, PREFIX + SAMPLE + "::/topic1.html");
		assertArrayEquals(source("/topic1.html"), served(url));
		// A root link that lacks the book path is rewritten to point into the current book.
		url = follow(viewer, PREFIX + "/sub/topic2.html");
		assertEquals(PREFIX + SAMPLE + "::/sub/topic2.html", url);
		assertArrayEquals(source("/sub/topic2.html"), served(url));
		// The relative link is resolved against currentUrl, now sub/topic2.html, so
		// '../index.html' leaves sub and reaches the home page.
		UriChain chain = new UriChain("../index.html", CHMApp.state.currentUrl);
		assertArrayEquals(source("/index.html"), served(chain.toString()));
		// A root path resolved against a book URL goes to the book's root, not to the filesystem
		// root.
		assertEquals(PREFIX + SAMPLE + "::/picture.png", new UriChain("/picture.png", chain).toString());
	}

	@Test
	public void theBookReopensAtItsLastPlace() throws Exception {
		ActivityController<CHMViewerActivity> controller = open(SAMPLE);
		CHMViewerActivity viewer = controller.get();
		follow(viewer, PREFIX + SAMPLE + "::/topic1.html");
		webView(viewer).scrollTo(0, 120);
		CHMApp.getRecentFile().zoom = 150;
		// Tearing down the viewer must have saved page, scroll and zoom, since loadState reads
		// them back.
		controller.pause().stop().destroy();
		CHMApp.state = null;
		CHMApp.loadState();
		assertEquals("/topic1.html", CHMApp.getRecentFile().page);
		assertEquals(120, CHMApp.getRecentFile().scrollY);
		assertEquals(150, CHMApp.getRecentFile().zoom);
		CHMReaderActivity reader = Robolectric.buildActivity(CHMReaderActivity.class).setup().get();
		// Row 0 of Recent is the book that was just closed; opening it must land on topic1, not
		// the home page.
		shadowOf((android.widget.ListView) reader.findViewById(ViewIds.ListViewRecent)).performItemClick(0);
		viewer = Robolectric.buildActivity(CHMViewerActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
		assertEquals(PREFIX + SAMPLE + "::/topic1.html", loaded(viewer));
	}

	@Test
	public void missingAndBrokenFilesGiveTheirToastsAndLeaveTheHistory() throws Exception {
		File broken = temp.newFile("broken.chm");
		// Has the CHM signature and nothing else, so opening it fails with the invalid-file toast.
		Files.write(broken.toPath(), "ITSF but not a book".getBytes());
		assertNull(open(broken.getPath()));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not a valid chm file"));
		assertNull(open(temp.getRoot() + "/gone.chm"));
		assertEquals(RuntimeEnvironment.getApplication().getString(ChmResourceIds.StringIds.fileNoLongExists),
				ShadowToast.getTextOfLatestToast());
		// Neither failed open adds a recent entry.
		assertNull(CHMApp.getRecentFile());
	}

	@Test
	public void plainPagesOpenAsThemselves() throws Exception {
		// Files that are not archives are served whole under the prefix plus their own path, and
		// no archive loader stays set.
		for (String name : new String[] { "page.htm", "notes.txt" }) {
			File file = temp.newFile(name);
			Files.write(file.toPath(), ("text of " + name).getBytes());
			CHMViewerActivity viewer = open(file.getPath()).get();
			assertEquals(PREFIX + file.getPath(), loaded(viewer));
			assertEquals("text of " + name, new String(served(loaded(viewer))));
			assertNull(CHMApp.fileLoader);
		}
	}

	@Test
	public void aPdfInTheBookGoesToAPdfViewer() throws Exception {
		CHMViewerActivity viewer = open(SAMPLE).get();
		// A PDF in the book is handed to an outside viewer when the page finishes, as a file with
		// the same bytes. The recorded page stays index.html.
		String url = follow(viewer, PREFIX + SAMPLE + "::/doc.pdf");
		client(viewer).onPageFinished(webView(viewer), url);
		Intent pdf = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		assertArrayEquals(source("/doc.pdf"), Files.readAllBytes(new File(pdf.getData().getPath()).toPath()));
		assertEquals("/index.html", CHMApp.getRecentFile().page);
	}

	@Test
	public void backAndForwardReachTheWebView() {
		CHMViewerActivity viewer = open(SAMPLE).get();
		// Back and forward need history entries to act on; the zoom items are selected as well,
		// but only the back and forward counts are checked.
		shadowOf(webView(viewer)).pushEntryToHistory(PREFIX + SAMPLE + "::/index.html");
		shadowOf(webView(viewer)).pushEntryToHistory(PREFIX + SAMPLE + "::/topic1.html");
		Menu menu = menu(viewer);
		viewer.onMenuItemSelected(0, menu.findItem(ViewIds.itemBack));
		viewer.onMenuItemSelected(0, menu.findItem(ViewIds.itemForward));
		viewer.onMenuItemSelected(0, menu.findItem(ViewIds.itemZoomIn));
		viewer.onMenuItemSelected(0, menu.findItem(ViewIds.itemZoomOut));
		assertEquals(1, shadowOf(webView(viewer)).getGoBackInvocations());
		assertEquals(1, shadowOf(webView(viewer)).getGoForwardInvocations());
	}

	@Test
	public void readingSettingsReachTheWebViewAndWindow() {
		// Set before opening, so the viewer applies them while it starts.
		CHMPrefs.getPrefs().edit().putBoolean("useDesktopView", true).putBoolean("keepScreenOn", true)
				.putBoolean("hideZoomButton", true).putString("characterEncoding", "GBK")
				.putString("lowLightMode", "invertColor").putBoolean("disableJavascript", true).commit();
		CHMViewerActivity viewer = open(SAMPLE).get();
		MyWebView web = webView(viewer);
		assertTrue(web.getSettings().getUseWideViewPort());
		assertFalse(web.getSettings().getDisplayZoomControls());
		assertEquals("GBK", web.getSettings().getDefaultTextEncodingName());
		assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		String url = follow(viewer, PREFIX + SAMPLE + "::/topic1.html");
		assertFalse(web.getSettings().getJavaScriptEnabled());
		client(viewer).onPageFinished(web, url);
		// After a page finishes, the viewer loads a URL carrying the low-light style, here
		// invert(100%) for invertColor.
		assertTrue(loaded(viewer).contains("invert(100%)"));
		// Commits made while the viewer is open take effect on its WebView and window without
		// reopening.
		CHMPrefs.getPrefs().edit().putBoolean("useDesktopView", false).putBoolean("useFixedTableLayout", true)
				.putBoolean("keepScreenOn", false).putBoolean("fullScreen", true).commit();
		assertFalse(web.getSettings().getUseWideViewPort());
		assertEquals(0, viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertTrue((web.getSystemUiVisibility() & android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
		client(viewer).onPageFinished(web, url);
		assertTrue(loaded(viewer).contains("table-layout: fixed"));
	}

	@Test
	public void contentsListEveryTopicAndOpenAtTheCurrentPage() throws Exception {
		CHMViewerActivity viewer = open(SAMPLE).get();
		follow(viewer, PREFIX + SAMPLE + "::/topic1.html");
		viewer.onMenuItemSelected(0, menu(viewer).findItem(ViewIds.itemContent));
		// Contents is a page generated inside the book, and its fragment names the current page's
		// entry: topic1 is entry 2, hence #2.
		assertEquals(PREFIX + SAMPLE + "::/hhc_index.html#2", loaded(viewer));
		String page = new String(served(loaded(viewer)), "UTF-8");
		assertTrue(page.startsWith("<html>"));
		// Entries are numbered in document order, nested lists follow the topic tree, and an entry
		// without a link, like Chapter, gets a name but no href.
		assertTrue(page, page.contains("<ul>\n<li><a name=\"1\" href=\"index.html\">Home</a>\n<ul>\n"
				+ "<li><a name=\"2\" href=\"topic1.html\">First Topic</a>\n<li><a name=\"3\">Chapter</a>\n<ul>\n"
				+ "<li><a name=\"4\" href=\"sub/topic2.html\">Second Topic</a>\n</ul>\n</ul>\n"
				+ "<li><a name=\"5\" href=\"big.html\">Big Page</a>\n</ul>\n"));
		// Relative hrefs in the generated page resolve against it to real book pages.
		assertArrayEquals(source("/sub/topic2.html"), served(new UriChain("sub/topic2.html", CHMApp.state.currentUrl).toString()));
	}

	@Test
	public void pagesTurnInTheOrderOfTheContents() throws Exception {
		// Turns on the volume-key and tap page turning used below.
		CHMPrefs.getPrefs().edit().putBoolean("volumeButtonsToTurnPages", true).putBoolean("clickToTurnPages", true).commit();
		CHMViewerActivity viewer = open(SAMPLE).get();
		Menu menu = menu(viewer);
		assertTrue(menu.findItem(ViewIds.itemNext).isVisible());
		viewer.onMenuItemSelected(0, menu.findItem(ViewIds.itemNext));
		// Next loads the following topic in contents order; follow lets the client settle the URL
		// before it is compared.
		assertEquals(PREFIX + SAMPLE + "::/topic1.html", follow(viewer, loaded(viewer)));
		MyWebView web = webView(viewer);
		web.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(PREFIX + SAMPLE + "::/sub/topic2.html", follow(viewer, loaded(viewer)));
		web.layout(0, 0, 480, 800);
		// A tap at y=790 on an 800-pixel-high view, near its bottom edge, turns to the next page.
		web.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 790, 0));
		assertEquals(PREFIX + SAMPLE + "::/big.html", follow(viewer, loaded(viewer)));
		// big.html is the last topic, so moving to the next one reports false.
		assertFalse(viewer.navigateTo(CHMViewerActivity.NavigationTarget.next));
		viewer.onMenuItemSelected(0, menu.findItem(ViewIds.itemPrevious));
		assertEquals(PREFIX + SAMPLE + "::/sub/topic2.html", follow(viewer, loaded(viewer)));
		viewer.onMenuItemSelected(0, menu.findItem(ViewIds.itemHome));
		assertEquals(PREFIX + SAMPLE + "::/index.html", loaded(viewer));
	}

	@Test
	public void aBookWithoutContentsHidesContentAndNext() {
		// plain.chm opens at start.htm; with no contents, Content and Next are hidden while Home
		// stays visible.
		CHMViewerActivity viewer = open(PLAIN).get();
		assertEquals(PREFIX + PLAIN + "::/start.htm", loaded(viewer));
		Menu menu = menu(viewer);
		assertFalse(menu.findItem(ViewIds.itemContent).isVisible());
		assertFalse(menu.findItem(ViewIds.itemNext).isVisible());
		assertTrue(menu.findItem(ViewIds.itemHome).isVisible());
	}

	@Test
	public void contentsAreReadBackFromTheirSavedFilesAndClearedWithTheHistory() throws Exception {
		CHMViewerActivity viewer = open(SAMPLE).get();
		viewer.onMenuItemSelected(0, menu(viewer).findItem(ViewIds.itemContent));
		File index = new File(CHMApp.storageRoot + "/cache" + SAMPLE + "/hhc_index.html.idx");
		// Replaces the saved index with one tab-separated line and drops the cache, so reopening
		// the archive must take its topic title from this file.
		Files.write(index.toPath(), "1\tindex.html\tSaved Home\n".getBytes());
		CHMContentProvider.archiveCache.clear();
		assertEquals("Saved Home", CHMContentProvider.openArchive(SAMPLE).cache.findTopic("/index.html"));
		CHMReaderActivity reader = Robolectric.buildActivity(CHMReaderActivity.class).setup().get();
		Menu menu = new PopupMenu(reader, null).getMenu();
		reader.onCreateOptionsMenu(menu);
		// Clearing history in the reader also deletes the saved contents files.
		reader.onMenuItemSelected(0, menu.findItem(ViewIds.itemClearHistory));
		assertFalse(index.exists());
	}
}
