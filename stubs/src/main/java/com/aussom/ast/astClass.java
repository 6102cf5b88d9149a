// Stand-in for the Aussom interpreter's com.aussom.ast.astClass: a registered class, with the
// module it comes from, whether it is static, its extern Java class, its constructor method and the
// members each object of it starts with.
package com.aussom.ast;

import java.util.List;

public class astClass {
    private final String name;
    private final String module;
    private final boolean isStatic;
    private final Class<?> externClass;
    private final String constructor;
    private final List<String> members;

    public astClass(String name, String module, boolean isStatic, Class<?> externClass, String constructor,
            String... members) {
        this.name = name;
        this.module = module;
        this.isStatic = isStatic;
        this.externClass = externClass;
        this.constructor = constructor;
        this.members = List.of(members);
    }

    public String getName() {
        return this.name;
    }

    /** The include name of the module the class comes from. */
    public String getModule() {
        return this.module;
    }

    public boolean isStatic() {
        return this.isStatic;
    }

    public Class<?> getExternClass() {
        return this.externClass;
    }

    /** The method a `new` runs with its arguments, or null. */
    public String getConstructor() {
        return this.constructor;
    }

    public List<String> getMembers() {
        return this.members;
    }
}
