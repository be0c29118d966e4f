/*
 * Holds a JSON true or false in a public field; unwrap and getValue box it, and toString prints
 * true or false.
 */
package com.lib.json;

/**
 * Javascript boolean object
 * 
 */
public class JsonBoolean implements JsonValue {

	public boolean value;

	public Object unwrap() {
		return getValue();
	}

	public JsonBoolean(boolean value) {
		super();
		this.value = value;
	}

	public String toString() {
		return value + "";
	}

	public Boolean getValue() {
		return value;
	}
}
