// Stand-in for the Aussom interpreter's com.aussom.types.AussomList: holds its values in order.
package com.aussom.types;

import java.util.ArrayList;

public class AussomList extends AussomType {
    private final ArrayList<AussomType> value = new ArrayList<>();

    public AussomList() {
        super(cType.cList);
    }

    public ArrayList<AussomType> getValue() {
        return this.value;
    }

    public void add(AussomType item) {
        this.value.add(item);
    }

    @Override
    public String toString() {
        return this.value.toString();
    }
}
