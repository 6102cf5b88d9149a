// Stand-in for the Aussom interpreter's com.aussom.Engine: keeps the registered classes and makes
// objects of them. It is not the interpreter.
package com.aussom;

import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Engine {
    private final Map<String, astClass> classes = new LinkedHashMap<>();
    private final LoggingInt logger = new DefaultLoggingImpl();

    public Engine() {
        addClass(new astClass("Buffer", "buffer", false, ABuffer.class, null));
    }

    public void addClass(astClass cls) {
        this.classes.put(cls.getName(), cls);
    }

    public LoggingInt getLogger() {
        return this.logger;
    }

    public astClass getClassByName(String name) {
        return this.classes.get(name);
    }

    public Map<String, astClass> getClasses() {
        return this.classes;
    }

    /** A new object of the named class with a fresh instance of its extern Java class. */
    public AussomObject instantiateObject(String name) throws aussomException {
        astClass cls = this.classes.get(name);
        if (cls == null)
            throw new aussomException("Engine.instantiateObject(): class '" + name + "' not found.");
        AussomObject obj = new AussomObject(cls);
        try {
            obj.setExternObject(cls.getExternClass().getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new aussomException("Engine.instantiateObject(): " + e);
        }
        return obj;
    }

    /**
     * Calls an extern method of the object as a script's call would: an Environment whose class
     * instance is the object, the arguments as a list. An aussomException the method raises comes
     * back as an AussomException value.
     */
    public AussomType call(AussomObject obj, String method, AussomType... args) {
        Environment env = new Environment(this);
        env.setClassInstance(obj);
        Object ext = obj.getExternObject();
        try {
            return (AussomType) ext.getClass().getMethod(method, Environment.class, ArrayList.class)
                    .invoke(ext, env, new ArrayList<>(Arrays.asList(args)));
        } catch (NoSuchMethodException e) {
            return new AussomException(obj.getClassDef().getName() + "." + method + "(): no such method.");
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            return new AussomException(t instanceof aussomException ? t.getMessage() : t.toString());
        } catch (IllegalAccessException e) {
            return new AussomException(e.toString());
        }
    }
}
