package events;

/**
 * Posted when a device has been removed; MainActivity fetches the device list again.
 */
public class DeviceRemovedEvent {
}
