/*
 * Stand-in for Carto's com.carto.styles.MarkerStyle (bundled with the Neshan SDK, not served
 * here). Keeps the colour and size it was built with.
 */
package com.carto.styles;

import com.carto.graphics.Color;

public class MarkerStyle {
    private final Color color;
    private final float size;

    MarkerStyle(Color color, float size) {
        this.color = color;
        this.size = size;
    }

    public Color getColor() {
        return color;
    }

    public float getSize() {
        return size;
    }
}
