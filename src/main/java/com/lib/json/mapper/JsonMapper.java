/*
 * Turns Java objects into JsonValue trees or text, and JSON back into objects. In both directions
 * the first adapter in the config's list whose supports accepts the class does the work.
 * Serialization always writes into a parent node through serializeInto. Container adapters go
 * through serializeWithAdapter, which registers each container in the context's references and
 * parents so that cycles, repeats and the depth and count limits can be handled. The parents stack
 * must be empty again when a top-level call ends.
 */
package com.lib.json.mapper;

import com.util.BeanUtils;
import com.util.Preconditions;
import com.lib.json.JsonArray;
import com.lib.json.JsonCodec;
import com.lib.json.JsonException;
import com.lib.json.JsonNumber;
import com.lib.json.JsonObject;
import com.lib.json.JsonString;
import com.lib.json.JsonValue;

import java.io.Writer;
import java.lang.reflect.Type;

public class JsonMapper {

	public static final JsonMapper INSTANCE = new JsonMapper();

	public JsonValue toTree(Object value, Type genericType,
			SerializationConfig config) {
		SerializationContext context = new SerializationContext(config);
		JsonArray arr = new JsonArray();
		// The root is written into a throwaway array so that serializeInto can treat it like any
		// child; if nothing is added, as for a null or ignored value, get(0) throws
		// IndexOutOfBoundsException.
		serializeInto(arr, "", value, genericType, context);
		Preconditions.check(context.parents.empty());
		return arr.get(0);
	}

	public void writeTo(Writer writer, Object value, Type genericType,
			SerializationConfig config) {
		JsonValue tree = toTree(value, genericType, config);
		JsonCodec.INSTANCE.write(writer, tree, config.options);
	}

	public void writeTo(Writer writer, Object value, SerializationConfig config) {
		// Uses the runtime class as the declared type, so value must not be null.
		writeTo(writer, value, value.getClass(), config);
	}

	public void writeTo(Writer writer, Object value) {
		writeTo(writer, value, new SerializationConfig());
	}

	void serializeInto(JsonValue aggregator, String key, Object value,
			Type genericType, SerializationContext context) {

		// Null values are dropped rather than written as JSON null, so a null element or member is
		// simply absent.
		if (value == null) {
			return;
		}

		Class c = value.getClass();
		Type type = genericType == null ? c : genericType;

		// With resolveTypes, the adapter is chosen from the declared type, e.g. a List field
		// holding an ArrayList is handled as a List.
		if (context.config.resolveTypes) {
			c = BeanUtils.toClass(type);
		}

		// Classes assignable to an ignored type, and classes whose name starts with an ignored
		// package prefix, are skipped without error.
		for (Class cl : context.config.ignoredTypes) {
			if (cl.isAssignableFrom(c)) {
				return;
			}
		}
		for (String pkg : context.config.ignoredPackages) {
			if (c.getName().startsWith(pkg)) {
				return;
			}
		}

		TypeAdapter adapter = null;

		// addAdapter inserts at the front, so the most recently added adapter that supports the
		// class wins.
		for (TypeAdapter candidate : context.config.adapters) {
			if (candidate.supports(c)) {
				adapter = candidate;
				break;
			}
		}
		if (adapter == null) {
			// no serializer found.
			throw new JsonException("Can't find serializer for class: " + c);
		} else if (adapter instanceof BaseTypeAdapter) {
			serializeWithAdapter(aggregator, key, value, type, context,
					(BaseTypeAdapter) adapter);
		} else {
			JsonValue node = adapter.serialize(value, type, context);
			putChild(aggregator, key, node);
		}

	}

	/**
	 * An array parent ignores the key and appends; an object parent stores the node under the key.
	 */
	private static void putChild(JsonValue aggregator, String key, JsonValue node) {
		if (aggregator instanceof JsonArray) {
			((JsonArray) aggregator).add(node);
		} else {
			((JsonObject) aggregator).put(key, node);
		}
	}

	private void serializeWithAdapter(JsonValue aggregator, String key,
			Object value, Type genericType, SerializationContext context,
			BaseTypeAdapter adapter) {
		JsonValue node;
		// With either reference flag on, a value already registered anywhere in the tree is
		// replaced by a small object holding its first occurrence's index, its path, or both. With
		// both flags off, only a value found among its current ancestors is skipped, which breaks
		// cycles but repeats shared objects in full.
		if (context.config.writeRefIds || context.config.writeRefs) {
			ObjectPath path = context.references.get(value);
			if (path != null) {
				// is referenced
				node = new JsonObject();
				if (context.config.writeRefIds) {
					((JsonObject) node).put(context.config.refIdKey, new JsonNumber(path.index));
				}
				if (context.config.writeRefs) {
					((JsonObject) node).put(context.config.refKey,new JsonString(path.toPath()));
				}
				putChild(aggregator, key, node);
				return;
			}
		} else if (context.parents.contains(value)) {
			// is circular, skip..
			return;
		}

		// check max depth
		if (context.config.maxDepth != 0
				&& context.parents.size() >= context.config.maxDepth) {
			// maxDepth 0 means no limit; with maxDepth 2, a container that would open while two
			// are already open is dropped.
			return;
		}

		// check max references
		if (context.references.size() > context.config.maxReferences) {
			// Once more than maxReferences objects have been registered, further containers are
			// dropped.
			return;
		}

		// The container is attached to its parent before pushReference so that ObjectPath can find
		// it there, and it is registered before filling so that its children record it as their
		// parent.
		node = adapter.createContainer(value, genericType, context);
		putChild(aggregator, key, node);
		context.pushReference(value, node);
		adapter.fillContainer(node, value, genericType, context);
		context.popReference();

	}

	public <T> T fromJson(String json, Class<T> cls) {
		JsonValue tree = JsonCodec.INSTANCE.parse(json);
		return fromTree(tree, cls, new SerializationConfig());
	}

	public <T> T fromTree(JsonValue jsonObject, Class<T> cls,
			SerializationConfig config) {
		SerializationContext context = new SerializationContext(config);
		// The class name is the root label on parents while deserializing, and it is popped again
		// afterwards.
		context.parents.push(cls.getName());

		T ret = (T) deserialize(jsonObject, cls, context);

		context.parents.pop();
		return ret;

	}

	Object deserialize(JsonValue jsonObject, Type cls,
			SerializationContext context) {

		Class clazz = BeanUtils.toClass(cls);
		// When no adapter supports the class, the result is null rather than an error.
		for (TypeAdapter adapter : context.config.adapters) {
			if (adapter.supports(clazz)) {
				return adapter.deserialize(jsonObject, cls, context);
			}
		}
		return null;
	}

}
