// Stand-in for the Aussom interpreter's com.aussom.types.AussomInt: a 64-bit integer.
package com.aussom.types;

public class AussomInt extends AussomType {
    private final long value;

    public AussomInt(long value) {
        super(cType.cInt);
        this.value = value;
    }

    public long getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
