/*
 * Converts arbitrary objects to and from JsonObject by reflection. Serialization takes two calls:
 * createContainer returns an empty JsonObject, and fillContainer then adds the optional type name
 * and reference id before writing member values. Those values come either from getter-backed
 * properties plus public fields, or from the non-static, non-transient declared fields of the
 * class chain. Each value goes back through JsonMapper.INSTANCE.serializeInto, so nested objects
 * recurse through the mapper. Deserialization builds the target with its no-argument constructor
 * and, for each JSON key, calls a matching setter or assigns a matching public field, again
 * recursing through JsonMapper.
 */
package com.lib.json.mapper;

import com.util.BeanUtils;
import com.util.BeanUtils.Property;
import com.lib.json.JsonException;
import com.lib.json.JsonNumber;
import com.lib.json.JsonObject;
import com.lib.json.JsonString;
import com.lib.json.JsonValue;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serializes POJO objects using the Bean conventions
 */
public class ObjectTypeAdapter extends BaseTypeAdapter
{
    /**
     * The logger is named after JsonMapper rather than this class, so its records appear under the
     * mapper's logger name.
     */
    private static Logger log = Logger.getLogger(JsonMapper.class.getName());
    // ---------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------

    /** Singleton instance of this class */
    public static final ObjectTypeAdapter INSTANCE = new ObjectTypeAdapter();

    // ---------------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------------

    // ---------------------------------------------------------
    // Serialization methods
    // ---------------------------------------------------------

    @Override
    public JsonValue createContainer(Object source, Type sourceType, SerializationContext ctx)
    {
        // Create the object container
        return new JsonObject();
    }

    @Override
    public JsonValue fillContainer(JsonValue container, Object source, Type sourceType, SerializationContext ctx)
    {
        // Add the type if applicable
        JsonObject json = (JsonObject) container;
        // The declared type drives which members are written, while the type name below comes from
        // the runtime object.
        Class<?> sourceClass = BeanUtils.toClass(sourceType);
        // When writeClassName is set, the simple class name of the runtime object, not of sourceType,
        // is written under typeKey.
        if (ctx.config.writeClassName)
        {
            // getSimpleName drops the package, so two classes with the same simple name write the
            // same type value; source must be non-null here.
            json.put(ctx.config.typeKey, new JsonString(source.getClass().getSimpleName()));
          
        }

        // When writeObjectIds is set, the object's reference index is written under objectIdKey.
        if (ctx.config.writeObjectIds)
        {
            // Add the object's reference index if applicable
            int index = ctx.references.get(source).index;
            // source must already be registered in ctx.references, because the lookup result is
            // dereferenced without a null check.
            json.put(ctx.config.objectIdKey, new JsonNumber(index));
        }

        // Use the Bean properties and public fields by default,
        // or all declared fields of the class hierarchy
        if (!ctx.config.useDeclaredFields)
        {
            writeProperties(json, source, sourceClass, ctx);
        }
        else
        {
            writeDeclaredFields(json, source, sourceClass, ctx);
        }

        // The same container object passed in is returned, now holding the written entries.
        return json;
    }

    /**
     * Writes all the object's properties and public fields
     */
    private void writeProperties(JsonObject json, Object source, final Class<?> sourceClass, SerializationContext ctx)
    {
        // Write all properties via Bean methods (getters/setters)
        for (Property prop : BeanUtils.getProperties(sourceClass))
        {
            // Write-only properties have nothing to read, so they are skipped.
            if (prop.getGetter() == null)
            {
                continue;
            }
            // Properties without a setter are only written when enabled in the config
            if (prop.getSetter() == null && !ctx.config.writeReadOnlyProperties)
            {
            	continue; 
            }
            String propName = prop.getName();
            // The ignoredFields check appears in this loop only; the public-field loop below and
            // writeDeclaredFields do not consult it.
            if (ctx.config.ignoredFields.contains(propName))
            {
                continue;
            }
            
            try
            {
            	Method getter = prop.getGetter(); 
            	// setAccessible lets getters declared in non-public classes be invoked
            	// reflectively.
            	getter.setAccessible(true); 
            	// The getter's declared generic return type, not the runtime class of the value,
            	// is handed to the serializer, so type arguments such as a list's element type
            	// stay available.
            	Type t = SerializationContext.cachedReturnType(getter); 
                JsonMapper.INSTANCE.serializeInto(json, propName, prop.getGetter().invoke(source, BaseTypeAdapter.NO_ARGS), t,
                        ctx);
            }
            catch (Exception e)
            {
            	// A failing getter is printed and logged, and only that property is left out; the
            	// remaining properties and fields are still written.
            	e.printStackTrace();
            	log.log(Level.SEVERE, "error call reader method", e);
            }
        }

        // Write all publicly available fields
        for (Field field : sourceClass.getFields())
        {
            // Only use publicly available fields
            int modifiers = field.getModifiers();
            if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers))
            {
                // getFields already returns only public fields, including inherited ones; static
                // and transient fields are dropped here.
                continue;
            }

