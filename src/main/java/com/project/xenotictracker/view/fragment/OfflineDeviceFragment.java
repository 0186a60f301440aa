/*
 * Lists offline devices in an expandable RecyclerView. onCreateView rebuilds the expandable item
 * manager from any saved state and registers this fragment as its expand and collapse listener. It
 * then loads the offline devices from DeviceInformation, and setupAdapter wraps the device adapter
 * and attaches everything to the list. onSaveInstanceState stores the manager state under the same
 * key that onCreateView reads. onDestroyView tears down the manager, list and adapters through
 * releaseViews.
 */
package com.project.xenotictracker.view.fragment;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import adapters.OfflineDeviceAdapter;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.ExampleExpandableDataProvider;

import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;

import java.util.List;

import app.resources.DimenResources;
import app.resources.DrawableResources;
import app.resources.IdRes;
import app.resources.LayoutRes;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

public class OfflineDeviceFragment extends Fragment implements RecyclerViewExpandableItemManager.OnGroupCollapseListener, RecyclerViewExpandableItemManager.OnGroupExpandListener {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private RecyclerViewExpandableItemManager expandableItemManager;
    /**
     * The child height comes from a dimension resource, and the 16dp margin is converted to pixels
     * and truncated. At density 2.0 that gives 32px, and at density 1.5 it gives 24px. The same
     * value is passed as both the top and bottom margin.
     */
    private void scrollToGroup(int groupPosition) {

        int childItemHeight = getActivity().getResources().getDimensionPixelSize(DimenResources.list_item_height);
        int topMargin = (int) (16.0f * getActivity().getResources().getDisplayMetrics().density); // top-spacing: 16dp

        expandableItemManager.scrollToGroup(groupPosition, childItemHeight, topMargin, topMargin);
    }

    /**
     * Each step is guarded by a null check, so a second call, or a call when no view was created,
     * does nothing. The manager is released first, then the list drops its animator and adapter,
     * then the wrapper chain is released.
     */
    private void releaseViews() {
        if (expandableItemManager != null) {
            expandableItemManager.release();
            expandableItemManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (adapter != null) {
            WrapperAdapterUtils.releaseAll(adapter);
            adapter = null;
        }

        layoutManager = null;
    }

    private void setupAdapter(List dataSet) {
        // Setup adapter
        // wrap for expanding
        final OfflineDeviceAdapter offlineAdapter = new OfflineDeviceAdapter(new ExampleExpandableDataProvider(dataSet,getActivity()),getActivity());
        // Needs expandableItemManager, recyclerView and layoutManager to be set already, which
        // onCreateView does before calling this. The list gets the wrapped adapter, not
        // offlineAdapter itself.
        adapter = expandableItemManager.createWrappedAdapter(offlineAdapter);

        final SimpleItemAnimator animator = new RefactoredDefaultItemAnimator();
        // Turns off change animations, so item updates are not cross-faded by the animator.
        animator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(false);

        // isShadowEnabled returns true, so this condition is false and only the divider decoration
        // below is added.
        if (!isShadowEnabled()) {
            recyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(getContext(), DrawableResources.material_shadow_z1)));
        }
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), DrawableResources.list_divider_h), true));

        // Attaching is done last, after the wrapped adapter, layout manager and decorations are on
        // the list.
        expandableItemManager.attachRecyclerView(recyclerView);

    }

    private boolean isShadowEnabled() {
        return true;
    }
    @Override
    public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) {

    }

    /**
     * Scrolls only when the user expands a group; collapsing leaves the scroll position as it is.
     */
    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        if (fromUser) {
            scrollToGroup(groupPosition);
        }


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(LayoutRes.fragment_main, container, false);
        recyclerView = v.findViewById(IdRes.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());

        // The key must match the one written in onSaveInstanceState. On first creation the Bundle
        // is null, so the manager starts without saved expansion state.
        Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable("RecyclerViewExpandableItemManagerOffline") : null;
        expandableItemManager = new RecyclerViewExpandableItemManager(eimSavedState);

        // event listener
        expandableItemManager.setOnGroupExpandListener(this);
        expandableItemManager.setOnGroupCollapseListener(this);

        // The device list is read again each time the view is created.
        setupAdapter(DeviceInformation.getAllOfflineDevice(getActivity()));
        return v;
    }

    @Override
    public void onDestroyView() {
        // Releases the manager and adapters before the Fragment finishes destroying the view.
        releaseViews();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skips saving when the state is saved while no view exists, because the manager is then
        // null.
        if (expandableItemManager != null) {
            Parcelable eimSavedState = expandableItemManager.getSavedState();
            outState.putParcelable("RecyclerViewExpandableItemManagerOffline", eimSavedState);
        }
    }
}
