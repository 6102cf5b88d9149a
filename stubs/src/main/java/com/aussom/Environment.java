// Stand-in for the Aussom interpreter's com.aussom.Environment: what an extern method is handed,
// its engine and the object the call was made on.
package com.aussom;

import com.aussom.types.AussomObject;

public class Environment {
    private final Engine engine;
    private AussomObject classInstance;
    private AussomObject curObj;

    public Environment(Engine engine) {
        this.engine = engine;
    }

    public Engine getEngine() {
        return this.engine;
    }

    public AussomObject getClassInstance() {
        return this.classInstance;
    }

    public void setClassInstance(AussomObject classInstance) {
        this.classInstance = classInstance;
    }

    /** The object the running code belongs to. */
    public AussomObject getCurObj() {
        return this.curObj;
    }

    /** A new environment on the same engine, for code running in the given object. */
    public Environment clone(AussomObject curObj) {
        Environment env = new Environment(this.engine);
        env.curObj = curObj;
        env.classInstance = curObj;
        return env;
    }
}
