package com.jalsalix.agr.ui;

import com.jalsalix.aussom.stdlib.FxTitleBar;
import com.jalsalix.aussom.stdlib.FxTitleBarButton;

import java.util.List;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/** AGR's own window frame: the stage undecorated, its content under an FxTitleBar. */
public final class AgrWindowDecorations {
    /** How close to the right or bottom edge a drag resizes the window. */
    private static final double GRIP = 6;

    private AgrWindowDecorations() { }

    /**
     * Frames the content; call before the stage is first shown. A resizable window can be resized
     * by dragging its right or bottom edge.
     */
    public static Parent decorate(Stage stage, String title, Node content, boolean resizable,
            List<FxTitleBarButton> buttons, Runnable closeAction) {
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setResizable(resizable);
        BorderPane frame = new BorderPane(content);
        frame.setTop(new FxTitleBar(stage, title, buttons, closeAction));
        frame.getStyleClass().add("agr-window");
        if (resizable)
            wireResize(stage, frame);
        return frame;
    }

    private static void wireResize(Stage stage, BorderPane frame) {
        final boolean[] edges = new boolean[2];
        frame.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
            boolean right = e.getX() > frame.getWidth() - GRIP;
            boolean bottom = e.getY() > frame.getHeight() - GRIP;
            frame.setCursor(right && bottom ? Cursor.SE_RESIZE : right ? Cursor.E_RESIZE
                    : bottom ? Cursor.S_RESIZE : Cursor.DEFAULT);
        });
        frame.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            edges[0] = e.getX() > frame.getWidth() - GRIP;
            edges[1] = e.getY() > frame.getHeight() - GRIP;
        });
        frame.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (edges[0])
                stage.setWidth(Math.max(200, e.getScreenX() - stage.getX()));
            if (edges[1])
                stage.setHeight(Math.max(120, e.getScreenY() - stage.getY()));
            if (edges[0] || edges[1])
                e.consume();
        });
    }
}
