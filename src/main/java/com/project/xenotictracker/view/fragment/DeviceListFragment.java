/*
 * Shows the devices from DeviceInformation.getAll as expandable groups in a RecyclerView.
 * onCreateView builds the list through an expandable item manager, restoring the manager's state
 * from the Bundle that onSaveInstanceState fills. A PublishSubject handed to DeviceEvents posts a
 * DeviceListRefresher onto the list on each emission. An RxBus guide stream, observed on the main
 * thread, shows the select guide on the first row when the static shouldShowSelectGuide flag is
 * set. The adapter's guide-finished callback collapses all groups and then shows the menu guide;
 * onDestroyView disposes the bus subscription before releasing the list objects.
 */
package com.project.xenotictracker.view.fragment;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.ExampleExpandableDataProvider;

import app.ui.device.DeviceAdapter;

import bus.RxBus;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

import app.resources.DimenResources;
import app.resources.DrawableResources;
import app.resources.IdRes;
import app.resources.LayoutRes;

import util.AppSettings;

public class DeviceListFragment extends Fragment implements RecyclerViewExpandableItemManager.OnGroupExpandListener,
        RecyclerViewExpandableItemManager.OnGroupCollapseListener {
    /**
     * Bundle key for the manager's saved state, written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager";
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private DeviceAdapter expandableAdapter;
    private RecyclerViewExpandableItemManager expandableManager;
    private RecyclerView.Adapter wrappedAdapter;
    private Disposable guideSubscription;
    /**
     * Static, so one request is shared by every instance; both showSelectGuide and the bus
     * subscriber clear it before showing the guide, so a request shows the guide at most once.
     */
    public static boolean shouldShowSelectGuide=false;

    @Override
    public void onDestroyView() {
        // guideSubscription is assigned in onSubscribe during onCreateView; disposing it first
        // stops further guide events from reaching views that releaseViews is about to clear.
        guideSubscription.dispose();
        releaseViews();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true, so the check in setupExpandableList never adds the shadow decoration.
     */
    private boolean isShadowEnabled() {
        return true;
    }

    /**
     * Releases the manager first, then clears the RecyclerView's animator and adapter, then the
     * wrapped adapter chain; each field is nulled, so a second call does nothing.
     */
    private void releaseViews() {
        if(expandableManager !=null){
            expandableManager.release();
            expandableManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            // Releases every adapter in the wrapper chain built by createWrappedAdapter.
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        layoutManager = null;
    }

    /**
     * Needs recyclerView, layoutManager and expandableManager already set, which onCreateView does
     * before calling it; attaching the manager comes last, after the adapter and decorations are
     * in place.
     */
    private void setupExpandableList(List devices){

        expandableAdapter = new DeviceAdapter(new ExampleExpandableDataProvider(devices,getActivity()),getActivity());
        expandableAdapter.setSelectListener(new DeviceAdapter.OnSelectGuideListener() {
            @Override
            public void onGuideFinished() {
                try {
                    // Collapses every group, then waits 50 ms on the main looper before looking up
                    // the view holder at adapter position 0.
                    expandableManager.collapseAll();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // findViewHolderForAdapterPosition returns null when position 0
                                // has no laid-out holder; the resulting exception is caught and
                                // printed, so the menu guide is skipped.
                                expandableAdapter.setupMenuGuide(recyclerView.findViewHolderForAdapterPosition(0).itemView, expandableManager);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }, 50);


                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // createWrappedAdapter uses the manager created in onCreateView, so this method cannot run
        // before it.
        wrappedAdapter = expandableManager.createWrappedAdapter(expandableAdapter);

        // animator
        final SimpleItemAnimator animator = new RefactoredDefaultItemAnimator();

        // Turns off change animations, so rebinding an item updates it in place instead of
        // cross-fading.
        animator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(false);

        if (!isShadowEnabled()) {
            recyclerView.addItemDecoration(new ItemShadowDecorator(((NinePatchDrawable) ContextCompat.getDrawable(getContext(), DrawableResources.material_shadow_z1))));
        }
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), DrawableResources.list_divider_h), true));

        expandableManager.attachRecyclerView(recyclerView);
    }

    private void scrollToGroup(int groupPosition) {
        int itemHeight = getActivity().getResources().getDimensionPixelSize(DimenResources.list_item_height);
        // Converts 16dp to pixels; at density 2.0 this gives 32 px, used as both the top and the
        // bottom margin when scrolling.
        int topMargin = (int) (16 * getActivity().getResources().getDisplayMetrics().density); // top-spacing: 16dp

        expandableManager.scrollToGroup(groupPosition, itemHeight, topMargin, topMargin);
    }

    // region callback listeners

    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        System.out.println("onGroupExpand fromUser: "+fromUser +" groupPosition: "+groupPosition);
        // Only expansions made by the user scroll the group into view.
        if (fromUser) {
            scrollToGroup(groupPosition);
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) {
    }

    // endregion

    // region override

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    // endregion

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The manager is null after onDestroyView, so state is saved only while the view exists.
        if (expandableManager != null) {
            outState.putParcelable(
                    SAVED_STATE_EXPANDABLE_ITEM_MANAGER,
                    expandableManager.getSavedState());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(LayoutRes.fragment_main, container, false);

        recyclerView = root.findViewById(IdRes.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());

        // Null on first creation, so the manager starts with its default expansion state.
        Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER) : null;
        expandableManager = new RecyclerViewExpandableItemManager(eimSavedState);
        // listeners
        expandableManager.setOnGroupCollapseListener(this);
        expandableManager.setOnGroupExpandListener(this);

        // The list is built once here; later updates arrive through the subject below.
        setupExpandableList(DeviceInformation.getAll(getActivity()));

        // A PublishSubject delivers only to subscribers present at emission time, so the
        // subscription is made before the subject is handed to DeviceEvents.
        PublishSubject<Object> eventSubject = PublishSubject.create();
        eventSubject//now subscribe it and get notified
                .subscribe(o -> {
                    System.out.println("o = " + o);
                    // post runs the refresher on the RecyclerView's UI thread, whatever thread
                    // emitted.
                    recyclerView.post(new DeviceListRefresher(DeviceListFragment.this));
                });
        DeviceEvents.setSubject(eventSubject);

        // Items are observed on the main thread, so the flag and the RecyclerView are touched only
        // on the UI thread.
        RxBus
                .getInstance()
                .guideEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        guideSubscription = disposable;
                    }

                    public void showSelectGuideIfRequested(Integer value) {
                        try {
                            if (shouldShowSelectGuide) {
                                // Cleared before posting, so a second event arriving before the
                                // post runs does not show the guide again.
                                shouldShowSelectGuide = false;
                                recyclerView.post(() -> {
                                    // post defers the lookup until the RecyclerView has a chance
                                    // to lay out; findViewByPosition(0) yields the first row's
                                    // view, or null if it is not laid out.
                                    expandableAdapter.setupSelectGuide(recyclerView.getLayoutManager().findViewByPosition(0));
                                });
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(Object o) {
                        // Each bus item only triggers the flag check; the item is cast to Integer
                        // before the call.
                        showSelectGuideIfRequested((Integer) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });



        return root;
    }

    @Override
    public void onStart() {
        // Records this fragment's class name as the current fragment only when the stored status
        // is "finish".
        if(AppSettings.getStatus(getActivity()).equals("finish")){
            AppSettings.setCurrentFragment(getActivity(), DeviceListFragment.class.getName());
        }
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void showSelectGuide() {
        // The request is served here, so the bus subscriber does not show the guide a second time.
        shouldShowSelectGuide = false;

        // Unlike the bus path, this runs at once without post or a try block, so the first row
        // should already be laid out.
        expandableAdapter.setupSelectGuide(recyclerView.getLayoutManager().findViewByPosition(0));
    }


}
