package com.jalsalix.agr.ui;

import com.almasb.fxgl.app.FXGLPane;
import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.session.InspectorModel;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.StyleClassedTextArea;
import org.fxmisc.richtext.model.TwoDimensional;

/**
 * The whole application window, as plain JavaFX nodes — no FXML.
 *
 * <p>Layout:
 * <ul>
 *   <li><b>top</b> — a {@code MenuBar} ({@code File ▸ Save Scratchpad | Exit}, {@code Help ▸
 *       Documentation | Hogan Configuration | Key Bindings | Style Editor | About}) above the
 *       toolbar (title, workspace, theme and Run);</li>
 *   <li><b>center</b> — a horizontal split-pane: game graphics on the left, and on the right
 *       the Code/History/Scratchpad tabs above the Log/Inspector/Hogan Chat tabs.</li>
 * </ul>
 */
public final class Shell {
    /** Separates code blocks in the transcript — forty box-drawing horizontal lines. */
    private static final String RULE = "\u2500".repeat(40);
    private static final String SIGIL = "=> ";
    private static final String CONTINUE = "   ";

    private final BorderPane root = new BorderPane();
    private final SplitPane outerSplit = new SplitPane();
    private final SplitPane innerSplit = new SplitPane();

    private final GraphicsPane graphics = new GraphicsPane();
    private final CodeArea codeArea = new CodeArea();
    private final StyleClassedTextArea outputArea = new StyleClassedTextArea();
    private TabPane codeTabs;
    private Tab codeTab;
    private final ListView<String> historyList = new ListView<>();
    private final CodeArea scratchArea = new CodeArea();
    private Tab scratchTab;
    private boolean scratchDirty = false;
    private boolean suppressScratchDirty = false;

    private final InspectorPane inspector = new InspectorPane();
    private Tab inspectorTab;

    private static final String SCRATCH_BTN_REST =
            "-fx-background-color: transparent; -fx-background-insets: 0; -fx-border-color: transparent;"
                    + " -fx-background-radius: 4; -fx-padding: 3 5 3 5; -fx-cursor: hand;";
    private static final String SCRATCH_BTN_HOVER =
            "-fx-background-color: rgba(128, 128, 128, 0.22); -fx-background-insets: 0; -fx-border-color: transparent;"
                    + " -fx-background-radius: 4; -fx-padding: 3 5 3 5; -fx-cursor: hand;";

    private final StyleClassedTextArea chatArea = new StyleClassedTextArea();
    private final StyleClassedTextArea chatInput = new StyleClassedTextArea();
    private Tab chatTab;
    /** True while Hogan is streaming a reply — the input is locked until it ends. */
    private boolean chatBusy = false;
    /** True once the current reply's "Hogan:" label has been written. */
    private boolean replyLabelOpen = false;
    /** The clickable spans of the transcript, in document order. */
    private final List<ChatLink> chatLinks = new ArrayList<>();
    /** Copyable code spans — each a {@code [start, end)} range — in document order. */
    private final List<int[]> codeRanges = new ArrayList<>();
    /** The code range a right-click menu targets, or {@code null}. */
    private int[] menuCode;
    /** Called with a link's target when it is clicked. */
    private Consumer<String> onChatLink;

    private static final double SCRATCH_ICON_SIZE = 14;

    /** The chat input's height — about two lines. */
    private static final double CHAT_INPUT_MIN_HEIGHT = 64;
    /** The chat input's growth cap; past this the input scrolls. */
    private static final double CHAT_INPUT_MAX_HEIGHT = 180;
    /** Vertical padding added to the measured text height. */
    private static final double CHAT_INPUT_PADDING = 10;

    /** The thin rule that divides the transcript from the input box. */
    private static final String CHAT_RULE_STYLE = "-fx-background-color: rgba(128, 128, 128, 0.35);";
    private static final String CHAT_USER_LABEL = "You:";
    private static final String CHAT_AI_LABEL = "Hogan:";

    /** The Stop button shown above the input while a reply streams. */
    private HBox chatStopBar;

    private final Label workspaceLabel = new Label();
    private final ComboBox<String> themeCombo = new ComboBox<>();
    private final Button runButton = new Button("Run");
    private final Button newButton = new Button("New");
    private final Button renameButton = new Button("Rename");
    private final Button deleteButton = new Button("Delete");

    private final KeyBindings keyBindings;
    private MenuItem exitItem;
    private MenuItem aboutItem;
    private MenuItem keyBindingsItem;
    private MenuItem styleEditorItem;
    private MenuItem hoganConfigItem;
    private MenuItem docItem;
    private MenuItem scratchSaveItem;

    private boolean suppressTheme = false;
    private boolean suppressSwitch = false;

    private Runnable onRun;
    private Runnable onExit;
    private Runnable onAbout;
    private Runnable onKeyBindings;
    private Runnable onStyleEditor;
    private Runnable onHoganConfig;
    private Runnable onOpenDocs;
    private Runnable onScratchOpen;
    private Runnable onScratchSave;
    private Runnable onScratchSaveAs;
    private Runnable onScratchClear;
    private Runnable onChatShown;
    private Runnable onChatStop;
    private Consumer<String> onChatSend;
    private Consumer<String> onRecallHistory;
    private Consumer<String> onSelectTheme;

