/*
 * Tests Hogan's text parsing and its write loop without a network. Here the model is a lambda that
 * returns the same reply for every system prompt, prompt and token limit, or else throws. The real
 * Sandbox runs the extracted program with the temporary workspace as its include folder. The write
 * tests walk through every LoopResult status: no code block, chat destination, FXGL program, parse
 * failure, run failure, success and a model error. The last test calls the Sandbox directly,
 * checking that PARSE_ONLY does not execute the program and that HEADLESS stops one that blocks.
 */
package com.jalsalix.agr.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.agr.ai.HoganPrompts.Destination;
import com.jalsalix.agr.ai.HoganPrompts.Flavour;
import com.jalsalix.agr.ai.HoganPrompts.Intent;
import com.jalsalix.agr.ai.LoopResult.Status;
import com.jalsalix.agr.sandbox.Sandbox;
import com.jalsalix.agr.sandbox.SandboxRequest;
import com.jalsalix.agr.sandbox.SandboxResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hogan's loop with a model written here and the real sandbox. */
class HoganLoopTest {
    @TempDir
    Path ws;

    private HoganLoop loop(String reply) {
        // The model ignores its inputs and always returns reply. The workspace is the only include
        // folder, which lets include signal find signal.aus.
        return new HoganLoop((system, prompt, maxTokens) -> reply, new Sandbox(), List.of(this.ws), 10_000);
    }

    @Test
    void routeReadsOneWord() {
        // Surrounding spaces, letter case and trailing punctuation are allowed, but any extra
        // words give an empty result, as the next lines show.
        assertEquals(Optional.of(Intent.QUESTION), HoganPrompts.parseRoute("  Question.\n"));
        assertEquals(Optional.of(Intent.PROGRAM), HoganPrompts.parseRoute("PROGRAM!"));
        assertEquals(Optional.empty(), HoganPrompts.parseRoute("a program, I think"));
        assertEquals(Optional.of(Intent.PROGRAM), loop("program").route("write an FFT"));
        // A model that throws makes route return empty rather than passing the exception on.
        HoganLoop failing = new HoganLoop((s, p, m) -> {
            throw new java.io.IOException("refused");
        }, new Sandbox(), List.of(), 1000);
        assertEquals(Optional.empty(), failing.route("anything"));
    }

    @Test
    void firstCodeBlockWithOrWithoutTag() {
        // Only the first fence counts. The aussom tag is optional, and the body keeps its trailing
        // newline.
        assertEquals(Optional.of("a = 1;\n"), HoganPrompts.firstCodeBlock("Here:\n```aussom\na = 1;\n```\n```\nb;\n```"));
        assertEquals(Optional.of("b = 2;\n"), HoganPrompts.firstCodeBlock("```\nb = 2;\n```"));
        assertEquals(Optional.empty(), HoganPrompts.firstCodeBlock("no fence here"));
    }

    @Test
    void destinationAndFlavour() {
        assertEquals(Destination.SCRATCHPAD, HoganPrompts.destinationOf("Put a sysmon program in the Scratchpad"));
        assertEquals(Destination.CHAT, HoganPrompts.destinationOf("show me an FFT in the chat"));
        // "chat" inside "chat client" does not select CHAT, so the destination falls back to
        // CODE_WINDOW.
        assertEquals(Destination.CODE_WINDOW, HoganPrompts.destinationOf("write a chat client"));
        assertEquals(Flavour.FXGL, HoganPrompts.flavourOfProgram("include fxgl;\ng = fxgl.gameApp(\"x\", 1, 1);"));
        assertEquals(Flavour.FXGL, HoganPrompts.flavourOfProgram("s = game.getGameScene();"));
        // fxglish is a different name from fxgl, so this program stays PLAIN.
        assertEquals(Flavour.PLAIN, HoganPrompts.flavourOfProgram("include sysmon;\nfxglish = 1;"));
    }

