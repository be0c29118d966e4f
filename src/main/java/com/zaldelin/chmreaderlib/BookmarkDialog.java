/*
 * Shows and edits the bookmarks of the most recently opened file. reloadBookmarks loads the
 * BookmarkFile for the recent file's name and copies its list into the adapter. Adding a bookmark
 * (by button or enter key) or deleting one (by the row's button) changes bookmarkFile.bookmarks,
 * and saveBookmarks then writes the file and reloads it. Tapping a row opens that bookmark in the
 * viewer and closes the dialog.
 */
package com.zaldelin.chmreaderlib;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordetix.ChmException;
import com.dordetix.core.ChmFile;
import com.zaldelin.chmreaderlib.BookmarkManager.Bookmark;
import com.zaldelin.chmreaderlib.BookmarkManager.BookmarkFile;

import java.io.IOException;

public class BookmarkDialog extends Dialog {

	TextView bookmarkNameInput;
	ListView bookmarkList;
	BindingListAdapter<Bookmark> adapter;
	BookmarkFile bookmarkFile;
	BookmarkManager bookmarkManager = BookmarkManager.INSTANCE;
	CHMViewerActivity viewer;
	/**
	 * One listener serves every row; it finds which bookmark to drop from the tag that bindView
	 * sets on each delete button.
	 */
	DeleteBookmarkListener deleteListener = new DeleteBookmarkListener();

	/**
	 * Null until the first show.
	 */
	ChmFile loadedFile;


	public BookmarkDialog(CHMViewerActivity viewer) {
		super(viewer);
		setTitle(getContext().getString(R.string.bookmark));

		this.viewer = viewer;
		
		adapter = new BindingListAdapter<BookmarkManager.Bookmark>(viewer, R.layout.bookmark_item,
				new BindingListAdapter.ViewBinder<BookmarkManager.Bookmark>() {

					public void bindView(Bookmark bookmark, View view) {
						TextView textBookmarkName = (TextView) view.findViewById(R.id.textBookmarkName);
						TextView textPagePosition = (TextView) view.findViewById(R.id.textPagePosition);
						textBookmarkName.setText(bookmark.name);
						// The position is stored in thousandths of the page (see addBookmark), so
						// integer division by 10 gives a whole percent; 457 shows as 45%.
						textPagePosition.setText(bookmark.page + ", " + bookmark.position / 10 + "%");
						Button buttonDelete = (Button) view.findViewById(R.id.buttonDelete);
						buttonDelete.setTag(bookmark);
						buttonDelete.setOnClickListener(deleteListener);
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bookmark_dialog);

		bookmarkNameInput = (TextView) findViewById(R.id.textBookmarkName);

		bookmarkList = (ListView) findViewById(R.id.listBookmarks);
		bookmarkList.setAdapter(adapter);
		bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The row position indexes bookmarkFile.bookmarks directly, which matches the
					// adapter because every change is followed by a reload that copies this list
					// into it.
					viewer.openBookmark(bookmarkFile.filePath, bookmarkFile.bookmarks.get(position));
					dismiss();
				} catch (Exception e) {
					// Any failure while opening is rethrown unchecked as ChmException and is not
					// shown in a toast.
					throw new ChmException(e);
				}
			}

		});

		// onCreate runs inside the first super.show(), so this is the first load; show does not
		// reload that time because loadedFile is still null.
		reloadBookmarks();

		Button buttonAddBookmark = (Button) findViewById(R.id.buttonAddBookmark);
		buttonAddBookmark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addBookmark(v);
			}
		});

		bookmarkNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the key-down of an enter press (IME_NULL) adds a bookmark, so one press
				// adds one bookmark; other actions return false and keep their default handling.
				if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
					addBookmark(v);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void show() {
		super.show();
		// Compares by identity. The list is cleared and reloaded with the recent file's bookmarks
		// when another file was loaded since the last show. The first show only records the file.
		if(loadedFile != null && loadedFile != CHMApp.fileLoader) {
			adapter.clear();
			reloadBookmarks();
		}
		loadedFile = CHMApp.fileLoader;
	}

	public void reloadBookmarks() {
		try {
			// Only IOException is caught; on failure bookmarkFile keeps its previous value and the
			// adapter is left as it was.
			bookmarkFile = bookmarkManager.loadBookmarks(CHMApp.getRecentFile().fileName);
			adapter.setItems(bookmarkFile.bookmarks);
		} catch (IOException e) {
			Log.e("BookmarkDialog", "", e);
			Toast.makeText(viewer, "Error add bookmark:" + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	public void saveBookmarks() {
		try {
			bookmarkManager.saveBookmarks(bookmarkFile);
			// The reload after a successful save refreshes the adapter; if the save fails, the
			// in-memory list keeps the change but the adapter is not refreshed.
			reloadBookmarks();
		} catch (IOException e) {
			Log.e("BookmarkDialog", "", e);
			Toast.makeText(viewer, "Error save bookmark:" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public void addBookmark(View view) {
		Bookmark newBookmark = new Bookmark();
		newBookmark.name = bookmarkNameInput.getText().toString();
		newBookmark.page = CHMApp.getRecentFile().page;
		// The scroll fraction is scaled to thousandths and truncated; 0.4575 becomes 457.
		newBookmark.position = (int)(1000.0 * viewer.getScrollFraction());
		// An empty name is stored as is.
		bookmarkFile.bookmarks.add(newBookmark);
		saveBookmarks();
	}

	public class DeleteBookmarkListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Bookmark bookmarkForRemove = (Bookmark) view.getTag();
			// List.remove(Object) drops the first element that equals the tagged bookmark.
			bookmarkFile.bookmarks.remove(bookmarkForRemove);
			saveBookmarks();
		}

	}
}
