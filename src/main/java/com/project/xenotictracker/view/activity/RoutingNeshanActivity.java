/*
 * Shows device tracks on the Neshan map. The MapView is taken straight from the layout in
 * setUpMap, so onTracksLoaded can pass the tracks to showTracks at once without waiting for the
 * map. drawTrack draws each track as a polyline with a marker at its last point. moveCamera
 * centers on a point and then sets zoom 14.
 */
package com.project.xenotictracker.view.activity;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceTrack;
import com.project.xenotictracker.model.LocationPoint;

import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Marker;
import org.neshan.mapsdk.model.Polyline;

import java.util.ArrayList;

/**
 * Routing on the Neshan map (loading and back: BaseRoutingActivity).
 */
public class RoutingNeshanActivity extends BaseRoutingActivity {

    private MapView mapView;

    @Override
    protected int layoutId() {
        return R.layout.activity_routing_neshan;
    }

    @Override
    protected void setUpMap() {
        mapView = findViewById(R.id.map);
    }

    @Override
    protected void onTracksLoaded(DeviceTrack[] tracks) {
        showTracks(tracks);
    }

    @Override
    protected void drawTrack(DeviceTrack track) {
        ArrayList<LatLng> line = new ArrayList<>();
        for (LocationPoint point : track.getTracks()) {
            line.add(toNeshanLatLng(point));
        }
        mapView.addPolyline(new Polyline(line, trackLineStyle()));

        // The marker sits on the track's final point, so a track needs at least one point here.
        mapView.addMarker(new Marker(line.get(line.size() - 1), trackMarkerStyle()));
    }

    @Override
    protected void moveCamera(LocationPoint point) {
        // Centers first, then applies the zoom as a second call, both with a duration of 0.
        mapView.moveCamera(toNeshanLatLng(point), 0);
        mapView.setZoom(14, 0);
    }
}
