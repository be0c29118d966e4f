package com.lib.json;

/**
 * How JsonCodec writes: quoteNames quotes every key, not only those that are no identifiers.
 */
public class WriteOptions {
	public boolean quoteNames;
}
