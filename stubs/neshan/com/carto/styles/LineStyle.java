/*
 * Stand-in for Carto's com.carto.styles.LineStyle (bundled with the Neshan SDK, not served here).
 * Keeps the colour and width it was built with.
 */
package com.carto.styles;

import com.carto.graphics.Color;

public class LineStyle {
    private final Color color;
    private final float width;

    LineStyle(Color color, float width) {
        this.color = color;
        this.width = width;
    }

    public Color getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
