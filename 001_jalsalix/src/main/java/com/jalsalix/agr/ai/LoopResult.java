/*
 * Holds the immutable outcome of one write attempt: its status, the program and prose, where it
 * was headed, any sandbox check, a message and the elapsed time. Only the package-level factories
 * call the private constructor, and each one fixes the status and which fields stay null. from
 * chooses between VERIFIED and FAILED from the sandbox result alone, while the other factories set
 * their status directly.
 */
package com.jalsalix.agr.ai;

import com.jalsalix.agr.sandbox.SandboxResult;

/** What {@link HoganLoop#write} hands back: the program, if any, and what became of it. */
public final class LoopResult {

    /**
     * Only NO_PROGRAM and ERROR carry no program, and UNCHECKED never carries a sandbox result.
     */
    public enum Status { NO_PROGRAM, ERROR, UNCHECKED, UNVERIFIED, VERIFIED, FAILED }

    private final Status status;
    private final String program;
    private final String prose;
    private final HoganPrompts.Flavour flavour;
    private final HoganPrompts.Destination destination;
    /**
     * This is null for noProgram, error and unchecked, whatever the caller passed to unverified,
     * and the checked result for VERIFIED and FAILED.
     */
    private final SandboxResult sandbox;
    /**
     * This holds fixed text for noProgram, unchecked and verified, the caller's text for error and
     * unverified, and the sandbox's error text for FAILED.
     */
    private final String message;
    private final long elapsedMillis;

    private LoopResult(Status status, String program, String prose, HoganPrompts.Flavour flavour,
            HoganPrompts.Destination destination, SandboxResult sandbox, String message, long elapsedMillis) {
        this.status = status;
        this.program = program;
        this.prose = prose;
        this.flavour = flavour;
        this.destination = destination;
        this.sandbox = sandbox;
        this.message = message;
        this.elapsedMillis = elapsedMillis;
    }

    static LoopResult noProgram(String prose, HoganPrompts.Destination destination, long elapsed) {
        return new LoopResult(Status.NO_PROGRAM, null, prose, null, destination, null,
                "The reply held no program.", elapsed);
    }

    static LoopResult error(String message, long elapsed) {
        // Prose is an empty string here, not null, while program, flavour, destination and sandbox
        // are all null.
        return new LoopResult(Status.ERROR, null, "", null, null, null, message, elapsed);
    }

    static LoopResult unchecked(String program, String prose, HoganPrompts.Flavour flavour, long elapsed) {
        // Destination is always CHAT, which matches the fixed message that the program went
        // unchecked.
        return new LoopResult(Status.UNCHECKED, program, prose, flavour, HoganPrompts.Destination.CHAT, null,
                "Shown in the chat only, so it was not checked.", elapsed);
    }

    static LoopResult unverified(String program, String prose, HoganPrompts.Flavour flavour,
            HoganPrompts.Destination destination, SandboxResult sandbox, String reason, long elapsed) {
        return new LoopResult(Status.UNVERIFIED, program, prose, flavour, destination, sandbox, reason, elapsed);
    }

    /** Verified when the sandbox run was clean, failed with the sandbox's error otherwise. */
    static LoopResult from(SandboxResult checked, String program, String prose, HoganPrompts.Flavour flavour,
            HoganPrompts.Destination destination, long elapsed) {
        // A check whose error is null becomes VERIFIED. A timed-out check carries error text, so
        // it becomes FAILED with the step-timeout message.
        return checked.isOk()
                ? new LoopResult(Status.VERIFIED, program, prose, flavour, destination, checked,
                        "It ran cleanly in a fresh sandbox engine.", elapsed)
                : new LoopResult(Status.FAILED, program, prose, flavour, destination, checked, checked.getError(), elapsed);
    }

    public Status getStatus() {
        return this.status;
    }

    public String getProgram() {
        return this.program;
    }

    public String getProse() {
        return this.prose;
    }

    public HoganPrompts.Flavour getFlavour() {
        return this.flavour;
    }

    public HoganPrompts.Destination getDestination() {
        return this.destination;
    }

    /** The sandbox check behind a verified or failed result; null when there was none. */
    public SandboxResult getSandbox() {
        return this.sandbox;
    }

    public String getMessage() {
        return this.message;
    }

    public long getElapsedMillis() {
        return this.elapsedMillis;
    }
}
