/*
 * Drives a real Agr window on the JavaFX thread against a temporary workspace folder, covering
 * running code, resetting the engine, saving and restoring a session, the scratchpad, themes and
 * the Hogan chat. Every UI touch goes through onFx, which runs the job with Platform.runLater and
 * blocks the test thread on the result. An assertion thrown inside a job therefore fails the test
 * as an ExecutionException. Each test opens its own Agr with open() and releases it with close(),
 * which shuts down any game and hides the stage. The chat tests start a StubModelServer from a
 * replies file and poll the chat area until the expected text arrives.
 */
package com.jalsalix.agr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.modelstub.StubModelServer;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AGR's start on a workspace folder, driven on the FX thread as its window would be. */
class AgrTest {
    /**
     * JUnit gives each test a fresh empty folder, so no workspace state carries over between
     * tests.
     */
    @TempDir
    Path ws;

    @BeforeAll
    static void startFx() {
        // This starts the JavaFX runtime once for the whole class, and every onFx call needs it.
        Platform.startup(() -> { });
        // The tests open and close several windows in turn.
        Platform.setImplicitExit(false);
    }

    /**
     * Blocks for at most 60 s. After that f.get throws a TimeoutException. Anything the job
     * throws, assertion errors included, comes back wrapped in an ExecutionException.
     */
    private static <T> T onFx(Callable<T> job) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(job.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(60, TimeUnit.SECONDS);
    }

    /**
     * The Agr is built and shown on the FX thread, as its stage requires, with the temporary
     * folder as its workspace.
     */
    private Agr open() throws Exception {
        return onFx(() -> {
            Agr agr = new Agr(ws, new Stage());
            agr.stage.show();
            return agr;
        });
    }

    /**
     * shutdownGame comes before hide, so no embedded game keeps running after the window is gone.
     */
    private static void close(Agr agr) throws Exception {
        onFx(() -> {
            agr.shutdownGame();
            agr.stage.hide();
            return null;
        });
    }

    @Test
    void opensOnAFreshWorkspaceAndRunShowsTheValue() throws Exception {
        Agr agr = open();
        String transcript = onFx(() -> {
            assertTrue(agr.stage.isShowing());
            // The complex input 1, 2, 3, 4 (real and imaginary parts interleaved) transforms to
            // 10, −2+2i, −2 and −2−2i. This is the expected "=> [10.0, 0.0, −2.0, 2.0, −2.0, 0.0,
            // −2.0, −2.0]".
            agr.shell.setBufferText("include jtransforms;\nf = new DoubleFFT_1D(4);\nf.complexForward([1, 0, 2, 0, 3, 0, 4, 0]);");
            agr.run();
            agr.shell.setBufferText("nosuch;");
            agr.run();
            return agr.shell.getTranscriptText();
        });
        assertTrue(transcript.contains("=> [10.0, 0.0, -2.0, 2.0, -2.0, 0.0, -2.0, -2.0]"), transcript);
        assertTrue(transcript.contains("agr:1: 'nosuch' is not defined"), transcript);
        // Both runs are kept in the history, the failed one included.
        assertEquals(2, onFx(() -> agr.shell.getHistoryList().getItems().size()));
        onFx(() -> {
            agr.resetEngine();
            // After the reset, f from the first run must no longer exist.
            agr.shell.setBufferText("f;");
            agr.run();
            return null;
        });
        assertTrue(onFx(() -> agr.shell.getTranscriptText()).contains("'f' is not defined"), "reset drops the variables");
        close(agr);
    }

    @Test
    void workspaceStateIsSavedAndRestored() throws Exception {
        Agr first = open();
        onFx(() -> {
            first.shell.setBufferText("x = [1, 2];");
            first.run();
            // This text is put in the buffer but not run. The restored session must bring it back
            // as the buffer, while the history holds only the line that ran.
            first.shell.setBufferText("kept = true;");
            first.applyTheme("Dark");
            first.shell.setOuterDivider(0.3);
            // saveState writes session.yaml and keybindings.yaml under .agr in the workspace,
            // which the checks after close look for.
            first.saveState();
            return null;
        });
        close(first);
        assertTrue(Files.exists(ws.resolve(".agr/session.yaml")));
        assertTrue(Files.exists(ws.resolve(".agr/keybindings.yaml")));

        Agr again = open();
        onFx(() -> {
            assertEquals("kept = true;", again.shell.getBufferText());
            assertEquals(List.of("x = [1, 2];"), again.shell.getHistoryList().getItems());
            assertTrue(again.shell.getTranscriptText().contains("=> [1, 2]"));
            assertEquals("Dark", again.theme);
            // The divider position is compared within 0.01 rather than exactly.
            assertEquals(0.3, again.shell.getOuterDivider(), 0.01);
            return null;
        });
        close(again);
    }

