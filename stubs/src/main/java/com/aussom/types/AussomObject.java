// Stand-in for the Aussom interpreter's com.aussom.types.AussomObject: an instance of an Aussom
// class, holding its class definition and the Java ("extern") object behind it.
package com.aussom.types;

import com.aussom.ast.astClass;

import java.util.LinkedHashMap;
import java.util.Map;

public class AussomObject extends AussomType {
    private astClass classDef;
    private Object externObject;
    private final Map<String, AussomType> members = new LinkedHashMap<>();

    public AussomObject(astClass classDef) {
        super(cType.cObject);
        this.classDef = classDef;
    }

    public astClass getClassDef() {
        return this.classDef;
    }

    public void setClassDef(astClass classDef) {
        this.classDef = classDef;
    }

    /** The object's members by name. */
    public Map<String, AussomType> getMembers() {
        return this.members;
    }

    public Object getExternObject() {
        return this.externObject;
    }

    public void setExternObject(Object externObject) {
        this.externObject = externObject;
    }

    @Override
    public String toString() {
        return this.classDef.getName() + " object";
    }
}
