/*
 * Posted by SafeZoneFragment2 after a short delay, this task opens the fence dialog pre-filled
 * with the fragment's alarm type, mode and fence name. It writes the user's choices back into
 * those fields and then hides the keyboard.
 */
package com.project.xenotictracker.view.fragment;

import com.project.xenotictracker.widget.dialog.DialogUtils;

import util.NetworkUtils;

class SafeZoneDialogTask implements Runnable {
    final SafeZoneFragment2 fragment;

    SafeZoneDialogTask(SafeZoneFragment2 fragment) {
        this.fragment = fragment;
    }

    public void run() {
        DialogUtils.showFenceDialog(fragment.getFragmentManager(), (alarmType, mode, fenceName) -> {
            fragment.alarmType = alarmType;
            fragment.mode = mode;
            fragment.fenceName = fenceName;
            NetworkUtils.hideKeyboard(fragment.getActivity(), fragment.getView());
        }, fragment.alarmType, fragment.mode, fragment.fenceName);
    }
}
