package com.zaldelin.chmpath;

import com.dordetix.ChmUtil;

/**
 * The kinds of file the reader opens, told apart by their extension.
 */
public class FileTypes {
	public enum FileType {
		chm(".chm"), zip(".zip"), html(".htm", ".html"), text(".txt"), mht(".mht", ".mhtml"), unknown;

		private final String[] extensions;

		FileType(String... extensions) {
			this.extensions = extensions;
		}

		/**
		 * The type of a file name or path, ignoring case; unknown when no type has its extension.
		 */
		public static FileType fromExtension(String fileName) {
			String extension = ChmUtil.getExtension(fileName);
			for (FileType type : values()) {
				for (String candidate : type.extensions) {
					if (candidate.equals(extension)) {
						return type;
					}
				}
			}
			return unknown;
		}
	}
}
