package com.jalsalix.agr;

import com.almasb.fxgl.app.FXGLPane;
import com.aussom.Engine;
import com.aussom.types.AussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.AussomLang;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * <p><b>FXGL embedding spike</b>. A plain Java {@link javafx.scene.control.SplitPane}
 * hosts an FXGL pane owned by an Aussom engine (left), with a control panel
 * (right).</p>
 *
 * <p>Checks:</p>
 * <ul>
 *   <li>an {@code FXGLPane} can be extracted from an engine and added to the
 *       scene graph;</li>
 *   <li>a transparent FXGL render fill lets the host background show through;</li>
 *   <li>a running game can be driven, and a shutdown/reopen ("switch") cycle
 *       works with plain Java control of the engines.</li>
 * </ul>
 *
 * <p>Each session (game) runs in its own {@link Engine} holding a live FXGL
 * game. Switching sessions shuts down the current game and builds a fresh one
 * before embedding the new FXGLPane.</p>
 */
public class Phase0Spike {

    private static SplitPane split;
    private static StackPane fxglHost;
    /** Magenta host background; seeing it through the FXGL pane means the render fill is transparent. */
    private static final Color BACKING = Color.rgb(255, 0, 255);
    private static SpikeSession current;
    private static int sessionCounter = 0;
    private static Label status;

    public static void main(String[] args) {
        setupLogging();
        // buildAndShow runs on the FX application thread once the toolkit has started.
        Platform.startup(Phase0Spike::buildAndShow);
    }

    private static void setupLogging() {
        // nothing to configure
    }

    private static void buildAndShow() {
        // Closing the last window ends the FX runtime.
        Platform.setImplicitExit(true);

        split = new SplitPane();

        // right: plain JavaFX control panel, which the automated probe also drives
        VBox controls = buildControls();

        // create the first session engine with its FXGL pane
        current = createSession();
        // If the first session fails, no window is shown and no probe sequence is scheduled.
        if (current == null) {
            report("session 1 embed", false, "createSession returned null");
            return;
        }
        report("session 1 embed", true, "FXGLPane extracted, class=" + current.paneNode.getClass().getName());

        // The left pane holds just the FXGL pane over a magenta background, used to test
        // whether the FXGL pane can be made transparent.
        fxglHost = new StackPane();
        // Null radii and insets fill the whole host as a plain rectangle.
        fxglHost.setBackground(new Background(new BackgroundFill(BACKING, null, null)));
        installPane(current.paneNode);

        split.getItems().addAll(fxglHost, controls);
        // This gives the FXGL side roughly 620 of the initial 1000 px.
        split.setDividerPositions(0.62);

        Stage stage = new Stage();
        stage.setTitle("agr Phase 0 - FXGL embedding spike");
        stage.setScene(new Scene(split, 1000, 620));
        stage.show();

        // verify the pane actually mounted (getScene is set only when in the scene graph)
        Platform.runLater(() -> report("session 1 in scene graph",
                current.paneNode.getScene() != null,
                "w=" + current.paneNode.getWidth() + " h=" + current.paneNode.getHeight()));

        // kick off the automated probe sequence
        runAutomatedSequence();
    }

    /**
     * Embeds an FXGL pane into the host stack. The pane is allowed to grow to
     * fill the host, and its render width and height are bound to the host so
     * the game resizes with the panel/divider.
     */
    private static void installPane(FXGLPane pane) {
        // StackPane grows a child only up to its max size, so raising it to Double.MAX_VALUE lets
        // the FXGL pane fill the whole host.
        pane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // The game's render size follows the host, so moving the divider resizes the game. Bound
        // properties cannot be set directly until they are unbound, which switchSession does.
        pane.renderWidthProperty().bind(fxglHost.widthProperty());
        pane.renderHeightProperty().bind(fxglHost.heightProperty());
        // make the FXGL render fill transparent so anything sitting behind
        // the pane (the magenta host) shows through.
        pane.setRenderFill(Color.TRANSPARENT);
        // setAll replaces whatever pane was there before, so the host holds at most one FXGL pane
        // at a time.
        fxglHost.getChildren().setAll(pane);
    }

    private static VBox buildControls() {
        VBox box = new VBox(12);
        box.setPadding(new Insets(16));

        Label title = new Label("agr Phase 0 spike");
        Label desc = new Label(
                "Left: a live FXGL window created and owned by an Aussom\n"
                        + "Engine, embedded in this plain Java SplitPane.\n\n"
                        + "Transparency: the FXGL render fill is set transparent and\n"
                        + "the pane sits over a MAGENTA host background. If magenta\n"
                        + "shows through the left pane, the CSS-driven FXGL background\n"
                        + "(design 3.4) works. An opaque/black pane means it does not.\n\n"
                        + "Drive: a new engine submission adds text to the running\n"
                        + "game. Switch: tears the FXGL window down and builds a\n"
                        + "fresh one in a new engine (the session-switch cycle).");

        Button driveBtn = new Button("Drive current session");
        driveBtn.setOnAction(e -> driveCurrent());

        Button switchBtn = new Button("Switch session");
        switchBtn.setOnAction(e -> switchSession());

        status = new Label("ready");
        status.setWrapText(true);

        box.getChildren().addAll(title, desc, driveBtn, switchBtn, status);
        return box;
    }

