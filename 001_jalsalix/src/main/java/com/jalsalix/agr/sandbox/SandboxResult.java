package com.jalsalix.agr.sandbox;

/** What a sandbox check came to: the program's value when it was clean, else the error text. */
public final class SandboxResult {
    private final String value;
    private final String error;
    private final boolean timedOut;

    private SandboxResult(String value, String error, boolean timedOut) {
        this.value = value;
        this.error = error;
        this.timedOut = timedOut;
    }

    static SandboxResult ok(String value) {
        return new SandboxResult(value, null, false);
    }

    static SandboxResult failed(String error) {
        return new SandboxResult(null, error, false);
    }

    static SandboxResult timedOut(long millis) {
        return new SandboxResult(null, "Stopped: the run took longer than the step timeout of " + millis + " ms.", true);
    }

    public boolean isOk() {
        return this.error == null;
    }

    /** The last statement's value, as AGR shows it; null unless ok. */
    public String getValue() {
        return this.value;
    }

    /** Why the check failed; null when ok. */
    public String getError() {
        return this.error;
    }

    public boolean isTimedOut() {
        return this.timedOut;
    }
}