    public Shell(KeyBindings keyBindings) {
        this.keyBindings = keyBindings;
        buildTop();
        buildBody();
        // The menu accelerators are configurable too, so a change in the key bindings
        // repaints the menu's right-hand shortcuts.
        keyBindings.addChangeListener(this::applyMenuAccelerators);
        // Must run after buildTop, because the menu items are created there and are null before.
        // After this, the listener keeps the accelerators in step.
        applyMenuAccelerators();
    }

    public Parent getRoot() {
        return root;
    }

    // ---- the text areas and list the IDE wires behaviour onto -------------------------

    public CodeArea getCodeArea() {
        return codeArea;
    }

    public StyleClassedTextArea getOutputArea() {
        return outputArea;
    }

    public ListView<String> getHistoryList() {
        return historyList;
    }

    public CodeArea getScratchArea() {
        return scratchArea;
    }

    public StyleClassedTextArea getChatArea() {
        return chatArea;
    }

    public StyleClassedTextArea getChatInput() {
        return chatInput;
    }

    // ---- construction ----------------------------------------------------------------

    private void buildTop() {
        // The menu bar sits above the toolbar rather than sharing one row.
        root.setTop(new VBox(buildMenuBar(), buildTopBar()));
    }

    private MenuBar buildMenuBar() {
        exitItem = new MenuItem("Exit");
        exitItem.setOnAction(e -> fire(onExit));

        scratchSaveItem = new MenuItem("Save Scratchpad");
        scratchSaveItem.setOnAction(e -> fire(onScratchSave));

        Menu file = new Menu("File");
        file.getItems().addAll(scratchSaveItem, new SeparatorMenuItem(), exitItem);

        aboutItem = new MenuItem("About");
        aboutItem.setOnAction(e -> fire(onAbout));

        keyBindingsItem = new MenuItem("Key Bindings");
        keyBindingsItem.setOnAction(e -> fire(onKeyBindings));

        hoganConfigItem = new MenuItem("Hogan Configuration");
        hoganConfigItem.setOnAction(e -> fire(onHoganConfig));

        styleEditorItem = new MenuItem("Style Editor");
        styleEditorItem.setOnAction(e -> fire(onStyleEditor));

        docItem = new MenuItem("Documentation");
        docItem.setOnAction(e -> fire(onOpenDocs));

        Menu help = new Menu("Help");
        help.getItems().addAll(docItem, hoganConfigItem, keyBindingsItem, styleEditorItem, aboutItem);

        MenuBar bar = new MenuBar(file, help);
        bar.getStyleClass().add("agr-menu-bar");     // THEME-OWNED menu colours
        return bar;
    }

    /**
     * Mirror the configurable {@link AgrAction} bindings onto the menu items' accelerators,
     * so the painted shortcuts stay in step with the key bindings.
     */
    private void applyMenuAccelerators() {
        exitItem.setAccelerator(keyBindings.combo(AgrAction.APP_EXIT));
        aboutItem.setAccelerator(keyBindings.combo(AgrAction.DIALOG_ABOUT));
        keyBindingsItem.setAccelerator(keyBindings.combo(AgrAction.DIALOG_KEYBINDINGS));
        hoganConfigItem.setAccelerator(keyBindings.combo(AgrAction.DIALOG_HOGAN));
        docItem.setAccelerator(keyBindings.combo(AgrAction.DIALOG_HELP));
    }

    private HBox buildTopBar() {
        Region title = new Region();
        title.getStyleClass().add("agr-title");

        workspaceLabel.getStyleClass().add("agr-workspace");

        themeCombo.getSelectionModel().selectedItemProperty().addListener((obs, prev, sel) -> {
            if (!suppressTheme && sel != null && onSelectTheme != null) onSelectTheme.accept(sel);
        });
        runButton.getStyleClass().add("agr-run");
        runButton.setOnAction(e -> fire(onRun));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label themeLabel = new Label("Theme:");
        themeLabel.getStyleClass().add("agr-field-label");

        HBox bar = new HBox(title, workspaceLabel, spacer, themeLabel, themeCombo, runButton);
        bar.getStyleClass().add("agr-top-bar");
        return bar;
    }

    private void buildBody() {
        // Line-number gutter on the buffer.
        codeArea.getStyleClass().addAll("agr-code-editor", "code-area");
        codeArea.setParagraphGraphicFactory(centeredLineNumbers(codeArea));
        codeArea.setWrapText(false);          // the buffer is code
        codeTab = new Tab("Code", new VirtualizedScrollPane<>(codeArea));

        Tab historyTab = new Tab("History", buildHistory());

        scratchTab = new Tab("Scratchpad", buildScratch());
        codeTabs = new TabPane(codeTab, historyTab, scratchTab);
        applyCompactStyle(codeTabs);

        outputArea.getStyleClass().addAll("agr-transcript", "output-area");
        outputArea.setEditable(false);
        outputArea.setWrapText(true);
        DragAutoScroll.install(outputArea);   // drag past the edge to scroll while selecting
        Tab logTab = new Tab("Log", new VirtualizedScrollPane<>(outputArea));

        // The Inspector — a permanent panel, not a popup — refreshed
        // whenever this tab is shown.
        inspectorTab = new Tab("Inspector", inspector);

        chatTab = new Tab("Hogan Chat", buildChat());
        TabPane outTabs = new TabPane(logTab, inspectorTab, chatTab);
        applyCompactStyle(outTabs);

        inspectorTab.selectedProperty().addListener((obs, was, selected) -> {
            if (selected) inspector.refresh();
        });

        // Focus the message box whenever the Hogan Chat tab comes to the front.
        chatTab.selectedProperty().addListener((obs, was, selected) -> {
            if (selected) {
                // Deferred so the focus request runs after the tab switch has finished, rather
                // than during the selection change.
                Platform.runLater(chatInput::requestFocus);
                fire(onChatShown);
            }
        });

        innerSplit.setOrientation(Orientation.VERTICAL);
        innerSplit.getItems().addAll(codeTabs, outTabs);

        outerSplit.setOrientation(Orientation.HORIZONTAL);
        outerSplit.getItems().addAll(graphics, innerSplit);

        root.setCenter(outerSplit);
    }

