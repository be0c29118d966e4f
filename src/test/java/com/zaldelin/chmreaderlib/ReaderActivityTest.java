/*
 * Drives the file browser activity under Robolectric against a temporary folder of books. It
 * checks the Browse list's order, sizes, dates and icons, how preferences re-filter it, taps into
 * folders and onto a broken link, and the Recent tab with its reopening. It also covers saving and
 * loading the shared state, the JSON mapper, the options menu and the preferences screen. Before
 * each test, makeFolder writes the fixture files and points the shared CHMApp.state.currentPath at
 * them, so any activity launched afterwards lists that folder. The rows helper turns a list into
 * comparable strings, and the Start runner reuses it to print the same rows.
 */
package com.zaldelin.chmreaderlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lib.json.mapper.JsonMapper;
import com.lib.json.mapper.SerializationConfig;
import com.zaldelin.chmreaderlib.CHMPrefs.PrefKey;
import com.zaldelin.chmreaderlib.ChmResourceIds.ViewIds;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * The Browse and Recent tabs, the reader's menu and the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
	/**
	 * Gives each test a fresh folder that JUnit deletes afterwards, so files written in one test
	 * never show up in another.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The books folder inside temp, set anew by makeFolder before each test.
	 */
	File dir;

	@Before
	public void makeFolder() throws Exception {
		// Two folders and four files with distinct byte sizes (5, 1, 3 and 0), so ordering by name
		// and by size can be told apart; the dot-file is what the showHiddenFile preference
		// toggles.
		dir = temp.newFolder("books");
		new File(dir, "beta").mkdir();
		new File(dir, "Alpha").mkdir();
		write(new File(dir, "b.chm"), "12345");
		write(new File(dir, "a.txt"), "1");
		write(new File(dir, "c.dat"), "123");
		write(new File(dir, ".hidden"), "");
		// This has to be set before launch: the activity built afterwards lists and titles this
		// folder, as browseListsParentThenFoldersThenFilesWithTheirIcons asserts.
		CHMApp.state.currentPath = dir.getPath();
	}

	/**
	 * Uses the platform default charset; all fixture text is ASCII, so its length in characters
	 * equals the file size in bytes.
	 */
	static void write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	/**
	 * setup runs create, start and resume, so both lists are built before a test looks at them.
	 */
	static ActivityController<CHMReaderActivity> launch() {
		return Robolectric.buildActivity(CHMReaderActivity.class).setup();
	}

	/** Each row of a list as "name|size|date|icon". */
	static List<String> rows(ListView list) {
		// Robolectric does not lay out a ListView's children by itself; populateItems makes
		// getChildCount and getChildAt reflect the adapter.
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder row = new StringBuilder();
			for (int id : new int[] { ViewIds.TextFileName, ViewIds.TextFileSize, ViewIds.TextFileDate }) {
				TextView text = list.getChildAt(i).findViewById(id);
				// A missing view or empty text yields an empty field, so a folder row reads
				// 'Alpha|||folder'.
				row.append(text == null ? "" : text.getText()).append('|');
			}
			ImageView icon = list.getChildAt(i).findViewById(ViewIds.ImageFileIcon);
			// The shadow bitmap's description names the drawable it was loaded from. Keeping what
			// follows the last slash gives the icon name, such as 'file_txt'. With no slash,
			// lastIndexOf returns -1 and the whole description is kept.
			String description = shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getDescription();
			rows.add(row + description.substring(description.lastIndexOf('/') + 1));
		}
		return rows;
	}

	static ListView list(CHMReaderActivity activity, int id) {
		return activity.findViewById(id);
	}

	@Test
	public void browseListsParentThenFoldersThenFilesWithTheirIcons() {
		CHMReaderActivity activity = launch().get();
		List<String> rows = rows(list(activity, ViewIds.ListViewFile));
		// Formatted as MM/dd/yyyy in the default time zone; a.txt's date is used for every file
		// row.
		String date = new java.text.SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date(new File(dir, "a.txt").lastModified()));
		// Expected order: the parent entry, then Alpha and beta, then the files. Sizes carry a B
		// suffix, so the 5-byte b.chm shows as '5B'.
		assertEquals("..|||upper", rows.get(0));
		assertEquals("Alpha|||folder", rows.get(1));
		assertEquals("beta|||folder", rows.get(2));
		assertEquals("a.txt|1B|" + date + "|file_txt", rows.get(3));
		assertEquals("b.chm|5B|" + date + "|chm", rows.get(4));
		assertEquals("c.dat|3B|" + date + "|file", rows.get(5));
		// Six rows, because .hidden is not listed while showHiddenFile is off.
		assertEquals(6, rows.size());
		assertEquals(dir.getPath(), activity.getTitle().toString());
	}

	@Test
	public void preferencesFilterAndSortTheListAtOnce() {
		CHMReaderActivity activity = launch().get();
		ListView list = list(activity, ViewIds.ListViewFile);
		// No relaunch between edits, so the list must update as each commit lands. .hidden is the
		// first file row (index 3), ahead of a.txt.
		CHMPrefs.getPrefs().edit().putBoolean("showHiddenFile", true).commit();
		assertTrue(rows(list).get(3).startsWith(".hidden|"));
		// Supported-only drops c.dat and .hidden is hidden again, leaving the parent, two folders,
		// a.txt and b.chm: five rows.
		CHMPrefs.getPrefs().edit().putBoolean("showSupportedFileOnly", true).putBoolean("showHiddenFile", false).commit();
		assertEquals(5, rows(list).size());
		// Sorting by size keeps files after folders, smallest first: a.txt at 1B, then b.chm at
		// 5B.
		CHMPrefs.getPrefs().edit().putString("sortBy", "fileSize").commit();
		List<String> rows = rows(list);
		assertTrue(rows.get(3).startsWith("a.txt|") && rows.get(4).startsWith("b.chm|"));
	}

	@Test
	public void tapsMoveIntoFoldersAndUpAndRefuseUnreadableEntries() throws Exception {
		// A symbolic link whose target does not exist gives an entry that is listed but cannot be
		// opened.
		Files.createSymbolicLink(new File(dir, "gone").toPath(), new File(dir, "missing").toPath());
		CHMReaderActivity activity = launch().get();
		ListView list = list(activity, ViewIds.ListViewFile);
		// Populates the children first, so the item clicks below have rows to act on.
		rows(list);
		// Row 1 is Alpha, right after '..' at row 0.
		shadowOf(list).performItemClick(1);
		assertEquals(new File(dir, "Alpha").getPath(), CHMApp.state.currentPath);
		assertEquals("..|||upper", rows(list).get(0));
		// Inside Alpha, row 0 is '..', which leads back up to the books folder.
		shadowOf(list).performItemClick(0);
		assertEquals(dir.getPath(), CHMApp.state.currentPath);
		List<String> rows = rows(list);
		int gone = 0;
		while (!rows.get(gone).startsWith("gone|")) gone++;
		shadowOf(list).performItemClick(gone);
		// The tap is refused with a permission toast, and the current path stays where it was.
		assertEquals(activity.getString(ChmResourceIds.StringIds.permissionDenied), ShadowToast.getTextOfLatestToast());
		assertEquals(dir.getPath(), CHMApp.state.currentPath);
	}

	@Test
	public void noParentEntryAtTheRoot() {
		// '/' has no parent, so the first row must be something other than '..'.
		CHMApp.state.currentPath = "/";
		assertFalse(rows(list(launch().get(), ViewIds.ListViewFile)).get(0).startsWith("..|"));
	}

	@Test
	public void openedFilesAreListedInRecentNewestFirstAndReopen() throws Exception {
		// d.htm sorts after a.txt, b.chm and c.dat, which puts it at row 6.
		write(new File(dir, "d.htm"), "<p>d</p>");
		ActivityController<CHMReaderActivity> controller = launch();
		CHMReaderActivity activity = controller.get();
		ListView list = list(activity, ViewIds.ListViewFile);
		rows(list);
		// Row 3 is a.txt; opening it starts the viewer.
		shadowOf(list).performItemClick(3);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(CHMViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// Pauses and resumes the reader as happens when the viewer closes, so its lists refresh.
		controller.pause().resume();
		shadowOf(list).performItemClick(6);
		shadowOf(activity).getNextStartedActivity();
		// getRecentFile returns the newest entry, d.htm here; its page must survive the reopen
		// below.
		CHMApp.getRecentFile().page = "saved";
		controller.pause().resume();
		// Once files have been opened, the reader is expected to come back on the Recent tab.
		assertEquals("tabRecent", activity.getTabHost().getCurrentTabTag());
		ListView recent = list(activity, ViewIds.ListViewRecent);
		List<String> rows = rows(recent);
		// Recent rows show full paths, newest first, with empty size and date fields.
		assertEquals(new File(dir, "d.htm").getPath() + "|||file_html", rows.get(0));
		assertEquals(new File(dir, "a.txt").getPath() + "|||file_txt", rows.get(1));
		// Reopening from Recent starts the viewer and keeps the saved page instead of resetting
		// it.
		shadowOf(recent).performItemClick(0);
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("saved", CHMApp.getRecentFile().page);
		// Tapping a recent entry whose file is gone shows a toast, starts nothing and drops the
		// entry, leaving one row.
		new File(dir, "a.txt").delete();
		shadowOf(recent).performItemClick(1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(ChmResourceIds.StringIds.fileNoLongExists), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(recent).size());
	}

	@Test
	public void stateSurvivesARestart() throws Exception {
		// The name holds spaces and quotes, so the saved form has to escape them and restore them
		// intact.
		CHMReaderState.FileState file = new CHMReaderState.FileState("/books/a \"b\".chm", "/x/y.html");
		file.zoom = 150;
		file.scrollY = 40;
		CHMApp.state.updateRecentFile(file);
		CHMApp.saveState();
		// Nulling the state makes loadState read back what saveState wrote, rather than reuse the
		// object in memory.
		CHMApp.state = null;
		CHMApp.loadState();
		assertEquals(dir.getPath(), CHMApp.state.currentPath);
		assertEquals("/books/a \"b\".chm", CHMApp.getRecentFile().fileName);
		assertEquals("/x/y.html", CHMApp.getRecentFile().page);
		assertEquals(150, CHMApp.getRecentFile().zoom);
		assertEquals(40, CHMApp.getRecentFile().scrollY);
	}

	/** Fields of the kinds the JSON mapper reads beside the state's. */
	public static class Kinds {
		public Set<String> names;
		public Queue<String> queue;
		public short small;
		public Object any;
	}

	@Test
	public void jsonSkipsTheTypeEntryAndReadsSetsQueuesShortsAndPlainNumbers() throws Exception {
		// With writeClassName set, the output carries a type entry; reading it into CHMReaderState
		// must skip that entry and still fill currentPath.
		SerializationConfig typed = new SerializationConfig();
		typed.writeClassName = true;
		StringWriter json = new StringWriter();
		JsonMapper.INSTANCE.writeTo(json, CHMApp.state, typed);
		assertEquals(dir.getPath(), JsonMapper.INSTANCE.fromJson(json.toString(), CHMReaderState.class).currentPath);
		// The duplicate "a" collapses to one element in the Set, and the Queue keeps "q" at its
		// head. 7 fits the short. The 2 read into Object must equal the boxed Integer 2 for the
		// final assertion to pass.
		Kinds kinds = JsonMapper.INSTANCE.fromJson("{\"names\":[\"a\",\"a\"],\"queue\":[\"q\"],\"small\":7,\"any\":2}", Kinds.class);
		assertEquals(1, kinds.names.size());
		assertEquals("q", kinds.queue.peek());
		assertEquals(7, kinds.small);
		assertEquals(2, kinds.any);
	}

	@Test
	public void menuExitsClearsHistoryAndOpensPreferences() throws Exception {
		// Seeds one recent entry and one cache key, so clearing history has something to remove
		// from both.
		CHMApp.state.updateRecentFile(new CHMReaderState.FileState(new File(dir, "a.txt").getPath(), ""));
		CHMContentProvider.archiveCache.put("x", null);
		CHMReaderActivity activity = launch().get();
		// A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill, without needing an
		// action bar.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onMenuItemSelected(0, menu.findItem(ViewIds.itemPreference));
		assertEquals(CHMPrefs.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onMenuItemSelected(0, menu.findItem(ViewIds.itemClearHistory));
		// Clearing history empties the Recent list, the archive cache and the saved state; a fresh
		// loadState finds no recent file.
		assertEquals(0, list(activity, ViewIds.ListViewRecent).getCount());
		assertTrue(CHMContentProvider.archiveCache.isEmpty());
		CHMApp.loadState();
		assertNull(CHMApp.getRecentFile());
		activity.onMenuItemSelected(0, menu.findItem(ViewIds.itemExit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void everyPreferenceKeyIsShownStoredAndActedOn() {
		// Every PrefKey must have a matching preference on the screen; the key name serves as the
		// failure message.
		PreferenceActivity prefs = Robolectric.buildActivity(CHMPrefs.class).setup().get();
		for (PrefKey key : PrefKey.values()) {
			assertNotNull(key.name(), prefs.findPreference(key.name()));
		}
		// Defaults before any edit: sort by name, low-light off and UTF-8.
		assertEquals(CHMPrefs.SortOrder.fileName, CHMPrefs.getSortBy());
		assertEquals(CHMPrefs.ColorMode.disabled, CHMPrefs.getLowLightMode());
		assertEquals("UTF-8", CHMPrefs.getCharacterEncoding());
		CHMReaderActivity activity = launch().get();
		// The orientation must reach the already running activity on commit; the other two values
		// are read back through CHMPrefs.
		CHMPrefs.getPrefs().edit().putString("orientation", "landscape").putBoolean("fullScreen", true)
				.putString("lowLightMode", "yellow").commit();
		assertEquals(CHMPrefs.Orientation.landscape.orientationValue, activity.getRequestedOrientation());
		assertTrue(CHMPrefs.isFullScreen());
		assertEquals(CHMPrefs.ColorMode.yellow, CHMPrefs.getLowLightMode());
	}
}
