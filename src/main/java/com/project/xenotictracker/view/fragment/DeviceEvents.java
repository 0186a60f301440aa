package com.project.xenotictracker.view.fragment;

import io.reactivex.subjects.Subject;

/**
 * DeviceListFragment hands over the subject of its device list when it builds its view; nothing
 * reads it back, so it is not kept.
 */
public class DeviceEvents {

    public static void setSubject(Subject<?> eventSubject) {
    }
}
