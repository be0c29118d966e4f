package com.lib.json.mapper;

import com.lib.json.WriteOptions;

import java.util.ArrayList;
import java.util.List;

public class SerializationConfig {
	/**
	 * if true, the class is taken from the declared type instead of the
	 * runtime class of the value
	 */
	public boolean resolveTypes;

	public boolean writeEnumOrdinals;

	/**
	 * if true, don't serialize Maps using built-in {} presentation, but instead
	 * use JSONArray to represent pair elements.
	 */
	public boolean useListForMaps;

	public boolean useDeclaredFields;

	public boolean writeReadOnlyProperties;

	public boolean writeClassName;

	public boolean writeObjectIds;
	/**
	 * when an object is met again, write a reference holding the index of its
	 * first occurrence.
	 */
	public boolean writeRefIds;

	/**
	 * when an object is met again, write a reference holding the path (relative
	 * to root) of its first occurrence.
	 */
	public boolean writeRefs;

	/**
	 * Lookup order for adapters; see addAdapter.
	 */
	List<TypeAdapter> adapters = new ArrayList<TypeAdapter>();

	public List<Class> ignoredTypes = new ArrayList<Class>();
	public List<String> ignoredPackages = new ArrayList<String>();
	public List<String> ignoredFields = new ArrayList<String>();
	public String dateFormatPattern = null;
	public String typeKey = "$type";
	public String objectIdKey = "$oid";
	public String refIdKey = "$orefId";
	public String refKey = "$oref";
	/**
	 * 0 means no depth limit.
	 */
	public int maxDepth = 0;
	/**
	 * New containers are dropped once more than this many are registered.
	 */
	public int maxReferences = 65536;
	public WriteOptions options = new WriteOptions();

	{
		ignoredTypes.add(Class.class);
		// Prefixes matched against fully qualified class names.
		ignoredPackages.add("java.lang.reflect.");
		ignoredFields.add("class");

		addAdapter(ObjectTypeAdapter.INSTANCE);
		addAdapter(MapAdapter.INSTANCE);
		addAdapter(CollectionAdapter.INSTANCE);
		addAdapter(ArrayAdapter.INSTANCE);
		addAdapter(PrimitiveTypeAdapter.INSTANCE);

	}

	public void addAdapter(TypeAdapter adapter) {
		// Prepends, so a later adapter wins; of the defaults, PrimitiveTypeAdapter is tried first
		// and ObjectTypeAdapter last.
		adapters.add(0, adapter);
	}
}