    private static void runAutomatedSequence() {
        // Delays are measured from this call, not chained. The check waits 1.2 s for the first
        // game to render, the first drive comes at 1.5 s, the switch at 3.0 s, and the 4.5 s drive
        // reaches the new session.
        schedule(1.2, Phase0Spike::transparencyCheck);
        schedule(1.5, Phase0Spike::driveCurrent);
        schedule(3.0, Phase0Spike::switchSession);
        schedule(4.5, Phase0Spike::driveCurrent);
    }

    /**
     * Snapshots the host (which contains the embedded FXGL pane) and reads the
     * corner pixels. A transparent FXGL pane lets the magenta backing show
     * through, so at least two corners must match it to pass.
     */
    private static void transparencyCheck() {
        try {
            SnapshotParameters params = new SnapshotParameters();
            // With a null image, snapshot allocates a new one sized to the host. Snapshots must
            // run on the FX thread, which PauseTransition callbacks do.
            WritableImage img = fxglHost.snapshot(params, null);
            PixelReader pr = img.getPixelReader();
            int w = (int) img.getWidth();
            int h = (int) img.getHeight();
            // Samples sit 2 px inside each edge. With w = 6, x = 2 and x = 3 are still distinct,
            // but a smaller image would make corners overlap.
            if (pr == null || w < 6 || h < 6) {
                report("transparency (host shows through)", false,
                        "snapshot unavailable (w=" + w + " h=" + h + ")");
                return;
            }
            int margin = 2;
            // Sample the four corners of the host, just inside the edges.
            Color[] samples = {
                pr.getColor(margin, margin),
                pr.getColor(w - 1 - margin, margin),
                pr.getColor(margin, h - 1 - margin),
                pr.getColor(w - 1 - margin, h - 1 - margin)
            };
            int match = 0;
            StringBuilder sb = new StringBuilder();
            for (Color c : samples) {
                if (closeTo(c, BACKING)) {
                    match++;
                }
                sb.append(fmt(c)).append(" ");
            }
            // Two of the four corners are enough, so game content covering up to two corners still
            // passes.
            boolean passed = match >= 2;
            report("transparency (host shows through)", passed,
                    "backing=" + fmt(BACKING)
                    + " corners=[" + sb.toString().trim() + "] matched=" + match + "/4");
        } catch (Exception ex) {
            report("transparency (host shows through)", false,
                    ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    private static boolean closeTo(Color a, Color b) {
        double d = Math.abs(a.getRed() - b.getRed())
                + Math.abs(a.getGreen() - b.getGreen())
                + Math.abs(a.getBlue() - b.getBlue());
        // d sums the channel differences on a 0..1 scale. For example, #f000f0 against #ff00ff
        // gives 2 × 15/255 ≈ 0.118, which passes. The pixel must also be essentially opaque, as
        // the magenta backing is.
        return a.getOpacity() > 0.99 && d < 0.12;
    }

    private static String fmt(Color c) {
        return String.format("#%02x%02x%02x@%.2f",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255),
                c.getOpacity());
    }

    private static void schedule(double seconds, Runnable action) {
        PauseTransition pause = new PauseTransition(Duration.seconds(seconds));
        // onFinished runs on the FX application thread, so scheduled actions can touch the scene
        // graph directly.
        pause.setOnFinished(e -> action.run());
        pause.play();
    }

    /**
     * Creates one game session: a freshly created {@link Engine} that launches an
     * embedded FXGL game, returning the {@link FXGLPane} extracted from the
     * script's {@code pane} variable. Returns null and reports on failure.
     */
    private static SpikeSession createSession() {
        // Pre-increment makes the first session 1. The counter advances even when creation fails,
        // so indexes can skip.
        int idx = ++sessionCounter;
        try {
            // Each session gets a fresh engine, so no script state carries over between sessions.
            Engine eng = new AussomLang().setupEngine();
            eng.setScriptFileName("agr-session-" + idx);
            eng.setScriptMode(true);
            String boot =
                    "include fx;\n" +
                    "include fxgl;\n" +
                    "include fxgl.GameScene;\n" +
                    "include aji;\n" +
                    "game = fxgl.gameApp(\"agr session " + idx + "\", 400, 300);\n" +
                    "pane = game.embeddedLaunch();\n";
            // The boot script must assign `pane`, because the next evaluation reads pane.obj.
            eng.evalLine(boot, 1);

            // extract the FXGLPane: pane.obj is an AussomObject whose extern wraps it
            AussomType paneObjVal = eng.evalLine("pane.obj;", 500);
            FXGLPane node = extractFxglPane(paneObjVal);
            return new SpikeSession(idx, eng, node);
        } catch (Exception e) {
            report("session " + idx + " create", false,
                    e.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Unwraps the {@code FXGLPane} from its engine wrapper chain:
     * AussomObject, then its AussomJavaObject extern, then the wrapped object.
     * Throws with a description of what was found when a link does not match.
     */
    private static FXGLPane extractFxglPane(AussomType paneObjVal) throws Exception {
        // instanceof is false for null, so a null result is reported as "null" through describe.
        if (!(paneObjVal instanceof AussomObject)) {
            throw new Exception("expected AussomObject for pane.obj, got "
                    + describe(paneObjVal));
        }
        Object ext = ((AussomObject) paneObjVal).getExternObject();
        if (!(ext instanceof AussomJavaObject)) {
            throw new Exception("expected AussomJavaObject extern, got " + describe(ext));
        }
        Object obj = ((AussomJavaObject) ext).getObj();
        if (!(obj instanceof FXGLPane)) {
            throw new Exception("expected FXGLPane, got " + describe(obj));
        }
        return (FXGLPane) obj;
    }

    /**
     * Drives the running game by adding a JavaFX text node to its scene from
     * a new engine submission.
     */
    private static void driveCurrent() {
        // Reading current once keeps the whole drive on one session.
        SpikeSession s = current;
        if (s == null) {
            return;
        }
        try {
            String src =
                    // grab the live GameScene, wrap a real JavaFX Text via FxObj
                    "gs = fxgl.getGameScene();\n" +
                    "hud = new FxObj();\n" +
                    "hud.obj = aji.newObj(\"javafx.scene.text.Text\", \"Hello from the agr engine (session " + s.idx + ")\");\n" +
                    "hud.obj.invoke(\"setTranslateX\", 24.0);\n" +
                    "hud.obj.invoke(\"setTranslateY\", 48.0);\n" +
                    "gs.addUINode(hud);\n";
            AussomType r = s.eng.evalLine(src, s.line());
            // A null result counts as success; only an exception-typed result fails. The cast
            // relies on isEx() meaning the result is an AussomException.
            boolean ok = r == null || !r.isEx();
            String detail = ok ? "added HUD node to running game"
                    : "engine exception: " + ((AussomException) r).getText();
            report("session " + s.idx + " drive", ok, detail);
        } catch (Exception e) {
            report("session " + s.idx + " drive", false,
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Shuts the current session's game down and opens a new session, then
     * embeds the newly extracted pane. This is the session-switch flow.
     */
    private static void switchSession() {
        SpikeSession old = current;
        if (old != null) {
            // Detach the old pane from the host size bindings.
            old.paneNode.renderWidthProperty().unbind();
            old.paneNode.renderHeightProperty().unbind();
            try {
                // tear this session's game down via the embedded API
                AussomType r = old.eng.evalLine("game.embeddedShutdown();", old.line());
                if (r != null && r.isEx())
                    report("session " + old.idx + " shutdown", false,
                            "engine exception: " + ((AussomException) r).getText());
            } catch (Exception e) {
                // A failed shutdown is reported, but the switch still goes on to create a new
                // session.
                report("session " + old.idx + " shutdown", false,
                        e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        SpikeSession next = createSession();
        if (next == null) {
            report("switch -> new session", false, "createSession returned null after shutdown");
            return;
        }
        // current changes only once a new session exists; if creation fails, it still refers to
        // the old session.
        current = next;
        installPane(next.paneNode);
        report("switch -> session " + next.idx,
                true,
                "new FXGLPane embedded after shutdown of session " + old.idx);
    }

    private static String describe(Object o) {
        return o == null ? "null" : o.getClass().getName();
    }

    private static void report(String step, boolean ok, String detail) {
        String line = (ok ? "[PASS] " : "[FAIL] ") + step
                + (detail == null || detail.isEmpty() ? "" : " - " + detail);
        System.out.println(line);
        // Before buildControls creates the label, reports go to stdout only.
        if (status != null) {
            status.setText(line);
        }
    }

    /** One live game session: an engine plus its extracted FXGL pane. */
    private static final class SpikeSession {
        final int idx;
        final Engine eng;
        final FXGLPane paneNode;
        int nextLine = 1000;

        SpikeSession(int idx, Engine eng, FXGLPane paneNode) {
            this.idx = idx;
            this.eng = eng;
            this.paneNode = paneNode;
        }

        int line() {
            // Successive calls return 1100, 1200, 1300, so each submission gets its own line
            // value.
            return nextLine += 100;
        }
    }
}
