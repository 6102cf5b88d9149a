// Stand-in for the Aussom interpreter's com.aussom.Environment: what an extern method is handed,
// its engine and the object the call was made on.
package com.aussom;

import com.aussom.types.AussomObject;

public class Environment {
    private final Engine engine;
    private AussomObject classInstance;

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
}
