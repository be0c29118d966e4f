/*
 * Drives the viewer's bookmark dialog through Robolectric. It adds bookmarks by button and by the
 * Enter key, then lists, deletes and opens them, and checks that each book shows only its own. A
 * second test saves a bookmark file and reads it back through BookmarkManager.
 */
package com.zaldelin.chmreaderlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldelin.chmreaderlib.BookmarkManager.Bookmark;
import com.zaldelin.chmreaderlib.BookmarkManager.BookmarkFile;
import com.zaldelin.chmreaderlib.ChmResourceIds.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarks added, listed, opened and deleted from the viewer's dialog, kept per book.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	static Dialog openDialog(CHMViewerActivity viewer) {
		// The dialog opened by the bookmark menu item is fetched as the latest dialog Robolectric
		// recorded.
		viewer.onMenuItemSelected(0, ViewerTest.menu(viewer).findItem(ViewIds.itemBookmark));
		return ShadowDialog.getLatestDialog();
	}

	static List<String> rows(Dialog dialog) {
		ListView list = dialog.findViewById(ViewIds.listBookmarks);
		// The list's rows are populated first so that their child views can be read.
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(ViewIds.textBookmarkName)).getText() + "|"
					+ ((TextView) list.getChildAt(i).findViewById(ViewIds.textPagePosition)).getText());
		}
		return rows;
	}

	@Test
	public void bookmarksAreAddedOpenedDeletedAndKeptPerBook() {
		CHMContentProvider.archiveCache.clear();
		CHMViewerActivity viewer = ViewerTest.open(ViewerTest.SAMPLE).get();
		ViewerTest.follow(viewer, ViewerTest.PREFIX + ViewerTest.SAMPLE + "::/topic1.html");
		Dialog dialog = openDialog(viewer);
		TextView name = dialog.findViewById(ViewIds.textBookmarkName);
		name.setText("first");
		dialog.findViewById(ViewIds.buttonAddBookmark).performClick();
		name.setText("second");
		// Enter in the name field adds a bookmark just as the button does.
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Both rows point at the page shown, at position 0%.
		assertEquals("[first|/topic1.html, 0%, second|/topic1.html, 0%]", rows(dialog).toString());
		ListView list = dialog.findViewById(ViewIds.listBookmarks);
		list.getChildAt(0).findViewById(ViewIds.buttonDelete).performClick();
		assertEquals("[second|/topic1.html, 0%]", rows(dialog).toString());

		ViewerTest.follow(viewer, ViewerTest.PREFIX + ViewerTest.SAMPLE + "::/index.html");
		// While another page is shown, clicking the remaining row loads its bookmarked page.
		shadowOf(list).performItemClick(0);
		assertEquals(ViewerTest.PREFIX + ViewerTest.SAMPLE + "::/topic1.html", ViewerTest.loaded(viewer));

		// The state is read back from storage before the second book is opened.
		CHMApp.loadState();
		CHMViewerActivity plain = ViewerTest.open(ViewerTest.PLAIN).get();
		Dialog plainDialog = openDialog(plain);
		assertEquals(0, rows(plainDialog).size());
		((TextView) plainDialog.findViewById(ViewIds.textBookmarkName)).setText("plain");
		plainDialog.findViewById(ViewIds.buttonAddBookmark).performClick();
		// the first viewer's dialog, shown again, lists the bookmarks of the file opened since
		assertEquals("[plain|/start.htm, 0%]", rows(openDialog(viewer)).toString());
		CHMViewerActivity again = ViewerTest.open(ViewerTest.SAMPLE).get();
		// Reopening the sample book lists only its own remaining bookmark, read from its file.
		assertEquals("[second|/topic1.html, 0%]", rows(openDialog(again)).toString());
	}

	@Test
	public void bookmarksRoundTripThroughTheirFile() throws Exception {
		BookmarkFile file = BookmarkManager.INSTANCE.loadBookmarks("/books/a.chm");
		// A book with no saved file gives an empty list.
		assertEquals(0, file.bookmarks.size());
		Bookmark bookmark = new Bookmark();
		// A non-ASCII letter and quotes check that JSON escaping and the UTF-8 file encoding
		// survive the round trip.
		bookmark.name = "caf\u00e9 \"quoted\"";
		bookmark.page = "/sub/p.html";
		// Position is in thousandths of the page height, so 457 means 45.7%.
		bookmark.position = 457;
		file.bookmarks.add(bookmark);
		BookmarkManager.INSTANCE.saveBookmarks(file);
		BookmarkFile read = BookmarkManager.INSTANCE.loadBookmarks("/books/a.chm");
		// Once the file exists, the path comes back from the stored JSON, not from the argument.
		assertEquals("/books/a.chm", read.filePath);
		assertEquals(bookmark.name, read.bookmarks.get(0).name);
		assertEquals("/sub/p.html", read.bookmarks.get(0).page);
		assertEquals(457, read.bookmarks.get(0).position);
	}
}
