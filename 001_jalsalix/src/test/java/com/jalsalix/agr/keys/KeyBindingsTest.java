/*
 * Checks KeyBindings from several sides. Each named preset is distinct, has no internal clashes,
 * and survives a YAML export and import into a second instance. A bad import changes nothing.
 * Conflicts are reported only between actions whose contexts overlap. Key events match an action
 * only under a node carrying that action's style class. Saved bindings are read back by a new
 * instance on the same directory. Bindings are compared as snapshots, one "ACTION=combo" string
 * per action, so unbound actions count too.
 */
package com.jalsalix.agr.keys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyBindingsTest {
    /**
     * JUnit gives each test its own empty directory, so a KeyBindings built on it starts from the
     * defaults rather than from a file another test saved.
     */
    @TempDir
    Path dir;

    private static List<String> snapshot(KeyBindings k) {
        List<String> out = new ArrayList<>();
        // Walks the enum in declaration order so two snapshots line up entry by entry; an unbound
        // action yields an entry with an empty name, such as "APP_EXIT=".
        for (AgrAction a : AgrAction.values())
            out.add(a + "=" + (k.combo(a) == null ? "" : k.combo(a).getName()));
        return out;
    }

    @Test
    void presetsDifferAndSurviveExportThenImport() throws IOException {
        KeyBindings k = new KeyBindings(dir);
        Set<List<String>> seen = new HashSet<>();
        for (String preset : List.of("agr", "vscode", "intellij", "emacs", "vim")) {
            k.loadPreset(preset);
            List<String> keys = snapshot(k);
            // Set.add returns false when an equal list is already present, so any two presets that
            // bind every action alike fail here.
            assertTrue(seen.add(keys), preset + " repeats another preset");
            // Asking about an action's own combo must give null, so the action is never its own
            // conflict; any non-null result is a second holder in an overlapping context.
            for (AgrAction a : AgrAction.values())
                if (k.combo(a) != null)
                    assertNull(k.conflict(a, k.combo(a)), preset + " binds " + k.combo(a).getName() + " twice");

            Path file = dir.resolve(preset + ".yaml");
            k.exportTo(file);
            // A separate directory keeps the second instance from loading anything the first
            // wrote, so only the imported file can make the snapshots equal.
            KeyBindings other = new KeyBindings(dir.resolve("other"));
            other.importFrom(file);
            assertEquals(keys, snapshot(other), preset);
        }
        // After the loop k holds the vim preset, and an unknown name throws instead of replacing
        // it.
        assertThrows(IllegalArgumentException.class, () -> k.loadPreset("notepad"));

        Files.writeString(dir.resolve("bad.yaml"), "NO_SUCH_ACTION: Ctrl+B\n");
        // Comparing with this snapshot shows the import is all or nothing: the unknown action name
        // raises IOException and no binding from the file is applied.
        List<String> before = snapshot(k);
        assertThrows(IOException.class, () -> k.importFrom(dir.resolve("bad.yaml")));
        assertEquals(before, snapshot(k), "a failed import leaves the bindings as they were");
    }

    @Test
    void aConflictIsFoundOnlyWhereContextsMeetAndMovingLeavesOneHolder() {
        KeyBindings k = new KeyBindings(dir);
        List<String> changes = new ArrayList<>();
        // Each notification adds one entry; conflict and combo are only queries, so the two
        // setBinding calls below must give exactly 2.
        k.addChangeListener(() -> changes.add("changed"));
        KeyCombination exit = k.combo(AgrAction.APP_EXIT);
        // The dialog's move: find the holder, unbind it, bind the new action.
        AgrAction clash = k.conflict(AgrAction.RUN_CODE, exit);
        // APP_EXIT's default combo is reported as a clash for RUN_CODE, so the two actions'
        // contexts overlap.
        assertEquals(AgrAction.APP_EXIT, clash);
        k.setBinding(clash, null);
        k.setBinding(AgrAction.RUN_CODE, exit);
        assertNull(k.combo(AgrAction.APP_EXIT));
        assertEquals(exit, k.combo(AgrAction.RUN_CODE));
        assertEquals(2, changes.size());

        // Enter recalls in History and sends in Chat: those contexts never meet.
        assertEquals(k.combo(AgrAction.HISTORY_RECALL), k.combo(AgrAction.CHAT_SEND));
        assertNull(k.conflict(AgrAction.CHAT_SEND, k.combo(AgrAction.HISTORY_RECALL)));
        // The same kind of lookup, but CHAT_STOP shares CHAT_SEND's context, so its holder is
        // returned.
        assertEquals(AgrAction.CHAT_STOP, k.conflict(AgrAction.CHAT_SEND, k.combo(AgrAction.CHAT_STOP)));

        // reset restores the defaults, so APP_EXIT gets back the combo it held when k was new.
        k.reset();
        assertEquals(exit, k.combo(AgrAction.APP_EXIT));
    }

    @Test
    void matchesOnlyInTheActionsContext() {
        KeyBindings k = new KeyBindings(dir);
        // Style classes mark the focus contexts; the inner pane has no class of its own, so a
        // match there shows the context is found through the target's ancestors.
        Pane history = new Pane();
        history.getStyleClass().add("agr-history");
        Pane inHistory = new Pane();
        history.getChildren().add(inHistory);
        Pane chat = new Pane();
        // The chat pane carries both the chat-input and code-editor classes, and RUN_CODE is still
        // expected not to match there.
        chat.getStyleClass().addAll("agr-chat-input", "agr-code-editor");
        Pane editor = new Pane();
        editor.getStyleClass().add("agr-code-editor");

        assertTrue(k.matches(AgrAction.HISTORY_RECALL, press(inHistory, KeyCode.ENTER, false)));
        assertFalse(k.matches(AgrAction.HISTORY_RECALL, press(chat, KeyCode.ENTER, false)));
        assertTrue(k.matches(AgrAction.CHAT_SEND, press(chat, KeyCode.ENTER, false)));
        assertFalse(k.matches(AgrAction.CHAT_SEND, press(chat, KeyCode.ENTER, true)), "Ctrl+Enter is not Enter");
        assertTrue(k.matches(AgrAction.RUN_CODE, press(editor, KeyCode.ENTER, true)));
        assertFalse(k.matches(AgrAction.RUN_CODE, press(chat, KeyCode.ENTER, true)), "the chat input is no code editor");
        assertTrue(k.matches(AgrAction.APP_EXIT, press(chat, KeyCode.Q, true)), "global keys act everywhere");
        // An unbound action matches nothing, even where its context applies.
        k.setBinding(AgrAction.APP_EXIT, null);
        assertFalse(k.matches(AgrAction.APP_EXIT, press(chat, KeyCode.Q, true)));
    }

    @Test
    void savedBindingsLoadAgainAtStart() throws IOException {
        KeyBindings k = new KeyBindings(dir);
        k.loadPreset("emacs");
        k.setBinding(AgrAction.RUN_CODE, KeyCombination.valueOf("Ctrl+Shift+R"));
        k.setBinding(AgrAction.DIALOG_ABOUT, null);
        // save writes keybindings.yaml into the directory given to the constructor, and the next
        // instance on that directory reads it at start.
        k.save();
        assertTrue(Files.exists(dir.resolve("keybindings.yaml")));
        KeyBindings again = new KeyBindings(dir);
        assertEquals(snapshot(k), snapshot(again));
        // A fresh directory gives the defaults, which differ from the edited emacs set, so the
        // equality above came from the saved file.
        assertNotEquals(snapshot(new KeyBindings(dir.resolve("fresh"))), snapshot(again));
    }

    /**
     * KeyEvent's arguments after the key code are shift, control, alt and meta, so only Ctrl is
     * ever set; the pane serves as both source and target.
     */
    private static KeyEvent press(Pane target, KeyCode code, boolean ctrl) {
        return new KeyEvent(target, target, KeyEvent.KEY_PRESSED, "", "", code, false, ctrl, false, false);
    }
}
