/*
 * Base for adapters that build an empty JSON container and then fill it. serialize does both steps
 * at once, while JsonMapper calls them separately so it can attach and register the container
 * before any children are added.
 */
package com.lib.json.mapper;

import com.lib.json.JsonValue;

import java.lang.reflect.Type;

public abstract class BaseTypeAdapter implements TypeAdapter {

	@Override
	public JsonValue serialize(Object data, Type genericType,
			SerializationContext context) {
		JsonValue t = createContainer(data, genericType, context);
		return fillContainer(t, data, genericType, context);
	}

	public abstract JsonValue createContainer(Object data, Type type,
			SerializationContext context);

	public abstract JsonValue fillContainer(JsonValue container, Object data,
			Type genericType, SerializationContext context);

}
