/*
 * Creates a Java object of any class named by a script and hands it back as a JavaObject. newObj
 * resolves the name with Class.forName and walks the public constructors. It uses the first
 * constructor whose parameters all accept the remaining script values, as decided by
 * AussomJavaObject.convert. The new instance is then wrapped through AussomJavaObject.wrap, so the
 * script can go on to call its methods with invoke.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extern of the aji library's static aji class: makes Java objects for a script.
 *
 * Aussom usage:
 *   t = aji.newObj("javafx.scene.text.Text", "hello");   // a JavaObject
 */
public class Aji {
    //newObj(string ClassName, ...)
    public AussomType newObj(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (args.isEmpty() || !(args.get(0) instanceof AussomString))
            throw new aussomException("aji.newObj(): the class name must be a string.");
        String name = ((AussomString) args.get(0)).getValueString();
        Class<?> cls;
        try {
            cls = Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new aussomException("aji.newObj(): class '" + name + "' not found.");
        }
        // The constructor arguments are everything after the class name. This is a subList view of
        // args, not a copy.
        List<AussomType> rest = args.subList(1, args.size());
        // getConstructors returns the constructors in no set order. With overloads that both
        // accept the values, such as (int) and (long) for a script int, either one may be chosen.
        // Once a constructor matches, it is the only one tried.
        for (Constructor<?> c : cls.getConstructors()) {
            Object[] params = AussomJavaObject.convert(c, rest);
            if (params != null) {
                try {
                    return AussomJavaObject.wrap(env, c.newInstance(params));
                } catch (InvocationTargetException e) {
                    // The cause carries what the constructor itself threw, rather than the
                    // reflection wrapper around it.
                    throw new aussomException("aji.newObj(): " + name + ": " + e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new aussomException("aji.newObj(): " + name + ": " + e.getMessage());
                }
            }
        }
        // This is reached when the class has no public constructor, or when none accepts this
        // number and these kinds of values.
        throw new aussomException("aji.newObj(): no constructor of " + name + " takes these arguments.");
    }
}
