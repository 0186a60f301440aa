/*
 * Supplies the Neshan map side of the replay screen through BaseReplayActivity's hooks. setUpMap
 * binds the MapView, and drawPath turns the loaded points into one polyline, puts a marker on the
 * first point and centers there at zoom 15. moveMarker then steps that marker and camera to each
 * point, and clearPath removes both from the map. The path and marker fields are the state these
 * hooks share, so canPlay stays false until a path has been drawn and again after it is cleared.
 */
package com.project.xenotictracker.view.activity;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.LocationPoint;

import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Marker;
import org.neshan.mapsdk.model.Polyline;

import java.util.ArrayList;

/**
 * Replays one device's track on the Neshan map (dates, paging and playback: BaseReplayActivity).
 */
public class ReplayNeshanActivity extends BaseReplayActivity {

    private MapView mapView;
    /**
     * Null before the first drawPath and after clearPath; canPlay checks the marker for exactly
     * this.
     */
    private Polyline path;
    private Marker marker;

    @Override
    protected int layoutId() {
        return R.layout.activity_replay_neshan;
    }

    @Override
    protected void setUpMap() {
        mapView = findViewById(R.id.map);
    }

    @Override
    protected void clearPath() {
        mapView.removePolyline(path);
        mapView.removeMarker(marker);
        path = null;
        marker = null;
    }

    @Override
    protected void drawPath() {
        // Expects points to hold at least one point, because the marker and camera are placed on
        // line.get(0).
        ArrayList<LatLng> line = new ArrayList<>();
        for (LocationPoint point : points) {
            line.add(toNeshanLatLng(point));
        }
        path = new Polyline(line, trackLineStyle());
        mapView.addPolyline(path);

        marker = new Marker(line.get(0), trackMarkerStyle());
        mapView.addMarker(marker);
        mapView.moveCamera(line.get(0), 0);
        mapView.setZoom(15, 0);
    }

    @Override
    protected boolean canPlay() {
        return marker != null;
    }

    @Override
    protected void moveMarker(LocationPoint point) {
        LatLng position = toNeshanLatLng(point);
        // The same marker object is moved rather than replaced, which is why drawPath must have
        // created it first.
        marker.setLatLng(position);
        mapView.moveCamera(position, 0.4f);
    }
}
