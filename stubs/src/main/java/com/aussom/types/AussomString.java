// Stand-in for the Aussom interpreter's com.aussom.types.AussomString.
package com.aussom.types;

public class AussomString extends AussomType {
    private final String value;

    public AussomString(String value) {
        super(cType.cString);
        this.value = value;
    }

    public String getValueString() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
