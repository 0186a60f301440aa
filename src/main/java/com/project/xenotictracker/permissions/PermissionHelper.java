package com.project.xenotictracker.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Asks for runtime permissions and receives the answer itself: it adds a view-less fragment to
 * the activity, which launches the request and gets the result, so the activity need not hand
 * onRequestPermissionsResult on. The activity must be a FragmentActivity.
 */
public class PermissionHelper {
    private static final String TAG = "PermissionHelper";

    /**
     * When every permission is already held, callback.placeCall() runs at once. Otherwise the
     * missing ones are requested: all granted gives placeCall(); those refused for good (the
     * system will not ask again) go to callback.showSettingsDialog(activity, refused).
     * rationale and options are not used (the app's one caller passes null for both).
     */
    public static void requestPermissions(Activity activity, String[] permissions, String rationale,
                                          Bundle options, PermissionResultCallback callback) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            callback.placeCall();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = missing.toArray(new String[0]);
        fragment.callback = callback;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, TAG).commitNowAllowingStateLoss();
    }

    /**
     * Launches the request when created, hands the answer to the callback and removes itself.
     */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        PermissionResultCallback callback;

        private final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // Recreated by the system without its request: nothing to ask.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            launcher.launch(permissions);
        }

        private void onResult(Map<String, Boolean> result) {
            FragmentActivity activity = getActivity();
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (activity == null || callback == null)
                return;
            ArrayList<String> refusedForGood = new ArrayList<>();
            boolean allGranted = true;
            for (String permission : permissions) {
                if (!Boolean.TRUE.equals(result.get(permission))) {
                    allGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission))
                        refusedForGood.add(permission);
                }
            }
            if (allGranted)
                callback.placeCall();
            else if (!refusedForGood.isEmpty())
                callback.showSettingsDialog(activity, refusedForGood);
        }
    }
}