    @Test
    void scratchpadIsDirtyUntilSaved() throws Exception {
        Agr agr = open();
        // The scratch file is set directly in the test, so saveScratch writes to this path without
        // asking for one.
        Path pad = ws.resolve("pad.aus");
        onFx(() -> {
            assertFalse(agr.shell.isScratchDirty());
            agr.shell.appendToScratchpad("y = 1;");
            assertTrue(agr.shell.isScratchDirty());
            agr.scratchFile = pad;
            agr.saveScratch();
            assertFalse(agr.shell.isScratchDirty());
            return null;
        });
        assertEquals("y = 1;", Files.readString(pad));
        close(agr);
    }

    @Test
    void aThemeSwitchRestylesTheWindowAndAnEditedThemeWins() throws Exception {
        Agr agr = open();
        List<String> sheets = onFx(() -> {
            agr.applyTheme("Dark");
            return List.copyOf(agr.scene.getStylesheets());
        });
        // The theme's sheet sits at index 1 of the scene's stylesheets.
        assertTrue(sheets.get(1).endsWith("themes/dark.css"), sheets.toString());
        Files.createDirectories(ws.resolve(".agr"));
        // A light.css in the workspace's .agr folder takes the place of the built-in Light theme.
        // startsWith rather than equals allows anything after that file's URI.
        Files.writeString(ws.resolve(".agr/light.css"), ".root { -agr-accent: red; }");
        sheets = onFx(() -> {
            agr.applyTheme("Light");
            return List.copyOf(agr.scene.getStylesheets());
        });
        assertTrue(sheets.get(1).startsWith(ws.resolve(".agr/light.css").toUri().toString()), sheets.toString());
        close(agr);
    }

    // ---- Hogan chat, against the stand-in model server --------------------------------

    private static final String REPLIES = ">>> question or program.*Request: what\n---\nquestion\n"
            + ">>> question or program\n---\nprogram\n"
            + ">>> Request: what is an FFT\nThey ask about FFTs.\n---\nA fast Fourier transform.\n"
            + ">>> Request: tell\nLet me think at length about this.\n---\nA long answer ending in zebra.\n"
            + ">>> Request: write an FFT\n---\nHere:\n```aussom\ninclude jtransforms;\ninclude signal;\n"
            + "f = new DoubleFFT_1D(2);\nf.realForward(samples);\n```\n";

    /**
     * Each server gets its own copy of REPLIES in the workspace. pauseMillis is passed to the
     * server unchanged, and the stop test below uses 300.
     */
    private HttpServer modelServer(long pauseMillis) throws Exception {
        Path file = ws.resolve("replies.txt");
        Files.writeString(file, REPLIES);
        return StubModelServer.start(0, file, pauseMillis);
    }

    /** Types the message into the chat box and presses its Send key (Enter). */
    private static void send(Agr agr, String message) throws Exception {
        onFx(() -> {
            // replaceText clears whatever was left in the chat box before the message goes in.
            agr.shell.getChatInput().replaceText(message);
            agr.shell.getChatInput().fireEvent(key(KeyCode.ENTER));
            return null;
        });
    }

