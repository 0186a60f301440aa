package com.project.xenotictracker;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.widget.ToastUtils;

import api.ApiClient;
import api.ErrorMessages;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppSettings;

/**
 * One alarm's detail on Google Maps: its text, time and device, and its place as a marker. The
 * alarm id comes from "id" (opened from a push, with "isFromNotification") or from the "item"
 * alarm (opened from the alarm lists); the alarm is loaded with getAlarmDetail.
 */
public class NotificationDetailActivity extends AppCompatActivity implements OnMapReadyCallback {

    private TextView messageView;
    private TextView timeView;
    private TextView deviceView;
    private GoogleMap googleMap;
    private Alarm alarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);
        messageView = findViewById(R.id.tv_alarm_message);
        timeView = findViewById(R.id.tv_alarm_time);
        deviceView = findViewById(R.id.tv_alarm_device);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        String alarmId;
        if (getIntent().getBooleanExtra("isFromNotification", false)) {
            // The launch flag has done its work; cleared so the next start of the main screen does
            // not open this alarm again.
            AppSettings.setOpenNotification(this, false);
            alarmId = String.valueOf(getIntent().getExtras().get("id"));
        } else {
            alarmId = String.valueOf(((Alarm) getIntent().getSerializableExtra("item")).getId());
        }
        loadAlarm(alarmId);
    }

    private void loadAlarm(String alarmId) {
        ApiClient.getInstance().getAlarmDetail(alarmId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.code() == 200) {
                    alarm = new Gson().fromJson(response.body(), Alarm.class);
                    messageView.setText(alarm.getMessage());
                    timeView.setText(alarm.getCreatedAt());
                    deviceView.setText(DeviceInformation.getDeviceWithId(NotificationDetailActivity.this, alarm.getDeviceId()).getDeviceName());
                    showPlace();
                } else {
                    ToastUtils.show(NotificationDetailActivity.this, ErrorMessages.getMessage("", NotificationDetailActivity.this));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                ToastUtils.show(NotificationDetailActivity.this, getString(R.string.check_internet));
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        showPlace();
    }

    /** Runs when both the map and the alarm are there, whichever comes last. */
    private void showPlace() {
        if (googleMap == null || alarm == null) {
            return;
        }
        LatLng place = new LatLng(Double.parseDouble(alarm.getLatitude()), Double.parseDouble(alarm.getLongitude()));
        googleMap.addMarker(new MarkerOptions().position(place).title(alarm.getMessage()));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 15));
    }
}
