/*
 * Stand-in for Carto's com.carto.styles.MarkerStyleBuilder (bundled with the Neshan SDK, not
 * served here). Only the members the app calls.
 */
package com.carto.styles;

public class MarkerStyleBuilder {

    public void setSize(float size) {
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle();
    }
}
