/*
 * Receives the result of the CALL_PHONE request made by ContactUsFragment. When the permission is
 * held, it places the call to the number shown in the fragment's phoneNumber view. When the user
 * has to grant it by hand, it shows a dialog whose confirm button opens this app's system settings
 * page. Every context it uses comes from the held fragment's activity, so it only works while that
 * fragment is attached.
 */
package com.project.xenotictracker.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.project.xenotictracker.permissions.PermissionResultCallback;
import com.project.xenotictracker.widget.dialog.DialogCallback;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import java.util.ArrayList;

import com.project.xenotictracker.R;

class PermissionRequestCallback
        extends PermissionResultCallback {
    /**
     * All dialogs, intents and the number to dial are reached through this fragment.
     */
    final ContactUsFragment fragment;

    PermissionRequestCallback(ContactUsFragment contactUsFragment) {
        fragment = contactUsFragment;
    }

    @Override
    public void showSettingsDialog(Context context, ArrayList<String> permissions) {
        // Title, description, icon and button labels are all read from the fragment activity's
        // resources.
        DialogUtils.showPermissionDialog(fragment.getActivity().getSupportFragmentManager(), fragment.getActivity().getResources().getString(R.string.permistion_title), fragment.getActivity().
                getResources().getString(R.string.permistion_description), fragment.getActivity()
                .getResources().getString(R.string.icon_pin), fragment.getActivity().getResources().getString(R.string.ok), fragment.getActivity().getResources().getString(R.string.cancel), false, false, new DialogCallback() {
            @Override
            public void onPositive() {
                // Open the app's system settings so the user can grant the permission
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI built from this app's package name tells the settings screen
                // which app's detail page to open.
                Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
                intent.setData(uri);
                // Started through the fragment, so any result goes back to the fragment with
                // request code 700.
                fragment.startActivityForResult(intent, 700);
            }

            // Cancelling, the neutral action and dismissal take no action, so no call is made.
            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onDismiss() {

            }
        });
    }

    @Override
    public void placeCall() {
        /*
         * User will call if they have all required permissions
         */
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // Same dial intent as ContactUsFragment's pre-API-23 path, built from the fragment's
        // current phoneNumber text.
        callIntent.setData(Uri.parse("tel:" + fragment.phoneNumber.getText().toString()));
        fragment.getActivity().startActivity(callIntent);
    }
}
