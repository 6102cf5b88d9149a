package com.jalsalix.aussom.stdlib;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

/** The window buttons an FxTitleBar can show, each with its glyph. */
public enum FxTitleBarButton {
    MINIMIZE(FontAwesomeIcon.WINDOW_MINIMIZE),
    MAXIMIZE(FontAwesomeIcon.SQUARE_ALT),
    CLOSE(FontAwesomeIcon.CLOSE);

    private final FontAwesomeIcon glyph;

    FxTitleBarButton(FontAwesomeIcon glyph) {
        this.glyph = glyph;
    }

    public FontAwesomeIcon glyph() {
        return this.glyph;
    }
}
