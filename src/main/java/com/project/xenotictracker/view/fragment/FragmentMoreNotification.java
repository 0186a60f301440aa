/*
 * Shows one device's alarms page by page in a list and fetches further pages from the server when
 * the list asks for more. onCreateView reads the device id and expected total from the arguments
 * and calls reload, which requests the first page. That answer builds the list and adapter through
 * appendAlarms; once a load-more has been asked for, each later page is swapped in through
 * replaceAlarms. Part of the paging state lives in static fields (device id, total, highest page
 * requested, loaded count), so it outlives a single instance until reload resets the counters.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.ResponseErrorHandler;
import app.ui.device.ItemClickListener;
import app.ui.device.NotificationAdapter;

import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.App;
import com.project.xenotictracker.NotificationDetailActivity;
import com.project.xenotictracker.NotificationDetailNeshanActivity;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.AlarmModel;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.resources.AnimResources;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import util.AppSettings;
import util.NetworkUtils;

public class FragmentMoreNotification extends Fragment {

    private NotificationAdapter adapter;
    private RecyclerView recyclerView;
    private ImageView refreshButton;
    private ProgressBar progressBar;
    private TextView labelView;
    /**
     * Static, so these values are shared by every instance of this fragment; onCreateView
     * overwrites deviceId and total only when arguments exist, and reload zeroes loadedCount.
     */
    private static int deviceId;
    private static int total;
    /**
     * Highest page number already sent to the server, with 0 meaning none yet; requestAlarms skips
     * any page that is not above it.
     */
    private static Integer requestedTotal = 0;
    private List items = new ArrayList<>();
    /**
     * Next page to request; it is null until the first answer arrives, so the first request goes
     * out with a null page and appendAlarms then sets it to 1.
     */
    private Integer page = null;

    private static int loadedCount;
    /**
     * Set by the adapter's load-more listener and not cleared in this class; while true, every
     * answer goes to replaceAlarms instead of rebuilding the list.
     */
    private boolean loadingMore = false;
    private LinearLayoutManager layoutManager;


    /**
     * Sends one asynchronous request for the given page, and Retrofit delivers the answer to the
     * callback on the main thread. The guard short-circuits on requestedTotal == 0, so the first
     * call with a null page never unboxes it.
     */
    private void requestAlarms(String dId, Integer page) {
        Gson gson = new Gson();

        // skip pages that have already been requested
        if (requestedTotal == 0 || requestedTotal < page) {
            // Example: after the first answer page is 1. The first load-more sends page 1 and
            // records it, replaceAlarms moves page to 2, and a repeated load-more for page 1 is
            // skipped because 1 is not above requestedTotal. A null page leaves requestedTotal at
            // 0.
            if (page != null)
                requestedTotal = page;
            ApiClient.getInstance().getDeviceAlarmsByOffset(dId, page).enqueue(new Callback<String>() {
                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (getActivity() != null) {
                        // The message depends on progress. If everything expected has loaded,
                        // load-more is stopped. With nothing loaded, the refresh button is shown
                        // so reload can retry. With a partial list, only a toast is given.
                        if (loadedCount == total) {
                            ToastUtils.show(getActivity(), getString(StringRes.error_occurred_reenter));
                            if (adapter != null) {
                                adapter.stopLoadMore();
                                adapter.notifyDataChanged();
                            }
                        } else if (loadedCount == 0) {
                            ToastUtils.show(getActivity(), getString(StringRes.check_internet));
                            refreshButton.setVisibility(View.VISIBLE);
                        } else if (loadedCount > 0) {
                            ToastUtils.show(getActivity(), getString(StringRes.check_internet));
                        } else {
                            ToastUtils.show(getActivity(), getString(StringRes.error_occurred_reenter));
                        }
                        progressBar.setVisibility(View.GONE);
                    } else {
                        // Detached: the application's context still shows the message.
                        ToastUtils.show(App.getContext(), App.getContext().getString(StringRes.error_occurred_reenter));
                    }
                }

                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    try {

                        if (response.code() == 200) {
                            Type alarmListType = new TypeToken<List<AlarmModel>>() {
                            }.getType();
                            // The body is a JSON array of AlarmModel, and only the first element's
                            // alarm list decides whether the page is empty. An empty array makes
                            // get(0) throw, and the catch below handles that.
                            List<AlarmModel> data = gson.fromJson(response.body(), alarmListType);
                            if (data != null) {
                                if (data.get(0).getAlarm().isEmpty()) {
                                    // An empty first page comes before any adapter exists.
                                    if (loadedCount == total) {
                                        ToastUtils.show(getActivity(), getString(StringRes.no_more__messages));
                                        if (adapter != null)
                                            adapter.stopLoadMore();
                                        progressBar.setVisibility(View.GONE);
                                    } else {
                                        ToastUtils.show(getActivity(), getString(StringRes.no_more__messages));
                                        if (adapter != null)
                                            adapter.stopLoadMore();
                                        progressBar.setVisibility(View.GONE);
                                    }
                                } else {

                                    if (loadingMore) {
                                        for (AlarmModel alarmModel : data) {
                                            replaceAlarms(alarmModel.getAlarm());
                                        }
                                    } else {
                                        for (AlarmModel alarmModel : data) {
                                            appendAlarms(alarmModel.getAlarm());
                                        }
                                    }
                                }
                            }
                        } else if (response.code() != 204) {
                            // Any status other than 200 and 204 goes to the shared error handler;
                            // a 204 shows the generic message from ErrorMessages.
                            ResponseErrorHandler.handle(response, getActivity());
                        } else {
                            ToastUtils.show(getActivity(), ErrorMessages.getMessage("", getActivity()));
                        }
                    } catch (Exception e) {
                        // Parsing and view errors end here and get the same progress-based choice
                        // as onFailure, except that with everything loaded the toast reads as no
                        // more messages.
                        if (getActivity() != null) {
                            if (loadedCount == total) {
                                ToastUtils.show(getActivity(), getString(StringRes.no_more__messages));
                                if (adapter != null)
                                    adapter.stopLoadMore();
                            } else if (loadedCount == 0) {
                                ToastUtils.show(getActivity(), getString(StringRes.check_internet));
                                refreshButton.setVisibility(View.VISIBLE);
                            } else if (loadedCount > 0) {
                                adapter.stopLoadMore();
                                ToastUtils.show(getActivity(), getString(StringRes.check_internet));
                            } else {
                                ToastUtils.show(getActivity(), getString(StringRes.error_occurred_reenter));
                            }
                            progressBar.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                }
            });

        }
    }


    private void reload() {
        // Resets the static counters so a new screen or a retry can request again. page itself is
        // not reset, so a retry after pages have loaded asks for the current page.
        requestedTotal = 0;
        loadedCount = 0;
        refreshButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        requestAlarms(String.valueOf(deviceId), page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_more_notification, container, false);
        AppSettings.setCurrentFragment(getActivity(), FragmentMoreNotification.class.getName());
        // guideText is a static view of MainActivity; it is hidden while this screen is shown.
        MainActivity.guideText.setVisibility(View.GONE);
        recyclerView = rootView.findViewById(IdRes.list);
        refreshButton = rootView.findViewById(IdRes.iv_refresh);
        progressBar = rootView.findViewById(IdRes.Progress_bar);
        labelView = rootView.findViewById(IdRes.tv_label);

        // The keys idDevice and total match the Bundle built by ListMessageFragment's header
        // click. Without arguments, the static values left by an earlier instance stay in use.
        if (getArguments() != null) {
            deviceId = getArguments().getInt("idDevice");
            total = getArguments().getInt("total");
        }
        labelView.setText(DeviceInformation.getDeviceWithId(getActivity(), deviceId).getDeviceName());
        reload();


        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });

        return rootView;
    }

    private void appendAlarms(List alarms) {

        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getActivity(), AnimResources.layout_animation_fall_down);
        // The list, page and count change only when arguments exist; otherwise the existing list
        // is reused and only another trailing null entry is added.
        if (getArguments() != null) {

            // The answer's list becomes the backing list itself, so the adapter built below and
            // later replaceAlarms calls work on that same object; page goes from null to 1, or
            // from n to n+1.
            items = alarms;
            if (page == null)
                page = 0;
            page++;
            loadedCount += alarms.size();
        }
        // A trailing null entry follows the alarms, and replaceAlarms appends one in the same way
        // after each page.
        items.add(null);


        // Each call builds a new layout manager, animation and adapter, so the list is rebuilt
        // rather than updated in place.
        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLayoutAnimation(animation);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new NotificationAdapter(items, recyclerView, new ItemClickListener() {

            @Override
            public void onItemClick(Object item, int position, boolean isChecked) {
                openAlarm((Alarm) item, position, isChecked);
            }

            // Opens the detail screen only when online. It picks the Google Maps activity or the
            // other map activity from the saved setting and passes the alarm with its device and
            // alarm ids.
            public void openAlarm(Alarm item, int position, boolean isChecked) {
                if (NetworkUtils.isOnline(getActivity())) {
                    Intent intent;
                    if (AppSettings.isGoogleMap(getActivity())) {
                        intent = new Intent(getActivity(), NotificationDetailActivity.class);
                    } else {
                        intent = new Intent(getActivity(), NotificationDetailNeshanActivity.class);
                    }
                    intent.putExtra("item", item);
                    intent.putExtra("idDevice", deviceId);
                    intent.putExtra("idAlarm", item.getId());
                    startActivity(intent);

                } else {
                    ToastUtils.show(getActivity(), getString(StringRes.error_failur_retrofit));
                }
            }
        }, getActivity());
        adapter.setViewHolderCallback(new NotificationAdapter.ViewHolderCallback() {

        });
        // Reaching the end of the list requests the current page, and from then on answers are
        // merged by replaceAlarms.
        adapter.setLoadMoreListener(new NotificationAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                FragmentMoreNotification.this.loadingMore = true;
                requestAlarms(String.valueOf(deviceId), page);
            }
        });


        progressBar.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Swaps in the newest page as the whole item list instead of adding to it, and advances page
     * and loadedCount as appendAlarms does. The list that was cleared first is the one the adapter
     * was built on.
     */
    private void replaceAlarms(List items) {
        this.items.clear();
        this.items = items;
        page++;
        loadedCount += items.size();
        this.items.add(null);

        // RecyclerView does not allow adapter changes during a layout pass, so the new items are
        // handed over in a posted runnable that runs after the current pass. If a pass is still
        // running when that runnable executes, it posts the hand-over once more.
        if (recyclerView.isComputingLayout()) {
            adapter.stopLoadMore();
            recyclerView.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(FragmentMoreNotification.this.items);
                }
            });
        } else
            recyclerView.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    adapter.stopLoadMore();
                    adapter.notifyDataChanged();
                    if (!recyclerView.isComputingLayout()) {

                        adapter.setItems(FragmentMoreNotification.this.items);
                    } else {
                        recyclerView.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setItems(FragmentMoreNotification.this.items);
                            }
                        });
                    }
                }
            });

    }

    @Override
    public void onDestroyView() {
        // Puts back the marker for the default screen, which onCreateView had replaced with this
        // class name.
        AppSettings.setCurrentFragment(getActivity(), "first");
        super.onDestroyView();
    }
}
