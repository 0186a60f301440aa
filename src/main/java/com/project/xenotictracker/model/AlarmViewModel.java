package com.project.xenotictracker.model;

import java.util.List;

/**
 * A device id with its alarms. ListMessageFragment builds a list of these and does not read it.
 */
public class AlarmViewModel {

    private Integer deviceId;
    private List<Alarm> alarms;

    public AlarmViewModel(Integer deviceId, List<Alarm> alarms) {
        this.deviceId = deviceId;
        this.alarms = alarms;
    }
}