    @Test
    void writeBranches() throws Exception {
        // With no code block the result is NO_PROGRAM, and the whole reply is kept as prose.
        LoopResult none = loop("Nothing to run.").write("hello");
        assertEquals(Status.NO_PROGRAM, none.getStatus());
        assertEquals("Nothing to run.", none.getProse());

        // A program meant for the chat is reported UNCHECKED, even though it would not parse.
        LoopResult chat = loop("```\nnotParsed(((\n```").write("show me one in the chat");
        assertEquals(Status.UNCHECKED, chat.getStatus());
        assertEquals("notParsed(((\n", chat.getProgram());

        // A game program is not run but marked UNVERIFIED, and its message names FXGL.
        LoopResult fxgl = loop("```\ninclude fxgl;\ng = fxgl.gameApp(\"G\", 10, 10);\n```").write("a game");
        assertEquals(Status.UNVERIFIED, fxgl.getStatus());
        assertTrue(fxgl.getMessage().contains("FXGL"), fxgl.getMessage());

        // A parse failure is never run: the include below would fail too, but the error is the parse's.
        LoopResult parse = loop("```\ninclude nowhere;\nx = 1 +\n```").write("add");
        assertEquals(Status.FAILED, parse.getStatus());
        assertTrue(parse.getMessage().contains("sandbox:2: operator '+'"), parse.getMessage());

        LoopResult run = loop("```\ninclude sysmon;\nx = missing.value;\n```").write("a value");
        assertEquals(Status.FAILED, run.getStatus());
        assertEquals("sandbox:2: 'missing' is not defined", run.getMessage());

        // signal.aus sits in the workspace, so include signal in the reply finds it. The signal 1,
        // 2, 3, 4 gives the same transform as in the Agr test.
        Files.writeString(this.ws.resolve("signal.aus"), "include jtransforms;\nsignal = [1, 0, 2, 0, 3, 0, 4, 0];\n");
        LoopResult ok = loop("Here it is:\n```aussom\ninclude signal;\nf = new DoubleFFT_1D(4);\n"
                + "f.complexForward(signal);\n```\nDone.").write("write an FFT in the scratchpad");
        assertEquals(Status.VERIFIED, ok.getStatus(), ok.getMessage());
        assertEquals("[10.0, 0.0, -2.0, 2.0, -2.0, 0.0, -2.0, -2.0]", ok.getSandbox().getValue());
        assertEquals(Destination.SCRATCHPAD, ok.getDestination());
        // The prose is the text outside the code block, with the parts before and after it joined
        // by a newline.
        assertEquals("Here it is:\nDone.", ok.getProse());

        HoganLoop broken = new HoganLoop((s, p, m) -> {
            throw new java.io.IOException("connection refused");
        }, new Sandbox(), List.of(), 1000);
        LoopResult err = broken.write("anything");
        assertEquals(Status.ERROR, err.getStatus());
        // A model exception becomes an ERROR result whose message carries the exception's text.
        assertEquals("The writing step failed: connection refused", err.getMessage());
    }

    @Test
    void definesOnly() {
        // Includes, comments and class definitions alone count as definitions only. A statement,
        // or having no class at all, does not, and null gives false.
        assertTrue(HoganLoop.definesOnly("include fx;\n// a class\nclass A {\n  x = 1;\n}\n"));
        assertFalse(HoganLoop.definesOnly("class A {\n}\na = new A();"));
        assertFalse(HoganLoop.definesOnly("include fx;\n// nothing\n"));
        assertFalse(HoganLoop.definesOnly(null));
    }

    @Test
    void sandboxParsesOnlyRunsAndStops() {
        Sandbox sandbox = new Sandbox();
        // SynchronousQueue.take waits for another thread that never arrives, so running this
        // program blocks until the sandbox stops it.
        String program = "include aji;\nq = aji.newObj(\"java.util.concurrent.SynchronousQueue\");\nq.invoke(\"take\");";
        // PARSE_ONLY succeeds because the program is only parsed, so the blocking take is never
        // reached.
        SandboxResult parsed = sandbox.run(new SandboxRequest(program, List.of(), null, 500, SandboxRequest.Mode.PARSE_ONLY));
        assertTrue(parsed.isOk());
        // In HEADLESS mode, with 500 passed as the request's fourth argument, the result is marked
        // timed out and not ok, and it has no value.
        SandboxResult ran = sandbox.run(new SandboxRequest(program, List.of(), "check", 500, SandboxRequest.Mode.HEADLESS));
        assertTrue(ran.isTimedOut());
        assertFalse(ran.isOk());
        assertNull(ran.getValue());
        SandboxResult missing = sandbox.run(new SandboxRequest("include helper;", List.of(this.ws), "check", 500,
                SandboxRequest.Mode.HEADLESS));
        assertEquals("check:1: include: module 'helper' not found.", missing.getError());
    }
}
