package com.zaldelin.chmreaderlib;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.dordetix.core.ChmFile;
import com.lib.json.mapper.JsonMapper;
import com.util.IoUtils;
import com.zaldelin.chmreaderlib.CHMReaderState.FileState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The application: holds the reader's state, saved as JSON under storageRoot, and the archive
 * that the viewer shows.
 */
public class CHMApp extends Application {
	public static CHMApp instance;
	public static CHMReaderState state;
	public static String storageRoot;
	public static ChmFile fileLoader;
	public static CHMContentProvider contentProvider;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		storageRoot = new File(getFilesDir(), "chmreader").getAbsolutePath();
		loadState();
	}

	public static String getExternalRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	private static File stateFile() {
		return new File(storageRoot, "state.json");
	}

	/**
	 * Reads the saved state, or starts a new one at the external root. The state stays null only
	 * when storageRoot can't be made.
	 */
	public static void loadState() {
		state = null;
		File root = new File(storageRoot);
		if (!root.isDirectory() && !root.mkdirs()) {
			Log.e("CHMApp", "storage not available: " + storageRoot);
			return;
		}
		try {
			if (stateFile().exists()) {
				state = JsonMapper.INSTANCE.fromJson(IoUtils.readFile(stateFile()), CHMReaderState.class);
			}
		} catch (Exception e) {
			Log.e("CHMApp", "loadState", e);
		}
		if (state == null) {
			state = new CHMReaderState(getExternalRoot());
		}
	}

	public static void saveState() {
		try {
			new File(storageRoot).mkdirs();
			Writer writer = new OutputStreamWriter(new FileOutputStream(stateFile()), "UTF-8");
			JsonMapper.INSTANCE.writeTo(writer, state);
			writer.close();
		} catch (IOException e) {
			Log.e("CHMApp", "saveState", e);
		}
	}

	public static FileState getRecentFile() {
		return state.getRecentFile();
	}
}
