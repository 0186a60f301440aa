package com.project.xenotictracker.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One alarm of a device, as the server's alarm objects give it (read with Gson), and the local
 * table of the alarms last fetched.
 */
public class Alarm implements Serializable {

    private static final String TABLE = "alarm";

    private Integer id;
    private Integer deviceId;
    private String message;
    private String createdAt;
    private String latitude;
    private String longitude;

    public Integer getId() {
        return id;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public String getMessage() {
        return message;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public static void insert(Context context, List<Alarm> alarms) {
        List<Alarm> rows = LocalTable.read(context, TABLE, Alarm[].class);
        rows.addAll(alarms);
        LocalTable.write(context, TABLE, rows);
    }

    /**
     * The stored alarms of one device, in the order they were inserted, or the other way round
     * (newest first, since callers insert the oldest first) when newestFirst is true.
     */
    public static List<Alarm> getAllWithId(Context context, int deviceId, boolean newestFirst) {
        List<Alarm> deviceAlarms = new ArrayList<>();
        for (Alarm alarm : LocalTable.read(context, TABLE, Alarm[].class)) {
            if (alarm.deviceId != null && alarm.deviceId == deviceId) {
                deviceAlarms.add(alarm);
            }
        }
        if (newestFirst) {
            Collections.reverse(deviceAlarms);
        }
        return deviceAlarms;
    }

    public static void clear(Context context) {
        LocalTable.clear(context, TABLE);
    }
}
