/*
 * Converts Maps to JSON either as an object named by the keys' text or as an array of [key, value]
 * pairs, and reads both forms back. createContainer chooses the form from the key type and leaves
 * the type arguments in context.typeArgs. fillContainer reads them first, before any nested map
 * can overwrite them.
 */
package com.lib.json.mapper;

import com.util.BeanUtils;
import com.util.Preconditions;
import com.lib.json.JsonArray;
import com.lib.json.JsonException;
import com.lib.json.JsonObject;
import com.lib.json.JsonValue;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MapAdapter extends BaseTypeAdapter {

	public static final MapAdapter INSTANCE = new MapAdapter();

	@Override
	public JsonValue createContainer(Object data, Type type,
			SerializationContext context) {

		Type[] typeArgs = BeanUtils.getTypeArguments(type);
		JsonValue container;
		context.typeArgs = typeArgs;
		// Only String, primitive, enum or BeanUtils.wrapperTypes keys become object names; any
		// other key type, a raw Map or useListForMaps gives pairs. For example,
		// Map<String,Integer> becomes an object, while Map<List<String>,Integer> becomes
		// [[["x"],1]].
		if (context.config.useListForMaps) {
			container = new JsonArray();
		} else {
			if (typeArgs != null) {
				Class c = BeanUtils.toClass(typeArgs[0]);
				if (c == String.class || c.isPrimitive() || c.isEnum()
						|| BeanUtils.wrapperTypes.contains(c)) {
					container = new JsonObject();
				} else {
					container = new JsonArray();
				}
			} else {
				container = new JsonArray();
			}
		}
		return container;
	}

	@Override
	public JsonValue fillContainer(JsonValue container, Object data, Type genericType, SerializationContext context) {
		Type[] typeArgs = (Type[]) context.typeArgs;
		Type keyType = null, valType = null;
		if (typeArgs != null) {
			keyType = typeArgs[0];
			valType = typeArgs[1];
		}
		Map map = (Map) data;
		if (container instanceof JsonArray) {
			JsonArray aggregator=(JsonArray)container;
			for (Map.Entry ent : (Set<Map.Entry>) map.entrySet()) {
				// Each entry becomes its own two-item array and is registered as the parent of its
				// key and value, so reference paths run through the pair; a null key or value is
				// dropped by serializeInto, which leaves a shorter pair.
				JsonArray pair = new JsonArray();
				aggregator.add(pair);
				context.pushReference(ent, pair);

				JsonMapper.INSTANCE.serializeInto(pair, null, ent.getKey(), keyType, context);
				JsonMapper.INSTANCE.serializeInto(pair, null, ent.getValue(), valType, context);				
				context.popReference();
			}
			return aggregator;
		} else {
			JsonObject aggregator=(JsonObject)container;
			for (Object obj : map.keySet()) {
				// Keys are named by toString, e.g. the Integer 7 gives "7", and each value is
				// fetched with get.
				String keyName = obj == null ? null : obj.toString();			
				JsonMapper.INSTANCE.serializeInto(aggregator, keyName, map.get(obj), valType, context);
			}
			return aggregator;
		}

	}

	@Override
	public Object deserialize(JsonValue data, Type type,
			SerializationContext context) {
		Type keyType, valType;
		Class clazz = BeanUtils.toClass(type);
		// Type arguments are required because keys and values are converted to them.
		Type[] typeArgs = BeanUtils.getTypeArguments(type);
		Preconditions
				.checkNotNull(typeArgs,
						"For map to be decoded, you have to sepcify key/value genric types");
		keyType = typeArgs[0];
		valType = typeArgs[1];
		Map map = null;
		try {
			int m = clazz.getModifiers();
			// Abstract or interface map types get a LinkedHashMap, which keeps the JSON order.
			if (Modifier.isAbstract(m) || Modifier.isInterface(m)
					|| clazz.getConstructor(NO_CLASSES) == null) {
				map = new LinkedHashMap();
			} else {
				map = (Map) clazz.newInstance();
			}

		} catch (Exception e) {
			throw new JsonException(e);
		}
		if (data instanceof JsonObject) {
			JsonObject jo = (JsonObject) data;
			String[] keys = jo.keySet().toArray(new String[0]);
			for (String key : keys) {
				// Object names are converted to the key type with BeanUtils.convert unless the key
				// type is String or unknown, so "7" becomes 7 for Integer keys.
				map.put(
						keyType != null && keyType != String.class ? BeanUtils
								.convert(key, ((Class) keyType)) : key,
						JsonMapper.INSTANCE.deserialize(jo.get(key), valType,
								context));
			}
			return map;
		} else if (data instanceof JsonArray) {
			// map deserialization method 2
			JsonArray t = (JsonArray) data;
			for (JsonValue e : t) {
				// Each element must itself be an array whose items 0 and 1 are the key and the
				// value.
				JsonArray pair = (JsonArray) e;
				map.put(JsonMapper.INSTANCE.deserialize(pair.get(0), keyType,
						context), JsonMapper.INSTANCE.deserialize(pair.get(1),
						valType, context));
			}
			return map;
		}
		throw new JsonException("Expect: JSONArray or JSONMap, actual get:"
				+ data.getClass());

	}

	@Override
	public boolean supports(Class<?> c) {
		return Map.class.isAssignableFrom(c);
	}
}
