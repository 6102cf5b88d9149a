/*
 * Builds a Shell on the JavaFX thread and streams one chat reply that mixes plain tokens, two code
 * fragments, a link and a trailing code fragment. It then checks, through codeTextAtForTest and
 * linkTargetForTest, which text offsets fall inside which span. Spans are half-open ranges over
 * the chat area's text.
 */
package com.jalsalix.agr.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalsalix.agr.keys.KeyBindings;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Hogan transcript's code and link spans, read through Shell's own test hooks. */
class ShellSpansTest {
    @TempDir
    Path dir;

    @Test
    void codeTokensJoinIntoSpansAndLinksKeepTheirTargets() throws Exception {
        // The assertions run on the JavaFX thread, so their outcome is passed back through this
        // future and rethrown by get.
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.startup(() -> {
            try {
                Shell shell = new Shell(new KeyBindings(dir));
                shell.appendChatUser("show me");
                shell.beginChatResponse();
                shell.appendChatToken("Try ");
                // The area's length before appending is the offset where the next span starts.
                int codeStart = shell.getChatArea().getLength();
                shell.appendChatCode("x = ");
                // Adjacent code tokens join into one span, "x = 1;", six characters long, so
                // offsets 0 through 5 from codeStart are inside it.
                shell.appendChatCode("1;");
                shell.appendChatToken(" or read ");
                int linkStart = shell.getChatArea().getLength();
                shell.appendChatLink("the docs", "doc:run");
                shell.appendChatToken(".");
                shell.appendChatCode("y = 2;");
                shell.endChatResponse();

                assertEquals("x = 1;", shell.codeTextAtForTest(codeStart));
                assertEquals("x = 1;", shell.codeTextAtForTest(codeStart + 5));
                assertNull(shell.codeTextAtForTest(codeStart + 6), "the span is half-open");
                assertNull(shell.codeTextAtForTest(codeStart - 1));
                assertEquals("doc:run", shell.linkTargetForTest(linkStart));
                // "the docs" is eight characters, so offset 7 is its last.
                assertEquals("doc:run", shell.linkTargetForTest(linkStart + 7));
                assertNull(shell.linkTargetForTest(linkStart + 8));
                // The last span ends the reply, whose whitespace tail is trimmed.
                int last = shell.getChatArea().getText().indexOf("y = 2;");
                assertEquals("y = 2;", shell.codeTextAtForTest(last));
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        // Waits at most 30 seconds; an assertion failure inside arrives wrapped in an
        // ExecutionException.
        done.get(30, TimeUnit.SECONDS);
    }
}
