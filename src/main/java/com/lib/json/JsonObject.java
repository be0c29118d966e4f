/*
 * JSON object node that is itself an insertion-ordered map from key to JsonValue, so members print
 * in put order; unwrap returns this.
 */
package com.lib.json;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObject extends LinkedHashMap<String, JsonValue> implements
		JsonValue {

	public Object unwrap() {

		return asMap();
	}

	/**
	 * 
	 * @return the underlying raw object
	 */
	public Map<String, JsonValue> asMap() {
		return this;
	}

}
