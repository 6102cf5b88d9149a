package com.jalsalix.agr.keys;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The key of each AgrAction. Starts from the saved bindings in the workspace's .agr folder, else
 * from the AGR preset; files hold YAML, one "ACTION_NAME: Key+Name" line per action, an empty
 * value for an unbound action.
 */
public final class KeyBindings {
    private static final String FILE = "keybindings.yaml";

    /** Each preset's keys, in the order of AgrAction; null leaves the action unbound. */
    private static final Map<String, String[]> PRESETS = Map.of(
            "agr", new String[] {"Ctrl+Q", "F12", "F1", "Ctrl+Shift+H", "Ctrl+K", "Ctrl+Enter", "Enter", "Enter", "Esc"},
            "vscode", new String[] {"Ctrl+Q", null, "Ctrl+Shift+P", "Ctrl+Shift+I", "Ctrl+Shift+K", "F5", "Enter",
                    "Ctrl+Enter", "Esc"},
            "intellij", new String[] {"Ctrl+Shift+Q", "Ctrl+Shift+F1", "Ctrl+Shift+A", "Ctrl+Alt+H", "Ctrl+Alt+S",
                    "Shift+F10", "F4", "Ctrl+Enter", "Ctrl+F2"},
            "emacs", new String[] {"Ctrl+Shift+C", "Ctrl+Shift+F1", "Ctrl+H", "Alt+Shift+H", "Alt+K", "Ctrl+Alt+X",
                    "Ctrl+M", "Alt+Enter", "Ctrl+G"},
            "vim", new String[] {"Ctrl+Shift+Z", "Ctrl+Shift+V", "F1", "Ctrl+Shift+H", "Ctrl+Shift+K", "Ctrl+R",
                    "Ctrl+Y", "Ctrl+J", "Ctrl+C"});

    private final Path dir;
    private final Map<AgrAction, KeyCombination> combos = new EnumMap<>(AgrAction.class);
    private final List<Runnable> listeners = new ArrayList<>();

    /** The bindings saved in the given .agr folder, or the AGR preset when there are none. */
    public KeyBindings(Path dir) {
        this.dir = dir;
        applyPreset("agr");
        Path saved = dir.resolve(FILE);
        if (Files.exists(saved)) {
            try {
                read(saved);
            } catch (IOException | RuntimeException e) {
                applyPreset("agr");
            }
        }
    }

    public KeyCombination combo(AgrAction action) {
        return this.combos.get(action);
    }

    /** True when the event is the action's key, pressed where the action acts. */
    public boolean matches(AgrAction action, KeyEvent e) {
        KeyCombination c = this.combos.get(action);
        return c != null && c.match(e) && action.context().contains(e.getTarget());
    }

    /** Binds the action to the key; null leaves it unbound. */
    public void setBinding(AgrAction action, KeyCombination combo) {
        if (combo == null)
            this.combos.remove(action);
        else
            this.combos.put(action, combo);
        changed();
    }

    /** The other action already holding this key where the two contexts can meet, or null. */
    public AgrAction conflict(AgrAction action, KeyCombination combo) {
        for (Map.Entry<AgrAction, KeyCombination> e : this.combos.entrySet()) {
            if (e.getKey() != action && e.getValue().equals(combo) && e.getKey().context().meets(action.context()))
                return e.getKey();
        }
        return null;
    }

    /** Replaces every binding with a preset: agr, vscode, intellij, emacs or vim. */
    public void loadPreset(String name) {
        applyPreset(name);
        changed();
    }

    /** Back to the AGR preset. */
    public void reset() {
        loadPreset("agr");
    }

    /** Replaces the bindings with those of a YAML file; actions it leaves out keep the AGR preset. */
    public void importFrom(Path file) throws IOException {
        Map<AgrAction, KeyCombination> before = new EnumMap<>(this.combos);
        try {
            applyPreset("agr");
            read(file);
        } catch (IOException | RuntimeException e) {
            this.combos.clear();
            this.combos.putAll(before);
            throw e;
        }
        changed();
    }

    public void exportTo(Path file) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (AgrAction a : AgrAction.values()) {
            KeyCombination c = this.combos.get(a);
            out.put(a.name(), c == null ? "" : c.getName());
        }
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer w = Files.newBufferedWriter(file)) {
            new Yaml(opts).dump(out, w);
        }
    }

    /** Writes the bindings into the workspace's .agr folder, where the next start reads them. */
    public void save() throws IOException {
        Files.createDirectories(this.dir);
        exportTo(this.dir.resolve(FILE));
    }

    public void addChangeListener(Runnable listener) {
        this.listeners.add(listener);
    }

    private void applyPreset(String name) {
        String[] keys = PRESETS.get(name);
        if (keys == null)
            throw new IllegalArgumentException("Unknown key binding preset '" + name + "'.");
        this.combos.clear();
        AgrAction[] actions = AgrAction.values();
        for (int i = 0; i < actions.length; i++)
            if (keys[i] != null)
                this.combos.put(actions[i], KeyCombination.valueOf(keys[i]));
    }

    private void read(Path file) throws IOException {
        Object doc;
        try (Reader r = Files.newBufferedReader(file)) {
            doc = new Yaml().load(r);
        }
        if (!(doc instanceof Map))
            throw new IOException(file + " does not hold a map of action names to keys.");
        for (Map.Entry<?, ?> e : ((Map<?, ?>) doc).entrySet()) {
            AgrAction action;
            try {
                action = AgrAction.valueOf(String.valueOf(e.getKey()));
            } catch (IllegalArgumentException ex) {
                throw new IOException("Unknown action '" + e.getKey() + "'.");
            }
            String key = e.getValue() == null ? "" : String.valueOf(e.getValue()).trim();
            if (key.isEmpty())
                this.combos.remove(action);
            else
                this.combos.put(action, KeyCombination.valueOf(key));
        }
    }

    private void changed() {
        for (Runnable l : List.copyOf(this.listeners))
            l.run();
    }
}