    private IntFunction<Node> centeredLineNumbers(CodeArea area) {
        IntFunction<Node> base = LineNumberFactory.get(area);
        return idx -> {
            Node node = base.apply(idx);
            if (node instanceof Label label) {
                // Letting the label fill the paragraph's height is what allows CENTER_RIGHT to
                // centre the number vertically on taller lines.
                label.setMaxHeight(Double.MAX_VALUE);
                label.setAlignment(Pos.CENTER_RIGHT);
            }
            return node;
        };
    }

    private Node buildHistory() {
        historyList.getStyleClass().addAll("agr-history", "history-list");
        historyList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        historyList.setContextMenu(buildHistoryMenu());
        historyList.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused for different indexes, so the previous parity class is removed
                // before the new one is added. Otherwise a cell could carry both.
                getStyleClass().removeAll("hist-even", "hist-odd");
                if (empty || item == null) {
                    setText(null);
                } else {
                    // Trim the cell's right-hand whitespace and let long entries
                    // wrap onto further lines.
                    setText(item.stripTrailing());
                    setWrapText(true);
                    // Alternate style classes by position so each entry stands apart.
                    getStyleClass().add((getIndex() % 2 == 0) ? "hist-even" : "hist-odd");
                }
            }
        });
        // Double-click an entry to recall it.
        historyList.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) recallSelected();
        });
        historyList.setOnKeyPressed(e -> {
            // Consumed so the list does not also act on the recall key.
            if (keyBindings.matches(AgrAction.HISTORY_RECALL, e)) {
                recallSelected();
                e.consume();
            }
        });
        return historyList;
    }

    private void recallSelected() {
        // In multiple-selection mode this is the last item selected, so only one entry is
        // recalled.
        String selected = historyList.getSelectionModel().getSelectedItem();
        if (selected != null && onRecallHistory != null) onRecallHistory.accept(selected);
    }

    /** The History list's right-click menu — copy what is selected, or lift it into the Scratchpad. */
    private ContextMenu buildHistoryMenu() {
        MenuItem copy = new MenuItem("Copy");
        copy.setOnAction(e -> copyHistorySelection());
        MenuItem append = new MenuItem("Append to Scratchpad");
        append.setOnAction(e -> appendHistorySelectionToScratch());
        return new ContextMenu(copy, append);
    }

    /** Copy the selected history entries to the system clipboard, separated by a blank line. */
    private void copyHistorySelection() {
        List<String> sel = historyList.getSelectionModel().getSelectedItems();
        if (sel == null || sel.isEmpty()) return;
        String joined = sel.stream()
                .map(String::stripTrailing)          // drop trailing whitespace
                .collect(Collectors.joining("\n\n"));
        ClipboardContent content = new ClipboardContent();
        content.putString(joined);
        Clipboard.getSystemClipboard().setContent(content);
    }

    /** Append each selected history entry to the Scratchpad. */
    private void appendHistorySelectionToScratch() {
        List<String> sel = historyList.getSelectionModel().getSelectedItems();
        if (sel == null || sel.isEmpty()) return;
        for (String s : sel) appendToScratchpad(s);
    }

    private void applyCompactStyle(TabPane tp) {
        tp.getStyleClass().add("agr-tabs");
        tp.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // A fixed, compact tab height.
        tp.setTabMinHeight(20);
        // Equal minimum and maximum pin the tab header at 20 pixels.
        tp.setTabMaxHeight(20);
    }

    // ---- history ---------------------------------------------------------------------

    public void setHistory(List<String> entries) {
        // A null list clears the history rather than failing.
        historyList.getItems().setAll(entries == null ? List.of() : entries);
        scrollHistoryToEnd();
    }

    public void pushHistory(String source) {
        historyList.getItems().add(source);
        scrollHistoryToEnd();
    }

    /** Keep the newest entry in view. */
    private void scrollHistoryToEnd() {
        int last = historyList.getItems().size() - 1;
        if (last >= 0) historyList.scrollTo(last);
    }

    public void selectCodeTab() {
        if (codeTabs != null && codeTab != null) codeTabs.getSelectionModel().select(codeTab);
    }

    public void selectScratchTab() {
        if (codeTabs != null && scratchTab != null) codeTabs.getSelectionModel().select(scratchTab);
    }

    // ---- scratchpad ------------------------------------------------------------------

    private Node buildScratch() {
        scratchArea.getStyleClass().addAll("agr-code-editor", "code-area");
        scratchArea.setParagraphGraphicFactory(centeredLineNumbers(scratchArea));
        scratchArea.setWrapText(false);
        scratchArea.plainTextChanges().subscribe(c -> {
            // Every edit not made under suppressScratchDirty marks the pad dirty and adds the
            // tab's asterisk.
            if (!suppressScratchDirty) setScratchDirty(true);
        });

        VirtualizedScrollPane<CodeArea> scroll = new VirtualizedScrollPane<>(scratchArea);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        VBox box = new VBox(buildScratchToolbar(), scroll);
        box.getStyleClass().add("agr-scratch");
        return box;
    }

    /**
     * Borderless glyph buttons that sit flush against one another — spacing 0, so no
     * horizontal gap opens between them.
     */
    private HBox buildScratchToolbar() {
        Button open = iconButton(FontAwesomeIcon.FOLDER_OPEN, "Open file",
                () -> fire(onScratchOpen));
        Button save = iconButton(FontAwesomeIcon.SAVE, "Save", () -> fire(onScratchSave));
        Button saveAs = iconButton(FontAwesomeIcon.DOWNLOAD, "Save As", () -> fire(onScratchSaveAs));
        Button clear = iconButton(FontAwesomeIcon.ERASER, "Clear (new scratchpad)",
                () -> fire(onScratchClear));

        HBox bar = new HBox(0, open, save, saveAs, clear);    // spacing 0 ⇒ buttons touch
        bar.getStyleClass().add("agr-scratch-toolbar");
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(2));
        return bar;
    }

    /**
     * A borderless glyph button. The RESTING state is a fully-transparent background; only
     * HOVER paints a faint highlight.
     */
    private Button iconButton(FontAwesomeIcon icon, String tip, Runnable action) {
        FontAwesomeIconView view = new FontAwesomeIconView(icon);
        view.setGlyphSize(SCRATCH_ICON_SIZE);
        view.getStyleClass().add("agr-graphics-icon");

        Button b = new Button();
        b.setGraphic(view);
        b.getStyleClass().add("agr-scratch-button"); // marker class
        b.setTooltip(new Tooltip(tip));
        // A non-traversable button is skipped by Tab and does not take focus when clicked, so the
        // editor keeps its caret.
        b.setFocusTraversable(false);
        b.setStyle(SCRATCH_BTN_REST);
        // The inline style is swapped on hover. Inline styles take precedence over stylesheet
        // rules for the same properties.
        b.hoverProperty().addListener(
                (obs, was, hovering) -> b.setStyle(hovering ? SCRATCH_BTN_HOVER : SCRATCH_BTN_REST));
        b.setOnAction(e -> action.run());
        return b;
    }

    public String getScratchText() {
        return scratchArea.getText();
    }

    public void setScratchText(String text) {
        // The flag is set only around this replacement, so the change subscriber does not mark the
        // pad dirty. The state is then set to clean explicitly. Appends and typing are not
        // suppressed, so they mark it dirty.
        suppressScratchDirty = true;
        scratchArea.replaceText(text == null ? "" : text);
        scratchArea.moveTo(0);
        suppressScratchDirty = false;
        setScratchDirty(false);
    }

    /**
     * Append script text to the scratchpad — end of document, after a blank line if
     * the pad is not empty, the caret following. The scratchpad marks itself dirty
     * (the tab title gains its asterisk).
     */
    public void appendToScratchpad(String text) {
        if (text == null || text.isEmpty()) return;
        String toAdd = text.stripTrailing();
        // A blank line separates the new text from existing content. An empty pad gets no leading
        // break.
        String prefix = (scratchArea.getLength() > 0) ? "\n\n" : "";
        scratchArea.insertText(scratchArea.getLength(), prefix + toAdd);
        scratchArea.moveTo(scratchArea.getLength());
        scratchArea.requestFollowCaret();
    }

    public void clearScratch() {
        setScratchText("");
    }

    public boolean isScratchDirty() {
        return scratchDirty;
    }

    /** Call after the scratchpad has been written to its file. */
    public void markScratchSaved() {
        setScratchDirty(false);
    }

    private void setScratchDirty(boolean dirty) {
        scratchDirty = dirty;
        if (scratchTab != null) scratchTab.setText(dirty ? "Scratchpad *" : "Scratchpad");
    }

    // ---- hogan chat ------------------------------------------------------------------

    /**
     * The Hogan Chat tab: a read-only transcript of the conversation, a stop bar,
     * and a multi-line input box beneath it.
     */
    private Node buildChat() {
        chatArea.getStyleClass().addAll("agr-chat-transcript", "agr-transcript", "output-area");
        chatArea.setEditable(false);
        chatArea.setWrapText(true);

        // Link spans show a hand; a click passes the link's target on.
        chatArea.setOnMouseMoved(
                e -> chatArea.setCursor(
                        linkAt(chatArea.hit(e.getX(), e.getY()).getInsertionIndex()) != null
                                ? javafx.scene.Cursor.HAND : javafx.scene.Cursor.DEFAULT));
        chatArea.setOnMouseClicked(e -> {
            if (onChatLink == null) return;
            String target = linkAt(chatArea.hit(e.getX(), e.getY()).getInsertionIndex());
            if (target != null) onChatLink.accept(target);
        });

        // A right-click over a code span opens the code menu.
        ContextMenu codeMenu = buildCodeMenu();
        chatArea.setOnContextMenuRequested(e -> {
            // Hide any menu still open so a second right-click does not leave a stale one showing.
            codeMenu.hide();
            // When the click is not over code, menuCode becomes null and the menu is not shown.
            menuCode = codeRangeAt(chatArea.hit(e.getX(), e.getY()).getInsertionIndex());
            if (menuCode != null) {
                codeMenu.show(chatArea, e.getScreenX(), e.getScreenY());
            }
            // Consumed even off code, so nothing else shows a menu over the transcript.
            e.consume();
        });

        VirtualizedScrollPane<StyleClassedTextArea> scroll = new VirtualizedScrollPane<>(chatArea);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox box = new VBox(scroll, buildChatStopBar(), chatRule(), buildChatInput());
        box.getStyleClass().add("agr-chat");
        return box;
    }

    /**
     * The stop control, just above the input. Hidden between turns and shown only while
     * a reply is busy.
     */
    private HBox buildChatStopBar() {
        Button stop = iconButton(FontAwesomeIcon.STOP, "Stop the reply", () -> fire(onChatStop));
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Label hint = new Label("generating");
        hint.getStyleClass().add("agr-field-label");
        chatStopBar = new HBox(4, spacer, hint, stop);
        chatStopBar.setAlignment(Pos.CENTER_RIGHT);
        chatStopBar.setPadding(new Insets(1, 4, 1, 4));
        chatStopBar.setVisible(false);
        // Unmanaged as well as invisible, so the hidden bar takes no height and the rule sits
        // directly on the input.
        chatStopBar.setManaged(false);
        return chatStopBar;
    }

    /** The thin horizontal rule between the transcript and the input box. */
    private Region chatRule() {
        Region rule = new Region();
        rule.setMinHeight(1);
        rule.setPrefHeight(1);
        rule.setMaxHeight(1);
        rule.setStyle(CHAT_RULE_STYLE);
        return rule;
    }

    /** The chat message box beneath the transcript. */
    private Node buildChatInput() {
        // It shares the look of the code editor.
        chatInput.getStyleClass().addAll("agr-chat-input", "agr-code-editor", "code-area");
        chatInput.setWrapText(true);    // a long question wraps at the panel edge, not off it
        // The Send and Stop chords are both caught here.
        chatInput.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // The Stop chord is tested first, so if it equals the Send chord, Send never fires
            // from here. While idle, the Stop chord is not consumed and passes on to the input.
            if (keyBindings.matches(AgrAction.CHAT_STOP, e)) {
                if (chatBusy) {
                    fire(onChatStop);
                    e.consume();
                }
            } else if (keyBindings.matches(AgrAction.CHAT_SEND, e)) {
                sendChat();
                e.consume();
            }
        });

        VirtualizedScrollPane<StyleClassedTextArea> scroll = new VirtualizedScrollPane<>(chatInput);
        scroll.setMinHeight(CHAT_INPUT_MIN_HEIGHT);
        scroll.setPrefHeight(CHAT_INPUT_MIN_HEIGHT);
        scroll.setMaxHeight(CHAT_INPUT_MAX_HEIGHT);

        // Grow to fit the question: the box's height estimate is the height its text
        // wants, plus a touch of padding, clamped to the range above.
        chatInput.totalHeightEstimateProperty().addListener((obs, was, height) -> {
            // The estimate can be null before the area has laid out any text.
            if (height == null) return;
            double wanted = Math.max(CHAT_INPUT_MIN_HEIGHT,
                    Math.min(CHAT_INPUT_MAX_HEIGHT, height.doubleValue() + CHAT_INPUT_PADDING));
            scroll.setPrefHeight(wanted);
        });
        return scroll;
    }

    private void sendChat() {
        String text = chatInput.getText();
        // A second send is refused while a reply is still streaming. A blank message is dropped
        // without touching the transcript.
        if (chatBusy || text == null || text.isBlank()) return;
        String message = text.strip();
        appendChatUser(message);
        // The input is cleared before the callback runs, so a handler that writes to the
        // transcript or input sees an empty box.
        chatInput.replaceText("");
        if (onChatSend != null) onChatSend.accept(message);
    }

    /** Echo the user's own question into the transcript. */
    public void appendChatUser(String text) {
        // Reset so the reply that follows gets its own "Hogan:" label.
        replyLabelOpen = false;
        appendChatMessage(CHAT_USER_LABEL, List.of("out-info", "chat-user-label"),
                text, List.of("out-echo", "chat-user"));
        // endChatTurn also unlocks the input. Locking for the reply is left to beginChatResponse
        // or appendChatWorking.
        endChatTurn();                          // blank line before Hogan's reply
    }

    /** A reply, already whole. */
    public void appendChatResponse(String text) {
        openReplyLabel();
        appendChatStyled(text.stripTrailing() + "\n", List.of("out-echo", "chat-ai"));
    }

    /** A notice about Hogan rather than something he said, set on a line of its own. */
    public void appendChatNotice(String text) {
        ensureChatLineStart();                  // the notice OWNS a line, even mid-paragraph
        appendChatStyled(text.stripTrailing() + "\n", List.of("out-log", "chat-notice"));
    }

    /** Make sure we are at the start of a line—inserting a line break if needed. */
    private void ensureChatLineStart() {
        int len = chatArea.getLength();
        // Checks only the last character. An empty transcript already counts as a line start.
        if (len != 0 && !chatArea.getText(len - 1, len).equals("\n")) {
            appendChatStyled("\n", List.of("out-echo", "chat-ai"));
        }
    }

    /** Start a streamed reply — opens the "Hogan:" label and locks the input. */
    public void beginChatResponse() {
        setChatBusy(true);
        openReplyLabel();
    }

    /**
     * A WORKING message: a system line shown during a reply. It locks the input and
     * opens the reply label if needed.
     */
    public void appendChatWorking(String text) {
        setChatBusy(true);
        openReplyLabel();
        appendChatStyled(text.stripTrailing() + "\n", List.of("out-log", "chat-working"));
    }

    /** A heading line in the reply, set in its own paragraph. */
    public void appendChatHeading(String text) {
        openReplyLabel();                        // a new turn always has its Hogan: label
        appendChatStyled(text.stripTrailing() + "\n", List.of("out-echo", "chat-heading"));
    }

    /** A description line, set below a heading. */
    public void appendChatDescription(String text) {
        appendChatStyled(text.stripTrailing() + "\n", List.of("out-log", "chat-desc"));
    }

    /**
     * End a turn: trim trailing whitespace, add a blank line, reset the label flag and
     * unlock the input.
     */
    public void endChatTurn() {
        trimChatTail();
        appendChatStyled("\n\n", List.of("out-echo", "chat-ai"));
        replyLabelOpen = false;
        setChatBusy(false);
    }

    /** Put the "Hogan:" label at the start of a reply, once per reply. */
    private void openReplyLabel() {
        // Only the first call of a turn writes the label. endChatTurn and appendChatUser reset the
        // flag for the next turn.
        if (replyLabelOpen) return;
        appendChatStyled(CHAT_AI_LABEL + "\n", List.of("out-value", "chat-ai-label"));
        replyLabelOpen = true;
    }

    /** One streamed token of the reply, appended as it arrives. */
    public void appendChatToken(String text) {
        appendChatStyled(text, List.of("out-echo", "chat-ai"));
    }

    /**
     * One streamed token of CODE, recorded as a code span so the right-click menu can
     * copy it or send it to the code window.
     */
    public void appendChatCode(String text) {
        int start = chatArea.getLength();
        appendChatStyled(text, List.of("out-echo", "chat-code"));
        int end = chatArea.getLength();
        // Extend the last span if these tokens continue it, otherwise open a new one.
        if (!codeRanges.isEmpty() && codeRanges.get(codeRanges.size() - 1)[1] == start) {
            codeRanges.get(codeRanges.size() - 1)[1] = end;
        } else {
            codeRanges.add(new int[] { start, end });
        }
    }

    /** The recorded code span containing {@code position}, or {@code null}. */
    private int[] codeRangeAt(int position) {
        for (int[] range : codeRanges) {
            // Half-open test: the offset at range[1] belongs to whatever follows the span.
            if (position >= range[0] && position < range[1]) return range;
        }
        return null;
    }

    /** The code text at {@code position} — exposed for the test, which cannot drive a menu. */
    String codeTextAtForTest(int position) {
        int[] range = codeRangeAt(position);
        // Clamped to the transcript's length, like the code menu's read.
        return range == null ? null : chatArea.getText(range[0], Math.min(range[1], chatArea.getLength()));
    }

    /** The right-click menu over a Hogan code span: copy it, or set it in the code window. */
    private ContextMenu buildCodeMenu() {
        MenuItem copy = new MenuItem("Copy");
        copy.setOnAction(e -> copyMenuCode());
        MenuItem toWindow = new MenuItem("Set in Code Window");
        toWindow.setOnAction(e -> menuCodeToWindow());
        return new ContextMenu(copy, toWindow);
    }

    /** The text of the code span the open menu targets. */
    private String menuCodeText() {
        // An empty string stands in for no target, so the callers' isBlank checks cover both
        // cases.
        return menuCode == null ? ""
                : chatArea.getText(menuCode[0], Math.min(menuCode[1], chatArea.getLength()));
    }

    private void copyMenuCode() {
        String code = menuCodeText();
        if (code.isBlank()) return;
        ClipboardContent content = new ClipboardContent();
        content.putString(code.strip());
        Clipboard.getSystemClipboard().setContent(content);
    }

    /** Replace the code buffer with the span and show the Code tab. */
    private void menuCodeToWindow() {
        String code = menuCodeText();
        if (code.isBlank()) return;
        // Replaces the whole buffer and puts the caret at the start.
        setBufferText(code.strip());
        selectCodeTab();
    }

    /**
     * One streamed token of a LINK, recorded as a clickable span styled {@code chat-link}
     * that carries its target.
     */
    public void appendChatLink(String text, String target) {
        int start = chatArea.getLength();
        appendChatStyled(text, List.of("chat-link"));
        chatLinks.add(new ChatLink(start, chatArea.getLength(), target));
    }

    /** Called with the target of a link span when it is clicked. */
    public void setOnChatLink(Consumer<String> action) {
        this.onChatLink = action;
    }

    /** The target under {@code position}, or {@code null} — exposed for the test. */
    String linkTargetForTest(int position) {
        return linkAt(position);
    }

    private String linkAt(int position) {
        for (ChatLink link : chatLinks) {
            // Half-open like the code spans. The first span that matches wins.
            if (position >= link.start() && position < link.end()) return link.target();
        }
        return null;
    }

    /** One streamed token of the model's thinking, styled {@code chat-think}. */
    public void appendChatThought(String text) {
        appendChatStyled(text, List.of("out-log", "chat-think"));
    }

    /** End a streamed reply. */
    public void endChatResponse() {
        endChatTurn();
    }

    /** The reply failed — say so in-band and unlock the input. */
    public void failChatResponse(String text) {
        trimChatTail();
        appendChatStyled("\n" + text.stripTrailing() + "\n", List.of("out-error", "chat-error"));
        setChatBusy(false);
    }

    /** Remove trailing whitespace from the end of the transcript. */
    private void trimChatTail() {
        // Only the last 256 characters are inspected, so a whitespace tail longer than that is
        // trimmed only in part.
        int end = chatArea.getLength();
        // Look back a short way rather than to the start of the document.
        int from = Math.max(0, end - 256);
        String tail = chatArea.getText(from, end);
        int keep = tail.length();
        while (keep > 0 && Character.isWhitespace(tail.charAt(keep - 1))) keep--;
        if (keep < tail.length()) {
            chatArea.deleteText(from + keep, end);
            // Code and link spans that ran into the deleted tail end at the new end, so they never
            // cover text appended later.
            int newEnd = chatArea.getLength();
            codeRanges.forEach(r -> r[1] = Math.min(r[1], newEnd));
            chatLinks.replaceAll(l -> l.end() > newEnd ? new ChatLink(l.start(), newEnd, l.target()) : l);
        }
    }

    /** True while a reply is streaming and the input is locked. */
    public boolean isChatBusy() {
        return chatBusy;
    }

    private void setChatBusy(boolean busy) {
        chatBusy = busy;
        chatInput.setEditable(!busy);
        // Guarded because the bar exists only once buildChat has run.
        if (chatStopBar != null) {
            chatStopBar.setVisible(busy);
            chatStopBar.setManaged(busy);
        }
    }

    /** Surface a problem in the transcript, attributed to Hogan. */
    public void appendChatError(String text) {
        ensureChatLineStart();
        appendChatMessage(CHAT_AI_LABEL, List.of("out-error", "chat-error-label"),
                text, List.of("out-error", "chat-error"));
    }

    /** A speaker label and its message, each on their own line. */
    private void appendChatMessage(String speaker, List<String> labelStyle,
                                   String text, List<String> bodyStyle) {
        appendChatStyled(speaker + "\n", labelStyle);
        appendChatStyled(text.stripTrailing() + "\n", bodyStyle);
    }

    private void appendChatStyled(String text, List<String> styles) {
        int start = chatArea.getLength();
        chatArea.appendText(text);
        // Styles only the span just appended, leaving earlier text as it was.
        chatArea.setStyle(start, chatArea.getLength(), styles);
        // Moving the caret to the end makes requestFollowCaret scroll the newest text into view.
        chatArea.moveTo(chatArea.getLength());
        chatArea.requestFollowCaret();
    }

    // ---- graphics --------------------------------------------------------------------

    /** Show the live game pane on the left. */
    public void setFxglNode(FXGLPane pane) {
        graphics.setFxglNode(pane);
    }

    public GraphicsPane getGraphics() {
        return graphics;
    }

    // ---- inspector -------------------------------------------------------------------

    /** Give the Inspector tab its model. */
    public void setInspectorModel(InspectorModel model) {
        inspector.setModel(model);
    }

    /** The action the Inspector's Reset Engine button runs. */
    public void setOnResetEngine(Runnable action) {
        inspector.setOnResetEngine(action);
    }

    /** Re-read the Inspector if its tab is the one on show. */
    public void refreshInspector() {
        if (inspectorTab != null && inspectorTab.isSelected()) inspector.refresh();
    }

    // ---- divider positions -----------------------------------------------------------

    public void setOuterDivider(double pos) {
        outerSplit.setDividerPositions(pos);
    }

    public void setInnerDivider(double pos) {
        innerSplit.setDividerPositions(pos);
    }

    public double getOuterDivider() {
        double[] d = outerSplit.getDividerPositions();
        // Falls back to 0.55 when the pane reports no divider.
        return d.length > 0 ? d[0] : 0.55;
    }

    public double getInnerDivider() {
        double[] d = innerSplit.getDividerPositions();
        // Falls back to an even split when the pane reports no divider.
        return d.length > 0 ? d[0] : 0.5;
    }

    // ---- toolbar data ----------------------------------------------------------------

    public void setWorkspace(String dir) {
        workspaceLabel.setText(dir);
        Tooltip.install(workspaceLabel, new Tooltip("AGR is working in " + dir + ".\n"
                + "Its buffer, history and settings live in " + dir + "/.agr."));
    }

    public void setThemes(List<String> themes, String active) {
        // Filling and selecting from code must not trigger onSelectTheme. Clearing the items may
        // pass through a null selection, which the listener also ignores.
        suppressTheme = true;
        themeCombo.getItems().setAll(themes);
        themeCombo.getSelectionModel().select(active);
        suppressTheme = false;
    }

    // ---- the code buffer -------------------------------------------------------------

    public String getBufferText() {
        return codeArea.getText();
    }

    public void setBufferText(String text) {
        codeArea.replaceText(text == null ? "" : text);
        codeArea.moveTo(0);
    }

    public void focusCode() {
        codeArea.requestFocus();
    }

    // ---- the log (output transcript) ------------------------------------------------

    /** The transcript as plain text. */
    public String getTranscriptText() {
        return outputArea.getText();
    }

    /** Put a saved transcript back as plain text — styling is re-derived, not stored. */
    public void setTranscript(String text) {
        String value = text == null ? "" : text;
        outputArea.replaceText(value);
        // replaceText leaves the whole transcript in one plain style, so the divider, echo and
        // result styling is rebuilt from the text afterwards.
        restyleCodeBlocks(value);
        scrollOutputToEnd();
    }

    /**
     * Re-derive the transcript's styles from its raw lines: rule lines, the code echoed
     * between a pair of rules, and result lines that start with the sigil together with
     * their continuation lines.
     */
    private void restyleCodeBlocks(String text) {
        int pos = 0;
        int para = 0;
        boolean inCode = false;
        boolean inResult = false;
        // The -1 limit keeps trailing empty strings, so there is one entry per paragraph of the
        // area. For example, "a\nb\n" gives three entries for three paragraphs, and para stays
        // aligned with the area's paragraph indexes.
        for (String line : text.split("\n", -1)) {
            // Three spaces, the same width as SIGIL, so a line written by appendValue's indent
            // keeps the result open on reload. Changing either constant without the other breaks
            // the restyle.
            List<String> paraStyle = List.of();
            if (line.equals(RULE)) {
                outputArea.setStyleClass(pos, pos + line.length(), "out-divider");
                paraStyle = List.of("agr-hr");
                // Rules pair up: the first one opens a code block and the next one closes it. A
                // stray rule line in plain output therefore flips everything after it into code
                // styling.
                inCode = !inCode;        // rules open and close code blocks
                inResult = false;
            } else if (inCode) {
                outputArea.setStyleClass(pos, pos + line.length(), "out-echo");
            } else {
                // A sigil line starts a result. Lines with the three-space indent continue it, and
                // any other line ends it.
                if (line.startsWith(SIGIL)) inResult = true;
                else if (!line.startsWith(CONTINUE)) inResult = false;
                if (inResult) {
                    outputArea.setStyleClass(pos, pos + line.length(), "out-value");
                    paraStyle = List.of("agr-result");
                }
            }
            outputArea.setParagraphStyle(para, paraStyle);
            // The +1 skips the "\n" that split removed, so pos is the offset of the next line's
            // first character.
            pos += line.length() + 1;
            para++;
        }
    }

    public void clearOutput() {
        outputArea.replaceText("");
    }

    public void appendEcho(String source) {
        appendRule();
        // Stripped so no blank lines sit just inside the pair of rules.
        appendStyled(source.strip() + "\n", "out-echo");
        appendRule();
    }

    private void appendRule() {
        // Offset of the rule's first character, before it is appended.
        int start = outputArea.getLength();
        appendStyled(RULE + "\n", "out-divider");
        // The rule was appended at start, so start maps to the rule's own paragraph.
        int para = outputArea.offsetToPosition(start, TwoDimensional.Bias.Forward).getMajor();
        outputArea.setParagraphStyle(para, List.of("agr-hr"));
    }

    public void appendValue(String text) {
        // Continuation lines are indented by the sigil's width so they line up under the value and
        // are recognised as a result by restyleCodeBlocks. For example, "1\n2" becomes "=> 1\n
        // 2".
        String body = SIGIL + text.replace("\n",
                "\n" + " ".repeat(SIGIL.length()));
        int start = outputArea.getLength();
        appendStyled(body + "\n", "out-value");

        // The result wraps under the sigil, so mark every paragraph the value touches.
        markResultParagraphs(start, start + body.length());
    }

    /** Mark the paragraph for every line of a styled region as an agr-result span. */
    private void markResultParagraphs(int start, int end) {
        int first = outputArea.offsetToPosition(start, TwoDimensional.Bias.Forward).getMajor();
        // Backward bias keeps an end offset that sits on a paragraph boundary inside the paragraph
        // it closes.
        int last = outputArea.offsetToPosition(end, TwoDimensional.Bias.Backward).getMajor();
        for (int para = first; para <= last; para++) {
            outputArea.setParagraphStyle(para, List.of("agr-result"));
        }
    }

    public void appendError(String text) {
        appendStyled(text + "\n", "out-error");
    }

    public void appendLog(String text) {
        appendStyled(text + "\n", "out-log");
    }

    /** Append raw text in a named style class. */
    public void output(String text, String styleClass) {
        appendStyled(text, styleClass);
    }

    private void appendStyled(String text, String styleClass) {
        int start = outputArea.getLength();
        outputArea.appendText(text);
        outputArea.setStyleClass(start, outputArea.getLength(), styleClass);
        scrollOutputToEnd();
    }

    /** Push the caret to the end of the transcript — the follow-tail scroll. */
    private void scrollOutputToEnd() {
        outputArea.moveTo(outputArea.getLength());
        outputArea.requestFollowCaret();
    }

    // ---- wiring -----------------------------------------------------------------------

    public void setOnRun(Runnable r) {
        onRun = r;
    }

    public void setOnSelectTheme(Consumer<String> c) {
        onSelectTheme = c;
    }

    public void setOnAbout(Runnable r) {
        onAbout = r;
    }

    public void setOnKeyBindings(Runnable r) {
        onKeyBindings = r;
    }

    public void setOnStyleEditor(Runnable r) {
        onStyleEditor = r;
    }

    public void setOnHoganConfig(Runnable r) {
        onHoganConfig = r;
    }

    public void setOnOpenDocs(Runnable r) {
        onOpenDocs = r;
    }

    public void setOnScratchOpen(Runnable r) {
        onScratchOpen = r;
    }

    public void setOnScratchSave(Runnable r) {
        onScratchSave = r;
    }

    public void setOnScratchSaveAs(Runnable r) {
        onScratchSaveAs = r;
    }

    public void setOnScratchClear(Runnable r) {
        onScratchClear = r;
    }

    public void setOnChatShown(Runnable r) {
        onChatShown = r;
    }

    public void setOnChatStop(Runnable r) {
        onChatStop = r;
    }

    public void setOnChatSend(Consumer<String> c) {
        onChatSend = c;
    }

    public void setOnRecallHistory(Consumer<String> c) {
        onRecallHistory = c;
    }

    public void setOnExit(Runnable r) {
        onExit = r;
    }

    private static void fire(Runnable r) {
        if (r != null) r.run();
    }

    /** A clickable span in the Hogan transcript. */
    private record ChatLink(int start, int end, String target) {}
}
