/*
 * A two-tab file chooser for the reader: the Browse tab lists the directory held in the shared
 * CHMApp.state, and the Recent tab lists state.recentFiles. onCreate decodes the shared icons
 * once, builds both tabs, fills the browse list, loads the index template into IndexTemplate.text,
 * and opens any file passed in a file: intent. openFile checks the file, opens CHM archives
 * through CHMContentProvider, updates and saves the recent list, then starts the viewer activity.
 * Preference changes re-apply orientation or rebuild the browse list. onCreate and onResume stop
 * early when CHMApp.state is null.
 */
package com.zaldelin.chmreaderlib;

import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dordetix.ChmException;
import com.dordetix.ChmUtil;
import com.dordetix.lib.IndexTemplate;
import com.dordetix.lib.LogHolder;
import com.util.IoUtils;
import com.zaldelin.chmpath.FileTypes;
import com.zaldelin.chmpath.FileTypes.FileType;
import com.zaldelin.chmreaderlib.BindingListAdapter.ViewBinder;
import com.zaldelin.chmreaderlib.CHMPrefs.PrefKey;
import com.zaldelin.chmreaderlib.CHMReaderState.FileState;
import com.zaldelin.chmreaderlib.ChmResourceIds.DrawableIds;
import com.zaldelin.chmreaderlib.ChmResourceIds.LayoutIds;
import com.zaldelin.chmreaderlib.ChmResourceIds.MenuIds;
import com.zaldelin.chmreaderlib.ChmResourceIds.RawIds;
import com.zaldelin.chmreaderlib.ChmResourceIds.StringIds;
import com.zaldelin.chmreaderlib.ChmResourceIds.ViewIds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CHMReaderActivity extends TabActivity implements OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// activeInstance is set before the null-state check, so it refers to this activity even
		// when the rest of setup is skipped.
		activeInstance = this;
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.main1);
		// With no state, only the layout is shown: no preference listener, tabs, list or intent
		// handling are set up.
		if (CHMApp.state == null) {
			return;
		}
		LogHolder.logger = new TaggedLogger();

		setRequestedOrientation(CHMPrefs.getOrientation().orientationValue);
		CHMPrefs.getPrefs().registerOnSharedPreferenceChangeListener(this);

		// The icons are static and decoded only once; chmIcon serves as the marker for all six, so
		// later instances reuse the same bitmaps.
		if (chmIcon == null) {
			chmIcon = BitmapFactory.decodeResource(getResources(), DrawableIds.chm);
			folderIcon = BitmapFactory.decodeResource(getResources(), DrawableIds.folder);
			upperIcon = BitmapFactory.decodeResource(getResources(), DrawableIds.upper);

			fileIcon = BitmapFactory.decodeResource(getResources(), DrawableIds.file);
			htmlFileIcon = BitmapFactory.decodeResource(getResources(), DrawableIds.file_html);
			txtFileIcon = BitmapFactory.decodeResource(getResources(), DrawableIds.file_txt);
		}

		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab

		spec = tabHost.newTabSpec("tabBrowse");
		spec.setIndicator(getString(StringIds.browse), res.getDrawable(DrawableIds.browse))
				.setContent(ViewIds.ListViewFile);
		tabHost.addTab(spec);

		// onResume switches tabs by looking up the tag "tabRecent".
		spec = tabHost.newTabSpec("tabRecent");
		spec.setIndicator(getString(StringIds.recent), res.getDrawable(DrawableIds.recent))
				.setContent(ViewIds.ListViewRecent);
		tabHost.addTab(spec);

		refreshFileList();
		try {
			// The template is loaded before the intent's file is opened; an IOException is wrapped
			// in the unchecked ChmException and ends onCreate.
			IndexTemplate.text = readIndexTemplate();
		} catch (IOException e) {
			throw new ChmException(e);
		}
		String filePath = getFileFromIntent();
		if (filePath != null) {
			openFile(filePath);
		}

	}

	private String getFileFromIntent() {
		Intent intent = getIntent();
		String result = null;
		Uri uri = intent.getData();
		Log.i("CHMReader", "getFileFromIntent: action=" + intent.getAction() + ";uri=" + uri);
		// Only file: URIs give a path; any other scheme leaves result null, so nothing is opened.
		if (uri != null && uri.getScheme().equals("file")) {
			result = uri.getPath();
		}
		return result;
	}

	private String readIndexTemplate() throws IOException {
		InputStream inputStream = getResources().openRawResource(RawIds.hhc_index_template);
		try {
			return IoUtils.readAll(new InputStreamReader(inputStream));
		} finally {
			// The raw resource stream is closed even when reading it fails.
			inputStream.close();
		}
	}

	@Override
	protected void onResume() {
		Log.d("CHMReader", "onResume");
		super.onResume();
		if (CHMApp.state == null) {
			return;
		}
		// Every resume rebuilds the Recent adapter from state, and the Recent tab is selected
		// whenever that list is non-empty.
		if (populateRecentFiles()) {
			getTabHost().setCurrentTabByTag("tabRecent");
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.chm_reader_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		if (id == ViewIds.itemExit) {
			finish();
		} else if (id == ViewIds.itemClearHistory) {
			// Clear history renames the storage root to its own path plus the current millisecond
			// time, deletes that renamed tree, then reloads state from the now-missing root,
			// rebuilds the Recent list and empties the archive cache.
			File prevSaveState = new File(CHMApp.storageRoot + System.currentTimeMillis());
			new File(CHMApp.storageRoot).renameTo(prevSaveState);
			ChmUtil.deleteRecursively(prevSaveState);
			CHMApp.loadState();
			populateRecentFiles();
			CHMContentProvider.archiveCache.clear();
		} else if (id == ViewIds.itemPreference) {
			Intent i = new Intent(this, CHMPrefs.class);
			startActivity(i);
		}
		// Every branch, exit included, still passes the item to the superclass.
		return super.onMenuItemSelected(featureId, item);
	}

	private void refreshFileList() {
		File[] files = CHMApp.state.getCurrentPath().listFiles();
		// listFiles returns null when the path is unreadable or is not a directory; the code then
		// falls back to the external root once and, if that also fails, shows a toast and leaves
		// the list unchanged.
		if (files == null) {// permission failure

			CHMApp.state.currentPath = CHMApp.getExternalRoot();
			files = CHMApp.state.getCurrentPath().listFiles();
			if (files == null) {
				Toast.makeText(this, "Permission Denied to access sdcard:" + CHMApp.getExternalRoot(),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		setTitle(CHMApp.state.currentPath);
		final ListView listView = (ListView) findViewById(ViewIds.ListViewFile);
		List<File> dirs = new ArrayList<File>();
		List<File> fs = new ArrayList<File>();

		for (File file : files) {
			// Names starting with a dot are skipped unless hidden files are enabled; this filter
			// applies to directories too.
			if (!CHMPrefs.isShowHiddenFile() && ChmUtil.getFileName(file.getName()).startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				dirs.add(file);
			} else {
				// Directories are always kept; files are filtered by extension only when the
				// supported-files-only preference is set.
				if (!CHMPrefs.isShowSupportedFileOnly()
						|| FileTypes.FileType.fromExtension(file.getName()) != FileTypes.FileType.unknown) {
					fs.add(file);
				}
			}
		}

		CHMPrefs.SortOrder order = CHMPrefs.getSortBy();
		// Directories are always sorted by name, and only files follow the chosen order. The
		// parent entry is inserted after sorting so it stays first, then files are appended after
		// directories: in /sdcard/books with folders b, a and file x.chm, the list becomes
		// [/sdcard, a, b, x.chm]. At the root, getParent is null and no parent row is added.
		Collections.sort(dirs, CHMPrefs.SortOrder.fileName.getComparator());
		Collections.sort(fs, order.getComparator());
		if (CHMApp.state.getCurrentPath().getParent() != null) {
			dirs.add(0, CHMApp.state.getCurrentPath().getParentFile());
		}

		dirs.addAll(fs);

		listView.setAdapter(new BindingListAdapter<File>(this, LayoutIds.file_list_item, dirs,
				new ViewBinder<File>() {

					public void bindView(File data, View view) {
						TextView textFileName = (TextView) view.findViewById(ViewIds.TextFileName);
						TextView textFileSize = (TextView) view.findViewById(ViewIds.TextFileSize);
						TextView textFileDate = (TextView) view.findViewById(ViewIds.TextFileDate);
						ImageView imageFileIcon = (ImageView) view.findViewById(ViewIds.ImageFileIcon);
						textFileName.setText(data.getName());

						// Size and date are cleared first, so only file rows show them.
						textFileSize.setText("");
						textFileDate.setText("");
						if (data.isDirectory()) {
						    // The parent row is recognised by equality with the current path's
						    // parent and is drawn as ".." with the upper icon.
						    if(data.equals(CHMApp.state.getCurrentPath().getParentFile())) {
		                        imageFileIcon.setImageBitmap(upperIcon);
		                        textFileName.setText("..");
                            }else {
                                imageFileIcon.setImageBitmap(folderIcon);
                            }				            
						} else {
							imageFileIcon.setImageBitmap(getIconForFile(data.getName()));
							textFileDate.setText(new SimpleDateFormat("MM/dd/yyyy").format(new Date(data
									.lastModified())));
							textFileSize.setText(ChmUtil.formatSize(data.length()));
						}
						// Unreadable entries are drawn darker; clicking them only shows a toast.
						textFileName.setTextColor(data.canRead() ? Color.LTGRAY : Color.DKGRAY);
					}
				}));
		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = (File) listView.getItemAtPosition(position);
				if (!file.canRead()) {
					Toast.makeText(CHMReaderActivity.this, StringIds.permissionDenied, Toast.LENGTH_SHORT).show();
				} else if (file.isDirectory()) {
					// change directory
					CHMApp.state.currentPath = file.toString();
					refreshFileList();
				} else {
					// Files of unknown type are first offered to other apps; if none can handle
					// the view intent, they fall back to openFile like supported types.
					if (FileTypes.FileType.fromExtension(file.getName()) == FileTypes.FileType.unknown) {
						Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
						try {
							startActivity(openIntent);
						} catch (ActivityNotFoundException e) {
							Log.d("CHMReader", "setOnItemClickListener", e);
							openFile(file.getAbsolutePath());

						}
					} else {
						openFile(file.getAbsolutePath());
					}
				}
			}
		});

	}

	private boolean populateRecentFiles() {
		final ListView listView = (ListView) findViewById(ViewIds.ListViewRecent);

		// The adapter is bound directly to the state's recentFiles list, and the return value
		// tells onResume whether it holds any entries.
		List<FileState> array = CHMApp.state.recentFiles;

		listView.setAdapter(new BindingListAdapter<FileState>(this, LayoutIds.recent_file_list_item,
				array, new ViewBinder<FileState>() {

					public void bindView(FileState data, View view) {
						TextView textFileName = (TextView) view.findViewById(ViewIds.TextFileName);
						textFileName.setText(data.fileName);
						ImageView fileIconImage = (ImageView) view.findViewById(ViewIds.ImageFileIcon);
						fileIconImage.setImageBitmap(getIconForFile(data.fileName));
					}
				}));

		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileState file = (FileState) listView.getItemAtPosition(position);
				// Recent entries store the full path, so openFile receives it directly.
				openFile(file.fileName);
			}
		});
		return array.size() > 0;
	}

	private void openFile(String fileName) {
		boolean saveState = true;
		File file = new File(fileName);
		// A missing file or a directory shows a toast and, through saveState false, is removed
		// from the recent list.
		if (!file.exists() || file.isDirectory()) {
			Toast.makeText(this, StringIds.fileNoLongExists, Toast.LENGTH_LONG).show();
			saveState = false;
		} else if (FileTypes.FileType.fromExtension(fileName) == FileTypes.FileType.chm) {
			try {
				CHMContentProvider.openArchive(fileName);
			} catch (ChmException e) {
			    Log.e("CHMReader", "Invalid CHM file", e);
	            Toast.makeText(this, "Not a valid chm file or format is not supported: " + e.getMessage(), Toast.LENGTH_LONG).show();
			    saveState = false;
			}
		}

		if (!saveState) {
			CHMApp.state.removeFile(fileName);
			CHMApp.saveState();
			populateRecentFiles();
		} else {
			// An existing entry is reused so its stored data is kept; otherwise a new entry with
			// an empty second field is created. Either way it is passed to updateRecentFile and
			// saved before the viewer starts.
			FileState fileState = CHMApp.state.getByName(fileName);
			if (fileState == null) {
				fileState = new FileState(fileName, "");
			}
			CHMApp.state.updateRecentFile(fileState);
			CHMApp.saveState();
			Intent i = new Intent(this, getViewerActivityClass());
			startActivity(i);
		}
	}

	/**
	 * Subclasses can override this to launch a different viewer.
	 */
	protected Class<?> getViewerActivityClass() {
		return CHMViewerActivity.class;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CHMPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
		// State is saved on destroy only when it was loaded.
		if (CHMApp.state != null) {
			CHMApp.saveState();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected Bitmap getIconForFile(String fileName) {
		Bitmap icon;
		FileType tp = FileType.fromExtension(fileName);
		// Icons come from the static bitmaps decoded in onCreate; any type other than chm, html or
		// text gets the generic file icon.
		switch (tp) {
		case chm:
			icon = chmIcon;
			break;
		case html:
			icon = htmlFileIcon;
			break;
		case text:
			icon = txtFileIcon;
			break;
		default:
			icon = fileIcon;
			break;
		}
		return icon;
	}

	public static CHMReaderActivity activeInstance;
	private static Bitmap folderIcon;
	private static Bitmap chmIcon;
	private static Bitmap fileIcon;
	private static Bitmap upperIcon;
	private static Bitmap htmlFileIcon;
	private static Bitmap txtFileIcon;

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// valueOf throws IllegalArgumentException for a key that matches no PrefKey constant name.
		PrefKey prefKey = PrefKey.valueOf(key);
		switch (prefKey) {
		case orientation:
			setRequestedOrientation(CHMPrefs.getOrientation().orientationValue);
			break;
		case showHiddenFile:
		// These three preferences all affect which files are listed or their order, so they
		// rebuild the browse list; other known keys are ignored.
		case sortBy:
		case showSupportedFileOnly:
			refreshFileList();
			break;
		default:;
		}
	}

}
