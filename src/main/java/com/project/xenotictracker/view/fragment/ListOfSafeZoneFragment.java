/*
 * Lists and toggles the safe zones of the device passed under "item". onResume marks this screen
 * as current and reloads the fences each time, so changes made in the fence editor appear on
 * return. loadFences fetches every fence, and showFences keeps only those of this device, building
 * one row with a switch for each. A switch sends setFenceStatus, and when that fails the list is
 * reloaded so the switches show the server's state again. onCreateView subscribes to guide events
 * and onDestroyView disposes of that subscription, so the subscription lives only as long as the
 * view.
 */
package com.project.xenotictracker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.Fence;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;

import api.ApiClient;
import api.ErrorMessages;
import bus.RxBus;
import io.reactivex.disposables.Disposable;
import res.GuideHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppSettings;

/**
 * The safe zones of one device (the DeviceInformation under "item"): the fences from
 * /api/deviceFences that belong to it, each with a switch that turns it on or off. Adding opens
 * the fence editor with "item"; tapping a fence opens it with "item" and "info". The editor is the
 * Google Maps one or the Neshan one, by the map setting.
 */
public class ListOfSafeZoneFragment extends Fragment {

    private DeviceInformation device;
    private LinearLayout fenceList;
    private TextView emptyText;
    private Button addButton;
    /**
     * Held from onCreateView to onDestroyView so it can be disposed with the view.
     */
    private Disposable guideSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_of_safe_zone, container, false);
        device = (DeviceInformation) getArguments().getSerializable("item");
        fenceList = view.findViewById(R.id.fence_list);
        emptyText = view.findViewById(R.id.tv_empty);
        addButton = view.findViewById(R.id.btn_add_fence);
        // A null fence opens the editor for a new fence.
        addButton.setOnClickListener(v -> openFence(null));

        // The main screen's guide link asks for this screen's guide with the value 9.
        guideSubscription = RxBus.getInstance().guideEvents().subscribe(value -> {
            if (value == 9) {
                showGuide();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen as current, the counterpart of the "first" that onDestroyView writes
        // back.
        AppSettings.setCurrentFragment(getActivity(), ListOfSafeZoneFragment.class.getName());
        // Reloaded on every resume, not once, so returning from the editor shows its changes.
        loadFences();
    }

    @Override
    public void onDestroyView() {
        // Disposed before the view goes, so a later guide event cannot reach showGuide with a
        // destroyed view.
        guideSubscription.dispose();
        // Leaving this screen gives the guide link back to the device list.
        AppSettings.setCurrentFragment(getActivity(), "first");
        super.onDestroyView();
    }

    private void loadFences() {
        ApiClient.getInstance().getFences().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (getActivity() == null) {
                    return;
                }
                // A 200 with no body is treated like an error.
                if (response.code() == 200 && response.body() != null) {
                    showFences(new Gson().fromJson(response.body(), Fence[].class));
                } else {
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (getActivity() != null) {
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                }
            }
        });
    }

    private void showFences(Fence[] fences) {
        // Old rows are removed first so that each reload rebuilds the list instead of adding to
        // it.
        fenceList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (Fence fence : fences) {
            // The server returns the fences of every device; e.g. for device 5, a fence with
            // deviceId 8 is skipped.
            if (!device.getPkId().equals(fence.getDeviceId())) {
                continue;
            }
            View row = inflater.inflate(R.layout.item_fence, fenceList, false);
            ((TextView) row.findViewById(R.id.tv_fence_name)).setText(fence.getFenceName());
            ((TextView) row.findViewById(R.id.tv_fence_radius)).setText(getString(R.string.fence_radius_km, fence.getRadius() / 1000.0));
            Switch activeSwitch = row.findViewById(R.id.switch_active);
            // A null isActive counts as off; only the value 1 counts as on.
            activeSwitch.setChecked(fence.getIsActive() != null && fence.getIsActive() == 1);
            // The listener is attached after setChecked, so filling in the first state sends no
            // request.
            activeSwitch.setOnCheckedChangeListener((button, checked) -> setFenceStatus(fence, checked));
            row.setOnClickListener(v -> openFence(fence));
            fenceList.addView(row);
        }
        // Counts the rows actually added, so a device whose fences are all filtered out still
        // shows the empty text.
        emptyText.setVisibility(fenceList.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void setFenceStatus(Fence fence, boolean active) {
        ApiClient.getInstance().setFenceStatus(active ? 1 : 0, fence.getId()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Success only when the body equals the ok_res string. Otherwise the list is
                // reloaded, which rebuilds the switches from the server's state; the new switches
                // get their state before their listeners, so the reload sends no request of its
                // own.
                if (getActivity() != null && !getString(R.string.ok_res).equals(response.body())) {
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                    loadFences();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (getActivity() != null) {
                    ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                    loadFences();
                }
            }
        });
    }

    private void openFence(Fence fence) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", device);
        if (fence != null) {
            bundle.putSerializable("info", fence);
        }
        // The map setting picks the editor; each editor is shown under its own tag.
        if (AppSettings.isGoogleMap(getActivity())) {
            ((MainActivity) getActivity()).showFragment(true, new SafeZoneFragment(), bundle, true, 1, "SafeZoneFragment");
        } else {
            ((MainActivity) getActivity()).showFragment(true, new SafeZoneFragment2(), bundle, true, 1, "SafeZoneFragmentNeshan");
        }
    }

    private void showGuide() {
        // The guide is anchored on the add button, and both of its listeners do nothing.
        GuideHelper.show(getActivity(),
                addButton,
                getString(R.string.guide_device_safe_zone_title),
                getString(R.string.guide_device_safe_zone_description),
                new GuideHelper.GuideOkListener() {
                    @Override
                    public void onOk(View overlay) {
                    }
                },
                new GuideHelper.GuideCancelListener() {
                });
    }
}
