// Stand-in for the Aussom interpreter's com.aussom.types.AussomType: the base of every value.
package com.aussom.types;

public abstract class AussomType {
    private final cType type;

    protected AussomType(cType type) {
        this.type = type;
    }

    public cType getType() {
        return this.type;
    }

    /** True only for an AussomException value. */
    public boolean isEx() {
        return false;
    }
}
