package com.zaldelin.chmreaderlib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.dordetix.ChmCache;
import com.dordetix.ChmUtil;
import com.dordetix.core.ChmFile;
import com.dralafen.ZipResource;
import com.zaldelin.chmpath.FileTypes.FileType;
import com.zaldelin.chmpath.UriChain;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the pages the viewer shows: content://com.zaldelin.android.chmfile/<file> for a plain
 * file, and .../<archive>::/<path> for an entry of an archive, extracted into the archive's cache
 * folder under CHMApp.storageRoot.
 */
public class CHMContentProvider extends ContentProvider {
	/** Open archives by file path. */
	public static final Map<String, ChmFile> archiveCache = new HashMap<String, ChmFile>();
	/** Whether a viewer is showing pages. */
	public static boolean started;

	@Override
	public boolean onCreate() {
		CHMApp.contentProvider = this;
		return true;
	}

	/**
	 * The open archive for a file, opened first if it isn't yet. A file that is not a valid
	 * archive throws ChmException.
	 */
	public static synchronized ChmFile openArchive(String fileName) {
		ChmFile file = archiveCache.get(fileName);
		if (file == null) {
			String cachePath = CHMApp.storageRoot + "/cache" + new File(fileName).getAbsolutePath();
			if (FileType.fromExtension(fileName) == FileType.zip) {
				file = new ChmFile(new ZipResource(fileName, cachePath));
			} else {
				file = new ChmFile(new ChmCache(fileName, cachePath));
			}
			archiveCache.put(fileName, file);
		}
		return file;
	}

	/**
	 * The local file that a provider URL stands for.
	 */
	public String resolvePath(String url) throws IOException {
		try {
			UriChain chain = new UriChain(url, null);
			if (chain.isSingle()) {
				return chain.getFirst().getPath();
			}
			return openArchive(chain.getFirst().getPath()).cache.resolve(chain.getLast().getPath());
		} catch (java.net.URISyntaxException e) {
			throw new FileNotFoundException(url);
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			return ParcelFileDescriptor.open(new File(resolvePath(uri.toString())),
					ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new FileNotFoundException(uri + ": " + e);
		}
	}

	@Override
	public String getType(Uri uri) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ChmUtil.getUrlExtension(uri.getPath()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
