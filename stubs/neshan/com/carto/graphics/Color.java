/*
 * Stand-in for Carto's com.carto.graphics.Color (bundled with the Neshan SDK, not served here).
 * Holds one ARGB int.
 */
package com.carto.graphics;

public class Color {
    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public int getARGB() {
        return argb;
    }
}
