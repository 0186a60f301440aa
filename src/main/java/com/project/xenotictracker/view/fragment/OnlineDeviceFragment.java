/*
 * Lists online devices in an expandable RecyclerView. The view is built in onCreateView: a manager
 * restored from a Bundle key separate from the offline list, this fragment as its expand and
 * collapse listener, and adapters wrapped in setupAdapter. User expansions scroll the expanded
 * group into view. onSaveInstanceState keeps the expansion state while a view exists.
 * onDestroyView releases the manager and the wrapper adapters.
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

import adapters.OnlineDeviceAdapter;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.ExampleExpandableDataProvider;

import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.List;

import app.resources.DimenResources;
import app.resources.DrawableResources;
import app.resources.IdRes;
import app.resources.LayoutRes;

public class OnlineDeviceFragment extends Fragment implements RecyclerViewExpandableItemManager.OnGroupCollapseListener, RecyclerViewExpandableItemManager.OnGroupExpandListener {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private RecyclerViewExpandableItemManager expandableItemManager;


    /**
     * Converts 16dp to pixels (density 3.0 gives 48px) and uses it as both the top and bottom
     * margin. The child row height is taken from the list_item_height dimension.
     */
    private void scrollToGroup(int groupPosition) {

        int childItemHeight = getActivity().getResources().getDimensionPixelSize(DimenResources.list_item_height);
        int topMargin = (int) (16.0f * getActivity().getResources().getDisplayMetrics().density); // top-spacing: 16dp

        expandableItemManager.scrollToGroup(groupPosition, childItemHeight, topMargin, topMargin);
    }
    private void setupAdapter(List dataSet) {
        // Setup adapter
        // wrap for expanding
        final OnlineDeviceAdapter deviceAdapter = new OnlineDeviceAdapter(new ExampleExpandableDataProvider(dataSet,getActivity()),getActivity());
        // The manager wraps deviceAdapter so that groups can expand. Only the wrapper is set on
        // the list, and it is what onDestroyView releases.
        adapter = expandableItemManager.createWrappedAdapter(deviceAdapter);

        final SimpleItemAnimator animator = new RefactoredDefaultItemAnimator();
        animator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(false);

        // With isShadowEnabled returning true, no shadow decoration is added here.
        if (!isShadowEnabled()) {
            recyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(getContext(), DrawableResources.material_shadow_z1)));
        }
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), DrawableResources.list_divider_h), true));

        // Called only after the adapter, layout manager, animator and decorations are set.
        expandableItemManager.attachRecyclerView(recyclerView);
    }

    private boolean isShadowEnabled() {
        return true;
    }

    @Override
    public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) {

    }

    /**
     * Scrolls only when the user expands a group; collapsing does not move the list.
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
        // This key differs from the offline fragment's key, so the two lists keep separate
        // expansion states in one Bundle.
        Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable("RecyclerViewExpandableItemManagerOnline") : null;
        expandableItemManager = new RecyclerViewExpandableItemManager(eimSavedState);

        // event listener
        expandableItemManager.setOnGroupExpandListener(this);
        expandableItemManager.setOnGroupCollapseListener(this);

        // attach to recyclerview
        setupAdapter(DeviceInformation.getAllOnlineDevice(getActivity()));
        return v;
    }

    @Override
    public void onDestroyView() {
        // Dereferences expandableItemManager without a null check, so it relies on onCreateView
        // having run. The list's adapter and animator are not cleared here, and layoutManager is
        // kept.
        expandableItemManager.release();
        expandableItemManager = null;
        WrapperAdapterUtils.releaseAll(adapter);
        adapter = null;
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The manager is null before onCreateView and after onDestroyView.
        if (expandableItemManager != null) {
            Parcelable eimSavedState = expandableItemManager.getSavedState();
            outState.putParcelable("RecyclerViewExpandableItemManagerOnline", eimSavedState);
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only forwards to Fragment. A visibility change does not reload the device list.
        super.setUserVisibleHint(isVisibleToUser);

    }
}
