package events;

import com.project.xenotictracker.model.DeviceInformation;

import java.util.List;

/**
 * Posted sticky by MainActivity just before it starts a routing screen: the selected devices.
 * The device (null) and the source ("main") that the caller passes are not kept.
 */
public class RouteEvent {
    public final List<DeviceInformation> devices;

    public RouteEvent(DeviceInformation device, List<DeviceInformation> devices, String source) {
        this.devices = devices;
    }
}
