/*
 * Contract for mapper adapters: supports picks the adapter by class, and serialize and deserialize
 * do the conversion; NO_CLASSES looks up no-arg constructors.
 */
package com.lib.json.mapper;

import com.lib.json.JsonValue;

import java.lang.reflect.Type;

public interface TypeAdapter {
	final static Class[] NO_CLASSES = new Class[] {};
	final static Object[] NO_ARGS = new Object[] {};

	public JsonValue serialize(Object data, Type genericType,
			SerializationContext context);

	public Object deserialize(JsonValue data, Type genericType,
			SerializationContext context);

	public boolean supports(Class<?> c);

}
