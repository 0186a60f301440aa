/*
 * Shows the latest alarms of every locally stored device in one list, grouped under device
 * headers. onCreateView loads the devices and calls fetchAlarms, which asks the server for all
 * their alarms at once, replaces the stored alarms with the answer and then calls showAlarms. A
 * failed request calls showAlarms directly on whatever is stored. showAlarms reads the alarms back
 * from storage per device, builds a flat list with header positions and per-name maps, and wraps
 * it in a HeaderAdapter whose header click opens FragmentMoreNotification for that device.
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.device.AlarmAdapter;
import app.ui.device.HeaderAdapter;
import ui.ListDividerDecoration;

import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.NotificationDetailActivity;
import com.project.xenotictracker.NotificationDetailNeshanActivity;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.AlarmModel;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.AnimResources;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import util.AppSettings;
import util.NetworkUtils;

import app.device.ResponseErrorHandler;

public class ListMessageFragment extends Fragment {

    private RecyclerView recyclerView;
    private AlarmAdapter adapter;
    /**
     * Device records read from local storage in onCreateView; their order sets the order of the
     * blocks in the list and is paired by index with totalsPerDevice.
     */
    private List devices = new ArrayList<>();
    private List alarms = new ArrayList<>();
    /**
     * These four maps are keyed by device name and hold the stored alarm count, the device primary
     * key, the server total, and the last alarm id recorded before the fetch; the header adapter
     * and the header click read them.
     */
    private HashMap alarmCountByName = new HashMap();
    private HashMap deviceIdByName = new HashMap();
    private HashMap totalByName = new HashMap();
    private HashMap lastAlarmIdByName = new HashMap();
    /**
     * Server totals by response position; null until a successful answer, and showAlarms uses that
     * null to take the stored-data path.
     */
    private int[] totalsPerDevice;
    private int deviceIndex = 0;
    private DialogFragment loadingDialog;

    /**
     * Builds a JSON array of every device's primary key and sends it in one request. The loading
     * dialog stays open until showAlarms or an error branch dismisses it.
     */
    private void fetchAlarms() {
        Gson gson = new Gson();
        JSONArray array = new JSONArray();


        loadingDialog = DialogUtils.showLoadingDialog(getChildFragmentManager(), StringRes.loading);
        for (DeviceInformation devInfo : (List<DeviceInformation>) devices) {
            // Last alarm ids are recorded here before the request is sent, so the map keeps the
            // values from before this fetch.
            lastAlarmIdByName.put(devInfo.getDeviceName(), devInfo.getLastAlarmId());
            array.put(devInfo.getPkId());
        }

        ApiClient.getInstance().getDeviceAlarms(array.toString()).enqueue(new Callback<String>() {

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showAlarms();
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {


                    if (response.code() == 200) {
                        Type alarmListType = new TypeToken<List<AlarmModel>>() {
                        }.getType();
                        List<AlarmModel> data = gson.fromJson(response.body(), alarmListType);

                        // Stored alarms are cleared before the loop, so storage is refilled from
                        // this answer alone.
                        totalsPerDevice = new int[data.size()];
                        Alarm.clear(getContext());
                        deviceIndex = 0;
                        for (AlarmModel alarmModel : data) {
                            // Each device's list is reversed before storing, and the id of its
                            // last element after reversal is saved as the device's last alarm id;
                            // a device with no alarms keeps its stored id.
                            Collections.reverse(alarmModel.getAlarm());
                            totalsPerDevice[deviceIndex] = alarmModel.getTotal();
                            for (Alarm alarm : alarmModel.getAlarm()) {
                                alarm.setDeviceId(alarmModel.getDeviceId());
                            }
                            if (!alarmModel.getAlarm().isEmpty()) {
                                Alarm.insert(getActivity(), alarmModel.getAlarm());
                                DeviceInformation.updateAlarmId(getActivity(), alarmModel.getAlarm().get(alarmModel.getAlarm().size() - 1).getId(), alarmModel.getDeviceId());
                            }
                            deviceIndex++;
                        }
                        showAlarms();
                    } else if (response.code() == 400) {
                        loadingDialog.dismiss();
                        ResponseErrorHandler.handle(response, getActivity());
                        getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));

                    } else {
                        loadingDialog.dismiss();
                        ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Detached, there is nothing left to close or tell.
                    if (getActivity() != null) {
                        loadingDialog.dismiss();
                        ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                    }
                }
            }
        });

    }


    /**
     * Builds the whole list from storage rather than from the server answer, so the success path
     * and the failure path show the same stored data.
     */
    private void showAlarms() {

        try {

            LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getActivity(), AnimResources.layout_animation_fall_down);
            HashMap posIdHead = new HashMap();
            List finalAlarms = new ArrayList();
            int pos = 0;
            // Without an answer (a failed request) the stored alarms are shown, each device's total
            // being its stored count.
            for (int i = 0; i < (totalsPerDevice == null ? devices.size() : totalsPerDevice.length); i++) {

                // Position i is paired with device i of the local list, so the i-th server total
                // is stored under the i-th local device's name.
                DeviceInformation devInfo = (DeviceInformation) devices.get(i);

                List alarms = Alarm.getAllWithId(getActivity(), devInfo.getPkId(), true);
                for (int j = 0; j < alarms.size(); j++) {
                    ((Alarm) alarms.get(j)).setDeviceId(devInfo.getPkId());
                }
                // After a failed request, the stored count stands in as the total, so the header
                // sees total equal to count.
                totalByName.put(devInfo.getDeviceName(), totalsPerDevice == null ? alarms.size() : totalsPerDevice[i]);
                alarmCountByName.put(devInfo.getDeviceName(), alarms.size());
                deviceIdByName.put(devInfo.getDeviceName(), devInfo.getPkId());

                // Devices without stored alarms get no header, though their map entries are still
                // filled. Example: A with 3 alarms, B with none and C with 2 give headers at 0 for
                // A and at 3 for C, and pos ends at 5.
                if (!alarms.isEmpty()) {

                    this.alarms = new ArrayList();
                    this.alarms.addAll(alarms);
                    // header positions: each device header sits before its block of alarms
                    if (i == 0) {
                        posIdHead.put(0, devInfo.getDeviceName());
                        pos = this.alarms.size();
                    } else {
                        posIdHead.put(pos, devInfo.getDeviceName());
                        pos = pos + this.alarms.size();
                    }
                    finalAlarms.addAll(this.alarms);

                }

            }

            // Tapping an item opens the detail screen only when it is unchecked and the device is
            // online; the alarm's own device id, set in the loop above, is passed along.
            adapter = new AlarmAdapter(getActivity(), finalAlarms, (item, position, isChecked) -> {
                if (!isChecked) {
                    if (!NetworkUtils.isOnline(getContext())) {
                        ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.error_failur_retrofit));
                        return;
                    } else {
                        Intent intent;
                        if (AppSettings.isGoogleMap(getActivity())) {
                            intent = new Intent(getActivity(), NotificationDetailActivity.class);
                        } else intent = new Intent(getActivity(), NotificationDetailNeshanActivity.class);
                        intent.putExtra("item", (Alarm) item);
                        intent.putExtra("idDevice", ((Alarm) item).getDeviceId());
                        intent.putExtra("idAlarm", ((Alarm) item).getId());
                        ListMessageFragment.this.startActivity(intent);
                    }
                }
            });
            List headerItems = new ArrayList();
            // Headers follow the HashMap's iteration order over positions, and each HeaderItem
            // carries its start index in the flat list.
            for (Map.Entry<Integer, String> e : (Set<Map.Entry<Integer, String>>) posIdHead.entrySet())
                headerItems.add(new HeaderAdapter.HeaderItem(e.getKey(), e.getValue()));

            HeaderAdapter.HeaderItem[] items = new HeaderAdapter.HeaderItem[headerItems.size()];

            FragmentActivity act = getActivity();

            // Without an activity the adapter is not attached, but the dialog is still dismissed
            // below.
            if (act != null) {
                HeaderAdapter headerAdapter = new HeaderAdapter(act, LayoutRes.view_header, IdRes.header_more, IdRes.header, 0, adapter, alarmCountByName, lastAlarmIdByName, totalByName);
                headerAdapter.setHeaderItems((HeaderAdapter.HeaderItem[]) headerItems.toArray(items));
                headerAdapter.setHeaderClickListener(new HeaderAdapter.HeaderClickListener() {

                    @Override
                    public void onHeaderClick(String deviceName) {
                        // The device's total and id are found by exact name match, and total stays
                        // 0 if the name is absent. The keys total and idDevice are the ones
                        // FragmentMoreNotification reads.
                        int total = 0;
                        if (NetworkUtils.isOnline(getContext())) {
                            for (Map.Entry<String, Integer> e : (Set<Map.Entry<String, Integer>>) totalByName.entrySet()) {
                                if (e.getKey().compareTo(deviceName) == 0) {
                                    total = e.getValue();
                                }
                            }
                            for (Map.Entry<String, Integer> e : (Set<Map.Entry<String, Integer>>) deviceIdByName.entrySet()) {
                                if (e.getKey().compareTo(deviceName) == 0) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("total", total);
                                    bundle.putInt("idDevice", e.getValue());
                                    ((MainActivity) getActivity()).showFragment(true, new FragmentMoreNotification(), bundle, true, 1, getActivity().getResources().getString(StringRes.fragment_more_notif));

                                }
                            }
                        } else {
                            ToastUtils.show(getActivity(), getActivity().getResources().getString(StringRes.error_failur_retrofit));
                        }

                    }
                });

                recyclerView.setLayoutAnimation(animation);
                recyclerView.setAdapter(headerAdapter);
                // Adds ListDividerDecoration alongside the DividerItemDecoration that onCreateView
                // added.
                recyclerView.addItemDecoration(new ListDividerDecoration(getActivity()));
            }
            loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            if (getActivity() != null)
                loadingDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_msg, container, false);

        AppSettings.setCurrentFragment(getActivity(), ListMessageFragment.class.getName());
        recyclerView = rootView.findViewById(IdRes.recyclerview);
        devices = DeviceInformation.getAll(getActivity());
        // The fetch runs asynchronously, so the layout manager and divider below are in place
        // before the answer reaches showAlarms.
        fetchAlarms();
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));


        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Puts back the marker for the default screen, which onCreateView had replaced with this
        // class name.
        AppSettings.setCurrentFragment(getActivity(), "first");
        super.onDestroyView();
    }
}
