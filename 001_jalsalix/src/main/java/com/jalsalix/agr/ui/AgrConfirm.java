/*
 * Shows a modal OK/Cancel alert, owned by and themed like the given window when one is supplied,
 * and reports whether OK was chosen.
 */
package com.jalsalix.agr.ui;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/** An OK/Cancel question in the window's theme. */
public final class AgrConfirm {
    private AgrConfirm() { }

    /** True when the user answers OK. */
    public static boolean ask(Window owner, Scene scene, String title, String message) {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL);
        if (owner != null)
            a.initOwner(owner);
        a.setTitle(title);
        a.setHeaderText(null);
        // Copies the scene's stylesheets so the dialog matches the theme.
        if (scene != null)
            a.getDialogPane().getStylesheets().setAll(scene.getStylesheets());
        // Cancel or closing the dialog yields false.
        return a.showAndWait().filter(b -> b == ButtonType.OK).isPresent();
    }
}
