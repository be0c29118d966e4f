package com.lib.json;

/**
 * 
 * indicates a problem reading or writing json.
 * 
 * 
 */
public class JsonException extends RuntimeException {

	/**
	 * Unchecked wrapper, so parse and write callers need not catch IOException.
	 */
	public JsonException(Throwable e) {
		super(e);
	}

	public JsonException(String msg, Throwable e) {
		super(msg, e);
	}

	public JsonException(String msg) {
		super(msg);
	}

}
