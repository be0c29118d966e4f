package com.lib.json;

/**
 * represents a json value
 * 
 * 
 */
public interface JsonValue {

	/**
	 * Returns the plain Java form: List, Map, String, Boolean or Number.
	 */
	public Object unwrap();
}
