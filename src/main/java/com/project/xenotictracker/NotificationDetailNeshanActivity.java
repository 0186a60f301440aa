/*
 * Marks the alarm's place on the Neshan MapView from the layout. No wait for the map is needed:
 * the base onCreate calls setUpMap before it starts the alarm load, so mapView is already set when
 * showPlace runs.
 */
package com.project.xenotictracker;

import com.carto.styles.MarkerStyleBuilder;
import com.project.xenotictracker.model.Alarm;

import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Marker;

/**
 * One alarm's detail on the Neshan map (loading: BaseNotificationDetailActivity).
 */
public class NotificationDetailNeshanActivity extends BaseNotificationDetailActivity {

    private MapView mapView;

    @Override
    protected int layoutId() {
        return R.layout.activity_notification_detail_neshan;
    }

    @Override
    protected void setUpMap() {
        mapView = findViewById(R.id.map);
    }

    @Override
    protected void showPlace(Alarm alarm) {
        // The coordinates arrive as strings, and Double.parseDouble throws on null or non-numeric
        // text.
        LatLng place = new LatLng(Double.parseDouble(alarm.getLatitude()), Double.parseDouble(alarm.getLongitude()));
        mapView.addMarker(new Marker(place, new MarkerStyleBuilder().buildStyle()));
        mapView.moveCamera(place, 0f);
        mapView.setZoom(15f, 0f);
    }
}
