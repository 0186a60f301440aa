/*
 * Stand-in for the Neshan SDK's org.neshan.mapsdk.model.Polyline (the SDK is not served here).
 * A line through the given points, drawn with a LineStyle.
 */
package org.neshan.mapsdk.model;

import com.carto.styles.LineStyle;

import org.neshan.common.model.LatLng;

import java.util.ArrayList;

public class Polyline {
    private final ArrayList<LatLng> latLngs;
    private final LineStyle style;

    public Polyline(ArrayList<LatLng> latLngs, LineStyle style) {
        this.latLngs = latLngs;
        this.style = style;
    }

    public ArrayList<LatLng> getLatLngs() {
        return latLngs;
    }

    public LineStyle getStyle() {
        return style;
    }
}
