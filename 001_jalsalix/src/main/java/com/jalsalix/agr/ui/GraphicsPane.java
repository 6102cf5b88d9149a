package com.jalsalix.agr.ui;

import com.almasb.fxgl.app.FXGLPane;

import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/** The left side of AGR's window: the session's live FXGL game, filling the pane. */
public final class GraphicsPane extends StackPane {
    private FXGLPane current;

    public GraphicsPane() {
        getStyleClass().add("agr-graphics");
    }

    /** Shows the game pane, its render size bound to this pane's; null empties the pane. */
    public void setFxglNode(FXGLPane pane) {
        if (this.current != null) {
            this.current.renderWidthProperty().unbind();
            this.current.renderHeightProperty().unbind();
        }
        this.current = pane;
        if (pane == null) {
            getChildren().clear();
            return;
        }
        pane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        pane.renderWidthProperty().bind(widthProperty());
        pane.renderHeightProperty().bind(heightProperty());
        // A transparent render fill lets the theme's background show through the game.
        pane.setRenderFill(Color.TRANSPARENT);
        getChildren().setAll(pane);
    }
}
