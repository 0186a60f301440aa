package events;

/**
 * Posted when a device has been added; MainActivity fetches the device list again.
 */
public class DeviceAddEvent {
}
