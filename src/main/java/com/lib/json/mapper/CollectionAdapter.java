/*
 * Converts any Collection to a JSON array and back. Serializing passes each element to JsonMapper
 * with the collection's first type argument, or with null for a raw type, in which case the
 * element's runtime class decides. Deserializing builds a collection that fits the requested type
 * and fills it from the array in order.
 */
package com.lib.json.mapper;

import com.util.BeanUtils;
import com.util.Preconditions;
import com.lib.json.JsonArray;
import com.lib.json.JsonException;
import com.lib.json.JsonValue;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class CollectionAdapter extends BaseTypeAdapter {

	public static final CollectionAdapter INSTANCE = new CollectionAdapter();

	@Override
	public JsonValue createContainer(Object data, Type type,
			SerializationContext context) {
		return new JsonArray();
	}

	@Override
	public JsonValue fillContainer(JsonValue container, Object data, Type genericType,
			SerializationContext context) {
		JsonArray aggregator = (JsonArray) container;
		Collection col = (Collection) data;

		Type[] typeArgs = BeanUtils.getTypeArguments(genericType);
		Type itemType = null;
		if (typeArgs != null) {
			itemType = typeArgs[0];
		}

		for (Object item : col) {
			JsonMapper.INSTANCE.serializeInto(aggregator, null, item, itemType, context);
		}
		return aggregator;

	}

	@Override
	public Object deserialize(JsonValue data, Type type,
			SerializationContext context) {
		try {
			Class clazz = BeanUtils.toClass(type);
			Preconditions.check(data instanceof JsonArray,
					"Expect JSONArray: got:" + data);

			Type[] typeArgs = BeanUtils.getTypeArguments(type);
			Type itemType = null;
			if (typeArgs != null) {
				itemType = typeArgs[0];
			}
			Collection ret = null;

			// EnumSet is abstract, so it is created empty with noneOf from the enum class given as
			// the type argument.
			if (EnumSet.class.isAssignableFrom(clazz)) {
				if (itemType != null) {
					ret = EnumSet.noneOf(((Class) itemType));
				}
			} else {
				// Concrete classes are built through their no-arg constructor, which
				// getConstructor requires to be public or it throws; interfaces and abstract types
				// get a TreeSet, a LinkedHashSet, a LinkedList or an ArrayList, whichever they take.
				int modifiers = clazz.getModifiers();
				if (!(Modifier.isAbstract(modifiers) || Modifier
						.isInterface(modifiers))
						&& clazz.getConstructor(NO_CLASSES) != null) {
					ret = (Collection) clazz.newInstance();
				} else if (SortedSet.class.isAssignableFrom(clazz)) {
					ret = new TreeSet();
				} else if (Set.class.isAssignableFrom(clazz)) {
					ret = new LinkedHashSet();
				} else if (Queue.class.isAssignableFrom(clazz)) {
					ret = new LinkedList();
				} else {
					ret = new ArrayList();
				}
			}

			// Elements are added in array order; for a Set, equal elements collapse, so the result
			// can be smaller than the array.
			JsonValue[] arr = ((JsonArray) data).toArray(new JsonValue[0]);
			for (JsonValue item : arr) {
				ret.add(JsonMapper.INSTANCE.deserialize(item, itemType,
						context));
			}

			return ret;
		} catch (Exception e) {
			// Any exception from reflection or the checks above is rethrown wrapped in
			// JsonException.
			throw new JsonException(e);
		}
	}

	@Override
	public boolean supports(Class<?> c) {
		// Matches interfaces and implementations alike, e.g. List, Set or ArrayList.
		return Collection.class.isAssignableFrom(c);
	}
}
