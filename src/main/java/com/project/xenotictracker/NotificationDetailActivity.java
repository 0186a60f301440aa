package com.project.xenotictracker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.project.xenotictracker.model.Alarm;

/**
 * One alarm's detail on Google Maps (loading: BaseNotificationDetailActivity). The place is
 * marked once both the map and the alarm are there.
 */
public class NotificationDetailActivity extends BaseNotificationDetailActivity implements OnMapReadyCallback {

    private GoogleMap googleMap;
    private Alarm alarm;

    @Override
    protected int layoutId() {
        return R.layout.activity_notification_detail;
    }

    @Override
    protected void setUpMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        markPlace();
    }

    @Override
    protected void showPlace(Alarm alarm) {
        this.alarm = alarm;
        markPlace();
    }

    /** Runs when both the map and the alarm are there, whichever comes last. */
    private void markPlace() {
        if (googleMap == null || alarm == null) {
            return;
        }
        LatLng place = new LatLng(Double.parseDouble(alarm.getLatitude()), Double.parseDouble(alarm.getLongitude()));
        googleMap.addMarker(new MarkerOptions().position(place).title(alarm.getMessage()));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 15));
    }
}
