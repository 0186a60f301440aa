package com.project.xenotictracker;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.carto.styles.MarkerStyleBuilder;
import com.google.gson.Gson;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.widget.ToastUtils;

import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Marker;

import api.ApiClient;
import api.ErrorMessages;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppSettings;

/**
 * One alarm's detail on the Neshan map: its text, time and device, and its place as a marker. The
 * alarm id comes from "id" (opened from a push, with "isFromNotification") or from the "item"
 * alarm (opened from the alarm lists); the alarm is loaded with getAlarmDetail.
 */
public class NotificationDetailNeshanActivity extends AppCompatActivity {

    private TextView messageView;
    private TextView timeView;
    private TextView deviceView;
    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail_neshan);
        messageView = findViewById(R.id.tv_alarm_message);
        timeView = findViewById(R.id.tv_alarm_time);
        deviceView = findViewById(R.id.tv_alarm_device);
        mapView = findViewById(R.id.map);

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
                    Alarm alarm = new Gson().fromJson(response.body(), Alarm.class);
                    messageView.setText(alarm.getMessage());
                    timeView.setText(alarm.getCreatedAt());
                    deviceView.setText(DeviceInformation.getDeviceWithId(NotificationDetailNeshanActivity.this, alarm.getDeviceId()).getDeviceName());
                    LatLng place = new LatLng(Double.parseDouble(alarm.getLatitude()), Double.parseDouble(alarm.getLongitude()));
                    mapView.addMarker(new Marker(place, new MarkerStyleBuilder().buildStyle()));
                    mapView.moveCamera(place, 0f);
                    mapView.setZoom(15f, 0f);
                } else {
                    ToastUtils.show(NotificationDetailNeshanActivity.this, ErrorMessages.getMessage("", NotificationDetailNeshanActivity.this));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                ToastUtils.show(NotificationDetailNeshanActivity.this, getString(R.string.check_internet));
            }
        });
    }
}
