/*
 * Maps Java arrays of any component type to JSON arrays and back, handing each element to
 * JsonMapper with the array's component type.
 */
package com.lib.json.mapper;

import com.util.BeanUtils;
import com.util.Preconditions;
import com.lib.json.JsonArray;
import com.lib.json.JsonValue;

import java.lang.reflect.Array;
import java.lang.reflect.Type;

public class ArrayAdapter extends BaseTypeAdapter {

	public static final ArrayAdapter INSTANCE = new ArrayAdapter();

	@Override
	public JsonValue createContainer(Object data, Type type,
			SerializationContext context) {
		return new JsonArray();
	}

	@Override
	public JsonValue fillContainer(JsonValue container, Object data,  Type genericType,
			SerializationContext context) {
		JsonArray aggregator = (JsonArray) container;
		Class c = BeanUtils.toClass(genericType);
		
		for (int i = 0; i < Array.getLength(data); i++) {
			Object item = Array.get(data, i);
			// serializeInto drops null elements, so new String[]{"a", null} serializes to a
			// one-item array.
			JsonMapper.INSTANCE.serializeInto(aggregator, null, item, c.getComponentType(), context);
		}
		return aggregator;
	}

	@Override
	public Object deserialize(JsonValue data, Type type,
			SerializationContext context) {

		Class c = BeanUtils.toClass(type);

		// Anything other than a JsonArray fails this check before the array is allocated.
		Preconditions.check(data instanceof JsonArray,
				"Expect JSONArray: got:" + data);
		JsonArray arr = (JsonArray) data;
		Object array = Array.newInstance(c.getComponentType(), arr.size());
		for (int i = 0; i < arr.size(); i++) {
			// The element index is pushed onto parents while that element is deserialized and
			// popped afterwards, which keeps the stack balanced.
			context.parents.push(i + "");
			Array.set(array, i,
					JsonMapper.INSTANCE.deserialize(arr.get(i),
							c.getComponentType(), context));
			context.parents.pop();
		}

		return array;
	}

	@Override
	public boolean supports(Class<?> c) {
		return c.isArray();
	}
}
