package com.project.xenotictracker.model;

import java.util.List;

/**
 * The recent track of one device from /api/userDeviceTracks: its points, oldest first, so the
 * last one is the device's latest position.
 */
public class DeviceTrack {
    private Integer deviceId;
    private List<LocationPoint> tracks;

    public Integer getDeviceId() {
        return deviceId;
    }

    public List<LocationPoint> getTracks() {
        return tracks;
    }
}
