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

import jakarta.jms.DeliveryMode;
import jakarta.jms.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.activemq.ActiveMQSession;

/**
 * Shared helper methods for the ActiveMQ Aussom library. Handles argument
 * reading, wrapping Java objects as Aussom objects and converting between
 * Aussom values and JMS object message payloads.
 */
public class ActiveMqUtil {
    /**
     * Returns true if the argument at the given index is missing or null.
     *
     * @param args The callback argument list.
     * @param idx The argument index.
     * @return True if missing or null, else false.
     */
    public static boolean isNull(ArrayList<AussomType> args, int idx) {
        // An index past the end counts the same as an explicit null, so trailing optional
        // arguments may be left out.
        return args.size() <= idx || args.get(idx).getType() == cType.cNull;
    }

    /**
     * Optionally gets a string argument from the callback argument list.
     *
     * @param args The callback argument list.
     * @param idx The argument index.
     * @param def The default value if missing or null.
     * @return The string value.
     */
    public static String optString(ArrayList<AussomType> args, int idx, String def) {
        if (isNull(args, idx)) return def;
        // Only missing or null values fall back to the default. A present value of another type
        // fails this cast with ClassCastException.
        return ((AussomString)args.get(idx)).getValueString();
    }

    /**
     * Optionally gets an integer argument from the callback argument list.
     *
     * @param args The callback argument list.
     * @param idx The argument index.
     * @param def The default value if missing or null.
     * @return The integer value.
     */
    public static long optInt(ArrayList<AussomType> args, int idx, long def) {
        if (isNull(args, idx)) return def;
        return ((AussomInt)args.get(idx)).getValue();
    }

    /**
     * Optionally gets a boolean argument from the callback argument list.
     *
     * @param args The callback argument list.
     * @param idx The argument index.
     * @param def The default value if missing or null.
     * @return The boolean value.
     */
    public static boolean optBool(ArrayList<AussomType> args, int idx, boolean def) {
        if (isNull(args, idx)) return def;
        return ((AussomBool)args.get(idx)).getValue();
    }

    /**
     * Optionally gets a double argument from the callback argument list. Both
     * integers and doubles are accepted and converted.
     *
     * @param args The callback argument list.
     * @param idx The argument index.
     * @param def The default value if missing or null.
     * @return The double value.
     */
    public static double optDouble(ArrayList<AussomType> args, int idx, double def) {
        if (isNull(args, idx)) return def;
        AussomType val = args.get(idx);
        // Integers widen to double, for example 3 becomes 3.0. Any other non-double type fails the
        // cast.
        if (val instanceof AussomInt) return ((AussomInt)val).getValue();
        return ((AussomDouble)val).getValue();
    }

    /**
     * Parses an acknowledge mode string into the JMS session ack-mode constant.
     *
     * @param mode The mode string (auto, client, dups_ok, individual,
     *             transacted).
     * @return The JMS Session acknowledge mode constant.
     * @throws aussomException if the mode string is unknown.
     */
    public static int parseAckMode(String mode) throws aussomException {
        // Matching ignores case, so "AUTO" equals "auto". A null mode throws NullPointerException,
        // not an aussomException.
        switch (mode.toLowerCase()) {
            case "transacted": return Session.SESSION_TRANSACTED;
            case "auto": return Session.AUTO_ACKNOWLEDGE;
            case "client": return Session.CLIENT_ACKNOWLEDGE;
            case "dups_ok": return Session.DUPS_OK_ACKNOWLEDGE;
            // ActiveMQ's individual acknowledge mode.
            case "individual": return ActiveMQSession.INDIVIDUAL_ACKNOWLEDGE;
            default:
                throw new aussomException("Unknown acknowledge mode '" + mode + "'. Expected auto, client, dups_ok, individual, or transacted.");
        }
    }

    /**
     * Converts a JMS session acknowledge mode constant to its string name.
     *
     * @param mode The JMS Session acknowledge mode constant.
     * @return The mode string.
     */
    public static String ackModeName(int mode) {
        switch (mode) {
            case Session.SESSION_TRANSACTED: return "transacted";
            case Session.AUTO_ACKNOWLEDGE: return "auto";
            case Session.CLIENT_ACKNOWLEDGE: return "client";
            case Session.DUPS_OK_ACKNOWLEDGE: return "dups_ok";
            // This must stay in step with the "individual" case in parseAckMode so that the name
            // round-trips.
            case ActiveMQSession.INDIVIDUAL_ACKNOWLEDGE: return "individual";
            // Unknown constants produce a name instead of an error, so reading a session's mode
            // never fails here.
            default: return "unknown";
        }
    }

