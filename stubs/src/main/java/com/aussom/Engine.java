// Stand-in for the Aussom interpreter's com.aussom.Engine: keeps the registered classes and the
// modules a script can include, makes objects of them, and evaluates plain statements (see
// Evaluator); `include name;` loads name.aus from the include paths when no module has that name.
// It is not the interpreter.
package com.aussom;

import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomException;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Engine {
    private final Map<String, astClass> classes = new LinkedHashMap<>();
    private final LoggingInt logger = new DefaultLoggingImpl();
    /** The modules a script can include, by include name. */
    private final Map<String, List<astClass>> modules = new LinkedHashMap<>();
    private final Set<String> includes = new LinkedHashSet<>();
    /** The folders where `include name;` finds name.aus. */
    private final List<String> includePaths = new ArrayList<>();
    /** The one object of each static class, made when the class is loaded. */
    private final Map<String, AussomObject> statics = new LinkedHashMap<>();
    /** The global scope: the script's variables. */
    private final Map<String, AussomType> globals = new LinkedHashMap<>();
    private String scriptFileName = "";
    private boolean scriptMode = false;

    public Engine() {
        addClass(new astClass("Buffer", "buffer", false, ABuffer.class, null));
    }

    public void addClass(astClass cls) {
        this.classes.put(cls.getName(), cls);
    }

    /** Makes a module available to `include name;`. */
    public void addModule(String name, List<astClass> classes) {
        this.modules.put(name, classes);
    }

    public void addIncludePath(String path) {
        this.includePaths.add(path);
    }

    /**
     * Loads a module's classes, else evaluates name.aus from the first include path that has it;
     * what is already included is not loaded again. A static class gets its one object here.
     */
    public void include(String name) throws aussomException {
        List<astClass> module = this.modules.get(name);
        if (module == null) {
            includeFile(name);
            return;
        }
        if (!this.includes.add(name))
            return;
        for (astClass cls : module) {
            addClass(cls);
            if (cls.isStatic())
                this.statics.put(cls.getName(), instantiateObject(cls.getName()));
        }
    }

    private void includeFile(String name) throws aussomException {
        for (String dir : this.includePaths) {
            Path file = Path.of(dir, name.replace('.', File.separatorChar) + ".aus");
            if (!Files.isRegularFile(file))
                continue;
            if (!this.includes.add(name))
                return;
            String caller = this.scriptFileName;
            this.scriptFileName = file.getFileName().toString();
            try {
                AussomType r = evalLine(Files.readString(file), 1);
                if (r.isEx()) {
                    this.includes.remove(name);
                    throw new aussomException(((AussomException) r).getText());
                }
            } catch (IOException e) {
                this.includes.remove(name);
                throw new aussomException("include: " + e);
            } finally {
                this.scriptFileName = caller;
            }
            return;
        }
        throw new aussomException("include: module '" + name + "' not found.");
    }

    /** The include names loaded so far. */
    public Set<String> getIncludes() {
        return this.includes;
    }

    public Map<String, AussomObject> getStatics() {
        return this.statics;
    }

    public Map<String, AussomType> getGlobals() {
        return this.globals;
    }

    public void setScriptFileName(String name) {
        this.scriptFileName = name;
    }

    public String getScriptFileName() {
        return this.scriptFileName;
    }

    public void setScriptMode(boolean on) {
        this.scriptMode = on;
    }

    /**
     * Evaluates source whose first line is numbered line, in the global scope, and returns the
     * last statement's value; an error comes back as an AussomException value.
     */
    public AussomType evalLine(String source, int line) {
        return new Evaluator(this, source, line, false).run();
    }

    /** Reads source as evalLine would, running nothing; a syntax error comes back as an AussomException value. */
    public AussomType parseLine(String source, int line) {
        return new Evaluator(this, source, line, true).run();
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
        for (String member : cls.getMembers())
            obj.getMembers().put(member, new AussomNull());
        try {
            if (cls.getExternClass() != null)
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
        if (ext == null)
            return new AussomException(obj.getClassDef().getName() + "." + method + "(): no such method.");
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
