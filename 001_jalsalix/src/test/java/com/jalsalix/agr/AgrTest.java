package com.jalsalix.agr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AGR's start on a workspace folder, driven on the FX thread as its window would be. */
class AgrTest {
    @TempDir
    Path ws;

    @BeforeAll
    static void startFx() {
        Platform.startup(() -> { });
        // The tests open and close several windows in turn.
        Platform.setImplicitExit(false);
    }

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

    private Agr open() throws Exception {
        return onFx(() -> {
            Agr agr = new Agr(ws, new Stage());
            agr.stage.show();
            return agr;
        });
    }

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
            agr.shell.setBufferText("include jtransforms;\nf = new DoubleFFT_1D(4);\nf.complexForward([1, 0, 2, 0, 3, 0, 4, 0]);");
            agr.run();
            agr.shell.setBufferText("nosuch;");
            agr.run();
            return agr.shell.getTranscriptText();
        });
        assertTrue(transcript.contains("=> [10.0, 0.0, -2.0, 2.0, -2.0, 0.0, -2.0, -2.0]"), transcript);
        assertTrue(transcript.contains("agr:1: 'nosuch' is not defined"), transcript);
        assertEquals(2, onFx(() -> agr.shell.getHistoryList().getItems().size()));
        onFx(() -> {
            agr.resetEngine();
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
            first.shell.setBufferText("kept = true;");
            first.applyTheme("Dark");
            first.shell.setOuterDivider(0.3);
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
            assertEquals(0.3, again.shell.getOuterDivider(), 0.01);
            return null;
        });
        close(again);
    }

    @Test
    void scratchpadIsDirtyUntilSaved() throws Exception {
        Agr agr = open();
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
        assertTrue(sheets.get(1).endsWith("themes/dark.css"), sheets.toString());
        Files.createDirectories(ws.resolve(".agr"));
        Files.writeString(ws.resolve(".agr/light.css"), ".root { -agr-accent: red; }");
        sheets = onFx(() -> {
            agr.applyTheme("Light");
            return List.copyOf(agr.scene.getStylesheets());
        });
        assertTrue(sheets.get(1).startsWith(ws.resolve(".agr/light.css").toUri().toString()), sheets.toString());
        close(agr);
    }
}
