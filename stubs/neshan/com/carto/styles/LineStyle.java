/*
 * Stand-in for Carto's com.carto.styles.LineStyle (bundled with the Neshan SDK, not served here).
 */
package com.carto.styles;

public class LineStyle {
}
