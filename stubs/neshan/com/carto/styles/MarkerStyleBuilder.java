/*
 * Stand-in for Carto's com.carto.styles.MarkerStyleBuilder (bundled with the Neshan SDK, not
 * served here). buildStyle gives a MarkerStyle with the colour and size set.
 */
package com.carto.styles;

import com.carto.graphics.Color;

public class MarkerStyleBuilder {
    private Color color = new Color(0xFFFF0000);
    private float size = 20;

    public void setColor(Color color) {
        this.color = color;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle(color, size);
    }
}
