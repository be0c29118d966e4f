/*
 * Finds the bean properties of a class by reflecting on its public getters and setters, and
 * converts strings to boxed or primitive values. getMethods and getProperties cache per class in
 * concurrent maps: a miss computes the result and stores it, and later calls reuse it.
 * computeProperties first collects getters, then attaches setters to them by name and type.
 */
package com.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A util class for java bean.
 */
public class BeanUtils
{
	private static Map<Class<?>, Method[]> methodCache = new ConcurrentHashMap<Class<?>, Method[]>();
	private static Map<Class<?>, List<Property>> propertyCache = new ConcurrentHashMap<Class<?>, List<Property>>();

	/**
	 * Boxed types of the primitives, plus Void.
	 */
	public static final Set<Class<?>> wrapperTypes = new HashSet<Class<?>>();
	static
	{
		wrapperTypes.add(Boolean.class);
		wrapperTypes.add(Character.class);
		wrapperTypes.add(Byte.class);
		wrapperTypes.add(Short.class);
		wrapperTypes.add(Integer.class);
		wrapperTypes.add(Long.class);
		wrapperTypes.add(Float.class);
		wrapperTypes.add(Double.class);
		wrapperTypes.add(Void.class);
	}

	/**
	 * @param type
	 *            Type
	 * @return Class
	 */
	public static Class toClass(Type type)
	{
		// Wildcards and null give null; a Class returns itself, a parameterized type its raw
		// class, and anything else, such as a type variable, fails the precondition.
		if (type == null || type instanceof WildcardType)
			return null;
		if (type instanceof Class)
			return (Class) type;

		Preconditions.check(type instanceof ParameterizedType, "Unsupported type:" + type);
		ParameterizedType pt = (ParameterizedType) type;
		return (Class) pt.getRawType();
	}

	public static Type[] getTypeArguments(Type type)
	{
		// Returns null for a plain class such as String, and [String] for List<String>.
		if (type == null || type instanceof Class)
			return null;
		Preconditions.check(type instanceof ParameterizedType, "Unsupported type:" + type);
		ParameterizedType ptype = (ParameterizedType) type;
		return ptype.getActualTypeArguments();
	}

	public static Method[] getMethods(Class<?> clazz)
	{
		Method[] array = methodCache.get(clazz);
		if (array == null)
		{
			array = clazz.getMethods();
			synchronized (methodCache)
			{
				methodCache.put(clazz, array);
			}
		}
		return array;
	}

	public static List<Property> getProperties(Class<?> clazz)
	{
		List<Property> list = propertyCache.get(clazz);
		if (list == null)
		{
			list = computeProperties(clazz);
			synchronized (methodCache)
			{
				propertyCache.put(clazz, list);
			}
		}
		return list;
	}

	public static List<Property> computeProperties(Class<?> clazz)
	{
		List<Property> list = new ArrayList<BeanUtils.Property>();
		Map<String, Property> namedProperties = new LinkedHashMap<String, BeanUtils.Property>();
		Method[] array = getMethods(clazz);

		//Getter
		for (Method m : array)
		{
			int modifiers = m.getModifiers();
			// Any public instance method with no parameters is a candidate; the name prefix
			// decides below whether it names a property.
			boolean isGetter = Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && m.getParameterTypes().length <= 0;
			if (!isGetter)
				continue;
			String name;
			// getName gives name; isActive counts only with a boolean or Boolean return, giving
			// active; a method named just get leaves an empty name and is skipped.
			if (m.getName().startsWith("get"))
				name = m.getName().substring(3);
			else if (m.getName().startsWith("is") && (m.getReturnType() == Boolean.class || m.getReturnType() == boolean.class))
				name = m.getName().substring(2);
			else
				continue;
			if (name.length() == 0)
				continue;
			name = StringUtils.decapitalize(name);
			// The first getter found for a name wins, and getClass, which every object inherits,
			// is dropped as class.
			if (namedProperties.containsKey(name) || name.equals("class"))
				continue;

			Property p = new Property();
			list.add(p);
			namedProperties.put(name, p);
			p.name = name;
			p.getter = m;
		}

		//Setter
		for (Method m : array)
		{
			int modifiers = m.getModifiers();
			boolean isSetter = Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && m.getParameterTypes().length == 1 && m.getName().startsWith("set");
			if (!isSetter)
				continue;

			String name = m.getName().substring(3);
			if (name.length() == 0)
				continue;
			name = StringUtils.decapitalize(name);
			Property p = namedProperties.get(name);
			// A setter attaches only if a getter of that name exists and its one parameter type
			// equals the getter's return type exactly, so setName(Object) is ignored beside String
			// getName(); setters without getters yield no property.
			if (p == null || m.getParameterTypes()[0] != p.getter.getReturnType())
				continue;

			p.setter = m;
		}

		return list;
	}

	public static class Property
	{
		public String name;
		public Method setter;
		public Method getter;

		public String getName()
		{
			return name;
		}

		public Method getGetter()
		{
			return getter;
		}

		public Method getSetter()
		{
			return setter;
		}

		public String toString()
		{
			return "name=" + name + ";getter=" + getter + ";setter=" + setter;
		}

	}

	@SuppressWarnings("unchecked")
	public static <T> T convert(String s, Class<T> returnType)
	{
		// Boxed types turn empty text into null and the primitive types further down turn it into
		// zero; non-empty text goes to the wrapper's constructor, so 12a throws
		// NumberFormatException, except for Character, which takes the first char.
		Object result = null;
		// Only on or true, ignoring case, give true; any other text, empty included, gives false.
		if (returnType == Boolean.class || returnType == boolean.class)
		{
			if (s.equalsIgnoreCase("on") || s.equalsIgnoreCase("true"))
				s = "true";
			else
				s = "false";
			result = new Boolean(s);
		}
		else if (returnType == Byte.class)
			result = (s.length() > 0) ? new Byte(s) : null;
		else if (returnType == Character.class)
			result = (s.length() > 0) ? new Character(s.charAt(0)) : null;
		else if (returnType == Short.class)
			result = (s.length() > 0) ? new Short(s) : null;
		else if (returnType == Integer.class)
			result = (s.length() > 0) ? new Integer(s) : null;
		else if (returnType == Float.class)
			result = (s.length() > 0) ? new Float(s) : null;
		else if (returnType == Long.class)
			result = (s.length() > 0) ? new Long(s) : null;
		else if (returnType == Double.class)
			result = (s.length() > 0) ? new Double(s) : null;
		else if (returnType == byte.class)
			result = (s.length() > 0) ? new Byte(s) : new Byte((byte) 0);
		else if (returnType == char.class)
			result = (s.length() > 0) ? new Character(s.charAt(0)) : new Character((char) 0);
		else if (returnType == short.class)
			result = (s.length() > 0) ? new Short(s) : new Short((short) 0);
		else if (returnType == int.class)
			result = (s.length() > 0) ? new Integer(s) : new Integer(0);
		else if (returnType == float.class)
			result = (s.length() > 0) ? new Float(s) : new Float(0);
		else if (returnType == long.class)
			result = (s.length() > 0) ? new Long(s) : new Long(0);
		else if (returnType == double.class)
			result = (s.length() > 0) ? new Double(s) : new Double(0);
		else
			throw new IllegalArgumentException("Unsupported type: " + returnType);
		return (T) result;
	}

}
