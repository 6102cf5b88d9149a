package com.jalsalix.agr.ai;

import com.jalsalix.agr.sandbox.Sandbox;
import com.jalsalix.agr.sandbox.SandboxRequest;
import com.jalsalix.agr.sandbox.SandboxResult;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * <p>Hogan's agent loop.</p>
 *
 * <p>{@link #route(String)} classifies a request as a question or a program,
 * {@link #reply(String, Consumer)} answers a question, and {@link #write}
 * asks for a program and checks it:</p>
 * <ol>
 *   <li>draft &rarr; first code block &rarr; sandbox (parse, then headless run);</li>
 *   <li>the outcome is handed back as a {@link LoopResult}.</li>
 * </ol>
 *
 * <p>A reply with no program block is a valid answer, not a failure: it is
 * handed back as prose.</p>
 */
public final class HoganLoop {

    /** Converses with the model: one directed question &rarr; the reply text. */
    public interface Turn {
        String ask(String systemPrompt, String prompt, int maxTokens) throws Exception;

        /**
         * Streaming variant: reports the reply as it arrives. The default just
         * asks and returns the whole reply without reporting tokens.
         */
        default String ask(String systemPrompt, String prompt, int maxTokens, Consumer<String> onToken)
                throws Exception {
            // The default ignores onToken, so implementations without streaming still work with
            // the four-argument overload.
            return ask(systemPrompt, prompt, maxTokens);
        }
    }

    /**
     * No framing message: the directed prompt is a self-contained instruction.
     * Typed constant rather than a bare {@code null} literal, which would make
     * the {@code ask} overloads ambiguous.
     */
    static final String NO_SYSTEM = null;

    /** A route reply is a single word. */
    private static final int ROUTE_TOKENS = 8;

    /** Room for a written program. */
    private static final int WRITE_TOKENS = 1500;

    /** Room for a conversational reply without a program. */
    private static final int REPLY_TOKENS = 400;

    private final Turn model;
    private final Sandbox sandbox;
    private final List<Path> includePaths;
    private final long stepTimeoutMillis;

    public HoganLoop(Turn model, Sandbox sandbox, List<Path> includePaths, long stepTimeoutMillis) {
        this.model = model;
        this.sandbox = sandbox;
        // This copies the list, so later changes to the caller's list do not alter the paths used
        // by sandbox runs.
        this.includePaths = new ArrayList<>(includePaths);
        this.stepTimeoutMillis = stepTimeoutMillis;
    }

    /**
     * <p>Classifies a request as a question or a program.</p>
     *
     * <p>{@link Optional#empty()} means the route could not be read, either
     * because the model call failed or its reply did not parse. The caller
     * decides what an unreadable route costs it.</p>
     */
    public Optional<HoganPrompts.Intent> route(String request) {
        try {
            String reply = model.ask(NO_SYSTEM, HoganPrompts.routePrompt(request), ROUTE_TOKENS);
            // An empty result means the route could not be read; the caller decides the fallback.
            return HoganPrompts.parseRoute(reply);
        } catch (Exception modelFailure) {
            // A failed model call is an unreadable route, reported as empty.
            return Optional.empty();
        }
    }

    /**
     * <p>Answers a question in Hogan's voice, no program involved, streaming the
     * reply as it arrives.</p>
     *
     * @param onToken notified with the reply as it arrives
     */
    public String reply(String request, Consumer<String> onToken) throws Exception {
        return model.ask("Your name is Hogan. You are an assistant for the Aussom programming language. You answer questions about Aussom and write Aussom code that runs in AGR's REPL.",
                HoganPrompts.replyPrompt(request), REPLY_TOKENS, onToken);
    }

    /** Runs the full loop for one request. Never throws: model faults become a {@link LoopResult}. */
    public LoopResult write(String request) {
        return write(request, token -> {});
    }

    /**
     * As {@link #write(String)}, with the model's reply forwarded to
     * {@code onToken} as it arrives.
     */
    public LoopResult write(String request, Consumer<String> onToken) {
        // Elapsed time covers the model call and both sandbox runs.
        long started = System.currentTimeMillis();
        HoganPrompts.Destination destination = HoganPrompts.destinationOf(request);
        String prose = "";
        String program;
        try {
            // Only this call and the block extraction are inside the try; faults here become an
            // error result rather than an exception.
            String reply = model.ask(NO_SYSTEM, HoganPrompts.writePrompt(request), WRITE_TOKENS, onToken);
            prose = proseOf(reply);
            Optional<String> block = HoganPrompts.firstCodeBlock(reply);
            if (block.isEmpty()) {
                // Prose is a valid answer, not a failed attempt.
                return LoopResult.noProgram(prose, destination, elapsed(started));
            }
            program = block.get();
        } catch (Exception modelFailure) {
            return LoopResult.error("The writing step failed: " + modelFailure.getMessage(), elapsed(started));
        }

        HoganPrompts.Flavour flavour = HoganPrompts.flavourOfProgram(program);

        // A program bound for the chat is handed back without a sandbox check.
        if (destination == HoganPrompts.Destination.CHAT) {
            return LoopResult.unchecked(program, prose, flavour, elapsed(started));
        }

        SandboxResult checked = verify(program, flavour);
        if (checked == null) {
            // This flavour cannot run in a headless sandbox, so it was not run
            // at all and must not be reported as verified.
            return LoopResult.unverified(program, prose, flavour, destination, null,
                    "An FXGL program cannot be checked in a headless sandbox, so it was not run there.",
                    elapsed(started));
        }
        // A program that only defines classes runs cleanly without executing
        // anything, so a clean run proves nothing about it.
        if (checked.isOk() && definesOnly(program)) {
            return LoopResult.unverified(program, prose, flavour, destination, null,
                    "This defines a class but never calls it, so running it executed nothing and it is not verified.",
                    elapsed(started));
        }
        return LoopResult.from(checked, program, prose, flavour, destination, elapsed(started));
    }

    /**
     * <p>True when a program only defines classes at the top level (plus
     * includes), so executing it runs nothing. Blank and comment lines are
     * skipped; braces are counted so that lines inside a class body are not
     * read as top-level code.</p>
     */
    static boolean definesOnly(String program) {
        if (program == null) return false;
        boolean sawClass = false;
        int depth = 0;
        // The -1 limit keeps trailing empty lines; they are skipped as blank anyway.
        for (String raw : program.split("\n", -1)) {
            String line = raw.strip();
            // Lines starting with "*" are taken as block-comment continuation or closing lines.
            if (line.isEmpty() || line.startsWith("//") || line.startsWith("/*") || line.startsWith("*")) {
                continue;
            }
            if (depth == 0 && line.startsWith("class ")) {
                sawClass = true;
            }
            // For example, "class A {" sets depth 1, body lines at depth 1 are not checked, and
            // "}" returns to 0. A later "a = new A();" at depth 0 returns false.
            if (depth == 0 && !line.startsWith("class ") && !line.startsWith("include ") && !line.equals("}")) {
                return false; // free code at the top level: something runs
            }
            // Depth is updated after the checks, so a class header line is judged at the depth
            // before its own brace.
            depth += (int) line.chars().filter(c -> c == '{').count();
            depth -= (int) line.chars().filter(c -> c == '}').count();
        }
        // A program that is empty or only comments and includes returns false.
        return sawClass; // only definitions: nothing runs them
    }

    /**
     * <p>Runs the checks a flavour admits, or {@code null} when none can.</p>
     *
     * <p>FXGL programs are not checked at all. Other programs are parsed first,
     * and only a clean parse is then run headless.</p>
     */
    private SandboxResult verify(String program, HoganPrompts.Flavour flavour) {
        // Null means "not run", which write reports as unverified rather than failed.
        if (flavour == HoganPrompts.Flavour.FXGL) return null;
        SandboxResult parse = sandbox.run(new SandboxRequest(
                program, includePaths, null, stepTimeoutMillis, SandboxRequest.Mode.PARSE_ONLY));
        // A program that fails to parse is never run headless.
        if (!parse.isOk()) {
            return parse;
        }
        return sandbox.run(new SandboxRequest(
                program, includePaths, null, stepTimeoutMillis, SandboxRequest.Mode.HEADLESS));
    }

    private static long elapsed(long started) {
        return System.currentTimeMillis() - started;
    }

    /** The reply minus its fenced code blocks, kept for any explanatory remark. */
    private static String proseOf(String reply) {
        // A null reply yields empty prose.
        if (reply == null) return "";
        StringBuilder sb = new StringBuilder();
        boolean inFence = false;
        for (String line : reply.split("\n", -1)) {
            // Any line starting with ``` toggles the fence, so an unclosed fence drops everything
            // after it.
            if (line.strip().startsWith("```")) {
                inFence = !inFence;
                continue;
            }
            if (!inFence) sb.append(line).append('\n');
        }
        return sb.toString().strip();
    }
}
