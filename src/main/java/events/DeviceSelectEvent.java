package events;

import com.project.xenotictracker.model.DeviceInformation;

import java.util.List;

/**
 * Posted by DeviceAdapter, received by MainActivity.getDevice: either one device with an action
 * ("setting", "replay", "control", "safe"), or the toggled device with the whole new selection.
 */
public class DeviceSelectEvent {
    public DeviceInformation device;
    public String action;
    public List devices;

    public DeviceSelectEvent(DeviceInformation device, String action) {
        this.device = device;
        this.action = action;
    }

    public DeviceSelectEvent(DeviceInformation device, List devices) {
        this.device = device;
        this.devices = devices;
    }
}
