// Stand-in for the Aussom interpreter's com.aussom.types.AussomDouble.
package com.aussom.types;

public class AussomDouble extends AussomType {
    private final double value;

    public AussomDouble(double value) {
        super(cType.cDouble);
        this.value = value;
    }

    public double getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
