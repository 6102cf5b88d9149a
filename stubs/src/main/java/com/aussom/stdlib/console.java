// Stand-in for the Aussom interpreter's com.aussom.stdlib.console: the script console, which
// writes to standard output.
package com.aussom.stdlib;

public class console {
    private static final console INSTANCE = new console();

    public static console get() {
        return INSTANCE;
    }

    public void log(String text) {
        System.out.println(text);
    }
}
