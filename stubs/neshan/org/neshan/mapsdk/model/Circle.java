/*
 * Stand-in for the Neshan SDK's org.neshan.mapsdk.model.Circle (the SDK is not served here).
 * A centre and a radius in metres.
 */
package org.neshan.mapsdk.model;

import com.carto.graphics.Color;
import com.carto.styles.LineStyle;

import org.neshan.common.model.LatLng;

public class Circle {
    private final LatLng latLng;
    private final double radius;

    public Circle(LatLng latLng, double radius, Color fillColor, LineStyle lineStyle) {
        this.latLng = latLng;
        this.radius = radius;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public double getRadius() {
        return radius;
    }
}
