package com.project.xenotictracker.view.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.carto.graphics.Color;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyleBuilder;
import com.google.gson.Gson;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.DeviceTrack;
import com.project.xenotictracker.model.LocationPoint;
import com.project.xenotictracker.widget.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Marker;
import org.neshan.mapsdk.model.Polyline;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import api.ErrorMessages;
import events.RouteEvent;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Routing on the Neshan map: the devices selected on the main screen (the sticky RouteEvent),
 * each with its recent track as a line and its last position as a marker. Back returns to a new
 * MainActivity, since MainActivity finished when it opened this screen.
 */
public class RoutingNeshanActivity extends AppCompatActivity {

    private MapView mapView;
    private List<DeviceInformation> devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routing_neshan);
        mapView = findViewById(R.id.map);
        devices = EventBus.getDefault().getStickyEvent(RouteEvent.class).devices;
        loadTracks();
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
                    showTracks(new Gson().fromJson(response.body(), DeviceTrack[].class));
                } else {
                    ToastUtils.showMessage(RoutingNeshanActivity.this, ErrorMessages.getErrorMessage("", RoutingNeshanActivity.this));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                ToastUtils.showMessage(RoutingNeshanActivity.this, ErrorMessages.getErrorMessage("", RoutingNeshanActivity.this));
            }
        });
    }

    private void showTracks(DeviceTrack[] tracks) {
        LatLng lastPosition = null;
        for (DeviceTrack track : tracks) {
            if (track.getTracks() == null || track.getTracks().isEmpty()) {
                continue;
            }
            ArrayList<LatLng> line = new ArrayList<>();
            for (LocationPoint point : track.getTracks()) {
                line.add(new LatLng(Double.parseDouble(point.getLatitude()), Double.parseDouble(point.getLongitude())));
            }
            LineStyleBuilder lineStyle = new LineStyleBuilder();
            lineStyle.setColor(new Color(0xFF1565C0));
            lineStyle.setWidth(3);
            mapView.addPolyline(new Polyline(line, lineStyle.buildStyle()));

            lastPosition = line.get(line.size() - 1);
            MarkerStyleBuilder markerStyle = new MarkerStyleBuilder();
            markerStyle.setSize(24);
            mapView.addMarker(new Marker(lastPosition, markerStyle.buildStyle()));
        }
        if (lastPosition != null) {
            mapView.moveCamera(lastPosition, 0);
            mapView.setZoom(14, 0);
        } else {
            ToastUtils.showMessage(this, getString(R.string.no_track_found));
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
