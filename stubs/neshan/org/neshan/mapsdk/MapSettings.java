/*
 * Stand-in for the Neshan SDK's map settings object returned by MapView.getSettings() (the SDK is
 * not served here). It takes the switches the app sets and keeps none.
 */
package org.neshan.mapsdk;

public class MapSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapRotationEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMarkerClusteringEnabled(boolean enabled) {
    }
}
