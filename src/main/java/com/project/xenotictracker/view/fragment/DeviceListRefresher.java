package com.project.xenotictracker.view.fragment;

import androidx.fragment.app.FragmentManager;

/**
 * Rebuilds a DeviceListFragment's list from the stored devices: detaching and attaching the
 * fragment makes it build its view again (onCreateView reads DeviceInformation.getAll).
 */
public class DeviceListRefresher implements Runnable {

    private final DeviceListFragment fragment;

    public DeviceListRefresher(DeviceListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        FragmentManager manager = fragment.getParentFragmentManager();
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
    }
}
