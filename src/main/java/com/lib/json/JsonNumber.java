/*
 * Wraps a Java Number as a JSON number node; unwrap returns it unchanged and toString prints its
 * own text.
 */
package com.lib.json;

public class JsonNumber implements JsonValue {

	public Number value;

	public Object unwrap() {
		return getValue();
	}

	public JsonNumber(Number value) {
		super();
		this.value = value;
	}

	public String toString() {
		return value + "";
	}

	public Number getValue() {
		return value;
	}
}
