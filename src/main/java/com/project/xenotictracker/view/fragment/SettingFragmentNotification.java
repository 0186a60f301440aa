/*
 * Shows the alarm-notification switches for one device and sends each switch change to the server.
 * onCreateView reads the DeviceInformation passed under the "info" argument and calls
 * loadNotificationTypes. That method fetches the device's settings, replaces the notifications
 * list and only then builds the RecyclerView and its adapter through setupRecyclerView. The
 * adapter's switch callback calls updateNotification with the device pkId when the network is
 * available. The current page is recorded on creation and reset to "first" on teardown.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.App;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.NotificationTypeModel;
import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.widget.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.project.xenotictracker.R;

import adapter.NotificationAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import util.NetworkUtils;
import util.AppSettings;

public class SettingFragmentNotification extends Fragment {

    private RecyclerView notificationList;
    private View rootView;
    /**
     * Starts empty and is replaced, not appended to, by the parsed server list before the adapter
     * is created.
     */
    private List notifications = new ArrayList();
    /**
     * Device whose settings are shown; its pkId keys both the load request and every update.
     */
    private DeviceInformation device;
    private NotificationAdapter notificationAdapter;

    /**
     * Must run after notifications holds the server list, because the adapter is built around the
     * list reference held at that moment.
     */
    private void setupRecyclerView() {
        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_right_to_left);

        notificationAdapter = new NotificationAdapter(getActivity(), notifications);
        notificationAdapter.setOnSwitchListener(new NotificationAdapter.OnSwitchListener() {
            @Override
            public void onSwitch(int notificationTypeId, boolean enable) {
                // Switch changes are sent only when a connection is available; offline, the user
                // gets a toast instead of a request.
                if (NetworkUtils.isOnline(getActivity())) {
                    updateNotification(device.getPkId(), notificationTypeId, enable);
                } else {
                    ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.check_your_internet));

                    // Nothing was sent, so the switched entry goes back to its setting.
                    restoreSwitch(notificationTypeId, enable);
                }
            }
        });

        notificationList.setHasFixedSize(true);
        notificationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        notificationList.setLayoutAnimation(animation);
        notificationList.setAdapter(notificationAdapter);
    }

    private void loadNotificationTypes() {

        // A null body is treated as an invalid user, giving a toast and a jump to LoginActivity. A
        // 200 with a body rebuilds the list, while other codes with a body and network failures
        // change nothing.
        ApiClient.getInstance().getAlarmSetting(device.getPkId()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.body() != null) {
                        if (response.code() == 200) {
                            Gson gson = new Gson();
                            Type collectionType = new TypeToken<List<NotificationTypeModel>>() {
                            }.getType();
                            notifications = gson.fromJson((String) response.body(), collectionType);
                            setupRecyclerView();

                        }
                    } else {
                        ToastUtils.show(App.getContext(), getActivity().getResources().getString(R.string.invalid_user));
                        startActivity(new Intent(App.getContext(), LoginActivity.class));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null)
                        ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                }
            }
        });
    }

    /**
     * Sends one switch change; the list is not reloaded. A refused or failed change puts the
     * switched entry back and tells the user, as the offline branch does.
     */
    private void updateNotification(int deviceId, int notificationTypeId, boolean enable) {

        ApiClient.getInstance().setAlarmSetting(deviceId, notificationTypeId, enable).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                onResponse(call, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response != null && response.isSuccessful() || getActivity() == null) return;
                ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                restoreSwitch(notificationTypeId, enable);
            }
        });
    }

    /**
     * Puts the entry of this notification type back to the setting it had before the switch and
     * redraws only its row.
     */
    private void restoreSwitch(int notificationTypeId, boolean enable) {
        int position = 0;
        while (((NotificationTypeModel) notifications.get(position)).getId() != notificationTypeId) position++;
        ((NotificationTypeModel) notifications.get(position)).setSetting(enable ? 0 : 1);
        notificationAdapter.notifyItemChanged(position, notifications);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notification_alarm_setting, container, false);
        AppSettings.setCurrentFragment(getActivity(), SettingFragmentNotification.class.getName());

        notificationList = rootView.findViewById(R.id.recyclerview_notification_list_device);
        // Callers must put a serializable DeviceInformation under the "info" key before this view
        // is created.
        device = (DeviceInformation) getArguments().getSerializable("info");

        loadNotificationTypes();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        AppSettings.setCurrentFragment(getActivity(), "first");
        super.onDestroyView();
    }
}
