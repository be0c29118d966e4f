package com.dordetix.lib;

/**
 * Head of the generated table of contents page, read from the raw resource hhc_index_template.
 */
public class IndexTemplate {
	public static String text;
}
