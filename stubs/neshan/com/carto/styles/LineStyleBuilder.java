/*
 * Stand-in for Carto's com.carto.styles.LineStyleBuilder (bundled with the Neshan SDK, not served
 * here). Only the setters the app calls; buildStyle gives a LineStyle with those values.
 */
package com.carto.styles;

import com.carto.graphics.Color;

public class LineStyleBuilder {
    private Color color = new Color(0xFF000000);
    private float width = 1;

    public void setColor(Color color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setStretchFactor(float stretchFactor) {
    }

    public LineStyle buildStyle() {
        return new LineStyle(color, width);
    }
}
