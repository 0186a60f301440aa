/*
 * Stand-in for the Neshan SDK's org.neshan.mapsdk.model.Marker (the SDK is not served here).
 * A position; setLatLng moves it.
 */
package org.neshan.mapsdk.model;

import com.carto.styles.MarkerStyle;

import org.neshan.common.model.LatLng;

public class Marker {
    private LatLng latLng;

    public Marker(LatLng latLng, MarkerStyle style) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }
}
