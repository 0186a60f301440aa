package com.project.xenotictracker.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.carto.graphics.Color;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyleBuilder;
import com.google.gson.Gson;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.LocationPoint;
import com.project.xenotictracker.widget.ToastUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Marker;
import org.neshan.mapsdk.model.Polyline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import api.ApiClient;
import api.ErrorMessages;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppSettings;

/**
 * Replays one device's track (the DeviceInformation under "item") on the Neshan map. The user
 * picks a first and a last day with the date picker, no earlier than the playback months allowed
 * at login and no longer than the allowed weeks; Show loads the points page by page
 * (getDevicePlayback, paged by the id of the last point received) and draws the path; Play moves
 * a marker along the points, one every PLAY_STEP_MS.
 */
public class ReplayNeshanActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private static final int PLAY_STEP_MS = 500;

    private MapView mapView;
    private Button startDateButton;
    private Button endDateButton;
    private Button playButton;
    private TextView statusText;
    private DeviceInformation device;
    private Calendar startDate = Calendar.getInstance();
    private Calendar endDate = Calendar.getInstance();
    private final List<LocationPoint> points = new ArrayList<>();
    private Polyline path;
    private Marker marker;
    private int playIndex;
    private boolean playing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable playStep = new Runnable() {
        @Override
        public void run() {
            LocationPoint point = points.get(playIndex);
            LatLng position = toLatLng(point);
            marker.setLatLng(position);
            mapView.moveCamera(position, 0.4f);
            statusText.setText(getString(R.string.replay_point, point.getCreatedAt(), point.getSpeed()));
            playIndex++;
            if (playIndex < points.size()) {
                handler.postDelayed(this, PLAY_STEP_MS);
            } else {
                stopPlay();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay_neshan);
        device = (DeviceInformation) getIntent().getSerializableExtra("item");
        mapView = findViewById(R.id.map);
        startDateButton = findViewById(R.id.btn_start_date);
        endDateButton = findViewById(R.id.btn_end_date);
        playButton = findViewById(R.id.btn_play);
        statusText = findViewById(R.id.tv_status);
        statusText.setText(device.getDeviceName());
        showDates();

        startDateButton.setOnClickListener(v -> pickDate("start", startDate));
        endDateButton.setOnClickListener(v -> pickDate("end", endDate));
        findViewById(R.id.btn_show).setOnClickListener(v -> loadPlayback());
        playButton.setOnClickListener(v -> {
            if (playing) {
                stopPlay();
            } else {
                startPlay();
            }
        });
    }

    private void pickDate(String tag, Calendar date) {
        DatePickerDialog dialog = DatePickerDialog.newInstance(this,
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.MONTH, -AppSettings.getPlayBackMonthCount(this));
        dialog.setMinDate(minDate);
        dialog.setMaxDate(Calendar.getInstance());
        dialog.show(getSupportFragmentManager(), tag);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar date = Calendar.getInstance();
        date.set(year, monthOfYear, dayOfMonth);
        if ("start".equals(view.getTag())) {
            startDate = date;
        } else {
            endDate = date;
        }
        showDates();
    }

    private void showDates() {
        startDateButton.setText(format(startDate));
        endDateButton.setText(format(endDate));
    }

    private static String format(Calendar date) {
        return String.format(Locale.US, "%04d-%02d-%02d",
                date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    private void loadPlayback() {
        int maxWeeks = AppSettings.getPlayBackMaxWeek(this);
        long days = TimeUnit.MILLISECONDS.toDays(endDate.getTimeInMillis() - startDate.getTimeInMillis());
        if (format(endDate).compareTo(format(startDate)) < 0) {
            ToastUtils.showMessage(this, getString(R.string.replay_end_before_start));
            return;
        }
        if (days >= maxWeeks * 7L) {
            ToastUtils.showMessage(this, getString(R.string.replay_period_too_long, maxWeeks));
            return;
        }
        stopPlay();
        points.clear();
        mapView.removePolyline(path);
        mapView.removeMarker(marker);
        path = null;
        marker = null;
        statusText.setText(R.string.pls_wait);
        requestPage("0");
    }

    private void requestPage(String lastLocationId) {
        ApiClient.getService().getDevicePlayback("0".equals(lastLocationId), AppSettings.getToken(this),
                device.getPkId(), format(startDate), format(endDate), lastLocationId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.code() == 200 && response.body() != null) {
                    LocationPoint[] page = new Gson().fromJson(response.body(), LocationPoint[].class);
                    if (page.length > 0) {
                        points.addAll(Arrays.asList(page));
                        requestPage(String.valueOf(page[page.length - 1].getId()));
                    } else if (points.isEmpty()) {
                        statusText.setText(R.string.no_points_in_period);
                        ToastUtils.showMessage(ReplayNeshanActivity.this, getString(R.string.no_points_in_period));
                    } else {
                        showPath();
                    }
                } else {
                    statusText.setText(device.getDeviceName());
                    ToastUtils.showMessage(ReplayNeshanActivity.this, ErrorMessages.getErrorMessage("", ReplayNeshanActivity.this));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                statusText.setText(device.getDeviceName());
                ToastUtils.showMessage(ReplayNeshanActivity.this, ErrorMessages.getErrorMessage("", ReplayNeshanActivity.this));
            }
        });
    }

    private void showPath() {
        ArrayList<LatLng> line = new ArrayList<>();
        for (LocationPoint point : points) {
            line.add(toLatLng(point));
        }
        LineStyleBuilder lineStyle = new LineStyleBuilder();
        lineStyle.setColor(new Color(0xFF1565C0));
        lineStyle.setWidth(3);
        path = new Polyline(line, lineStyle.buildStyle());
        mapView.addPolyline(path);

        MarkerStyleBuilder markerStyle = new MarkerStyleBuilder();
        markerStyle.setSize(24);
        marker = new Marker(line.get(0), markerStyle.buildStyle());
        mapView.addMarker(marker);
        mapView.moveCamera(line.get(0), 0);
        mapView.setZoom(15, 0);
        playIndex = 0;
        statusText.setText(getString(R.string.replay_points, points.size()));
    }

    private void startPlay() {
        if (marker == null) {
            return;
        }
        if (playIndex >= points.size()) {
            playIndex = 0;
        }
        playing = true;
        playButton.setText(R.string.pause);
        handler.post(playStep);
    }

    private void stopPlay() {
        playing = false;
        handler.removeCallbacks(playStep);
        playButton.setText(R.string.play);
    }

    private static LatLng toLatLng(LocationPoint point) {
        return new LatLng(Double.parseDouble(point.getLatitude()), Double.parseDouble(point.getLongitude()));
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(playStep);
        super.onDestroy();
    }
}
