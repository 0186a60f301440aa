/*
 * Stand-in for Carto's com.carto.styles.MarkerStyle (bundled with the Neshan SDK, not served
 * here).
 */
package com.carto.styles;

public class MarkerStyle {
}
