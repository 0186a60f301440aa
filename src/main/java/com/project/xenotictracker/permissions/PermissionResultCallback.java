package com.project.xenotictracker.permissions;

import android.content.Context;

import java.util.ArrayList;

/**
 * Told by PermissionHelper how a permission request ended: placeCall() when every permission is
 * held, showSettingsDialog(...) with the permissions the user refused for good (they can then
 * only be granted in the system settings). A refusal that may still be asked again calls nothing.
 */
public abstract class PermissionResultCallback {

    public abstract void placeCall();

    public abstract void showSettingsDialog(Context context, ArrayList<String> permissions);
}
