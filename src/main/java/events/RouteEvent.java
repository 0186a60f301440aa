package events;

import com.project.xenotictracker.model.DeviceInformation;

import java.util.List;

/**
 * Posted sticky by MainActivity just before it starts a routing screen: the selected devices and
 * where the request came from ("main").
 */
public class RouteEvent {
    public final DeviceInformation device;
    public final List<DeviceInformation> devices;
    public final String source;

    public RouteEvent(DeviceInformation device, List<DeviceInformation> devices, String source) {
        this.device = device;
        this.devices = devices;
        this.source = source;
    }
}
