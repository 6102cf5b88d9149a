package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.cType;
import com.rabbitmq.client.LongString;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared helpers for the RabbitMQ module:
 *  - Optional call arguments (null Aussom value == omitted).
 *  - Converting Aussom values to the Java values the RabbitMQ Java client
 *    expects (primarily the amqp table / header map).
 *  - Converting received amqp tables back into Aussom maps.
 *  - Reading Buffer and extern objects from Aussom object arguments.
 */
public class RabbitMqUtil {

    /**
     * These are the AMQP delivery-mode codes: 1 is non-persistent and 2 is persistent.
     */
    public static final int DELIVERY_TRANSIENT = 1;
    public static final int DELIVERY_PERSISTENT = 2;

    /**
     * Returns true when the argument at idx is missing or null.
     *
     * @param args Method arguments.
     * @param idx  Argument index.
     * @return Is null or missing.
     */
    public static boolean isNull(ArrayList<AussomType> args, int idx) {
        // The size check must come first so that a trailing argument the caller left off counts as
        // omitted instead of raising an index error.
        return args.size() <= idx || args.get(idx).getType() == cType.cNull;
    }

    /**
     * Gets a string argument or the default value when omitted/null.
     *
     * @param args Method arguments.
     * @param idx  Argument index.
     * @param def  Default value.
     * @return String value.
     */
    public static String optString(ArrayList<AussomType> args, int idx, String def) {
        if (isNull(args, idx))
            return def;
        // A present, non-null argument is cast directly and must already be an Aussom string.
        return ((AussomString) args.get(idx)).getValueString();
    }

    /**
     * Gets an int argument or the default value when omitted/null.
     *
     * @param args Method arguments.
     * @param idx  Argument index.
     * @param def  Default value.
     * @return Int value.
     */
    public static long optInt(ArrayList<AussomType> args, int idx, long def) {
        if (isNull(args, idx))
            return def;
        return ((AussomInt) args.get(idx)).getValue();
    }

    /**
     * Gets a bool argument or the default value when omitted/null.
     *
     * @param args Method arguments.
     * @param idx  Argument index.
     * @param def  Default value.
     * @return Bool value.
     */
    public static boolean optBool(ArrayList<AussomType> args, int idx, boolean def) {
        if (isNull(args, idx))
            return def;
        return ((AussomBool) args.get(idx)).getValue();
    }

    /**
     * Gets a map argument as a Java Map (converted AMQP table style) or null
     * when omitted/null.
     *
     * @param args Method arguments.
     * @param idx  Argument index.
     * @return Headers map or null.
     * @throws aussomException
     */
    public static Map<String, Object> optTable(ArrayList<AussomType> args, int idx) throws aussomException {
        if (isNull(args, idx))
            return null;
        return toTable(args.get(idx));
    }

