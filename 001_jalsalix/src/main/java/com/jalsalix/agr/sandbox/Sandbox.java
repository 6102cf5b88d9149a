/*
 * Builds a new engine for every call, then sets its script name, script mode and include paths. It
 * parses or evaluates the program on a separate daemon thread through a FutureTask and waits at
 * most the step timeout. Each way the wait can end is mapped to its own SandboxResult.
 */
package com.jalsalix.agr.sandbox;

import com.aussom.Engine;
import com.aussom.types.AussomException;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.AussomLang;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Checks a program in a fresh engine from {@link AussomLang}, never the session's, so a check
 * leaves the user's variables alone. A run longer than the step timeout is interrupted and
 * reported as timed out.
 */
public class Sandbox {

    public SandboxResult run(SandboxRequest request) {
        Engine engine = new AussomLang().setupEngine();
        // A null script name falls back to "sandbox".
        engine.setScriptFileName(request.scriptName() == null ? "sandbox" : request.scriptName());
        engine.setScriptMode(true);
        for (Path p : request.includePaths())
            engine.addIncludePath(p.toString());
        FutureTask<AussomType> task = new FutureTask<>(() -> request.mode() == SandboxRequest.Mode.PARSE_ONLY
                ? engine.parseLine(request.program(), 1) : engine.evalLine(request.program(), 1));
        Thread runner = new Thread(task, "sandbox");
        // As a daemon thread, a run that never finishes cannot keep the JVM from exiting.
        runner.setDaemon(true);
        runner.start();
        try {
            AussomType r = task.get(request.stepTimeoutMillis(), TimeUnit.MILLISECONDS);
            // A language exception comes back as a value, not a throw, so its text becomes the
            // failure. Otherwise the value's string is kept, which is "null" for a null result.
            return r != null && r.isEx() ? SandboxResult.failed(((AussomException) r).getText())
                    : SandboxResult.ok(String.valueOf(r));
        } catch (TimeoutException e) {
            task.cancel(true);
            return SandboxResult.timedOut(request.stepTimeoutMillis());
        } catch (ExecutionException e) {
            // Something thrown inside the task arrives wrapped, and its cause's string is
            // reported.
            return SandboxResult.failed(String.valueOf(e.getCause()));
        } catch (InterruptedException e) {
            task.cancel(true);
            // Restores the caller's interrupt flag, which catching the exception cleared.
            Thread.currentThread().interrupt();
            return SandboxResult.failed("The check was interrupted.");
        }
    }
}
