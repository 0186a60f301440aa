/*
 * Static entry points for the app's dialogs. Loading dialogs are CancelableDialog instances, and
 * the last one shown is kept in the shared static field cancelableDialog. Every alert goes through
 * showAlert into AlertDialogFragment, which takes each text as a String or an Integer resource id,
 * so the overloads differ only in which form they pass. The update and map dialogs attach their
 * own DialogCallback. The verification, fence and remote dialogs are handed to their own classes.
 */
package com.project.xenotictracker.widget.dialog;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.project.xenotictracker.App;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;

import util.AppSettings;

/**
 * Opens the app's dialogs.
 */
public class DialogUtils {

    /**
     * The loading dialog shown last; callers hook its cancel.
     */
    public static CancelableDialog cancelableDialog;

    //region :: loading dialog
    private static DialogFragment showCancelable(FragmentManager fragmentManager, String message, int messageRes) {
        // Exactly one of message and messageRes is set by the public overloads; 0 means "no
        // resource".
        CancelableDialog dialog = CancelableDialog.newInstance(message, messageRes);
        // Overwritten on each show, so it only ever holds the most recent loading dialog.
        cancelableDialog = dialog;
        dialog.show(fragmentManager, "loading");
        return dialog;
    }

    public static DialogFragment showLoadingDialog(FragmentManager fragmentManager, String message) {
        // Passing 0 as the resource leaves the String as the only text.
        return showCancelable(fragmentManager, message, 0);
    }

    public static DialogFragment showLoadingDialog(FragmentManager fragmentManager, int messageRes) {
        // A null message makes CancelableDialog fall back to the resource id.
        return showCancelable(fragmentManager, null, messageRes);
    }
    //endregion

    //region :: alerts
    /**
     * Texts are Strings or string resource ids. cancelable: back closes the dialog (as a negative
     * answer); cancelOnTouchOutside: so does a tap outside it.
     */
    private static void showAlert(FragmentManager fragmentManager, Object title, Object message, Object positive,
                                  Object negative, boolean cancelable, boolean cancelOnTouchOutside,
                                  DialogCallback callback) {
        // Every alert is shown under the tag "alert".
        AlertDialogFragment.newInstance(title, message, positive, negative, cancelable, cancelOnTouchOutside, callback)
                .show(fragmentManager, "alert");
    }

    public static void showMessageDialog(FragmentManager fragmentManager, String message, Activity activity) {
        // No title, only an OK button, and no callback; both back and a tap outside close it.
        showAlert(fragmentManager, null, message, activity.getString(R.string.ok), null, true, true, null);
    }

    public static void showConfirmDialog(FragmentManager fragmentManager, int titleRes, int messageRes,
                                         String positive, String negative, boolean cancelable,
                                         boolean cancelOnTouchOutside, DialogCallback callback) {
        // The int ids autobox to Integer, so AlertDialogFragment resolves them as resources, while
        // the String button texts are used as they are.
        showAlert(fragmentManager, titleRes, messageRes, positive, negative, cancelable, cancelOnTouchOutside, callback);
    }

    public static void showConfirmDialog(FragmentManager fragmentManager, int titleRes, int messageRes,
                                         int positiveRes, int negativeRes, boolean cancelable,
                                         boolean cancelOnTouchOutside, DialogCallback callback) {
        showAlert(fragmentManager, titleRes, messageRes, positiveRes, negativeRes, cancelable, cancelOnTouchOutside, callback);
    }

    public static void showConfirmDialog(FragmentManager fragmentManager, String title, int messageRes,
                                         String positive, String negative, boolean cancelable,
                                         boolean cancelOnTouchOutside, DialogCallback callback) {
        showAlert(fragmentManager, title, messageRes, positive, negative, cancelable, cancelOnTouchOutside, callback);
    }

    /**
     * The icon is a glyph of the app's icon font; a plain alert has no place for it.
     */
    public static void showPermissionDialog(FragmentManager fragmentManager, String title, String description,
                                            String icon, String positive, String negative, boolean cancelable,
                                            boolean cancelOnTouchOutside, DialogCallback callback) {
        showAlert(fragmentManager, title, description, positive, negative, cancelable, cancelOnTouchOutside, callback);
    }

    /**
     * The new version's notes; accepting calls the listener. A forced update (force true) offers
     * no way to skip it.
     */
    public static void showUpdateDialog(FragmentManager fragmentManager, String whatsNew,
                                        InputDialogListener listener, Boolean force) {
        // A null force counts as not forced. With force false the dialog gets a cancel button and
        // closes on back; with force true it has only the update button and ignores back. A tap
        // outside never closes it.
        boolean forced = force != null && force;
        showAlert(fragmentManager, R.string.update, whatsNew, R.string.update, forced ? null : R.string.cancel,
                !forced, false, new DialogCallback() {
                    @Override
                    public void onPositive() {
                        // Receives the notes text itself; listener must not be null when the user
                        // accepts.
                        listener.onInput(whatsNew);
                    }
                });
    }

    /**
     * Lets the user pick the map: Google (positive) or Neshan (negative). It closes only by a
     * choice.
     */
    public static void showMapDialog(FragmentManager fragmentManager) {
        // Not cancelable, and neither back nor a tap outside closes it, so only one of the two
        // buttons does.
        showAlert(fragmentManager, R.string.maps, R.string.select_map, R.string.google_map, R.string.neshan_map,
                false, false, new DialogCallback() {
                    @Override
                    public void onPositive() {
                        // Stored through the application context, so the choice does not depend on
                        // the activity that showed the dialog.
                        AppSettings.setMapProvider(App.getContext(), "google");
                    }

                    @Override
                    public void onNegative() {
                        AppSettings.setMapProvider(App.getContext(), "neshan");
                    }
                });
    }
    //endregion

    public static void showVerificationDialog(FragmentManager fragmentManager, FragmentActivity activity,
                                              String oldPhone, String newPhone) {
        VerificationDialog.newInstance(newPhone).show(fragmentManager, "verification");
    }

    public static void showFenceDialog(FragmentManager fragmentManager, FenceDialogListener listener,
                                       Integer alarmType, String mode, String fenceName) {
        // Shown under the tag "fence", with all of its arguments passed to FenceDialog.
        FenceDialog.newInstance(listener, alarmType, mode, fenceName).show(fragmentManager, "fence");
    }

    public static void showRemoteDialog(FragmentManager fragmentManager, Activity activity, DeviceInformation device) {
        // Shown under the tag "remote" for the given device.
        RemoteDialog.newInstance(device).show(fragmentManager, "remote");
    }
}
