package com.zaldelin.chmreaderlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;

/**
 * Starts the app in Robolectric as Android would and prints what the screen shows. Run by README's
 * start command (mvn -B test -Dtest=Start -Dstart=PATH), not by the plain test run. PATH is a
 * folder to browse, or a file to open with a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String path = System.getProperty("start", "");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (path.length() > 0) {
			File file = new File(path).getAbsoluteFile();
			CHMApp.state.currentPath = file.isDirectory() ? file.getPath() : file.getParent();
			if (!file.isDirectory()) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
			}
		}
		CHMReaderActivity reader = Robolectric.buildActivity(CHMReaderActivity.class, intent).setup().get();
		System.out.println("== " + reader.getTitle());
		print("Browse", reader.findViewById(ChmResourceIds.ViewIds.ListViewFile));
		print("Recent", reader.findViewById(ChmResourceIds.ViewIds.ListViewRecent));
		Intent next = shadowOf(reader).getNextStartedActivity();
		if (next != null && next.getComponent().getClassName().equals(CHMViewerActivity.class.getName())) {
			Activity viewer = Robolectric.buildActivity(CHMViewerActivity.class, next).setup().get();
			String url = shadowOf((android.webkit.WebView) viewer.findViewById(ChmResourceIds.ViewIds.webView)).getLastLoadedUrl();
			System.out.println("== viewer: " + viewer.getTitle());
			System.out.println("url: " + url);
			InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(url));
			byte[] buf = new byte[400];
			int n = Math.max(0, in.read(buf));
			in.close();
			System.out.println("text: " + new String(buf, 0, n, "UTF-8"));
		}
	}

	private static void print(String tab, ListView list) {
		System.out.println("-- " + tab);
		for (String row : ReaderActivityTest.rows(list)) {
			System.out.println("  " + row);
		}
	}
}
