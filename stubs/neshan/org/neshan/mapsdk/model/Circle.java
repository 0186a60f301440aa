/*
 * Stand-in for the Neshan SDK's org.neshan.mapsdk.model.Circle (the SDK is not served here).
 * A centre, a radius in metres, a fill colour and an outline style.
 */
package org.neshan.mapsdk.model;

import com.carto.graphics.Color;
import com.carto.styles.LineStyle;

import org.neshan.common.model.LatLng;

public class Circle {
    private final LatLng latLng;
    private final double radius;
    private final Color fillColor;
    private final LineStyle lineStyle;

    public Circle(LatLng latLng, double radius, Color fillColor, LineStyle lineStyle) {
        this.latLng = latLng;
        this.radius = radius;
        this.fillColor = fillColor;
        this.lineStyle = lineStyle;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public double getRadius() {
        return radius;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }
}
