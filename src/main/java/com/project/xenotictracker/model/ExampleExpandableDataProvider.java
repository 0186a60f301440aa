/*
 * Device list data for the expandable device adapters: one group per device (text = device name)
 * and four children per group, the row actions setting, replay, control and safe zone, in the
 * order of DeviceAdapter's icons and click actions.
 */
package com.project.xenotictracker.model;

import android.app.Activity;

import com.project.xenotictracker.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.device.DeviceDataSource;

public class ExampleExpandableDataProvider extends DeviceDataSource {

    /**
     * Reordering this array changes which text sits at each child position of every group.
     */
    private static final int[] CHILD_TEXTS = {R.string.setting, R.string.replay, R.string.control, R.string.safe_zone};

    /**
     * These are parallel lists indexed by group position: devices, groups and children at index i
     * all describe the i-th input device.
     */
    private final List<DeviceInformation> devices = new ArrayList<>();
    private final List<ListItem> groups = new ArrayList<>();
    private final List<List<ListItem>> children = new ArrayList<>();

    /**
     * The raw list must hold only DeviceInformation objects, or the cast throws
     * ClassCastException. The list itself is copied element by element, so later changes to it are
     * not seen here, but the device objects are shared with the caller.
     */
    public ExampleExpandableDataProvider(List devices, Activity activity) {
        for (int i = 0; i < devices.size(); i++) {
            DeviceInformation device = (DeviceInformation) devices.get(i);
            this.devices.add(device);
            groups.add(new ListItem(i, 0, device.getDeviceName()));
            List<ListItem> actions = new ArrayList<>();
            for (int j = 0; j < CHILD_TEXTS.length; j++) {
                // The texts are read from the activity's resources once, at construction, so a
                // later locale change does not reach existing items.
                actions.add(new ListItem(i, j, activity.getString(CHILD_TEXTS[j])));
            }
            children.add(actions);
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public ListItem getGroupItem(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public ListItem getChildItem(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public DeviceInformation getDevice(int groupPosition) {
        return devices.get(groupPosition);
    }

    @Override
    public void updateCheck(boolean checked, int groupPosition) {
        // Changes only the in-memory device, which is the same object the caller passed in.
        // Nothing is stored here; DeviceInformation.updateRow is what persists a selection.
        devices.get(groupPosition).setSelected(checked);
    }
}
