/*
 * Runs a modal JavaFX dialog for viewing and changing the keyboard shortcuts held in a KeyBindings
 * object. show builds the layout, adds one row per editable action under category headers, and
 * blocks until the dialog closes, then saves. Pressing Set adds a key-press filter to the scene
 * that turns the next non-modifier key into the new combination, checks it against text-entry
 * contexts and existing bindings, and then removes itself. Preset, reset, import and clear each
 * cancel any capture in progress before changing bindings, then rebuild or relabel the table.
 */
package com.jalsalix.agr.ui;

import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.keys.KeyContext;
import com.jalsalix.aussom.stdlib.FxTitleBarButton;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyCombination.Modifier;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;

public final class KeyBindingsDialog {
	private final Stage owner;
	private final Scene parentScene;
	private final KeyBindings keys;

	private final Stage stage = new Stage();
	private final VBox table = new VBox();
	/**
	 * Filled by buildRow and emptied by renderRows, so it holds only the labels currently on
	 * screen; refreshLabels and the recording methods update text through it without rebuilding
	 * rows.
	 */
	private final Map<AgrAction, Label> bindingLabels = new EnumMap<>(AgrAction.class);
	/**
	 * The action whose key is being captured, or null when no capture is active; cancelRecording
	 * and onRecordKey return early on null.
	 */
	private AgrAction recording;
	/**
	 * Kept in a field so removeEventFilter gets the same handler instance that addEventFilter
	 * registered; a fresh method reference would be a different object and would not be removed.
	 */
	private final EventHandler<KeyEvent> recordFilter = this::onRecordKey;

	/**
	  * Bare keys we will still accept as binding capture (no modifier required): character-less keys.
	  */
	private static final Set<KeyCode> BARE_OK = Set.of(KeyCode.HOME, KeyCode.END, KeyCode.LEFT, KeyCode.RIGHT,
			KeyCode.UP, KeyCode.DOWN, KeyCode.PAGE_UP, KeyCode.PAGE_DOWN, KeyCode.BACK_SPACE, KeyCode.DELETE,
			KeyCode.TAB, KeyCode.ENTER, KeyCode.ESCAPE, KeyCode.INSERT, KeyCode.F1, KeyCode.F2, KeyCode.F3, KeyCode.F4,
			KeyCode.F5, KeyCode.F6, KeyCode.F7, KeyCode.F8, KeyCode.F9, KeyCode.F10, KeyCode.F11, KeyCode.F12);

	public KeyBindingsDialog(Stage owner, Scene parentScene, KeyBindings keys) {
		this.owner = owner;
		this.parentScene = parentScene;
		this.keys = keys;
	}

	public void show() {
		Label title = new Label("Key Bindings");
		title.getStyleClass().add("keybindings-title");

		VBox content = new VBox(14, title, buildPresetBar(), buildTableScroll(), buildFileBar(), buildCloseBar());
		content.getStyleClass().add("keybindings-dialog");
		content.setPadding(new Insets(20));
		// Child 2 is the ScrollPane (title is 0, preset bar is 1), so only the table grows when
		// the window is taller.
		VBox.setVgrow(content.getChildren().get(2), Priority.ALWAYS);

		renderRows();

		stage.initOwner(owner);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setTitle("Key Bindings");

		Parent root = AgrWindowDecorations.decorate(stage, "Key Bindings", content, true,
			List.of(FxTitleBarButton.CLOSE), stage::close);
		Scene s = new Scene(root, 640, 620);
		// Copies the parent scene's stylesheets so the keybindings-* style classes resolve here
		// too.
		s.getStylesheets().setAll(parentScene.getStylesheets());
		stage.setScene(s);
		// Runs on every close path, including Close and the title-bar button. A failure to save is
		// shown in a warning.
		stage.setOnHidden(e -> persist());
		stage.showAndWait();
	}

	// ===== Toolbars =====
	private HBox buildPresetBar() {
		Label label = new Label("Preset:");
		label.getStyleClass().add("keybindings-section");
		HBox bar = new HBox(8, label, presetButton("AGR", "agr"), presetButton("VS Code", "vscode"),
			presetButton("IntelliJ", "intellij"), presetButton("Emacs", "emacs"), presetButton("Vim", "vim"));
		bar.setAlignment(Pos.CENTER_LEFT);
		return bar;
	}

	private Button presetButton(String text, String preset) {
		Button b = new Button(text);
		// The preset id string is passed straight to loadPreset; nothing changes unless the user
		// confirms.
		b.setOnAction(e -> {
			if (confirmOverwrite("Load the " + text + " preset? This replaces your current bindings.")) {
				cancelRecording();
				keys.loadPreset(preset);
				renderRows();
			}
		});
		return b;
	}

