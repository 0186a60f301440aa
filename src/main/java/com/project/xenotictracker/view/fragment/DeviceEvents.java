package com.project.xenotictracker.view.fragment;

import io.reactivex.subjects.Subject;

/**
 * Holds the subject of the device list on screen: DeviceListFragment hands it over when it builds
 * its view, and each item emitted on it refreshes that list.
 */
public class DeviceEvents {

    private static Subject<?> subject;

    public static void setSubject(Subject<?> eventSubject) {
        subject = eventSubject;
    }
}
