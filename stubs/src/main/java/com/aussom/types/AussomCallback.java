// Stand-in for the Aussom interpreter's com.aussom.types.AussomCallback: a function value that
// Java code can call back. The interpreter makes one from a script function; here the host makes
// one from a Java function.
package com.aussom.types;

import com.aussom.Environment;

import java.util.function.BiFunction;

public class AussomCallback extends AussomType {
    private final Environment env;
    private final BiFunction<Environment, AussomList, AussomType> function;

    public AussomCallback(Environment env, BiFunction<Environment, AussomList, AussomType> function) {
        super(cType.cCallback);
        this.env = env;
        this.function = function;
    }

    /** The environment the callback was made in. */
    public Environment getEnv() {
        return this.env;
    }

    public AussomType call(Environment env, AussomList args) {
        return this.function.apply(env, args);
    }
}
