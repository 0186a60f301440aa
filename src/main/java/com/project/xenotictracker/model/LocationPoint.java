package com.project.xenotictracker.model;

/**
 * One recorded position of a device, as /api/userDeviceTracks and /api/devicePlayBack list them
 * (read with Gson).
 */
public class LocationPoint {
    private Integer id;
    private String latitude;
    private String longitude;
    private String speed;
    private String createdAt;

    public Integer getId() {
        return id;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getSpeed() {
        return speed;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
