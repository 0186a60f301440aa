package com.project.xenotictracker.view.activity;

import com.carto.graphics.Color;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyleBuilder;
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
            line.add(toLatLng(point));
        }
        LineStyleBuilder lineStyle = new LineStyleBuilder();
        lineStyle.setColor(new Color(0xFF1565C0));
        lineStyle.setWidth(3);
        mapView.addPolyline(new Polyline(line, lineStyle.buildStyle()));

        MarkerStyleBuilder markerStyle = new MarkerStyleBuilder();
        markerStyle.setSize(24);
        mapView.addMarker(new Marker(line.get(line.size() - 1), markerStyle.buildStyle()));
    }

    @Override
    protected void moveCamera(LocationPoint point) {
        mapView.moveCamera(toLatLng(point), 0);
        mapView.setZoom(14, 0);
    }

    private static LatLng toLatLng(LocationPoint point) {
        return new LatLng(Double.parseDouble(point.getLatitude()), Double.parseDouble(point.getLongitude()));
    }
}
