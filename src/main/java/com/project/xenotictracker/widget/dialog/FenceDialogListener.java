package com.project.xenotictracker.widget.dialog;

/**
 * Receives the fence settings the user confirmed in the fence dialog.
 */
public interface FenceDialogListener {
    void onFenceSet(Integer alarmType, String mode, String fenceName);
}
