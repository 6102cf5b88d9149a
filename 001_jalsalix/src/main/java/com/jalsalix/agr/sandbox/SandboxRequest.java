package com.jalsalix.agr.sandbox;

import java.nio.file.Path;
import java.util.List;

/**
 * One sandbox check: the program, the folders where its {@code include name;} finds
 * {@code name.aus}, the script name its errors are reported under ({@code null}: "sandbox"), the
 * step timeout and whether to parse only or run headless.
 */
public record SandboxRequest(String program, List<Path> includePaths, String scriptName, long stepTimeoutMillis,
        Mode mode) {

    public enum Mode {
        /** Read the program without running it. */
        PARSE_ONLY,
        /** Run it in a fresh engine with no window. */
        HEADLESS
    }
}
