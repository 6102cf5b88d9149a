// Stand-in for the Aussom interpreter's com.aussom.ast.aussomException: the Java exception an
// extern method throws to raise an error in the calling script.
package com.aussom.ast;

public class aussomException extends Exception {
    public aussomException(String message) {
        super(message);
    }
}
