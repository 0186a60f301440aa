package com.project.xenotictracker.model;

/**
 * One alarm type of a device as /api/getAlarmSetting lists it: the type id (sent back as alarmId
 * by setAlarmSetting), its name and its setting (1 on, 0 off).
 */
public class NotificationTypeModel {

    private int id;
    private String name;
    private int setting;

    public NotificationTypeModel(int id, String name, int setting) {
        this.id = id;
        this.name = name;
        this.setting = setting;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSetting() {
        return setting;
    }

    public void setSetting(int setting) {
        this.setting = setting;
    }
}
