package com.project.xenotictracker.model;

import java.io.Serializable;

/**
 * One safe zone (circular geofence) of a device, as the server lists it in /api/deviceFences
 * (read with Gson). Passed to the fence editor under "info".
 */
public class Fence implements Serializable {
    private Integer id;
    private Integer deviceId;
    private String fenceName;
    private String latitude;
    private String longitude;
    private Integer radius;
    private Integer alarmType;
    private String mode;
    private Integer isActive;

    public Integer getId() {
        return id;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public String getFenceName() {
        return fenceName;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public Integer getRadius() {
        return radius;
    }

    public Integer getAlarmType() {
        return alarmType;
    }

    public String getMode() {
        return mode;
    }

    public Integer getIsActive() {
        return isActive;
    }
}
