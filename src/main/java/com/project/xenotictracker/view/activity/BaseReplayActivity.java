package com.project.xenotictracker.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.LocationPoint;
import com.project.xenotictracker.widget.ToastUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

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
 * What ReplayActivity (Google Maps) and ReplayNeshanActivity share. Replays one device's track
 * (the DeviceInformation under "item"): the user picks a first and a last day with the date
 * picker, no earlier than the playback months allowed at login and no longer than the allowed
 * weeks; Show loads the points page by page (getDevicePlayback, paged by the id of the last point
 * received) and has the path drawn; Play moves the marker along the points, one every
 * PLAY_STEP_MS. The subclasses set up their map and draw the path and the marker on it.
 */
public abstract class BaseReplayActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    private static final int PLAY_STEP_MS = 500;

    protected DeviceInformation device;
    protected final List<LocationPoint> points = new ArrayList<>();
    private Button startDateButton;
    private Button endDateButton;
    private Button playButton;
    private TextView statusText;
    private Calendar startDate = Calendar.getInstance();
    private Calendar endDate = Calendar.getInstance();
    private int playIndex;
    private boolean playing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable playStep = new Runnable() {
        @Override
        public void run() {
            LocationPoint point = points.get(playIndex);
            moveMarker(point);
            statusText.setText(getString(R.string.replay_point, point.getCreatedAt(), point.getSpeed()));
            playIndex++;
            if (playIndex < points.size()) {
                handler.postDelayed(this, PLAY_STEP_MS);
            } else {
                stopPlay();
            }
        }
    };

    /** The screen's layout; it holds the map under R.id.map. */
    protected abstract int layoutId();

    /** Finds the map in the layout; called after setContentView. */
    protected abstract void setUpMap();

    /** Removes the path and the marker drawn for the last period, if any. */
    protected abstract void clearPath();

    /** Draws the loaded points as a path with a marker on the first one. */
    protected abstract void drawPath();

    /** Whether Play can start. */
    protected abstract boolean canPlay();

    /** Puts the marker (and the camera) on the point being played. */
    protected abstract void moveMarker(LocationPoint point);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        device = (DeviceInformation) getIntent().getSerializableExtra("item");
        setUpMap();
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
        if (days >= maxWeeks * 7L) {
            ToastUtils.show(this, getString(R.string.replay_period_too_long, maxWeeks));
            return;
        }
        stopPlay();
        points.clear();
        clearPath();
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
                        ToastUtils.show(BaseReplayActivity.this, getString(R.string.no_points_in_period));
                    } else {
                        showPath();
                    }
                } else {
                    statusText.setText(device.getDeviceName());
                    ToastUtils.show(BaseReplayActivity.this, ErrorMessages.getMessage("", BaseReplayActivity.this));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                statusText.setText(device.getDeviceName());
                ToastUtils.show(BaseReplayActivity.this, ErrorMessages.getMessage("", BaseReplayActivity.this));
            }
        });
    }

    private void showPath() {
        playIndex = 0;
        statusText.setText(getString(R.string.replay_points, points.size()));
        drawPath();
    }

    private void startPlay() {
        if (!canPlay()) {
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

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(playStep);
        super.onDestroy();
    }
}
