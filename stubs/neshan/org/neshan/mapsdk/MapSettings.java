/*
 * Stand-in for the Neshan SDK's map settings object returned by MapView.getSettings() (the SDK is
 * not served here). It only remembers the switches the app sets.
 */
package org.neshan.mapsdk;

public class MapSettings {
    private boolean myLocationButtonEnabled;
    private boolean mapRotationEnabled;
    private boolean zoomControlsEnabled;
    private boolean markerClusteringEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapRotationEnabled(boolean enabled) {
        mapRotationEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMarkerClusteringEnabled(boolean enabled) {
        markerClusteringEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public boolean isMapRotationEnabled() {
        return mapRotationEnabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public boolean isMarkerClusteringEnabled() {
        return markerClusteringEnabled;
    }
}
