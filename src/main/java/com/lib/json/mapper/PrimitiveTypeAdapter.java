/*
 * Converts scalar Java values, namely enums, dates, strings, booleans, characters and numbers, to
 * JSON leaf values and back. serialize chooses a branch from the declared type, resolved with
 * BeanUtils.toClass, and otherwise falls back on whether the runtime value is a Number. Enum and
 * date output depends on ctx.config.writeEnumOrdinals and ctx.config.dateFormatPattern.
 * deserialize accepts either form by checking which JSON value kind it was given rather than
 * reading those flags. It then narrows the parsed Number to the requested primitive or big-number
 * type.
 */
package com.lib.json.mapper;

import com.util.BeanUtils;
import com.lib.json.JsonBoolean;
import com.lib.json.JsonException;
import com.lib.json.JsonNumber;
import com.lib.json.JsonString;
import com.lib.json.JsonValue;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * Serializes primitive types. 
 */
public class PrimitiveTypeAdapter implements TypeAdapter
{
    // ---------------------------------------------------------------------------------
    // Fields 
    // ---------------------------------------------------------------------------------
    
    /** Singleton instance of this class */
    public static final PrimitiveTypeAdapter INSTANCE = new PrimitiveTypeAdapter(); 
    
    // ---------------------------------------------------------------------------------
    // Methods 
    // ---------------------------------------------------------------------------------
  
    // ---------------------------------------------------------
    // Serialization methods 
    // ---------------------------------------------------------
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public JsonValue serialize(Object source, Type sourceType, SerializationContext ctx)
    {
        // toClass may yield null, in which case only the runtime Number check below decides the
        // output.
        Class<?> sourceClass = BeanUtils.toClass(sourceType);
        if (sourceClass != null)
        {
            if(Enum.class.isAssignableFrom(sourceClass))
            {
                // A raw Enum cast lets ordinal and name be read for any enum type.
                Enum enm = (Enum) source; 
                // With writeEnumOrdinals set, enums are written as ordinals, which change if constants
                // are reordered; otherwise they are written by name.
                return ctx.config.writeEnumOrdinals ? new JsonNumber(enm.ordinal()) : new JsonString(enm.name()); 
            }
            else if(Date.class.isAssignableFrom(sourceClass))
            {
                Date date = (Date) source; 
                // Without a pattern, a date becomes its milliseconds since the epoch; with one, it
                // is formatted by the context's shared date format, which deserialize uses to
                // parse it back.
                return ctx.config.dateFormatPattern == null ? new JsonNumber(date.getTime()) : new JsonString(ctx.getDateFormat().format(date)); 
            }
            else if (sourceClass == String.class) 
            {
               return new JsonString((String)source);    
            }
            else if(sourceClass == Boolean.class || sourceClass == boolean.class)
            {
                return new JsonBoolean((Boolean) source); 
            }
            else if (sourceClass == Character.class || sourceClass == char.class)
            {
                // A char is written as a one-character string, which deserialize reads back with
                // charAt(0).
                return new JsonString(""+source); 
            }
        }
        
        // The runtime value is tested here, so a value declared as Object but holding an Integer
        // still becomes a JsonNumber.
        if(source instanceof Number)
        {
            return new JsonNumber((Number) source); 
        }
        else
        {
            // Every other value becomes its string form through concatenation.
            return new JsonString(""+source); 
        }
    }

