/*
 * Runs Phase0Spike through its main method and grades the report it prints to standard output.
 * System.out is redirected into a buffer, and the test polls for up to 30 s until the last step,
 * "session 2 drive", appears. It then restores the stream and hides every window. Each of the five
 * steps must be marked [PASS], and no [FAIL] may appear anywhere in the report.
 */
package com.jalsalix.agr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Runs the spike from its main, as the README does, and reads its probe's report. */
class Phase0SpikeTest {
    @Test
    void spikeEmbedsDrivesAndSwitchesItsGame() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on so each println reaches the buffer at once, which the polling loop below
        // depends on.
        System.setOut(new PrintStream(captured, true));
        String report;
        try {
            Phase0Spike.main(new String[0]);
            long deadline = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < deadline && !captured.toString().contains("session 2 drive"))
                Thread.sleep(100);
            report = captured.toString();
        } finally {
            System.setOut(out);
            // Hiding a window removes it from Window.getWindows, so the list is copied before
            // iterating. The hides run on the FX thread through runLater.
            Platform.runLater(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
        }
        // The captured report is echoed to the real output, so it shows in the test log whether
        // the checks pass or fail.
        System.out.print(report);
        for (String step : List.of("session 1 embed", "session 1 in scene graph", "session 1 drive", "switch -> session 2",
                "session 2 drive"))
            assertTrue(report.contains("[PASS] " + step), step + " in:\n" + report);
        assertEquals(-1, report.indexOf("[FAIL]"), report);
    }
}
