/*
 * Builds a custom window title bar as a horizontal row: a title label, a growing spacer and a row
 * of buttons chosen by the caller. The bar wires itself as a drag handle for its stage, using the
 * same handlers that wireDrag exposes for other nodes. Listeners on the stage's maximized and
 * focused properties keep the maximize glyph and an "inactive" style state in step with the
 * window. buildButton stores the maximize button's icon, and updateMaxIcon later swaps that icon's
 * glyph.
 */
package com.jalsalix.aussom.stdlib;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.List;

import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

public final class FxTitleBar extends HBox {

    private static final PseudoClass INACTIVE =
            PseudoClass.getPseudoClass("inactive");

    private final Stage stage;
    /**
     * Stays null unless the list contains MAXIMIZE, in which case updateMaxIcon does nothing.
     */
    private FontAwesomeIconView maxIcon;

    public FxTitleBar(Stage stage, String title,
                      List<FxTitleBarButton> buttons,
                      Runnable closeAction) {
        this.stage = stage;
        getStyleClass().add("fx-titlebar");
        setAlignment(Pos.CENTER_LEFT);

        Label titleLabel = new Label(title == null ? "" : title);
        titleLabel.getStyleClass().add("fx-titlebar-title");

        Region spacer = new Region();
        // The spacer takes all spare width, which pushes the button row to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox buttonBox = new HBox();
        buttonBox.getStyleClass().add("fx-titlebar-buttons");
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        // Buttons appear in list order. If MAXIMIZE appears twice, only the last one's icon is
        // tracked.
        for (FxTitleBarButton b : buttons) {
            buttonBox.getChildren().add(buildButton(b, closeAction));
        }

        getChildren().addAll(titleLabel, spacer, buttonBox);

        wireDrag(stage, this);

        stage.maximizedProperty().addListener(
                (obs, oldV, newV) -> updateMaxIcon());

        stage.focusedProperty().addListener(
                (obs, oldV, newV) -> pseudoClassStateChanged(INACTIVE, !newV));
    }

    /**
     * Wires drag-to-move and double-click-to-maximize onto the given node
     * for the given stage.
     */
    public static void wireDrag(Stage stage, Node bar) {
        // This single array holds the grab offset. The press and drag lambdas share it, and both
        // can change it.
        final double[] offset = new double[2];

        bar.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                // Stores the pointer's distance from the window's top-left corner. For example, a
                // press at screen x 500 on a window at x 400 gives an offset of 100, so dragging
                // to 600 moves the window to x 500.
                offset[0] = e.getScreenX() - stage.getX();
                offset[1] = e.getScreenY() - stage.getY();
            }
        });

        bar.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;

            // Drag-to-unmaximize: if dragging a maximized window, restore
            // first and clamp the grab offset to the restored size.
            if (stage.isMaximized()) {
                stage.setMaximized(false);
                // Keeps the pointer over the restored window, using the width read after
                // restoring. A grab at x 1500 on a window that restores to 800 wide clamps the
                // offset to 400, so the pointer sits mid-window.
                offset[0] = Math.min(offset[0], stage.getWidth() / 2.0);
                offset[1] = Math.min(offset[1], 18.0);
            }

            stage.setX(e.getScreenX() - offset[0]);
            stage.setY(e.getScreenY() - offset[1]);
        });

        bar.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.PRIMARY
                    && e.getClickCount() == 2) {
                stage.setMaximized(!stage.isMaximized());
            }
        });
    }

    private Button buildButton(FxTitleBarButton type, Runnable closeAction) {
        FontAwesomeIconView icon = new FontAwesomeIconView(type.glyph());
        icon.setGlyphSize(GLYPH_SIZE);
        icon.getStyleClass().add("fx-titlebar-icon");

        Button b = new Button();
        b.setGraphic(icon);
        b.setFocusTraversable(false);
        b.getStyleClass().add("fx-titlebar-button");
        // A CLOSE button, for example, gets the id "fx-titlebar-close".
        b.setId("fx-titlebar-" + type.name().toLowerCase());
        b.setTooltip(new Tooltip(tipFor(type)));
        // Consume clicks so they don't bubble up into the title bar's
        // maximize-on-double-click handler.
        b.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> e.consume());

        if (type == FxTitleBarButton.MINIMIZE) {
            b.setOnAction(e -> stage.setIconified(true));
        } else if (type == FxTitleBarButton.MAXIMIZE) {
            // Keeps this icon so updateMaxIcon can swap its glyph when the stage's maximized state
            // changes.
            maxIcon = icon;
            b.setOnAction(e -> stage.setMaximized(!stage.isMaximized()));
        } else if (type == FxTitleBarButton.CLOSE) {
            b.getStyleClass().add("fx-titlebar-close");
            b.setOnAction(e -> closeAction.run());
        }

        return b;
    }

    private String tipFor(FxTitleBarButton type) {
        if (type == FxTitleBarButton.MINIMIZE) return "Minimize";
        if (type == FxTitleBarButton.MAXIMIZE) return "Maximize";
        // Any type other than MINIMIZE or MAXIMIZE falls through to "Close".
        return "Close";
    }

    private void updateMaxIcon() {
        if (maxIcon == null) return;
        // The initial glyph comes from type.glyph(). This method replaces it only after the
        // maximized state first changes.
        FontAwesomeIcon glyph = FontAwesomeIcon.SQUARE_ALT;
        if (stage.isMaximized()) {
            glyph = FontAwesomeIcon.CLONE;
        }
        maxIcon.setIcon(glyph);
    }

    // ── Constants ─────────────────────────────────────────────

    private static final int GLYPH_SIZE = 13;
}
