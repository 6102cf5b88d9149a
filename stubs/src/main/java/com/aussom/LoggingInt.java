// Stand-in for the Aussom interpreter's com.aussom.LoggingInt: where the engine's log lines go.
package com.aussom;

public interface LoggingInt {
    void log(String text);
}
