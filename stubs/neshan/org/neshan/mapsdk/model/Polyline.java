/*
 * Stand-in for the Neshan SDK's org.neshan.mapsdk.model.Polyline (the SDK is not served here).
 * A line through the given points.
 */
package org.neshan.mapsdk.model;

import com.carto.styles.LineStyle;

import org.neshan.common.model.LatLng;

import java.util.ArrayList;

public class Polyline {
    private final ArrayList<LatLng> latLngs;

    public Polyline(ArrayList<LatLng> latLngs, LineStyle style) {
        this.latLngs = latLngs;
    }

    public ArrayList<LatLng> getLatLngs() {
        return latLngs;
    }
}
