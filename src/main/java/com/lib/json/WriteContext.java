package com.lib.json;

/**
 * State of one JsonCodec.write call.
 */
class WriteContext {
	public boolean compact;
	public String indentUnit = "\t";
	public WriteOptions options;

	WriteContext(WriteOptions options) {
		this.options = options;
	}
}
