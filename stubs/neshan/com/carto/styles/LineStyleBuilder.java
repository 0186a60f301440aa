/*
 * Stand-in for Carto's com.carto.styles.LineStyleBuilder (bundled with the Neshan SDK, not served
 * here). Only the setters the app calls.
 */
package com.carto.styles;

import com.carto.graphics.Color;

public class LineStyleBuilder {

    public void setColor(Color color) {
    }

    public void setWidth(float width) {
    }

    public void setStretchFactor(float stretchFactor) {
    }

    public LineStyle buildStyle() {
        return new LineStyle();
    }
}