    /**
     * Parses a delivery mode string into the JMS delivery mode constant.
     *
     * @param mode The delivery mode ("persistent" or "non_persistent").
     * @return The JMS delivery mode constant.
     * @throws aussomException if the mode string is unknown.
     */
    public static int parseDeliveryMode(String mode) throws aussomException {
        switch (mode.toLowerCase()) {
            case "persistent": return DeliveryMode.PERSISTENT;
            case "non_persistent": return DeliveryMode.NON_PERSISTENT;
            default:
                throw new aussomException("Unknown delivery mode '" + mode + "'. Expected persistent or non_persistent.");
        }
    }

    /**
     * Converts a JMS delivery mode constant to its string name.
     *
     * @param mode The JMS delivery mode constant.
     * @return The mode string.
     */
    public static String deliveryModeName(int mode) {
        // Every value other than NON_PERSISTENT is reported as "persistent".
        return mode == DeliveryMode.NON_PERSISTENT ? "non_persistent" : "persistent";
    }

    /**
     * Converts a supported Aussom value into its Java equivalent for use when
     * building an object message payload.
     *
     * @param val The Aussom value to convert.
     * @return The Java object equivalent.
     * @throws aussomException if the value type is unsupported.
     */
    public static Object aussomToJava(AussomType val) throws aussomException {
        // Both Java null and Aussom null map to null, so converted lists and maps may hold null
        // entries.
        if (val == null || val.getType() == cType.cNull) {
            return null;
        }
        else if (val instanceof AussomString) {
            return ((AussomString)val).getValueString();
        }
        else if (val instanceof AussomInt) {
            return ((AussomInt)val).getValue();
        }
        else if (val instanceof AussomDouble) {
            return ((AussomDouble)val).getValue();
        }
        else if (val instanceof AussomBool) {
            return ((AussomBool)val).getValue();
        }
        else if (val instanceof AussomList) {
            ArrayList<Object> out = new ArrayList<>();
            for (AussomType item : ((AussomList)val).getValue()) {
                out.add(aussomToJava(item));
            }
            return out;
        }
        else if (val instanceof AussomMap) {
            HashMap<String, Object> out = new HashMap<>();
            // Nested lists and maps are rebuilt into new containers, converting each value
            // recursively. Keys stay strings.
            for (Map.Entry<String, AussomType> ent : ((AussomMap)val).getValue().entrySet()) {
                out.put(ent.getKey(), aussomToJava(ent.getValue()));
            }
            return out;
        }
        else if (val instanceof AussomObject) {
            // Of all objects, only Buffer-backed ones are accepted, and they are passed on as
            // their raw byte array. Other objects fall through to the error below.
            Object ext = ((AussomObject)val).getExternObject();
            if (ext instanceof ABuffer) return ((ABuffer)ext).getBuffer();
        }
        // val cannot be null here because the null case returned at the top.
        throw new aussomException("Unsupported value type '" + val.getType() + "' for an ActiveMQ message value.");
    }

