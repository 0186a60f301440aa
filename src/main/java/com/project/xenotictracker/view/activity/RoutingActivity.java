/*
 * Shows device tracks on Google Maps. setUpMap asks for the map asynchronously, while the base
 * class delivers the server's tracks to onTracksLoaded, and the two may arrive in either order.
 * Both callbacks store their part in a field, and whichever arrives second calls showTracks.
 * drawTrack draws one track as a polyline with a marker at its last point, titled with the
 * device's name from the base class's devices list. moveCamera centers on a point at zoom 14.
 */
package com.project.xenotictracker.view.activity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.DeviceTrack;
import com.project.xenotictracker.model.LocationPoint;

/**
 * Routing on Google Maps (loading and back: BaseRoutingActivity). The tracks are drawn once both
 * the map and the server's answer are there.
 */
public class RoutingActivity extends BaseRoutingActivity implements OnMapReadyCallback {

    private GoogleMap googleMap;
    /**
     * Kept so onMapReady can draw the tracks when the server's answer came before the map.
     */
    private DeviceTrack[] tracks;

    @Override
    protected int layoutId() {
        return R.layout.activity_routing;
    }

    @Override
    protected void setUpMap() {
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Null here means the tracks have not arrived yet; onTracksLoaded will draw them once they
        // do.
        if (tracks != null) {
            showTracks(tracks);
        }
    }

    @Override
    protected void onTracksLoaded(DeviceTrack[] tracks) {
        this.tracks = tracks;
        // Null here means the map is not ready; onMapReady will draw the stored tracks once it is.
        if (googleMap != null) {
            showTracks(tracks);
        }
    }

    @Override
    protected void drawTrack(DeviceTrack track) {
        // After the loop this holds the track's last point, where the marker is placed.
        LatLng lastPosition = null;
        PolylineOptions line = trackLine();
        for (LocationPoint point : track.getTracks()) {
            lastPosition = toLatLng(point);
            line.add(lastPosition);
        }
        googleMap.addPolyline(line);
        // The marker's title is null when no device in devices has this track's id.
        googleMap.addMarker(new MarkerOptions().position(lastPosition).title(deviceName(track.getDeviceId())));
    }

    @Override
    protected void moveCamera(LocationPoint point) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(point), 14));
    }

    /**
     * Linear search by id. Integer.equals compares values, so ids above the small cached range
     * still match where == on boxed values would not.
     */
    private String deviceName(Integer deviceId) {
        for (DeviceInformation device : devices) {
            if (device.getPkId().equals(deviceId)) {
                return device.getDeviceName();
            }
        }
        return null;
    }
}
