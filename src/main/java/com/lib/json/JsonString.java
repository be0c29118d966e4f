/*
 * Holds the text of a JSON string without quotes; toString, getValue and unwrap all return it as
 * is.
 */
package com.lib.json;

public class JsonString implements JsonValue {

	public String value;

	public Object unwrap() {
		return getValue();
	}

	public JsonString(String value) {
		super();
		this.value = value;
	}

	public String toString() {
		return value;
	}

	public String getValue() {
		return value;
	}
}
