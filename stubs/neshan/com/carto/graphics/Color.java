/*
 * Stand-in for Carto's com.carto.graphics.Color (bundled with the Neshan SDK, not served here).
 */
package com.carto.graphics;

public class Color {

    public Color(int argb) {
    }
}
