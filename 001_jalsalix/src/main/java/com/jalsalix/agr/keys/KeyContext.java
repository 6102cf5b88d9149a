package com.jalsalix.agr.keys;

import java.util.List;

import javafx.scene.Node;

/**
 * Where a key binding acts: the whole window, or one kind of area, named by the style classes its
 * nodes carry. Two bindings conflict only where their contexts can meet.
 */
public enum KeyContext {
    /** Anywhere in the window. */
    GLOBAL(),
    /** The code buffer and the scratchpad. */
    EDITOR("agr-code-editor"),
    /** The History list. */
    HISTORY("agr-history"),
    /** The Hogan Chat input. */
    CHAT("agr-chat-input"),
    /** Any text area whose font can be changed. */
    TEXT_FONT("agr-code-editor", "agr-transcript");

    private final List<String> styleClasses;

    KeyContext(String... styleClasses) {
        this.styleClasses = List.of(styleClasses);
    }

    /** True when a key pressed in one context can also reach the other. */
    public boolean meets(KeyContext other) {
        return this == GLOBAL || other == GLOBAL || this == other
                || (this == TEXT_FONT && (other == EDITOR || other == CHAT))
                || (other == TEXT_FONT && (this == EDITOR || this == CHAT));
    }

    /**
     * True when the node, or one of its parents, belongs to this context. The chat input looks
     * like an editor too, but belongs to CHAT and the contexts that meet it.
     */
    public boolean contains(Object target) {
        if (this == GLOBAL)
            return true;
        if (this != CHAT && !meets(CHAT) && CHAT.contains(target))
            return false;
        for (Node n = target instanceof Node ? (Node) target : null; n != null; n = n.getParent())
            for (String c : this.styleClasses)
                if (n.getStyleClass().contains(c))
                    return true;
        return false;
    }
}
