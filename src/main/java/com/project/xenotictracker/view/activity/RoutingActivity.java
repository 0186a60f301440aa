package com.project.xenotictracker.view.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.DeviceTrack;
import com.project.xenotictracker.model.LocationPoint;
import com.project.xenotictracker.widget.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import api.ErrorMessages;
import events.RouteEvent;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Routing on Google Maps: the devices selected on the main screen (the sticky RouteEvent), each
 * with its recent track as a line and its last position as a marker. The tracks are drawn once
 * both the map and the server's answer are there. Back returns to a new MainActivity, since
 * MainActivity finished when it opened this screen.
 */
public class RoutingActivity extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap googleMap;
    private List<DeviceInformation> devices;
    private DeviceTrack[] tracks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routing);
        devices = EventBus.getDefault().getStickyEvent(RouteEvent.class).devices;
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        loadTracks();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        if (tracks != null) {
            drawTracks();
        }
    }

    private void loadTracks() {
        List<Integer> ids = new ArrayList<>();
        for (DeviceInformation device : devices) {
            ids.add(device.getPkId());
        }
        ApiClient.getInstance().getDeviceTracks(new Gson().toJson(ids)).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.code() == 200 && response.body() != null) {
                    tracks = new Gson().fromJson(response.body(), DeviceTrack[].class);
                    if (googleMap != null) {
                        drawTracks();
                    }
                } else {
                    ToastUtils.showMessage(RoutingActivity.this, ErrorMessages.getErrorMessage("", RoutingActivity.this));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                ToastUtils.showMessage(RoutingActivity.this, ErrorMessages.getErrorMessage("", RoutingActivity.this));
            }
        });
    }

    private void drawTracks() {
        LatLng lastPosition = null;
        for (DeviceTrack track : tracks) {
            if (track.getTracks() == null || track.getTracks().isEmpty()) {
                continue;
            }
            PolylineOptions line = new PolylineOptions().color(0xFF1565C0).width(6);
            for (LocationPoint point : track.getTracks()) {
                lastPosition = new LatLng(Double.parseDouble(point.getLatitude()), Double.parseDouble(point.getLongitude()));
                line.add(lastPosition);
            }
            googleMap.addPolyline(line);
            googleMap.addMarker(new MarkerOptions().position(lastPosition).title(deviceName(track.getDeviceId())));
        }
        if (lastPosition != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPosition, 14));
        } else {
            ToastUtils.showMessage(this, getString(R.string.no_track_found));
        }
    }

    private String deviceName(Integer deviceId) {
        for (DeviceInformation device : devices) {
            if (device.getPkId().equals(deviceId)) {
                return device.getDeviceName();
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
