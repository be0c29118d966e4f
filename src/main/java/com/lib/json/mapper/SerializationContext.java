/*
 * Holds per-call state shared by JsonMapper and the adapters during one serialization or
 * deserialization. references maps each registered object to its ObjectPath and only grows.
 * parents is the stack of objects, or labels when reading, that are currently being processed, and
 * pushReference and popReference must be paired around the filling of a container. The static
 * caches of field and method generic types are shared by all contexts.
 */
package com.lib.json.mapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import com.lib.json.JsonValue;

class SerializationContext {

	private static Map<Method, Type> methodTypes = new HashMap<Method, Type>();
	private static Map<Field, Type> fieldTypes = new HashMap<Field, Type>();
	private SimpleDateFormat dateFormat;
	// temp vars
	public Object typeArgs;
	public Map<Object, ObjectPath> references = new HashMap<Object, ObjectPath>();

	public Stack<Object> parents = new Stack<Object>();
	public SerializationConfig config;

	public SerializationContext(SerializationConfig config) {
		this.config = config;
	}

	void pushReference(Object object, JsonValue node) {
		// The parent path is that of the object now being filled, and the index is the count
		// before insertion, so the root gets 0 and the next container 1.
		ObjectPath parent = parents.size()>0? references.get(parents.peek()):null;		
		ObjectPath path = new ObjectPath(node, references.size(), parent);
		this.references.put(object, path);
		parents.push(object);
	}

	void popReference( ) {
		parents.pop();
	}

	public SimpleDateFormat getDateFormat() {
		if (config.dateFormatPattern == null) {
			return null;
		}
		// The formatter is built once per context on first use, and null is returned when no
		// pattern is set.
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(config.dateFormatPattern);
		}
		return dateFormat;
	}

	public static Type cachedReturnType(Method method) {
		Type type = methodTypes.get(method);
		if (type == null) {
			type = method.getGenericReturnType();
			methodTypes.put(method, type);
		}
		return type;
	}

	public static Type cachedFieldType(Field field) {
		Type type = fieldTypes.get(field);
		if (type == null) {
			type = field.getGenericType();
			fieldTypes.put(field, type);
		}
		return type;
	}
}
