/*
 * Exercises the viewer's full-text search dialog on the sample book. Each test opens the book,
 * selects the search menu item and keeps the dialog that appears. The search helper then types
 * words, sets whole-word matching, presses Search and reads the result list and the title.
 * Background tasks run inline and the main looper is idled, so results are in place when search
 * returns. A last test reads values from a packed bit reader directly.
 */
package com.zaldelin.chmreaderlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dordetix.ByteArrayReader;
import com.dordetix.PackedIntReader;
import com.dordetix.SearchResult;
import com.zaldelin.chmreaderlib.ChmResourceIds.ViewIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Full-text search of the sample book from the viewer's search dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	CHMViewerActivity viewer;
	Dialog dialog;

	@Before
	public void openSearch() {
		// Cleared so that each test opens the archive afresh instead of sharing a cached one.
		CHMContentProvider.archiveCache.clear();
		// Runs AsyncTask work on the calling thread, so a search finishes during the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		viewer = ViewerTest.open(ViewerTest.SAMPLE).get();
		viewer.onMenuItemSelected(0, ViewerTest.menu(viewer).findItem(ViewIds.itemSearch));
		dialog = ShadowDialog.getLatestDialog();
	}

	/** Types the words, sets whole word, presses Search; returns "title=url" of each result. */
	List<String> search(String words, boolean wholeWord) {
		((TextView) dialog.findViewById(ViewIds.textSearch)).setText(words);
		((CheckBox) dialog.findViewById(ViewIds.checkBoxWholeWord)).setChecked(wholeWord);
		dialog.findViewById(ViewIds.buttonSearch).performClick();
		// Delivers the callbacks posted to the main thread before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = dialog.findViewById(ViewIds.listSearchResult);
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			SearchResult result = (SearchResult) list.getItemAtPosition(i);
			found.add(result.title + "=" + result.url);
		}
		// Every search also checks that the dialog title reports the count, for example "Search: 0
		// found".
		assertEquals("Search: " + found.size() + " found", shadowOf(dialog).getTitle().toString());
		return found;
	}

	@Test
	public void aWordListsThePagesHoldingItAndATapOpensOne() {
		List<String> found = search("nightingale", true);
		assertEquals(2, found.size());
		assertEquals(true, found.contains("Sample Home=index.html") && found.contains("First Topic=topic1.html"));
		ListView list = dialog.findViewById(ViewIds.listSearchResult);
		// Result order is not asserted, so the row to tap is found by its text.
		shadowOf(list).performItemClick(found.indexOf("First Topic=topic1.html"));
		assertEquals(ViewerTest.PREFIX + ViewerTest.SAMPLE + "::/topic1.html", ViewerTest.loaded(viewer));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void wholeWordPrefixesAndSeveralWords() {
		// Whole-word 'night' finds nothing, while as a prefix it finds three pages. Two words
		// together narrow the result to the page holding both. 'ni' finds nothing even without
		// whole-word matching.
		assertEquals(0, search("night", true).size());
		assertEquals(3, search("night", false).size());
		assertEquals("[First Topic=topic1.html]", search("nightingale lighthouse", true).toString());
		assertEquals("[Big=big.html]", search("willow9", false).toString());
		assertEquals(0, search("nowhere", false).size());
		assertEquals(0, search("ni", false).size());
	}

	@Test
	public void wordsAreReadInTheBooksCodePageAndTurkishCapitalsFound() {
		// The thorn character is found only if the book's words are decoded in its code page.
		assertEquals("[Second Topic=sub/topic2.html]", search("\u00feorn", true).toString());
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertEquals(2, search("NIGHTINGALE", true).size());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void inPageSearchClosesTheDialog() {
		((CheckBox) dialog.findViewById(ViewIds.checkBoxSearchInPage)).setChecked(true);
		((TextView) dialog.findViewById(ViewIds.textSearch)).setText("sings");
		dialog.findViewById(ViewIds.buttonSearch).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noBookOpenMeansNoSearch() throws Exception {
		// With no loaded book, the search yields nothing and the title still reads "Search: 0
		// found".
		CHMApp.fileLoader = null;
		assertEquals(0, search("nightingale", true).size());
	}

	@Test
	public void scaleAndRootNumbersAreDecoded() {
		// Identical calls return different values, so the reader keeps one bit position that
		// advances across reads and that alignByte moves.
		PackedIntReader reader = new PackedIntReader(new ByteArrayReader(new byte[] { 0x13, (byte) 0x88, (byte) 0xb0 }));
		assertEquals(0, reader.read(2, 2));
		assertEquals(5, reader.read(2, 2));
		assertEquals(9, reader.read(2, 2));
		reader.alignByte();
		assertEquals(7, reader.read(2, 2));
	}
}
