/*
 * Shows the settings screen built from the chm_prefs XML and gives the rest of the app typed reads
 * of the stored values. Every read goes through the app's default SharedPreferences, keyed by a
 * PrefKey constant's name. Flags default to false when unset. Choice settings fall back to a
 * default string and are turned into their enum with valueOf, so a stored choice must be spelled
 * exactly like a constant.
 */
package com.zaldelin.chmreaderlib;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.zaldelin.chmreaderlib.ChmResourceIds.StringIds;
import com.zaldelin.chmreaderlib.ChmResourceIds.XmlIds;

import java.io.File;
import java.util.Comparator;

/**
 * The preference screen over xml chm_prefs, and the typed reads of its values.
 */
public class CHMPrefs extends PreferenceActivity {

	/**
	 * One constant for each key of chm_prefs.
	 */
	public enum PrefKey {
		/**
		 * Each constant's name is the preference key itself, so renaming one changes which stored
		 * value it reads.
		 */
		orientation, fullScreen, keepScreenOn, hideZoomButton, volumeButtonsToTurnPages, clickToTurnPages,
		useDesktopView, useFixedTableLayout, disableJavascript, lowLightMode, characterEncoding,
		showHiddenFile, showSupportedFileOnly, sortBy
	}

	/**
	 * Low-light mode: off, inverted colours, or text in the named CSS colour on black.
	 */
	public enum ColorMode {
		disabled, invertColor, white, silver, yellow, lime
	}

	public enum Orientation {
		/**
		 * Each choice carries the matching ActivityInfo screen orientation constant; auto maps to
		 * unspecified.
		 */
		auto(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED), portrait(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
		landscape(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		public final int orientationValue;

		Orientation(int orientationValue) {
			this.orientationValue = orientationValue;
		}
	}

	/**
	 * How the files of a folder are sorted.
	 */
	public enum SortOrder {
		fileName, fileSize, lastModified;

		public Comparator<File> getComparator() {
			return new Comparator<File>() {
				public int compare(File a, File b) {
					// Sizes sort smallest first and names ignore case, but dates sort newest first
					// because b is compared with a: files modified at times 5 and 9 come out 9,
					// then 5.
					switch (SortOrder.this) {
					case fileSize:
						return Long.compare(a.length(), b.length());
					case lastModified:
						return Long.compare(b.lastModified(), a.lastModified());
					default:
						return a.getName().compareToIgnoreCase(b.getName());
					}
				}
			};
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(XmlIds.chm_prefs);
	}

	public static SharedPreferences getPrefs() {
		// Needs CHMApp.instance, so it works only after the application's onCreate has run.
		return PreferenceManager.getDefaultSharedPreferences(CHMApp.instance);
	}

	private static boolean get(PrefKey key) {
		return getPrefs().getBoolean(key.name(), false);
	}

	private static String get(PrefKey key, int defaultId) {
		// When the key is unset, the default is read from the given string resource rather than a
		// literal.
		return getPrefs().getString(key.name(), CHMApp.instance.getString(defaultId));
	}

	public static Orientation getOrientation() {
		// valueOf throws IllegalArgumentException if the stored or default text names no constant.
		return Orientation.valueOf(get(PrefKey.orientation, StringIds.orientationOptionDefault));
	}

	public static SortOrder getSortBy() {
		return SortOrder.valueOf(get(PrefKey.sortBy, StringIds.sortByDefaut));
	}

	public static ColorMode getLowLightMode() {
		// Unlike the other choices, this falls back to the disabled constant's own name rather
		// than a string resource.
		return ColorMode.valueOf(getPrefs().getString(PrefKey.lowLightMode.name(), ColorMode.disabled.name()));
	}

	public static String getCharacterEncoding() {
		return get(PrefKey.characterEncoding, StringIds.characterEncodingOptionDefault);
	}

	public static boolean isShowHiddenFile() {
		return get(PrefKey.showHiddenFile);
	}

	public static boolean isShowSupportedFileOnly() {
		return get(PrefKey.showSupportedFileOnly);
	}

	public static boolean isFullScreen() {
		return get(PrefKey.fullScreen);
	}

	public static boolean isKeepScreenOn() {
		return get(PrefKey.keepScreenOn);
	}

	public static boolean isHideZoomButton() {
		return get(PrefKey.hideZoomButton);
	}

	public static boolean isVolumeButtonsToTurnPages() {
		return get(PrefKey.volumeButtonsToTurnPages);
	}

	public static boolean isClickToTurnPages() {
		return get(PrefKey.clickToTurnPages);
	}

	public static boolean isUseDesktopView() {
		return get(PrefKey.useDesktopView);
	}

	public static boolean isUseFixedTableLayout() {
		return get(PrefKey.useFixedTableLayout);
	}

	public static boolean isDisableJavascript() {
		return get(PrefKey.disableJavascript);
	}
}
