/*
 * Keeps the current folder path and a list of per-file reading states, ordered most recent first
 * and capped at MAX_HISTORY. The methods that touch recentFiles are synchronized on this object,
 * so calls from different threads do not interleave on the list.
 */
package com.zaldelin.chmreaderlib;

import com.zaldelin.chmpath.UriChain;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Holds the current path and the state of recently opened files.
 */
public class CHMReaderState {

	public static final int MAX_HISTORY = 20;

	public String currentPath;
	/**
	 * Marked transient, so serializers that honor the modifier skip it.
	 */
	public transient UriChain currentUrl;

	public static class FileState {
		public String fileName;
		public String page = "";
		public int zoom = 100;
		public int scrollX;
		public int scrollY;
		public int orentation;

		public FileState() {
		}

		public FileState(String fileName, String page) {
			this.fileName = fileName;
			this.page = page;
		}
	}

	public LinkedList<FileState> recentFiles = new LinkedList<FileState>();

	public CHMReaderState() {
	}

	public CHMReaderState(String currentPath) {
		this.currentPath = currentPath;
	}

	public synchronized void updateRecentFile(FileState fileState) {

		// FileState does not override equals, so only the same object is moved to the front; a new
		// object with the same name is added as a second entry.
		recentFiles.remove(fileState);
		recentFiles.addFirst(fileState);
		// Each call adds only one entry, so dropping the single oldest keeps the size at most 20.
		if (recentFiles.size() > MAX_HISTORY) {
			recentFiles.removeLast();
		}
	}

	public synchronized void replaceRecentFile(String newFileName) {
		FileState recentFile = getRecentFile();
		if (recentFile != null)
			recentFile.fileName = newFileName;
	}

	public synchronized void removeFile(String fileName) {
		// If no name matches, getByName returns null and remove(null) leaves the list unchanged.
		recentFiles.remove(getByName(fileName));
	}

	public synchronized FileState getByName(String fileName) {
		for (FileState recent : recentFiles) {
			// An entry with a null fileName throws NullPointerException here.
			if (recent.fileName.equals(fileName))
				return recent;
		}
		return null;
	}

	public synchronized FileState getRecentFile() {
		return recentFiles.size() == 0 ? null : recentFiles.getFirst();
	}
	
	public File getCurrentPath() {
		return new File(currentPath);
	}
}
