// Stand-in for the Aussom interpreter's com.aussom.types.AussomMap: string keys, kept in order.
package com.aussom.types;

import java.util.LinkedHashMap;
import java.util.Map;

public class AussomMap extends AussomType {
    private final Map<String, AussomType> value = new LinkedHashMap<>();

    public AussomMap() {
        super(cType.cMap);
    }

    public Map<String, AussomType> getValue() {
        return this.value;
    }

    public void put(String key, AussomType item) {
        this.value.put(key, item);
    }

    @Override
    public String toString() {
        return this.value.toString();
    }
}
