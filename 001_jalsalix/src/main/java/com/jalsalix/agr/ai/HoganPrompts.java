package com.jalsalix.agr.ai;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The prompts Hogan sends the model, and the readers of its replies and of the user's requests. */
public final class HoganPrompts {

    /** What a request asks for. */
    public enum Intent { QUESTION, PROGRAM }

    /** Where a written program goes: the Code window, the Scratchpad or just the chat. */
    public enum Destination { CODE_WINDOW, SCRATCHPAD, CHAT }

    /** FXGL: a program that includes fxgl or drives the game scene; it cannot run headless. */
    public enum Flavour { PLAIN, FXGL }

    /** What AGR can run, told to the model before a question or a program. */
    static final String AGR_RUNS = "AGR runs Aussom statements one after another: `include module;`, "
            + "`x = expr;`, `x.member = expr;` and `expr;`, where an expression is a string, int, double, bool, "
            + "null or [list] literal, a variable, `new Class(args)`, `e.member` or `e.method(args)`. "
            + "The modules a program can include: jtransforms (DoubleFFT_1D … FloatDHT_3D, DoubleLargeArray, "
            + "FloatLargeArray, CommonUtils, IOUtils, JTransforms), activemq (ActiveMqBroker, ActiveMqConnection, "
            + "...), rabbitmq (RabbitMqConnection, RabbitMqListener, RabbitMqMessage, ...), sysmon (Sysmon), "
            + "webcam (WebcamCapture, Webcam), aji (aji.newObj for Java objects), fx (FxObj), fxgl and "
            + "fxgl.GameScene (the game shown in AGR's graphics pane); a workspace file name.aus is included "
            + "as `include name;`.";

    private static final Pattern FENCE = Pattern.compile("```[^\\n]*\\n(.*?)```", Pattern.DOTALL);
    private static final Pattern SCRATCHPAD = Pattern.compile("\\b(in|into|to|on) (the |my )?scratch ?pad\\b");
    private static final Pattern CHAT = Pattern.compile("\\b(in|into|to) (the )?chat\\b");
    private static final Pattern FXGL = Pattern.compile("\\binclude\\s+fxgl\\b|\\bfxgl\\s*\\.|getGameScene");

    private HoganPrompts() { }

    public static String routePrompt(String request) {
        return "Does this request ask a question, or ask for a program to be written? Answer with one word, "
                + "question or program.\n\nRequest: " + request;
    }

    /** The intent a route reply names, case, whitespace and trailing punctuation aside. */
    public static Optional<Intent> parseRoute(String reply) {
        if (reply == null)
            return Optional.empty();
        String word = reply.strip().replaceAll("\\p{Punct}+$", "").toUpperCase(Locale.ROOT);
        for (Intent i : Intent.values())
            if (i.name().equals(word))
                return Optional.of(i);
        return Optional.empty();
    }

    public static String replyPrompt(String request) {
        return AGR_RUNS + "\n\nAnswer in prose, briefly.\n\nRequest: " + request;
    }

    public static String writePrompt(String request) {
        return AGR_RUNS + "\n\nWrite one Aussom program for the request below, in a single fenced code block "
                + "(```aussom ... ```). Its last statement's value is shown as the result.\n\nRequest: " + request;
    }

    /** The body of the first ``` fence, with or without a language tag. */
    public static Optional<String> firstCodeBlock(String reply) {
        Matcher m = FENCE.matcher(reply == null ? "" : reply);
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }

    /** The Scratchpad or the chat when the request's words name it; otherwise the Code window. */
    public static Destination destinationOf(String request) {
        String r = request.toLowerCase(Locale.ROOT);
        if (SCRATCHPAD.matcher(r).find())
            return Destination.SCRATCHPAD;
        return CHAT.matcher(r).find() ? Destination.CHAT : Destination.CODE_WINDOW;
    }

    public static Flavour flavourOfProgram(String program) {
        return FXGL.matcher(program).find() ? Flavour.FXGL : Flavour.PLAIN;
    }
}
