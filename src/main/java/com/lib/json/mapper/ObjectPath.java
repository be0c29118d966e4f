/*
 * Records where a serialized container sits in the output tree: the node itself, its registration
 * index and the path of its enclosing container. toPath walks up the parent chain, finds this node
 * in each parent by equality, and joins the keys and indexes from the root down with slashes.
 */
package com.lib.json.mapper;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;
import com.lib.json.JsonValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * web-alike path of a json descendent
 * 
 */
public class ObjectPath {
	public final JsonValue value;
	/**
	 * Order of registration in the context, counting from 0 at the root container.
	 */
	public final int index;
	public final ObjectPath parent;

	ObjectPath( JsonValue object, int index, ObjectPath parent) {
		super();
		this.value = object;
		this.index = index;
		this.parent = parent;
	}

	public List<String> buildPath(List<String> array) {

		// The root has no parent and adds no segment, so its path is the empty string.
		if (parent != null) {
			if (parent.value instanceof JsonObject) {

				Iterator<Map.Entry<String, JsonValue>> iterator = ((JsonObject) parent.value).entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, JsonValue> el = iterator.next();
					// Matching uses equals, which compares contents for JsonObject and JsonArray,
					// so the first sibling with equal content is the one named.
					if (value.equals(el.getValue())) {
						array.add(el.getKey());
						parent.buildPath(array);
						return array;
					}
				}

				throw new IllegalArgumentException(
						"Parent doesn't include this object: "
								+ this);
			} else if (parent.value instanceof JsonArray) {
				JsonArray ja = (JsonArray) parent.value;
				for (int i = 0; i < ja.size(); i++) {
					if (value.equals(ja.get(i))) {
						array.add(i + "");
						parent.buildPath(array);
						return array;
					}
				}
				throw new IllegalArgumentException(
						"Parent doesn't include this object: "
								+ this);
			}
			throw new IllegalArgumentException(
					"Parent has to be a container type:" + this);
		}
		return array;
	}

	public String toPath() {
		List<String> array = buildPath(new ArrayList<String>());
		StringBuilder sb = new StringBuilder();
		// Segments were collected leaf first and are read back in reverse; e.g. ["2","items"]
		// gives /items/2.
		for (int i = array.size() - 1; i >= 0; i--) {
			sb.append("/" + array.get(i));
		}
		return sb.toString();

	}

}
