package com.project.xenotictracker;

import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.BaseActivity;
import com.project.xenotictracker.widget.ToastUtils;

import api.ApiClient;
import api.ErrorMessages;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppSettings;

/**
 * What NotificationDetailActivity (Google Maps) and NotificationDetailNeshanActivity share: one
 * alarm's detail, its text, time and device, and its place as a marker. The alarm id comes from
 * "id" (opened from a push, with "isFromNotification") or from the "item" alarm (opened from the
 * alarm lists); the alarm is loaded with getAlarmDetail. The subclasses set up their map and mark
 * the place on it.
 */
public abstract class BaseNotificationDetailActivity extends BaseActivity {

    private TextView messageView;
    private TextView timeView;
    private TextView deviceView;

    /** The screen's layout; it holds the map under R.id.map. */
    protected abstract int layoutId();

    /** Finds the map in the layout; called after setContentView. */
    protected abstract void setUpMap();

    /** Marks the loaded alarm's place on the map. */
    protected abstract void showPlace(Alarm alarm);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        messageView = findViewById(R.id.tv_alarm_message);
        timeView = findViewById(R.id.tv_alarm_time);
        deviceView = findViewById(R.id.tv_alarm_device);
        setUpMap();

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
                    deviceView.setText(DeviceInformation.getDeviceWithId(BaseNotificationDetailActivity.this, alarm.getDeviceId()).getDeviceName());
                    showPlace(alarm);
                } else {
                    ToastUtils.show(BaseNotificationDetailActivity.this, ErrorMessages.getMessage("", BaseNotificationDetailActivity.this));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                ToastUtils.show(BaseNotificationDetailActivity.this, getString(R.string.check_internet));
            }
        });
    }
}