	private ScrollPane buildTableScroll() {
		table.getStyleClass().add("keybindings-table");
		table.setSpacing(2);
		ScrollPane sp = new ScrollPane(table);
		sp.setFitToWidth(true);
		sp.getStyleClass().add("keybindings-scroll");
		return sp;
	}

	private HBox buildFileBar() {
		Button importBtn = new Button("Import...");
		importBtn.setOnAction(e -> doImport());
		Button exportBtn = new Button("Export...");
		exportBtn.setOnAction(e -> doExport());
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		Button reset = new Button("Reset to Defaults");
		reset.setOnAction(e -> {
			if (confirmOverwrite("Reset all bindings to the defaults? This replaces your current bindings.")) {
				cancelRecording();
				keys.reset();
				renderRows();
			}
		});
		HBox bar = new HBox(8, importBtn, exportBtn, spacer, reset);
		bar.setAlignment(Pos.CENTER_LEFT);
		return bar;
	}

	private HBox buildCloseBar() {
		Button close = new Button("Close");
		close.getStyleClass().add("agr-run");
		close.setOnAction(e -> stage.close());
		HBox bar = new HBox(close);
		bar.setAlignment(Pos.CENTER_RIGHT);
		return bar;
	}

	// ===== Table =====
	private void renderRows() {
		table.getChildren().clear();
		bindingLabels.clear();
		// Starting at null makes the first editable action always emit a header; later headers
		// appear only when the category differs from the previous action's, so actions of one
		// category must be adjacent in AgrAction or that header repeats.
		String category = null;
		for (AgrAction a: AgrAction.values()) {
			if (!a.isEditable()) {
				continue;
			}
			if (!a.category().equals(category)) {
				category = a.category();
				Label header = new Label(category);
				header.getStyleClass().add("keybindings-category");
				table.getChildren().add(header);
			}
			table.getChildren().add(buildRow(a));
		}
	}

	private HBox buildRow(AgrAction action) {
		Label name = new Label(action.label());
		name.getStyleClass().add("keybindings-action");
		name.setPrefWidth(220);

		Label binding = new Label(displayOf(action));
		binding.getStyleClass().add("keybindings-binding");
		binding.setPrefWidth(180);
		bindingLabels.put(action, binding);

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);

		Button set = new Button("Set");
		set.setOnAction(e -> startRecording(action));
		Button clear = new Button("X");
		clear.setOnAction(e -> {
			cancelRecording();
			// A null binding leaves the action unbound, which displayOf shows as "(unbound)".
			keys.setBinding(action, null);
			// Only label text changes here, so the existing rows are kept rather than rebuilt.
			refreshLabels();
		});