    /**
     * Converts a Java value (typically extracted from an object message) into
     * its Aussom equivalent.
     *
     * @param env The Aussom environment.
     * @param val The Java object to convert.
     * @return The Aussom value.
     * @throws aussomException if the value type is unsupported.
     */
    public static AussomType javaToAussom(Environment env, Object val) throws aussomException {
        if (val == null) {
            return new AussomNull();
        }
        else if (val instanceof String) {
            return new AussomString((String)val);
        }
        else if (val instanceof Character) {
            return new AussomString(String.valueOf(val));
        }
        else if (val instanceof Integer || val instanceof Long || val instanceof Short || val instanceof Byte) {
            // All integral types widen to long, so a Byte 7 and a Long 7 read back as the same
            // value. The original width is lost.
            return new AussomInt(((Number)val).longValue());
        }
        else if (val instanceof Float || val instanceof Double) {
            // Float widens to double, so 0.1f reads back as 0.10000000149011612.
            return new AussomDouble(((Number)val).doubleValue());
        }
        else if (val instanceof Boolean) {
            return new AussomBool((Boolean)val);
        }
        else if (val instanceof byte[]) {
            // Expose raw byte arrays as Aussom Buffer objects.
            AussomObject buff = newBuffer(env, (byte[])val);
            // newBuffer returns null both when Buffer is not loaded and when a RuntimeException
            // occurs, so this message covers both cases.
            if (buff == null) throw new aussomException("Buffer class is not loaded.");
            return buff;
        }
        else if (val instanceof List) {
            AussomList out = new AussomList();
            for (Object item : (List<Object>)val) {
                out.add(javaToAussom(env, item));
            }
            return out;
        }
        else if (val instanceof Map) {
            AussomMap out = new AussomMap();
            for (Map.Entry<Object, Object> ent : ((Map<Object, Object>)val).entrySet()) {
                // Keys are stringified with String.valueOf, so keys 1 and "1" collide. The entry
                // visited later overwrites the earlier one.
                out.put(String.valueOf(ent.getKey()), javaToAussom(env, ent.getValue()));
            }
            return out;
        }
        throw new aussomException("Unsupported Java value type '" + val.getClass().getName() + "' in an ActiveMQ message value.");
    }

    /**
     * Instantiates an Aussom object wrapping a new external Java object of the
     * given class name.
     *
     * @param env The Aussom environment.
     * @param className The Aussom class to instantiate.
     * @return The new Aussom object.
     * @throws aussomException if the class cannot be instantiated.
     */
    public static AussomObject wrap(Environment env, String className) throws aussomException {
        try {
            // Any failure, including an unknown class name, is rethrown with a hint. The cause
            // survives only as message text.
            return env.getEngine().instantiateObject(className);
        }
        catch (Exception e) {
            throw new aussomException("Failed to instantiate Aussom class '" + className + "'. Is the activemq module included? (" + e.getMessage() + ")");
        }
    }

    /**
     * Builds a new Aussom Buffer wrapping the provided bytes.
     *
     * @param env The Aussom environment.
     * @param bytes The buffer contents.
     * @return The new Buffer object or null if the class is not loaded.
     */
    public static AussomObject newBuffer(Environment env, byte[] bytes) {
        try {
            // The Buffer class is looked up on every call. If it is absent, null is returned
            // instead of throwing.
            astClass bufferClass = env.getEngine().getClassByName("Buffer");
            if (bufferClass == null) return null;
            AussomObject buff = new AussomObject(bufferClass);
            buff.setClassDef(bufferClass);
            ABuffer buffer = new ABuffer();
            buffer.setBuffer(bytes);
            buff.setExternObject(buffer);
            return buff;
        }
        catch (RuntimeException e) {
            // Runtime failures are reported as null, the same result as a missing class.
            return null;
        }
    }

    /**
     * Extracts the raw bytes from a Buffer object argument.
     *
     * @param arg The Aussom type (expected to be a Buffer object).
     * @return The byte array.
     * @throws aussomException if the argument is not a Buffer.
     */
    public static byte[] getBufferBytes(AussomType arg) throws aussomException {
        if (arg instanceof AussomObject) {
            Object ext = ((AussomObject)arg).getExternObject();
            // Only the extern object's Java type is checked, not the Aussom class name.
            if (ext instanceof ABuffer) return ((ABuffer)ext).getBuffer();
        }
        throw new aussomException("Expected a Buffer object argument.");
    }

    /**
     * Casts the external Java object of an Aussom object argument.
     *
     * @param arg The Aussom type (expected to be an Aussom object).
     * @param type The expected Java class.
     * @param what The description to use in an error message.
     * @param <T> The expected Java class type.
     * @return The external Java object.
     * @throws aussomException if the argument is not the expected type.
     */
    public static <T> T getExtern(AussomType arg, Class<T> type, String what) throws aussomException {
        if (arg instanceof AussomObject) {
            Object ext = ((AussomObject)arg).getExternObject();
            // isInstance is false for a null extern object, so an object with no extern object is
            // rejected with the same message.
            if (type.isInstance(ext)) return type.cast(ext);
        }
        throw new aussomException("Expected " + what + " object argument.");
    }
}
