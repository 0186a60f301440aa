/*
 * Draws the replayed track on a Google map that arrives asynchronously after setUpMap while the
 * points arrive from the network; whichever of the two comes last calls addPath. path and marker
 * stay null until something is drawn, and clearPath and moveMarker allow for that.
 */
package com.project.xenotictracker.view.activity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.LocationPoint;

/**
 * Replays one device's track on Google Maps (dates, paging and playback: BaseReplayActivity).
 * The path and marker are drawn once both the map and the points are there.
 */
public class ReplayActivity extends BaseReplayActivity implements OnMapReadyCallback {

    private GoogleMap googleMap;
    private Polyline path;
    private Marker marker;

    @Override
    protected int layoutId() {
        return R.layout.activity_replay;
    }

    @Override
    protected void setUpMap() {
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // When the points came first, drawPath found no map and drew nothing, so the path is drawn
        // here; the path check keeps it from being drawn twice.
        if (path == null && !points.isEmpty()) {
            addPath();
        }
    }

    @Override
    protected void clearPath() {
        // addPath sets path and marker together, so a non-null path means the marker exists too.
        if (path != null) {
            path.remove();
            marker.remove();
        }
        path = null;
        marker = null;
    }

    @Override
    protected void drawPath() {
        if (googleMap != null) {
            addPath();
        }
    }

    private void addPath() {
        PolylineOptions line = trackLine();
        for (LocationPoint point : points) {
            line.add(toLatLng(point));
        }
        path = googleMap.addPolyline(line);
        marker = googleMap.addMarker(new MarkerOptions().position(toLatLng(points.get(0))).title(device.getDeviceName()));
        // The camera starts at zoom 15 on the first point, where the marker stands before playing.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(points.get(0)), 15));
    }

    @Override
    protected boolean canPlay() {
        return !points.isEmpty();
    }

    @Override
    protected void moveMarker(LocationPoint point) {
        LatLng position = toLatLng(point);
        // Before the map and path are there the marker is null, so play steps only update the
        // status text and the camera stays put.
        if (marker != null) {
            marker.setPosition(position);
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(position));
        }
    }
}
