package com.jalsalix.agr.keys;

/**
 * The actions AGR binds to keys, declared category by category (the Key Bindings dialog starts a
 * new heading wherever the category changes).
 */
public enum AgrAction {
    APP_EXIT("Application", "Exit", KeyContext.GLOBAL),
    DIALOG_ABOUT("Dialogs", "About", KeyContext.GLOBAL),
    DIALOG_HELP("Dialogs", "Documentation", KeyContext.GLOBAL),
    DIALOG_HOGAN("Dialogs", "Hogan Configuration", KeyContext.GLOBAL),
    DIALOG_KEYBINDINGS("Dialogs", "Key Bindings", KeyContext.GLOBAL),
    RUN_CODE("Code", "Run the code buffer", KeyContext.EDITOR),
    HISTORY_RECALL("History", "Recall the selected entry", KeyContext.HISTORY),
    CHAT_SEND("Hogan Chat", "Send the message", KeyContext.CHAT),
    CHAT_STOP("Hogan Chat", "Stop the reply", KeyContext.CHAT);

    private final String category;
    private final String label;
    private final KeyContext context;

    AgrAction(String category, String label, KeyContext context) {
        this.category = category;
        this.label = label;
        this.context = context;
    }

    public String category() {
        return this.category;
    }

    public String label() {
        return this.label;
    }

    public KeyContext context() {
        return this.context;
    }

    /** Every action can be rebound in the Key Bindings dialog. */
    public boolean isEditable() {
        return true;
    }
}
