// Stand-in for the Aussom interpreter's com.aussom.ast.astClass: a registered class, with the
// module it comes from, whether it is static, its extern Java class and its constructor method.
package com.aussom.ast;

public class astClass {
    private final String name;
    private final String module;
    private final boolean isStatic;
    private final Class<?> externClass;
    private final String constructor;

    public astClass(String name, String module, boolean isStatic, Class<?> externClass, String constructor) {
        this.name = name;
        this.module = module;
        this.isStatic = isStatic;
        this.externClass = externClass;
        this.constructor = constructor;
    }

    public String getName() {
        return this.name;
    }

    public Class<?> getExternClass() {
        return this.externClass;
    }
}