		HBox row = new HBox(10, name, binding, spacer, set, clear);
		row.getStyleClass().add("keybindings-row");
		row.setAlignment(Pos.CENTER_LEFT);
		return row;
	}

	private String displayOf(AgrAction action) {
		KeyCombination c = keys.combo(action);
		return c == null ? "(unbound)" : c.getDisplayText();
	}

	private void refreshLabels() {
		for (Map.Entry<AgrAction, Label> e : bindingLabels.entrySet()) {
			e.getValue().setText(displayOf(e.getKey()));
		}
	}

	// ===== Recording =====
	private void startRecording(AgrAction action) {
		// Ending any earlier capture first restores that row's label and stops the filter from
		// being added twice.
		cancelRecording();
		recording = action;
		Label l = bindingLabels.get(action);
		if (l != null) {
			l.setText("Press a key... (Esc to cancel)");
		}
		// A scene filter sees the key press in the capture phase, before the focused button, so
		// keys such as Enter are recorded instead of activating a control.
		stage.getScene().addEventFilter(KeyEvent.KEY_PRESSED, recordFilter);
	}

	private void cancelRecording() {
		if (recording == null) {
			return;
		}
		stage.getScene().removeEventFilter(KeyEvent.KEY_PRESSED, recordFilter);
		AgrAction was = recording;
		recording = null;
		Label l = bindingLabels.get(was);
		if (l != null) {
			l.setText(displayOf(was));
		}
	}

	private void onRecordKey(KeyEvent e) {
		// Every press is consumed while the filter is installed, including modifier-only presses,
		// so no control in the dialog reacts to them.
		e.consume();
		if (recording == null) {
			return;
		}
		KeyCode code = e.getCode();
		if (code.isModifierKey()) {
			// The filter stays in place: pressing Ctrl, then K while Ctrl is held, records Ctrl+K.
			return; // wait for a real key
		}

		// Esc with no modifiers cancels (use Ctrl/Alt/Shift+Esc to bind Esc itself).
		if (code == KeyCode.ESCAPE && noModifiers(e)) {
			cancelRecording();
			return;
		}

		// Shortcut is not added on its own; the platform reports it as Ctrl or Meta down, and
		// those flags are read in modifiersOf.
		List<Modifier> mods = modifiersOf(e);
		AgrAction action = recording;

		// A bare keystroke in a text-entry context would type into the field - require a modifier.
		if (mods.isEmpty() && !BARE_OK.contains(code) && (action.context() == KeyContext.EDITOR
			|| action.context() == KeyContext.CHAT || action.context() == KeyContext.TEXT_FONT)) {
			warn("Where text is typed, add a modifier such as Ctrl - a plain key would be typed as text.");
			cancelRecording();
			return;
		}

		// Ctrl+Shift+K, for example, becomes KeyCodeCombination(K, CONTROL_DOWN, SHIFT_DOWN).
		KeyCodeCombination combo = new KeyCodeCombination(code, mods.toArray(new Modifier[0]));
		// Returns the other action already holding this combination, or null when it is free.
		AgrAction clash = keys.conflict(action, combo);
		if (clash != null) {
			if (!confirmOverwrite("\"" + combo.getDisplayText() + "\" is already bound to \"" + clash.label()
				+ "\". Move it to \"" + action.label() + "\"?")) {
				cancelRecording();
				return;
			}
		}
		// Capture ends here directly rather than through cancelRecording, which would reset the
		// label to the old binding before the new one is set.
		stage.getScene().removeEventFilter(KeyEvent.KEY_PRESSED, recordFilter);
		recording = null;
		if (clash != null) {
			// The clashing action is unbound before assigning, so the combination ends up held
			// only by the new action.
			keys.setBinding(clash, null);
		}
		keys.setBinding(action, combo);
		refreshLabels(); // shows the new binding and clears the clash's row
	}

	private static boolean noModifiers(KeyEvent e) {
		return !e.isControlDown() && !e.isShiftDown() && !e.isAltDown() && !e.isMetaDown() && !e.isShortcutDown();
	}

	/**
	 * Adds modifiers in the fixed order Control, Shift, Alt, Meta; an empty list means a bare key.
	 */
	private static List<Modifier> modifiersOf(KeyEvent e) {
		List<Modifier> mods = new ArrayList<>();
		if (e.isControlDown()) {
			mods.add(KeyCombination.CONTROL_DOWN);
		}
		if (e.isShiftDown()) {
			mods.add(KeyCombination.SHIFT_DOWN);
		}
		if (e.isAltDown()) {
			mods.add(KeyCombination.ALT_DOWN);
		}
		if (e.isMetaDown()) {
			mods.add(KeyCombination.META_DOWN);
		}
		return mods;
	}

	// ===== Import / Export =====
	private void doImport() {
		// Confirmation comes before the file chooser; cancelling the chooser returns with bindings
		// untouched.
		if (!confirmOverwrite("Import bindings from a file? This replaces your current bindings.")) {
			return;
		}
		FileChooser fc = new FileChooser();
		fc.setTitle("Import Key Bindings");
		fc.getExtensionFilters().add(new ExtensionFilter("YAML", "*.yaml", "*.yml"));
		File file = fc.showOpenDialog(stage);
		if (file == null) {
			return;
		}
		try {
			cancelRecording();
			keys.importFrom(file.toPath());
			// Rows are rebuilt only after a successful import; any exception from importFrom is
			// shown as a warning instead.
			renderRows();
		} catch (Exception ex) {
			warn("Could not import bindings: " + ex.getMessage());
		}
	}

	private void doExport() {
		FileChooser fc = new FileChooser();
		fc.setTitle("Export Key Bindings");
		fc.setInitialFileName("keybindings.yaml");
		fc.getExtensionFilters().add(new ExtensionFilter("YAML", "*.yaml", "*.yml"));
		File file = fc.showSaveDialog(stage);
		if (file == null) {
			return;
		}
		try {
			// Only writes the current bindings out, so no confirmation or capture cancel is
			// needed.
			keys.exportTo(file.toPath());
		} catch (Exception ex) {
			warn("Could not export bindings: " + ex.getMessage());
		}
	}

	// ===== Persist / dialogs =====
	private void persist() {
		// Removes a pending capture filter before saving; a save failure is reported but does not
		// stop the window from closing.
		cancelRecording();
		try {
			keys.save();
		} catch (Exception ex) {
			warn("Could not save bindings: " + ex.getMessage());
		}
	}

	private boolean confirmOverwrite(String message) {
		Alert a = new Alert(AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL);
		a.initOwner(stage);
		a.setHeaderText(null);
		// True only when OK is chosen; Cancel or closing the alert yields false.
		return a.showAndWait().filter(b -> b == ButtonType.OK).isPresent();
	}

	private void warn(String message) {
		Alert a = new Alert(AlertType.WARNING, message, ButtonType.OK);
		a.initOwner(stage);
		a.setHeaderText(null);
		a.showAndWait();
	}
}
