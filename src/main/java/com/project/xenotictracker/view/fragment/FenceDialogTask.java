/*
 * Shows the fence settings dialog pre-filled with the fragment's current alarm type, mode and
 * name, then writes the user's choices back into those package-private fields and hides the
 * keyboard; SafeZoneFragment posts it on a delayed Handler.
 */
package com.project.xenotictracker.view.fragment;

import util.NetworkUtils;

import com.project.xenotictracker.widget.dialog.DialogUtils;

class FenceDialogTask implements Runnable {
    final SafeZoneFragment fragment;

    FenceDialogTask(SafeZoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        DialogUtils.showFenceDialog(fragment.getFragmentManager(), (fenceType, mode,fenceName) -> {
            fragment.alarmType = fenceType;
            fragment.mode = mode;
            fragment.fenceName = fenceName;

            NetworkUtils.hideKeyboard(fragment.getActivity(), fragment.getView());
        }, fragment.alarmType , fragment.mode,fragment.fenceName);
    }
}