    private static KeyEvent key(KeyCode code) {
        // A key press with no modifiers, fired straight at the chat input without going through a
        // real keyboard.
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false);
    }

    /** The transcript once it holds the text, or after 30 s. */
    private static String chatWhen(Agr agr, String text) throws Exception {
        // The loop polls 300 times at 100 ms, which is 30 s. While the chat is busy it reads as
        // empty, so text that shows up part-way through a reply does not end the wait early.
        for (int i = 0; i < 300; i++) {
            String chat = onFx(() -> agr.shell.isChatBusy() ? "" : agr.shell.getChatArea().getText());
            if (chat.contains(text))
                return chat;
            Thread.sleep(100);
        }
        // On timeout the current text is returned anyway, so the caller's assertion fails with the
        // whole chat in its message.
        return onFx(() -> agr.shell.getChatArea().getText());
    }

    @Test
    void hoganAnswersAQuestionAndWritesAVerifiedProgramIntoTheCodeWindow() throws Exception {
        HttpServer server = modelServer(0);
        Files.createDirectories(ws.resolve(".agr"));
        // samples = [3, 1] is passed to realForward with length 2, giving [3+1, 3−1] = [4.0, 2.0].
        // This is the value that the Verified reply and the two runs below must show.
        Files.writeString(ws.resolve("signal.aus"), "samples = [3, 1];\n");
        Files.writeString(ws.resolve(".agr/hogan.yaml"),
                "server: http://localhost:" + server.getAddress().getPort() + "\nmodel: stand-in\n");
        Agr agr = open();
        try {
            send(agr, "what is an FFT?");
            String chat = chatWhen(agr, "A fast Fourier transform.");
            assertTrue(chat.contains("They ask about FFTs.") && chat.contains("A fast Fourier transform."), chat);

            send(agr, "write an FFT of 3 and 1");
            chat = chatWhen(agr, "Verified");
            assertTrue(chat.contains("Value: [4.0, 2.0]"), chat);
            // The program from the reply's code block must appear in the code window verbatim,
            // apart from its trailing newline.
            assertEquals("include jtransforms;\ninclude signal;\nf = new DoubleFFT_1D(2);\nf.realForward(samples);",
                    onFx(() -> agr.shell.getBufferText()));
            // The session reads the workspace's signal.aus as the sandbox did, also after Reset Engine.
            String log = onFx(() -> {
                agr.run();
                agr.resetEngine();
                agr.run();
                return agr.shell.getTranscriptText();
            });
            // split with limit −1 keeps trailing empty pieces, so the piece count minus 1 is the
            // number of matches: one per run, before and after the reset.
            assertEquals(2, log.split("=> \\[4.0, 2.0\\]", -1).length - 1, log);
        } finally {
            server.stop(0);
            close(agr);
        }
    }

    @Test
    void hoganSaysWhenTheServerIsDownAndStopsAReply() throws Exception {
        int closed;
        // The socket is closed as soon as its port is read, so that port is expected to have
        // nothing listening when the chat tries to reach it.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Agr agr = open();
        HttpServer server = modelServer(300);
        try {
            // configure points the client at a new server without reopening the window.
            agr.hoganClient.configure("http://localhost:" + closed, "stand-in");
            send(agr, "what is an FFT?");
            String chat = chatWhen(agr, "could not be reached");
            assertTrue(chat.contains("The model server at http://localhost:" + closed + " could not be reached"), chat);
            assertTrue(chat.contains("Open Hogan Configuration"), chat);
            // After the failure the chat input must be editable again.
            assertTrue(onFx(() -> agr.shell.getChatInput().isEditable()));

            agr.hoganClient.configure("http://localhost:" + server.getAddress().getPort(), "stand-in");
            send(agr, "tell me a long story");
            // Escape is only pressed once the reply's first words are visible, waiting at most 100
            // × 100 ms.
            for (int i = 0; i < 100 && !onFx(() -> agr.shell.getChatArea().getText()).contains("Let me"); i++)
                Thread.sleep(100);
            onFx(() -> {
                agr.shell.getChatInput().fireEvent(key(KeyCode.ESCAPE));
                return null;
            });
            chat = chatWhen(agr, "Stopped");
            assertTrue(chat.contains("Stopped: the reply was cut short."), chat);
            assertTrue(onFx(() -> agr.shell.getChatInput().isEditable()));
            // The 4 s wait gives any reply still in flight time to show. The assertion after it
            // then requires that neither "zebra" nor "at length" ever reached the chat area.
            Thread.sleep(4000);
            chat = onFx(() -> agr.shell.getChatArea().getText());
            assertFalse(chat.contains("zebra") || chat.contains("at length"), chat);
        } finally {
            server.stop(0);
            close(agr);
        }
    }
}
