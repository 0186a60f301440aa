/*
 * Stand-in for the Neshan SDK's org.neshan.common.model.LatLng (the SDK is not served here).
 * Only the members the app calls: a latitude/longitude pair.
 */
package org.neshan.common.model;

public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