    // ---------------------------------------------------------
    // Deserialization methods 
    // ---------------------------------------------------------
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Object deserialize(JsonValue json, Type targetType, SerializationContext ctx)
    {
        Object returnValue;
        if(targetType == null)
        {
        	// With no target type, the JSON value's own unwrapped content is returned unchanged.
        	returnValue = json.unwrap(); // raw value
        }
        else
        {
            Class<?> unwrappedTargetClass = BeanUtils.toClass(targetType);
            
            if (unwrappedTargetClass == null)
            {
                returnValue = json.unwrap(); // raw value
            }
            else
            {
                if(Enum.class.isAssignableFrom(unwrappedTargetClass))
                {
                    if(json instanceof JsonString)
                    {
                        // Enum.valueOf needs the exact constant name and throws
                        // IllegalArgumentException for an unknown one; that exception is not
                        // wrapped here.
                        returnValue = Enum.valueOf((Class<Enum>) unwrappedTargetClass, ((JsonString) json).value);
                    }
                    else
                    {
                        // Any non-string is treated as an ordinal index, so 2 selects the third
                        // constant; an index outside the constants array throws.
                        returnValue = unwrappedTargetClass.getEnumConstants()[((JsonNumber) json).value.intValue()]; 
                        
                    }
                }
                else if (Date.class.isAssignableFrom(unwrappedTargetClass))
                {
                    if(json instanceof JsonNumber)
                    {
                        // A number is taken as epoch milliseconds, matching the serialize output
                        // when no pattern is set.
                        returnValue = new Date(((JsonNumber) json).getValue().longValue());
                    }
                    else
                    {
                        try
                        {
                            returnValue = ctx.getDateFormat().parse(((JsonString) json).value);
                        }
                        catch (ParseException e)
                        {
                            // Parse failures are rethrown as JsonException so that callers see the
                            // library's exception type.
                            throw new JsonException(e); 
                        }
                    }
                }
                else if (unwrappedTargetClass == String.class)
                {
                    // The casts in this and the next branches assume the JSON kind matches the
                    // target; a mismatch throws ClassCastException.
                    returnValue = ((JsonString) json).value; 
                }
                else if (unwrappedTargetClass == Boolean.class || unwrappedTargetClass == boolean.class)
                {
                    returnValue = ((JsonBoolean) json).value; 
                }
                else if (unwrappedTargetClass == Character.class || unwrappedTargetClass == char.class)
                {
                    // Only the first character is kept, so "ab" yields 'a', and an empty string
                    // throws.
                    returnValue = ((JsonString) json).value.charAt(0); 
                }
                else
                {
                    // Narrowing follows Number's conversion methods, so 300 read into a byte gives
                    // 44, and 2.9 read into an int gives 2.
                    Number number = ((JsonNumber) json).value;
                    returnValue = number;
                    if (unwrappedTargetClass == Byte.class || unwrappedTargetClass == byte.class)
                    {
                        returnValue = number.byteValue();
                    }
                    else if (unwrappedTargetClass == Integer.class || unwrappedTargetClass == int.class)
                    {
                        returnValue = number.intValue();
                    }
                    else if (unwrappedTargetClass == Long.class || unwrappedTargetClass == long.class)
                    {
                        returnValue = number.longValue();
                    }
                    else if (unwrappedTargetClass == Float.class || unwrappedTargetClass == float.class)
                    {
                        returnValue = number.floatValue();
                    }
                    else if (unwrappedTargetClass == Double.class || unwrappedTargetClass == double.class)
                    {
                        returnValue = number.doubleValue();
                    }
                    else if (unwrappedTargetClass == BigDecimal.class)
                    {
                        // A non-BigDecimal passes through double, so a long such as
                        // 9007199254740993 becomes 9007199254740992.
                        returnValue = number instanceof BigDecimal ? (BigDecimal) number : BigDecimal.valueOf(number.doubleValue());
                    }
                    else if (unwrappedTargetClass == BigInteger.class)
                    {
                        // A non-BigInteger passes through longValue, so a fractional 2.9 becomes
                        // 2.
                        returnValue = number instanceof BigInteger ? (BigInteger) number : BigInteger.valueOf(number.longValue());
                    }
                    else if (unwrappedTargetClass == Short.class || unwrappedTargetClass == short.class)
                    {
                        returnValue = number.shortValue();
                    }
                    else
                    {
                        // Object, Number and other Number targets take the parsed number as it is.
                        returnValue = number;
                    }
                }
 
            }
        }
    

return returnValue; 
    }

    // ---------------------------------------------------------
    // Common methods 
    // ---------------------------------------------------------
    
    @Override
    public boolean supports(Class<?> clazz)
    {
        // A null class is accepted, matching deserialize's handling of a missing type. Object is
        // accepted as well, and any Number subclass such as Short, BigDecimal or AtomicInteger
        // passes through the final check.
        return  clazz == null || clazz.isPrimitive() ||  
                clazz == Boolean.class || clazz == Byte.class || clazz == Character.class || clazz == Integer.class || clazz == Long.class || clazz == Float.class || clazz == Double.class || 
                clazz == String.class || clazz == Object.class || Enum.class.isAssignableFrom(clazz) || Date.class.isAssignableFrom(clazz) || Number.class.isAssignableFrom(clazz); 
    }
}