            // Skip names already written
            if (json.get(field.getName()) != null)
            {
                // Because properties are written first, a public field sharing a property's name
                // keeps the getter's value. A field named like the type or id key is also skipped
                // when that entry was already written.
                continue;
            }
            Type t = SerializationContext.cachedFieldType(field); 
            try
            {
                JsonMapper.INSTANCE.serializeInto(json, field.getName(), field.get(source), t, ctx);
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            	log.log(Level.SEVERE, "Error get field value", e);
            }
        }
    }

    /**
     * Write all the class's declared fields (including private)
     */
    private void writeDeclaredFields(JsonObject json, Object source, Class<?> sourceClass, SerializationContext ctx)
    {
        // The walk starts at the runtime-independent declared class and climbs superclasses,
        // stopping before Object, so Object's own fields are never visited.
        Class<?> currentClass = sourceClass;
        while (currentClass != null && currentClass != Object.class)
        {
            for (Field field : currentClass.getDeclaredFields())
            {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers))
                {
                    continue;
                }
                if (!Modifier.isPublic(modifiers))
                {
                    // Private, protected and package fields need setAccessible before field.get
                    // can read them.
                    field.setAccessible(true);
                }
                if (json.get(field.getName()) != null)
                {
                    // Subclass fields are visited before superclass fields, so when a superclass
                    // field is shadowed by one of the same name, only the subclass value is
                    // written.
                    continue;
                }
                Type clazz = field.getGenericType();
                try
                {
                    JsonMapper.INSTANCE.serializeInto(json, field.getName(), field.get(source), clazz, ctx);
                }
                catch (Exception e)
                {
                	// Unlike writeProperties, a failure here is logged at WARNING only and the
                	// walk continues with the next field.
                	log.log(Level.WARNING, "Error get field value", e);
                }
            }
            currentClass = currentClass.getSuperclass();
        }
    }

    // ---------------------------------------------------------
    // Deserialization methods
    // ---------------------------------------------------------

    @SuppressWarnings("unchecked")
    @Override
    public Object deserialize(JsonValue json, Type targetType, SerializationContext ctx)
    {
		try
		{
	        // Every failure in this method, including a missing no-argument constructor or a
	        // non-object JSON value at the cast below, is caught and rethrown as a JsonException.
	        Class<?> jsonType = BeanUtils.toClass(targetType);
	        // Create the instance to populate
	        Object objectToPopulate = jsonType.newInstance();
	        JsonObject map = (JsonObject) json;
	        // Deserialize all Bean properties
	        List<Property> properties = BeanUtils.getProperties(jsonType);
	        Field field;
	        for (String key : map.keySet())
	        {
	            // Keys are matched to properties by exact, case-sensitive name.
	            Property prop = findProperty(properties, key);
	            if (prop != null && prop.getSetter() != null)
	            {
	                Method setter = prop.getSetter();
	                if (setter != null)
	                {
	                    // The setter's first parameter's generic type tells the mapper what to
	                    // build from the nested JSON value.
	                    Type propType = setter.getGenericParameterTypes()[0];
	                    setter.invoke(objectToPopulate, JsonMapper.INSTANCE.deserialize(map.get(key), propType, ctx));
	                }
	                // Setter-backed keys do not push onto ctx.parents, so the path in an error
	                // message lists only public-field keys.
	                continue;
	            }
	
	            // Deserialize all public fields; a key with neither, such as the type or id entry, is
	            // skipped
	            try
	            {
	                field = jsonType.getField(key);
	            }
	            catch (NoSuchFieldException e)
	            {
	                // A key matching neither a setter nor a public field is ignored rather than
	                // rejected.
	                continue;
	            }
	            if (field != null)
	            {
	                int modifiers = field.getModifiers();
	                if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers))
	                {
	                    continue;
	                }
	                Type propType = field.getGenericType();
	                // The key is pushed before recursing so that a nested failure reports this
	                // field in its path; pop restores the path for the next key.
	                ctx.parents.push(key);
	                field.set(objectToPopulate, JsonMapper.INSTANCE.deserialize(map.get(key), propType, ctx));
	                ctx.parents.pop();
	            }
	        }
	        return objectToPopulate;
		}
		catch(Exception e)
		{
			// The message combines the current parents path with the JSON text of this object.
			throw new JsonException("path:" + ctx.parents.toString() + ";json=" + json, e); 
		}

    }
    /**
     * Linear search over the property list that returns the first name match, or null when none
     * matches.
     */
    private static Property findProperty(List<Property> properties, String propName)
    {
    	Property rv = null; 
    	for(Property p : properties)
    	{
    		if (p.getName().equals(propName) )
    		{
    			rv = p; 
    			break; 
    		}
    	}
    	return rv; 
    }

    /**
     * Accepts every class, placing no restriction on which types it will attempt to handle.
     */
    @Override
    public boolean supports(Class<?> clazz)
    {
        return true;
    }

}
