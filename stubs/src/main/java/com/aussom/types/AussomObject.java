// Stand-in for the Aussom interpreter's com.aussom.types.AussomObject: an instance of an Aussom
// class, holding its class definition and the Java ("extern") object behind it.
package com.aussom.types;

import com.aussom.ast.astClass;

public class AussomObject extends AussomType {
    private astClass classDef;
    private Object externObject;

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