    /**
     * Converts an Aussom map into a Java map using the AMQP table value rules.
     *
     * @param val Aussom value expected to be a map.
     * @return Java map.
     * @throws aussomException
     */
    public static Map<String, Object> toTable(AussomType val) throws aussomException {
        // This also rejects a null value, so callers wanting an optional table should go through
        // optTable.
        if (!(val instanceof AussomMap))
            throw new aussomException("Expected a map argument.");
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, AussomType> ent : ((AussomMap) val).getValue().entrySet())
            out.put(ent.getKey(), aussomToJava(ent.getValue()));
        return out;
    }

    /**
     * Parses a message delivery mode argument string.
     *
     * @param mode persistent or transient.
     * @return AMQP delivery mode integer.
     * @throws aussomException
     */
    public static int parseDeliveryMode(String mode) throws aussomException {
        // Matching ignores case, so "Persistent" and "PERSISTENT" are both accepted.
        switch (mode.toLowerCase()) {
            case "persistent":
                return DELIVERY_PERSISTENT;
            case "transient":
                return DELIVERY_TRANSIENT;
            default:
                throw new aussomException("Unknown delivery mode '" + mode + "'. Expected persistent or transient.");
        }
    }

    /**
     * Parses a consumer acknowledgement mode argument string.
     *
     * @param mode auto or manual.
     * @return True for automatic acknowledgement.
     * @throws aussomException
     */
    public static boolean parseAckMode(String mode) throws aussomException {
        switch (mode.toLowerCase()) {
            case "auto":
                return true;
            case "manual":
                return false;
            default:
                throw new aussomException("Unknown acknowledge mode '" + mode + "'. Expected auto or manual.");
        }
    }

    /**
     * Parses a requeue mode argument string.
     *
     * @param mode always, once, or never.
     * @return Lower case mode string.
     * @throws aussomException
     */
    public static String parseRequeueMode(String mode) throws aussomException {
        switch (mode.toLowerCase()) {
            case "always":
            case "once":
            case "never":
                // Returns the lower-cased form so callers can compare against the three literals
                // regardless of input case. For example, "ONCE" becomes "once".
                return mode.toLowerCase();
            default:
                throw new aussomException("Unknown requeue mode '" + mode + "'. Expected always, once, or never.");
        }
    }

    /**
     * Converts an Aussom value into a value the RabbitMQ Java client understands
     * (e.g. for AMQP table values). Buffer extern objects become byte[] to
     * match the AMQP byte[] field value.
     *
     * @param val Aussom value.
     * @return Java object.
     * @throws aussomException
     */
    public static Object aussomToJava(AussomType val) throws aussomException {
        // Both a Java null and an Aussom null map to Java null.
        if (val == null || val.getType() == cType.cNull)
            return null;

        if (val instanceof AussomString)
            return ((AussomString) val).getValueString();
        if (val instanceof AussomInt)
            return ((AussomInt) val).getValue();
        if (val instanceof AussomDouble)
            return ((AussomDouble) val).getValue();
        if (val instanceof AussomBool)
            return ((AussomBool) val).getValue();

        // Lists and maps convert recursively with the same rules. One unsupported element anywhere
        // fails the whole conversion.
        if (val instanceof AussomList) {
            ArrayList<Object> out = new ArrayList<>();
            for (AussomType item : ((AussomList) val).getValue())
                out.add(aussomToJava(item));
            return out;
        }
        if (val instanceof AussomMap) {
            HashMap<String, Object> out = new HashMap<>();
            for (Map.Entry<String, AussomType> ent : ((AussomMap) val).getValue().entrySet())
                out.put(ent.getKey(), aussomToJava(ent.getValue()));
            return out;
        }
        // An object converts only when its extern is an ABuffer, which becomes a byte[]. Any other
        // object falls through to the error below.
        if (val instanceof AussomObject) {
            Object ext = ((AussomObject) val).getExternObject();
            if (ext instanceof ABuffer)
                return ((ABuffer) ext).getBuffer();
        }

        throw new aussomException("Unsupported value type '" + val.getType()
                + "' for a RabbitMQ table value.");
    }

    /**
     * Converts a Java value (received from an amqp table / header map or some
     * other library call) into an Aussom value.
     *
     * @param env Environment.
     * @param val Java object.
     * @return Aussom value.
     * @throws aussomException
     */
    @SuppressWarnings("unchecked")
    public static AussomType javaToAussom(Environment env, Object val) throws aussomException {
        if (val == null)
            return new AussomNull();
        if (val instanceof String)
            return new AussomString((String) val);
        // The RabbitMQ client returns AMQP long string header values as LongString rather than
        // String, so most received text headers take this branch.
        if (val instanceof LongString)
            return new AussomString(val.toString());
        if (val instanceof Character)
            return new AussomString(String.valueOf(val));
        // Every integer width widens to long without loss. For example, a Byte 7 and a Long 7 both
        // become the Aussom int 7.
        if (val instanceof Integer || val instanceof Long || val instanceof Short || val instanceof Byte)
            return new AussomInt(((Number) val).longValue());
        if (val instanceof Float || val instanceof Double)
            return new AussomDouble(((Number) val).doubleValue());
        // AMQP decimal values arrive as BigDecimal and become doubles, so scale and digits beyond
        // double precision are lost.
        if (val instanceof BigDecimal)
            return new AussomDouble(((BigDecimal) val).doubleValue());
        if (val instanceof Boolean)
            return new AussomBool((Boolean) val);
        // Timestamps become an int holding milliseconds since the epoch. They are not turned into
        // a date type.
        if (val instanceof Date)
            return new AussomInt(((Date) val).getTime());
        if (val instanceof byte[]) {
            // newBuffer signals a missing Buffer class with null. Raising here keeps a null from
            // landing silently inside the converted list or map.
            AussomObject buff = newBuffer(env, (byte[]) val);
            if (buff == null)
                throw new aussomException("Buffer class is not loaded.");
            return buff;
        }
        if (val instanceof List) {
            AussomList out = new AussomList();
            for (Object item : (List<?>) val)
                out.add(javaToAussom(env, item));
            return out;
        }
        if (val instanceof Map) {
            AussomMap out = new AussomMap();
            // Keys go through String.valueOf, so non-string keys are accepted, but two keys with
            // the same text form collapse into one and the later one in iteration order wins.
            for (Map.Entry<Object, Object> ent : (Set<Map.Entry<Object, Object>>) ((Map<Object, Object>) val).entrySet())
                out.put(String.valueOf(ent.getKey()), javaToAussom(env, ent.getValue()));
            return out;
        }

        throw new aussomException("Unsupported Java value type '" + val.getClass().getName()
                + "' in a RabbitMQ table value.");
    }

    /**
     * Converts an amqp table / header map into an Aussom map.
     *
     * @param env   Environment.
     * @param table Java headers map.
     * @return Aussom map.
     * @throws aussomException
     */
    public static AussomMap tableToAussom(Environment env, Map<String, Object> table) throws aussomException {
        AussomMap out = new AussomMap();
        // A missing table yields an empty map rather than null, so callers can read the result
        // without a null check.
        if (table == null)
            return out;
        for (Map.Entry<String, Object> ent : table.entrySet())
            out.put(ent.getKey(), javaToAussom(env, ent.getValue()));
        return out;
    }

    /**
     * Instantiates a plugin Aussom class by name.
     *
     * @param env       Environment.
     * @param className Class name.
     * @return New instantiated AussomObject.
     * @throws aussomException
     */
    public static AussomObject wrap(Environment env, String className) throws aussomException {
        // Any failure, including an unknown class name, is rethrown as an aussomException that
        // carries the cause's message.
        try {
            return env.getEngine().instantiateObject(className);
        } catch (Exception e) {
            throw new aussomException("Failed to instantiate Aussom class '" + className
                    + "'. Is the rabbitmq module included? (" + e.getMessage() + ")");
        }
    }

    /**
     * Wraps a byte buffer in a Buffer Aussom object so it can be returned to
     * the Aussom side. Returns null when the Buffer class is not found or
     * the object could not be created.
     *
     * @param env   Environment.
     * @param bytes Byte buffer.
     * @return Buffer object or null.
     */
    public static AussomObject newBuffer(Environment env, byte[] bytes) {
        try {
            astClass bufferClass = env.getEngine().getClassByName("Buffer");
            if (bufferClass == null)
                return null;
            AussomObject bufferObj = new AussomObject(bufferClass);
            bufferObj.setClassDef(bufferClass);
            ABuffer buffer = new ABuffer();
            buffer.setBuffer(bytes);
            bufferObj.setExternObject(buffer);
            return bufferObj;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Gets the byte[] from an Aussom Buffer object argument.
     *
     * @param arg Aussom value expected to be a Buffer object.
     * @return Byte buffer.
     * @throws aussomException
     */
    public static byte[] getBufferBytes(AussomType arg) throws aussomException {
        if (arg instanceof AussomObject) {
            Object ext = ((AussomObject) arg).getExternObject();
            if (ext instanceof ABuffer)
                return ((ABuffer) ext).getBuffer();
        }
        throw new aussomException("Expected a Buffer object argument.");
    }

    /**
     * Gets the Java extern object of a given type from an Aussom object
     * argument. Throws a recognizable error otherwise.
     *
     * @param arg    Aussom value.
     * @param type   Expected extern class.
     * @param what   Human readable type name for the error message.
     * @param <T>    Extern type.
     * @return Extern object.
     * @throws aussomException
     */
    public static <T> T getExtern(AussomType arg, Class<T> type, String what) throws aussomException {
        if (arg instanceof AussomObject) {
            Object ext = ((AussomObject) arg).getExternObject();
            // isInstance is false for a null extern, so an object that has no extern also gets the
            // error below.
            if (type.isInstance(ext))
                return type.cast(ext);
        }
        throw new aussomException("Expected " + what + " object argument.");
    }
}
