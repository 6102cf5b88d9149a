// Stand-in for the Aussom interpreter's com.aussom.types.AussomException: an error as a value.
package com.aussom.types;

public class AussomException extends AussomType {
    private final String text;

    public AussomException(String text) {
        super(cType.cException);
        this.text = text;
    }

    @Override
    public boolean isEx() {
        return true;
    }

    public String getText() {
        return this.text;
    }

    /** The error with where it happened; the stand-in keeps no script stack, so the text alone. */
    public String stackTraceToString() {
        return "Exception: " + this.text;
    }

    @Override
    public String toString() {
        return "Exception: " + this.text;
    }
}
