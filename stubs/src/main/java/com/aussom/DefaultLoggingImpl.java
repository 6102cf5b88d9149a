// Stand-in for the Aussom interpreter's com.aussom.DefaultLoggingImpl: logs to standard error.
package com.aussom;

public class DefaultLoggingImpl implements LoggingInt {
    @Override
    public void log(String text) {
        System.err.println(text);
    }
}
