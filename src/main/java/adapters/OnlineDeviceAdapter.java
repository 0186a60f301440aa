/*
 * Adapter of the Online tab: the device rows of DeviceAdapter over the online devices. Its row
 * changes ask MainActivity to rebuild the tabs with the Online tab selected ("OnlineDeviceFragment").
 */
package adapters;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.project.xenotictracker.model.ExampleExpandableDataProvider;

import app.ui.device.DeviceAdapter;

public class OnlineDeviceAdapter extends DeviceAdapter {

    public OnlineDeviceAdapter(ExampleExpandableDataProvider dataProvider, Activity activity) {
        super(dataProvider, activity);
    }

    @Override
    protected void sendAllDeviceBroadcast() {
        Intent sendIntent = new Intent("OnlineDeviceFragment");
        sendIntent.putExtra("OnlineDeviceFragment", "OnlineDeviceFragment");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(sendIntent);
    }
}
