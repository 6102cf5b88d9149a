/*
 * Holds one Java object for a script and converts values in both directions across calls into it.
 * wrap puts an object into a fresh script JavaObject. invoke picks a public method by name, and
 * convert and toJava turn each script argument into the parameter's Java type. toAussom turns the
 * result back: plain strings, numbers and booleans come back as script values, and anything else
 * comes back as another JavaObject. Aji.newObj uses the same convert and wrap for constructors, so
 * both paths follow one set of matching rules.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Extern of the aji library's JavaObject class: one wrapped Java object whose public methods a
 * script calls by name through invoke(method, args...).
 */
public class AussomJavaObject {
    /**
     * This stays null unless wrap sets it, and invoke refuses to run while it is null.
     */
    private Object obj = null;

    public Object getObj() {
        return this.obj;
    }

    //invoke(string Method, ...)
    public AussomType invoke(Environment env, ArrayList<AussomType> args) throws aussomException {
        // This check comes first, before the method name is read, because the lookup below needs
        // the object's class.
        if (this.obj == null)
            throw new aussomException("JavaObject.invoke(): no object is wrapped.");
        if (args.isEmpty() || !(args.get(0) instanceof AussomString))
            throw new aussomException("JavaObject.invoke(): the method name must be a string.");
        String name = ((AussomString) args.get(0)).getValueString();
        List<AussomType> rest = args.subList(1, args.size());
        // getMethods includes inherited public methods, and their order is not fixed. When two
        // overloads with the same name both accept the arguments, such as print(int) and
        // print(long) for a script int, whichever comes first is called.
        for (Method m : this.obj.getClass().getMethods()) {
            // The name must match exactly and the parameter count must equal the number of
            // remaining arguments. Only then is a conversion tried.
            Object[] params = m.getName().equals(name) ? convert(m, rest) : null;
            if (params != null) {
                try {
                    // A void method returns null here, and toAussom turns that null into a script
                    // null.
                    return toAussom(env, m.invoke(this.obj, params));
                } catch (InvocationTargetException e) {
                    // The cause is the exception the Java method itself threw.
                    throw new aussomException("JavaObject.invoke(): " + name + ": " + e.getCause());
                } catch (IllegalAccessException e) {
                    throw new aussomException("JavaObject.invoke(): " + name + ": " + e.getMessage());
                }
            }
        }
        throw new aussomException("JavaObject.invoke(): no method '" + name + "' of "
                + this.obj.getClass().getName() + " takes these arguments.");
    }

    /** A script object of class JavaObject wrapping o. */
    static AussomObject wrap(Environment env, Object o) throws aussomException {
        // The engine must have the JavaObject class registered, as AussomLang does in the aji
        // module, or instantiateObject cannot make it.
        AussomObject jo = env.getEngine().instantiateObject("JavaObject");
        ((AussomJavaObject) jo.getExternObject()).obj = o;
        return jo;
    }

    /**
     * The script values as arguments of the method or constructor, or null when one of them does
     * not convert to its parameter type.
     */
    static Object[] convert(Executable target, List<AussomType> args) {
        Class<?>[] types = target.getParameterTypes();
        // There is no variable-argument handling. A Java varargs method counts as one array
        // parameter, so the script must pass exactly that many values.
        if (types.length != args.size())
            return null;
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // NO_MATCH is compared here rather than null, because a script null legitimately
            // converts to a Java null argument.
            Object v = toJava(args.get(i), types[i]);
            if (v == NO_MATCH)
                return null;
            out[i] = v;
        }
        return out;
    }

    /**
     * A private sentinel object that no converted value can ever equal.
     */
    private static final Object NO_MATCH = new Object();

    private static Object toJava(AussomType v, Class<?> type) {
        // isAssignableFrom lets a script string also fill parameters of type Object or
        // CharSequence, not only String.
        if (v instanceof AussomString && type.isAssignableFrom(String.class))
            return ((AussomString) v).getValueString();
        if (v instanceof AussomBool && (type == boolean.class || type.isAssignableFrom(Boolean.class)))
            return ((AussomBool) v).getValue();
        if (v instanceof AussomInt) {
            // Narrowing casts keep only the low bits. For example, the script int 4294967297
            // passed to an int parameter arrives as 1.
            long l = ((AussomInt) v).getValue();
            if (type == int.class || type == Integer.class)
                return (int) l;
            // Long is tested with isAssignableFrom, so a script int passed to an Object or Number
            // parameter arrives as a Long. Integer is only chosen for int or Integer exactly.
            if (type == long.class || type.isAssignableFrom(Long.class))
                return l;
            if (type == short.class || type == Short.class)
                return (short) l;
            if (type == byte.class || type == Byte.class)
                return (byte) l;
            if (type == double.class || type == Double.class)
                return (double) l;
            if (type == float.class || type == Float.class)
                return (float) l;
        }
        if (v instanceof AussomDouble) {
            double d = ((AussomDouble) v).getValue();
            // A script double never converts to an integer type, not even when its value is whole,
            // such as 2.0. Only double, float and their supertypes accept it.
            if (type == double.class || type.isAssignableFrom(Double.class))
                return d;
            if (type == float.class || type == Float.class)
                return (float) d;
        }
        // A script null never fills a primitive parameter, so a method taking int does not match a
        // null argument.
        if (v instanceof AussomNull && !type.isPrimitive())
            return null;
        // Another JavaObject passes its wrapped Java object through, but only when that object is
        // an instance of the parameter type.
        if (v instanceof AussomObject && ((AussomObject) v).getExternObject() instanceof AussomJavaObject) {
            Object o = ((AussomJavaObject) ((AussomObject) v).getExternObject()).obj;
            if (type.isInstance(o))
                return o;
        }
        return NO_MATCH;
    }

    /** A Java result as a script value: strings, numbers and booleans as such, anything else wrapped. */
    static AussomType toAussom(Environment env, Object o) throws aussomException {
        // Character, arrays and every other Java type fall through to wrap, so the script sees
        // them as a JavaObject.
        if (o == null)
            return new AussomNull();
        if (o instanceof String)
            return new AussomString((String) o);
        if (o instanceof Boolean)
            return new AussomBool((Boolean) o);
        // Integer, Long, Short and Byte all widen to a long inside AussomInt. Double and Float
        // both become AussomDouble.
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte)
            return new AussomInt(((Number) o).longValue());
        if (o instanceof Double || o instanceof Float)
            return new AussomDouble(((Number) o).doubleValue());
        return wrap(env, o);
    }
}
