/*
 * Builds the workbench window around one workspace folder and wires each callback it registers on
 * the Shell to a method here. Run evaluates the Code buffer in a long-lived Aussom engine whose
 * FXGL game pane is embedded in the window; the scratchpad and theme handlers read and write
 * files; the chat handlers hand each message to a HoganLoop on a daemon thread. Work from that
 * thread reaches the UI only through later, which drops any job whose turn is no longer chatTurn,
 * so Stop or a newer message silences a stale reply. The constructor restores session.yaml before
 * starting the engine, and exit saves the state before shutting the game down.
 */
package com.jalsalix.agr;

import com.almasb.fxgl.app.FXGLPane;
import com.aussom.Engine;
import com.aussom.types.AussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.agr.ai.HoganClient;
import com.jalsalix.agr.ai.HoganLoop;
import com.jalsalix.agr.ai.HoganPrompts;
import com.jalsalix.agr.ai.LoopResult;
import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.sandbox.Sandbox;
import com.jalsalix.agr.session.InspectorModel;
import com.jalsalix.agr.ui.AgrWindowDecorations;
import com.jalsalix.agr.ui.KeyBindingsDialog;
import com.jalsalix.agr.ui.Shell;
import com.jalsalix.aussom.AussomLang;
import com.jalsalix.aussom.stdlib.AussomJavaObject;
import com.jalsalix.aussom.stdlib.FxTitleBarButton;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.yaml.snakeyaml.Yaml;

/**
 * AGR's start: opens the Shell window on a workspace folder and joins it to a session (an Aussom
 * engine with its FXGL game), the workspace state in {@code <workspace>/.agr}, the scratchpad
 * file, the themes, the menus and the Hogan chat.
 */
public final class Agr {
    static final String VERSION = "1.0.0";
    static final List<String> THEMES = List.of("Light", "Dark");
    /**
     * Names of files under agrDir: session.yaml holds the buffer, history, transcript, dividers
     * and theme, and hogan.yaml holds the server and model.
     */
    private static final String STATE = "session.yaml";
    private static final String HOGAN = "hogan.yaml";
    /**
     * Used when hogan.yaml has no server key; HoganClient.configure strips any trailing slashes
     * from whichever value is used.
     */
    static final String DEFAULT_SERVER = "http://localhost:11434";
    static final String DEFAULT_MODEL = "qwen3";
    /** How long a sandbox check of a written program may run. */
    private static final long STEP_TIMEOUT_MILLIS = 10_000;

    final Path workspace;
    /**
     * Every persisted file lives here; writeYaml and the Style Editor create the folder on first
     * write, and readYaml treats a missing file as an empty map.
     */
    final Path agrDir;
    final KeyBindings keys;
    final Shell shell;
    final Stage stage;
    final Scene scene;
    /**
     * Replaced by startSession on each reset, so code must read the field when it uses it rather
     * than keep an older engine.
     */
    Engine engine;
    /**
     * Null while no game runs; shutdownGame tests it, so a reset followed by exit does not call
     * embeddedShutdown on a game already stopped.
     */
    private AussomObject game;
    /**
     * Null until the pad is opened or saved under a name; saveScratch then asks for a file. Clear
     * sets it back to null.
     */
    Path scratchFile;
    String theme = THEMES.get(0);
    /**
     * Read from hogan.yaml at construction and replaced when Hogan Configuration is saved.
     */
    String hoganServer;
    String hoganModel;
    final HoganClient hoganClient;
    private final HoganLoop hogan;
    /** The chat turn whose replies still count; a new message or Stop moves it on. */
    private volatile int chatTurn = 0;
    /** The chat's last piece was the model's thinking: the reply's text starts on a new line. */
    private boolean afterThought = false;

    /**
     * The workspace is the first argument or the current directory, made absolute and normalized
     * so the title and agrDir show a full path. Platform.startup starts the FX toolkit and runs
     * the constructor on the FX thread.
     */
    public static void main(String[] args) {
        Path ws = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Platform.startup(() -> new Agr(ws, new Stage()).stage.show());
    }

