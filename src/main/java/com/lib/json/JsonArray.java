/*
 * JSON array node that is itself the list of its JsonValue items; unwrap and asList return this
 * same instance.
 */
package com.lib.json;

import java.util.ArrayList;
import java.util.List;

public class JsonArray extends ArrayList<JsonValue> implements JsonValue {

	public Object unwrap() {
		return asList();
	}

	/**
	 * @return the underlying content
	 */
	public List<JsonValue> asList() {
		return this;
	}
}
