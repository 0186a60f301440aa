package com.project.xenotictracker.view.activity;

import android.content.Intent;
import android.os.Bundle;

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
 * What RoutingActivity (Google Maps) and RoutingNeshanActivity share: the devices selected on the
 * main screen (the sticky RouteEvent) are loaded with their recent tracks (getDeviceTracks); each
 * track with points is drawn as a line with a marker on its last position, and the camera goes to
 * the last position drawn. Back returns to a new MainActivity, since MainActivity finished when it
 * opened this screen. The subclasses set up their map and draw on it.
 */
public abstract class BaseRoutingActivity extends BaseActivity {

    protected List<DeviceInformation> devices;

    /** The screen's layout; it holds the map under R.id.map. */
    protected abstract int layoutId();

    /** Finds the map in the layout; called after setContentView. */
    protected abstract void setUpMap();

    /** The server's answer has arrived: draw it with showTracks (now or once the map is there). */
    protected abstract void onTracksLoaded(DeviceTrack[] tracks);

    /** Draws one device's track (never empty) as a line and its last position as a marker. */
    protected abstract void drawTrack(DeviceTrack track);

    /** Moves the camera to this point. */
    protected abstract void moveCamera(LocationPoint point);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        devices = EventBus.getDefault().getStickyEvent(RouteEvent.class).devices;
        setUpMap();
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
                    onTracksLoaded(new Gson().fromJson(response.body(), DeviceTrack[].class));
                } else {
                    ToastUtils.show(BaseRoutingActivity.this, ErrorMessages.getMessage("", BaseRoutingActivity.this));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                ToastUtils.show(BaseRoutingActivity.this, ErrorMessages.getMessage("", BaseRoutingActivity.this));
            }
        });
    }

    protected void showTracks(DeviceTrack[] tracks) {
        LocationPoint lastPosition = null;
        for (DeviceTrack track : tracks) {
            if (track.getTracks() == null || track.getTracks().isEmpty()) {
                continue;
            }
            drawTrack(track);
            lastPosition = track.getTracks().get(track.getTracks().size() - 1);
        }
        if (lastPosition != null) {
            moveCamera(lastPosition);
        } else {
            ToastUtils.show(this, getString(R.string.no_track_found));
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
