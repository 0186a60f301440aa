/*
 * Adapter of the Offline tab: the device rows of DeviceAdapter over the offline devices. Its row
 * changes ask MainActivity to rebuild the tabs with the Offline tab selected ("OfflineDeviceFragment").
 */
package adapters;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.project.xenotictracker.model.ExampleExpandableDataProvider;

import app.ui.device.DeviceAdapter;

public class OfflineDeviceAdapter extends DeviceAdapter {

    public OfflineDeviceAdapter(ExampleExpandableDataProvider dataProvider, Activity activity) {
        super(dataProvider, activity);
    }

    @Override
    protected void sendAllDeviceBroadcast() {
        Intent sendIntent = new Intent("OfflineDeviceFragment");
        sendIntent.putExtra("OfflineDeviceFragment", "OfflineDeviceFragment");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(sendIntent);
    }
}