    /**
     * The order matters: the client is built from hogan.yaml before the HoganLoop that uses it,
     * the scene is set before restoreState because applyTheme writes the scene's stylesheets, and
     * startSession comes last so the game pane goes into a finished Shell.
     */
    Agr(Path workspace, Stage stage) {
        this.workspace = workspace;
        this.agrDir = workspace.resolve(".agr");
        this.stage = stage;
        this.keys = new KeyBindings(this.agrDir);
        this.shell = new Shell(this.keys);
        this.shell.setWorkspace(workspace.toString());

        this.shell.setOnRun(this::run);
        // Picking a history entry replaces the Code buffer and moves focus to it; it is not run.
        this.shell.setOnRecallHistory(source -> {
            this.shell.setBufferText(source);
            this.shell.selectCodeTab();
            this.shell.focusCode();
        });
        this.shell.setOnScratchOpen(this::openScratch);
        this.shell.setOnScratchSave(this::saveScratch);
        this.shell.setOnScratchSaveAs(this::saveScratchAs);
        // Clearing also forgets the file, so the next Save asks for a new one instead of writing
        // an empty pad over the old file.
        this.shell.setOnScratchClear(() -> {
            this.shell.clearScratch();
            this.scratchFile = null;
        });
        this.shell.setOnSelectTheme(this::applyTheme);
        this.shell.setOnExit(this::exit);
        this.shell.setOnAbout(this::about);
        this.shell.setOnKeyBindings(() -> new KeyBindingsDialog(this.stage, this.stage.getScene(), this.keys).show());
        this.shell.setOnOpenDocs(this::documentation);
        this.shell.setOnStyleEditor(this::styleEditor);
        this.shell.setOnResetEngine(this::resetEngine);

        // An empty map from readYaml, when the file is missing or unreadable, means both defaults
        // below apply.
        Map<String, Object> conf = readYaml(HOGAN);
        this.hoganServer = (String) conf.getOrDefault("server", DEFAULT_SERVER);
        this.hoganModel = (String) conf.getOrDefault("model", DEFAULT_MODEL);
        this.hoganClient = new HoganClient(this.hoganServer, this.hoganModel);
        // The loop gets its own Sandbox, the workspace folder and the step time limit; the engine
        // used by Run is not among its arguments.
        this.hogan = new HoganLoop(this.hoganClient, new Sandbox(), List.of(workspace), STEP_TIMEOUT_MILLIS);
        this.shell.setOnChatSend(this::chat);
        this.shell.setOnChatStop(this::stopChat);
        this.shell.setOnChatLink(this::chatLink);
        this.shell.setOnHoganConfig(this::hoganConfig);

        stage.setTitle("AGR");
        this.scene = new Scene(AgrWindowDecorations.decorate(stage, "AGR - " + workspace, this.shell.getRoot(), true,
                List.of(FxTitleBarButton.MINIMIZE, FxTitleBarButton.MAXIMIZE, FxTitleBarButton.CLOSE), this::exit),
                1280, 800);
        // Added on the scene, so it receives key presses that bubble up from whichever control has
        // focus; consume stops the event going further.
        this.scene.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (this.keys.matches(AgrAction.RUN_CODE, e)) {
                run();
                e.consume();
            }
        });
        stage.setScene(this.scene);
        // A close request from the window goes through exit too, so state is saved and the game
        // stopped either way.
        stage.setOnCloseRequest(e -> exit());

        restoreState();
        startSession();
    }

    // ---- the session ------------------------------------------------------------------

    /** A fresh engine with its game booted as Phase0Spike boots one, shown in the graphics pane. */
    private void startSession() {
        // The engine runs in script mode with the workspace on its include path, so a workspace
        // name.aus can be included as include name.
        this.engine = new AussomLang().setupEngine();
        this.engine.setScriptFileName("agr");
        this.engine.setScriptMode(true);
        this.engine.addIncludePath(this.workspace.toString());
        // The script leaves the game in the global game and makes pane.obj the result; the test
        // below unwraps that to an FXGLPane, and any other result, such as an exception object, is
        // written to the transcript as an error instead.
        AussomType pane = this.engine.evalLine("include fx;\ninclude fxgl;\ninclude fxgl.GameScene;\ninclude aji;\n"
                + "game = fxgl.gameApp(\"AGR\", 400, 300);\npane = game.embeddedLaunch();\npane.obj;", 1);
        this.game = (AussomObject) this.engine.getGlobals().get("game");
        if (pane instanceof AussomObject && ((AussomObject) pane).getExternObject() instanceof AussomJavaObject)
            this.shell.setFxglNode((FXGLPane) ((AussomJavaObject) ((AussomObject) pane).getExternObject()).getObj());
        else
            this.shell.appendError("The FXGL game did not start: " + pane);
        // The inspector is given the new engine's globals, so after a reset it shows only the new
        // session's variables.
        this.shell.setInspectorModel(new InspectorModel(this.engine, this.engine.getGlobals()));
    }

    void shutdownGame() {
        // A second call finds game null and only clears the pane again.
        if (this.game != null)
            this.engine.call(this.game, "embeddedShutdown");
        this.game = null;
        this.shell.setFxglNode(null);
    }

    /** Reset Engine: a new engine, game and model; code, transcript, history and scratchpad stay. */
    void resetEngine() {
        // The old game is shut down through the old engine before startSession replaces both.
        shutdownGame();
        startSession();
        this.shell.appendLog("Engine reset.");
        this.shell.refreshInspector();
    }

    /** Run: echo the buffer, evaluate it in the session's engine, show the result. */
    void run() {
        // A blank buffer is ignored entirely: nothing is echoed or added to history. An exception
        // result shows its text as an error; anything else goes through String.valueOf, so a null
        // result prints as null. The source is pushed to history even when it failed, and the
        // inspector is refreshed because the globals may have changed.
        String source = this.shell.getBufferText();
        if (source.isBlank())
            return;
        this.shell.appendEcho(source);
        AussomType r = this.engine.evalLine(source, 1);
        if (r != null && r.isEx())
            this.shell.appendError(((AussomException) r).getText());
        else
            this.shell.appendValue(String.valueOf(r));
        this.shell.pushHistory(source);
        this.shell.refreshInspector();
    }

    // ---- Hogan ------------------------------------------------------------------------

    /** A sent message: routed, then answered or written, off the FX thread. */
    void chat(String message) {
        // Raising chatTurn before the worker starts makes any job still queued for the previous
        // turn stale. The thread is a daemon, so a model call still waiting does not keep the JVM
        // running.
        int turn = ++this.chatTurn;
        this.afterThought = false;
        this.shell.beginChatResponse();
        Thread worker = new Thread(() -> converse(turn, message), "hogan");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Runs on the worker thread. The thought listener is set for this turn, so thinking still
     * arriving for an older turn is dropped by later. Questions stream prose tokens straight into
     * the chat; programs go through HoganLoop.write, whose stream is split by ReplyStream into
     * code and text.
     */
    private void converse(int turn, String message) {
        this.hoganClient.setOnThought(piece -> later(turn, () -> {
            this.shell.appendChatThought(piece);
            this.afterThought = true;
        }));
        Optional<HoganPrompts.Intent> intent = this.hogan.route(message);
        // Routing is itself a model call; if Stop or a new message came meanwhile, this turn ends
        // here without showing anything.
        if (turn != this.chatTurn)
            return;
        // An empty intent, when the route reply names neither word, is answered as a question.
        if (intent.orElse(HoganPrompts.Intent.QUESTION) == HoganPrompts.Intent.QUESTION) {
            try {
                // Each token is queued as plain text. A failure, including the IOException a Stop
                // causes in the client, goes to modelFailed, but later drops that job once Stop
                // has moved the turn on.
                this.hogan.reply(message, token -> later(turn, () -> chatText(token, false)));
                later(turn, this.shell::endChatResponse);
            } catch (Exception e) {
                later(turn, () -> modelFailed(e.getMessage()));
            }
            return;
        }
        later(turn, () -> this.shell.appendChatWorking("Writing a program; it is checked in a sandbox engine first."));
        ReplyStream reply = new ReplyStream(turn);
        LoopResult result = this.hogan.write(message, reply);
        // Sends a line still held as a possible fence, for example a reply that ends in ``` with
        // no newline, before the result is shown.
        reply.flush();
        later(turn, () -> showResult(result));
    }

    /**
     * Runs on the FX thread. After thinking, the first piece of reply text is preceded by a blank
     * line so the two are not run together; afterThought stays false until the next thought piece.
     */
    private void chatText(String text, boolean code) {
        if (this.afterThought)
            this.shell.appendChatToken("\n\n");
        this.afterThought = false;
        if (code)
            this.shell.appendChatCode(text);
        else
            this.shell.appendChatToken(text);
    }

    /** Runs on the FX thread unless the turn has been stopped or followed by another. */
    private void later(int turn, Runnable job) {
        // The turn is compared when the job runs, not when it is queued: turn 3 queues a token,
        // Stop makes chatTurn 4, and the token is never shown.
        Platform.runLater(() -> {
            if (turn == this.chatTurn)
                job.run();
        });
    }

    /**
     * ERROR and NO_PROGRAM return early with no heading. The others show a heading with elapsed
     * seconds, for example 2340 ms gives Verified (2.3 s), then the message; only VERIFIED appends
     * the sandbox value, and any status not listed is headed Not checked. Locale.ROOT keeps the
     * decimal point a dot.
     */
    private void showResult(LoopResult r) {
        String heading;
        String text = r.getMessage();
        switch (r.getStatus()) {
            case ERROR:
                modelFailed(text);
                return;
            case NO_PROGRAM:
                this.shell.endChatResponse();
                return;
            case VERIFIED:
                heading = "Verified";
                text += "\nValue: " + r.getSandbox().getValue();
                break;
            case FAILED:
                heading = "Failed in the sandbox";
                break;
            case UNVERIFIED:
                heading = "Not verified";
                break;
            default:
                heading = "Not checked";
        }
        this.shell.appendChatToken("\n\n");
        this.shell.appendChatHeading(String.format(Locale.ROOT, "%s (%.1f s)", heading, r.getElapsedMillis() / 1000.0));
        this.shell.appendChatDescription(text);
        // The Code window's buffer is replaced by the stripped program, while the Scratchpad gets
        // it appended as is; a CHAT destination adds nothing beyond the text already streamed.
        if (r.getDestination() == HoganPrompts.Destination.CODE_WINDOW) {
            this.shell.setBufferText(r.getProgram().strip());
            this.shell.appendChatLink("Set in the Code window: show it", "code");
        } else if (r.getDestination() == HoganPrompts.Destination.SCRATCHPAD) {
            this.shell.appendToScratchpad(r.getProgram());
            this.shell.appendChatLink("Added to the Scratchpad: show it", "scratchpad");
        }
        this.shell.endChatResponse();
    }

    /** The model failed: say so, with a link to Hogan Configuration, and unlock the input. */
    private void modelFailed(String message) {
        // The link target config is handled by chatLink, which opens Hogan Configuration.
        this.shell.failChatResponse(message);
        this.shell.appendChatLink("Open Hogan Configuration", "config");
        this.shell.endChatResponse();
    }

    void stopChat() {
        // Moving chatTurn first turns every job still queued for the old turn into a no-op; the
        // client then disconnects, so the worker's ask throws, and its error report is dropped as
        // stale, leaving only the Stopped notice.
        this.chatTurn++;
        this.hoganClient.stop();
        this.shell.appendChatNotice("Stopped: the reply was cut short.");
        this.shell.endChatResponse();
    }

    private void chatLink(String target) {
        // The targets are the strings passed to appendChatLink in showResult and modelFailed; any
        // other target is ignored.
        if (target.equals("config")) {
            hoganConfig();
        } else if (target.equals("code")) {
            this.shell.selectCodeTab();
            this.shell.focusCode();
        } else if (target.equals("scratchpad")) {
            this.shell.selectScratchTab();
        }
    }

    /** Hogan Configuration: the model server's address and the model, kept in .agr/hogan.yaml. */
    void hoganConfig() {
        // Save changes the live client at once, so the next ask uses the new server and model,
        // then writes hogan.yaml; if that write fails the error is shown but the new settings
        // still hold for this run, and the window closes either way.
        TextField server = new TextField(this.hoganServer);
        TextField model = new TextField(this.hoganModel);
        Button save = new Button("Save");
        save.getStyleClass().add("agr-run");
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.setPadding(new Insets(12));
        grid.addRow(0, new Label("Server"), server);
        grid.addRow(1, new Label("Model"), model);
        grid.add(save, 1, 2);
        GridPane.setHgrow(server, javafx.scene.layout.Priority.ALWAYS);
        Stage window = showWindow("Hogan Configuration", grid, 460, 140);
        save.setOnAction(e -> {
            this.hoganServer = server.getText().strip();
            this.hoganModel = model.getText().strip();
            this.hoganClient.configure(this.hoganServer, this.hoganModel);
            Map<String, Object> conf = new LinkedHashMap<>();
            conf.put("server", this.hoganServer);
            conf.put("model", this.hoganModel);
            try {
                writeYaml(HOGAN, conf);
            } catch (IOException ex) {
                this.shell.appendError("Could not save the Hogan configuration: " + ex.getMessage());
            }
            window.close();
        });
    }

    /**
     * Streams a written reply into the chat: the lines inside a ``` fence as code, so that they
     * get the code span's menu, the rest as text. A line is held back only while it may still be
     * a fence line.
     */
    private final class ReplyStream implements Consumer<String> {
        private final int turn;
        /**
         * Characters of the current line not yet sent because they may still start a fence line; a
         * line of only spaces strips to an empty string, which is a prefix of ```, so it stays
         * held.
         */
        private final StringBuilder held = new StringBuilder();
        /**
         * Whether the lines now arriving are inside a fence; each fence line flips it.
         */
        private boolean inFence = false;
        /** The current line is known not to be a fence line. */
        private boolean decided = false;

        ReplyStream(int turn) {
            this.turn = turn;
        }

        /**
         * Works one character at a time and keeps its state across calls, so a fence split between
         * tokens is still found. Example: tokens "``" and "`py\nx=1\n". The first five characters
         * stay held; the newline sends "```py\n" as text and sets inFence; "x" can no longer
         * become a fence, so it is released and marks the line decided; "=1\n" follows directly;
         * the call ends by sending "x=1\n" as code.
         */
        @Override
        public void accept(String token) {
            StringBuilder out = new StringBuilder();
            for (char c : token.toCharArray()) {
                if (this.decided) {
                    out.append(c);
                    // The newline ends a decided line, so the next line is tested afresh.
                    this.decided = c != '\n';
                    continue;
                }
                this.held.append(c);
                String start = this.held.toString().strip();
                if (c == '\n' && start.startsWith("```")) {
                    // Text already released on this line goes out in the mode it was in before the
                    // fence line, and the fence line itself always goes out as text.
                    send(out.toString(), this.inFence);
                    out.setLength(0);
                    send(this.held.toString(), false);
                    this.inFence = !this.inFence;
                    this.held.setLength(0);
                } else if (c == '\n' || !("```".startsWith(start) || start.startsWith("```"))) {
                    out.append(this.held);
                    this.held.setLength(0);
                    this.decided = c != '\n';
                }
            }
            send(out.toString(), this.inFence);
        }

        void flush() {
            // Sends the held line as code only inside a fence and only when it is not itself a
            // closing ``` without a newline; a reply ending "x=1\n```" sends that ``` as text.
            send(this.held.toString(), this.inFence && !this.held.toString().strip().startsWith("```"));
            this.held.setLength(0);
        }

        private void send(String text, boolean code) {
            // Empty pieces queue no job; each piece is tagged with the turn this stream was made
            // for.
            if (!text.isEmpty())
                later(this.turn, () -> chatText(text, code));
        }
    }

    // ---- the scratchpad ---------------------------------------------------------------

    private FileChooser scratchChooser(String title) {
        // Each dialog gets a fresh chooser, filtered to .aus files and opening in the workspace.
        FileChooser fc = new FileChooser();
        fc.setTitle(title);
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Aussom", "*.aus"));
        fc.setInitialDirectory(this.workspace.toFile());
        return fc;
    }

    private void openScratch() {
        var file = scratchChooser("Open Scratchpad").showOpenDialog(this.stage);
        if (file == null)
            return;
        try {
            // scratchFile changes only after the read succeeds, so a failed open keeps the pad's
            // previous file.
            this.shell.setScratchText(Files.readString(file.toPath()));
            this.scratchFile = file.toPath();
        } catch (IOException e) {
            this.shell.appendError("Could not open " + file + ": " + e.getMessage());
        }
    }

    /** Saves to the pad's file, asking for one when it has none yet. */
    void saveScratch() {
        // With no file yet, saveScratchAs picks one and calls back here; a cancelled dialog saves
        // nothing. markScratchSaved runs only after a successful write.
        if (this.scratchFile == null) {
            saveScratchAs();
            return;
        }
        try {
            Files.writeString(this.scratchFile, this.shell.getScratchText());
            this.shell.markScratchSaved();
        } catch (IOException e) {
            this.shell.appendError("Could not save " + this.scratchFile + ": " + e.getMessage());
        }
    }

    private void saveScratchAs() {
        FileChooser fc = scratchChooser("Save Scratchpad As");
        fc.setInitialFileName("scratch.aus");
        var file = fc.showSaveDialog(this.stage);
        if (file == null)
            return;
        // Set before the write, so a later Save goes to this file even if this write fails.
        this.scratchFile = file.toPath();
        saveScratch();
    }

    // ---- themes -----------------------------------------------------------------------

    /**
     * The theme's stylesheet: the workspace's edited copy if there is one, else the built-in one.
     * The copy's URL carries its modification time, since JavaFX keeps a stylesheet it has loaded
     * by its URL.
     */
    private String themeUrl(String name) {
        // The theme Dark looks for .agr/dark.css in the workspace; when that file exists its URL
        // gets ? and its modification time in milliseconds. A failure reading that time falls back
        // to the built-in sheet.
        Path edited = this.agrDir.resolve(name.toLowerCase(Locale.ROOT) + ".css");
        try {
            if (Files.exists(edited))
                return edited.toUri() + "?" + Files.getLastModifiedTime(edited).toMillis();
        } catch (IOException e) {
            // the built-in stylesheet then
        }
        return Agr.class.getResource("themes/" + name.toLowerCase(Locale.ROOT) + ".css").toExternalForm();
    }

    void applyTheme(String name) {
        // An unknown name, such as one from a hand-edited session.yaml, falls back to the first
        // theme. base.css is listed first so the theme's sheet comes after it.
        this.theme = THEMES.contains(name) ? name : THEMES.get(0);
        this.scene.getStylesheets().setAll(Agr.class.getResource("themes/base.css").toExternalForm(), themeUrl(this.theme));
        this.shell.setThemes(THEMES, this.theme);
    }

    private void styleEditor() {
        TextArea text = new TextArea();
        // Reads through the same themeUrl as applyTheme, so it shows the workspace's edited copy
        // when there is one; a read failure puts the error message into the editor as a CSS
        // comment.
        try (InputStream in = URI.create(themeUrl(this.theme)).toURL().openStream()) {
            text.setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            text.setText("/* " + e.getMessage() + " */");
        }
        text.setStyle("-fx-font-family: monospace;");
        Button apply = new Button("Apply");
        apply.getStyleClass().add("agr-run");
        // Writes .agr/<theme>.css, replacing any earlier copy, then reapplies the theme so the new
        // modification time in the URL makes the scene reload it. The theme is read at click time,
        // so a theme switched while the editor is open gets this text under the new theme's name.
        apply.setOnAction(e -> {
            try {
                Files.createDirectories(this.agrDir);
                Files.writeString(this.agrDir.resolve(this.theme.toLowerCase(Locale.ROOT) + ".css"), text.getText());
                applyTheme(this.theme);
            } catch (IOException ex) {
                this.shell.appendError("Could not write the stylesheet: " + ex.getMessage());
            }
        });
        BorderPane root = new BorderPane(text, null, null, apply, null);
        BorderPane.setMargin(apply, new Insets(6));
        showWindow("Style Editor - " + this.theme, root, 640, 560);
    }

    // ---- menus ------------------------------------------------------------------------

    private void about() {
        Alert a = new Alert(Alert.AlertType.INFORMATION,
                "AGR " + VERSION + "\nA workbench for the Aussom scripting language.");
        a.initOwner(this.stage);
        a.setTitle("About AGR");
        a.setHeaderText("AGR " + VERSION);
        // The dialog takes the main scene's current stylesheets so it matches the active theme.
        a.getDialogPane().getStylesheets().setAll(this.scene.getStylesheets());
        a.showAndWait();
    }

    /** Documentation: AGR's actions and their current keys. */
    private void documentation() {
        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(4);
        grid.setPadding(new Insets(12));
        int row = 0;
        // One row per action: its category, its label and its current key, or (unbound) when combo
        // gives null.
        for (AgrAction a : AgrAction.values()) {
            KeyCombination k = this.keys.combo(a);
            grid.addRow(row++, new Label(a.category()), new Label(a.label()),
                    new Label(k == null ? "(unbound)" : k.getDisplayText()));
        }
        showWindow("AGR Documentation - Actions and Keys", grid, 560, 360);
    }

    /**
     * The window is non-modal and owned by the main stage; it copies the main scene's stylesheets
     * as they are now, so a later theme change does not reach windows already open. The stage is
     * returned for callers that close it themselves.
     */
    private Stage showWindow(String title, javafx.scene.Parent root, double w, double h) {
        Stage s = new Stage();
        s.initOwner(this.stage);
        s.setTitle(title);
        Scene sc = new Scene(root, w, h);
        sc.getStylesheets().setAll(this.scene.getStylesheets());
        s.setScene(sc);
        s.show();
        return s;
    }

    void exit() {
        // State is saved before the game is shut down and the stage hidden; Platform.exit then
        // ends the FX toolkit.
        saveState();
        shutdownGame();
        this.stage.hide();
        Platform.exit();
    }

    // ---- workspace state --------------------------------------------------------------

    void saveState() {
        // Keys written here are the ones restoreState reads back. A failure writing session.yaml
        // also skips keys.save, since both share one try, and the error goes to stderr.
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("buffer", this.shell.getBufferText());
        state.put("history", new ArrayList<>(this.shell.getHistoryList().getItems()));
        state.put("transcript", this.shell.getTranscriptText());
        state.put("outerDivider", this.shell.getOuterDivider());
        state.put("innerDivider", this.shell.getInnerDivider());
        state.put("theme", this.theme);
        try {
            writeYaml(STATE, state);
            this.keys.save();
        } catch (IOException e) {
            System.err.println("AGR: could not save the workspace state: " + e.getMessage());
        }
    }

    private void writeYaml(String name, Map<String, Object> doc) throws IOException {
        Files.createDirectories(this.agrDir);
        // Opens the file for writing, replacing an existing one with the fresh dump.
        try (Writer w = Files.newBufferedWriter(this.agrDir.resolve(name))) {
            new Yaml().dump(doc, w);
        }
    }

    /** A YAML map from .agr, empty when the file is missing or unreadable. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> readYaml(String name) {
        Path file = this.agrDir.resolve(name);
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                // Runtime exceptions are caught too, so malformed YAML gives the empty map like a
                // missing file; a document that is not a map, such as a bare list, also gives the
                // empty map.
                Object doc = new Yaml().load(r);
                if (doc instanceof Map)
                    return (Map<String, Object>) doc;
            } catch (IOException | RuntimeException e) {
                System.err.println("AGR: could not read " + file + ": " + e.getMessage());
            }
        }
        return Map.of();
    }

    @SuppressWarnings("unchecked")
    private void restoreState() {
        // Each key falls back to a default when absent: an empty map gives an empty buffer and
        // history and dividers of 0.45 and 0.55. Dividers are read as any Number, so an integer in
        // the file also works. The theme goes through applyTheme, which installs the scene's
        // stylesheets for the first time.
        Map<String, Object> state = readYaml(STATE);
        this.shell.setBufferText((String) state.getOrDefault("buffer", ""));
        this.shell.setHistory((List<String>) state.getOrDefault("history", List.of()));
        this.shell.setTranscript((String) state.getOrDefault("transcript", ""));
        this.shell.setOuterDivider(((Number) state.getOrDefault("outerDivider", 0.45)).doubleValue());
        this.shell.setInnerDivider(((Number) state.getOrDefault("innerDivider", 0.55)).doubleValue());
        applyTheme((String) state.getOrDefault("theme", THEMES.get(0)));
    }
}
