/*
 * Sets up a 40 ms repeating timeline that runs only while a drag pointer sits above or below the
 * area. The drag handler records the pointer and starts or stops the timeline, and release always
 * stops it. Each tick scrolls by the overshoot and extends the selection to the nearest visible
 * point.
 */
package com.jalsalix.agr.ui;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import org.fxmisc.richtext.GenericStyledArea;
import org.fxmisc.richtext.NavigationActions.SelectionPolicy;

/**
 * Dragging a selection past the top or bottom edge of a text area keeps scrolling it, and the
 * selection follows, for as long as the pointer stays outside.
 */
public final class DragAutoScroll {
    private DragAutoScroll() { }

    public static void install(GenericStyledArea<?, ?, ?> area) {
        final double[] pointer = new double[2];
        Timeline tick = new Timeline(new KeyFrame(Duration.millis(40), e -> {
            double y = pointer[1];
            // Over is the signed distance past the edge: y = -15 scrolls up 15 px per tick, and
            // with height 400, y = 430 scrolls down 30.
            double over = y < 0 ? y : y > area.getHeight() ? y - area.getHeight() : 0;
            if (over == 0)
                return;
            area.scrollYBy(over);
            // Clamps y inside the area so hit lands on a visible line, for example 430 becomes 399
            // at height 400.
            double inside = Math.max(0, Math.min(area.getHeight() - 1, y));
            area.moveTo(area.hit(pointer[0], inside).getInsertionIndex(), SelectionPolicy.ADJUST);
        }));
        tick.setCycleCount(Animation.INDEFINITE);
        area.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            pointer[0] = e.getX();
            pointer[1] = e.getY();
            boolean outside = e.getY() < 0 || e.getY() > area.getHeight();
            // Skips play while already running, so the timeline is not restarted on each drag
            // event.
            if (outside && tick.getStatus() != Animation.Status.RUNNING)
                tick.play();
            else if (!outside)
                tick.stop();
        });
        area.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> tick.stop());
    }
}
