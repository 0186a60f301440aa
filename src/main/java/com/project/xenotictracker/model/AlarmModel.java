package com.project.xenotictracker.model;

import java.util.List;

/**
 * One device's block in a /api/getDeviceAlarms answer: the device id, the number of alarms the
 * device has on the server, and the alarms of the requested page (newest first).
 */
public class AlarmModel {

    private Integer deviceId;
    private int total;
    private List<Alarm> alarm;

    public Integer getDeviceId() {
        return deviceId;
    }

    public int getTotal() {
        return total;
    }

    public List<Alarm> getAlarm() {
        return alarm;
    }
}
