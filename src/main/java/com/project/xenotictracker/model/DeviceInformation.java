/*
 * Keeps the user's devices as one JSON array through LocalTable. Every static query reads and
 * parses the whole table afresh. Every update reads all rows, changes the matching ones in memory
 * and writes the whole array back; nothing is cached between calls. selected and lastAlarmId are
 * state kept by the app, not set by the constructor. They reach storage only through updateRow and
 * updateAlarmId, because a setter call on a loaded object is not written back by itself.
 */
package com.project.xenotictracker.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One of the user's trackers as the app keeps it: the server's device record with its last
 * location, whether the user selected it, and the id of the last alarm seen for it. The static
 * members are its local table.
 */
public class DeviceInformation implements Serializable {

    /**
     * The key of this table in LocalTable's preferences file, which holds the other tables under
     * their own keys.
     */
    private static final String TABLE = "device_information";
    private Integer id;
    private Integer userId;
    private String deviceName;
    private String deviceModel;
    private String deviceType;
    private String deviceImei;
    private String devicePhone;
    private String carPelak;
    private String carOwner;
    private String carOwnerPhone;
    private String carOwnerCellPhone;
    private String color;
    private String expireDate;
    private String deviceIp;
    private String devicePort;
    /**
     * The online/offline queries unbox this to compare it with 1, so a stored row needs a non-null
     * value here.
     */
    private Integer isConnected;
    private Integer lastLocationId;
    private String latitude;
    private String longitude;
    private Boolean expire;
    private String speed;
    private String time;
    private String gpsInformation;
    private String status;
    private String staticTime;
    private String inFreeSupport;
    private String modelName;
    private String hasDev;
    /**
     * Starts false, so a newly built row stores an explicit false. getAllSelectedDevice unboxes it
     * and needs it non-null.
     */
    private Boolean selected = false;
    /**
     * Null until updateAlarmId stores one. Gson leaves null fields out when writing, and a missing
     * field reads back as null.
     */
    private Integer lastAlarmId;

    /**
     * time is the last location's time; status the on/off text worked out from its course.
     */
    public DeviceInformation(Integer id,
                             Integer userId,
                             String deviceName,
                             String deviceModel,
                             String deviceType,
                             String deviceImei,
                             String devicePhone,
                             String carPelak,
                             String carOwner,
                             String carOwnerPhone,
                             String carOwnerCellPhone,
                             String color,
                             String expireDate,
                             String deviceIp,
                             String devicePort,
                             Integer isConnected,
                             Integer lastLocationId,
                             String latitude,
                             String longitude,
                             Boolean expire,
                             String speed,
                             String time,
                             String gpsInformation,
                             String status,
                             String staticTime,
                             String inFreeSupport,
                             String modelName,
                             String hasDev) {
        // Copies each argument as it is. selected keeps its false default and lastAlarmId stays
        // null.
        this.id = id;
        this.userId = userId;
        this.deviceName = deviceName;
        this.deviceModel = deviceModel;
        this.deviceType = deviceType;
        this.deviceImei = deviceImei;
        this.devicePhone = devicePhone;
        this.carPelak = carPelak;
        this.carOwner = carOwner;
        this.carOwnerPhone = carOwnerPhone;
        this.carOwnerCellPhone = carOwnerCellPhone;
        this.color = color;
        this.expireDate = expireDate;
        this.deviceIp = deviceIp;
        this.devicePort = devicePort;
        this.isConnected = isConnected;
        this.lastLocationId = lastLocationId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.expire = expire;
        this.speed = speed;
        this.time = time;
        this.gpsInformation = gpsInformation;
        this.status = status;
        this.staticTime = staticTime;
        this.inFreeSupport = inFreeSupport;
        this.modelName = modelName;
        this.hasDev = hasDev;
    }

    /**
     * Returns the server id under this name. getDeviceWithId, updateRow and updateAlarmId all
     * match rows on this value.
     */
    public Integer getPkId() {
        return id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceImei() {
        return deviceImei;
    }

    public String getDevicePhone() {
        return devicePhone;
    }

    public String getCarPelak() {
        return carPelak;
    }

    public String getCarOwner() {
        return carOwner;
    }

    public String getCarOwnerPhone() {
        return carOwnerPhone;
    }

    public String getCarOwnerCellPhone() {
        return carOwnerCellPhone;
    }

    public String getColor() {
        return color;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public Integer getIsConnected() {
        return isConnected;
    }

    public Boolean getExpire() {
        return expire;
    }

    public String getModelName() {
        return modelName;
    }

    public String getHasDev() {
        return hasDev;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Integer getLastAlarmId() {
        return lastAlarmId;
    }

    public void setLastAlarmId(Integer lastAlarmId) {
        this.lastAlarmId = lastAlarmId;
    }

    public static List<DeviceInformation> getAll(Context context) {
        // Each call builds new objects from the stored JSON, so changing the returned devices
        // changes nothing stored until a write.
        return LocalTable.read(context, TABLE, DeviceInformation[].class);
    }

    public static void insert(Context context, List<DeviceInformation> devices) {
        // Appends after the stored rows without checking ids. For example, two stored devices plus
        // an insert of three gives five rows. To replace the list, call clear first.
        List<DeviceInformation> rows = getAll(context);
        rows.addAll(devices);
        LocalTable.write(context, TABLE, rows);
    }

    public static void clear(Context context) {
        LocalTable.clear(context, TABLE);
    }

    /** The stored device with this server id, or null. */
    public static DeviceInformation getDeviceWithId(Context context, Integer pkId) {
        // A linear scan in stored order that returns the first row with a matching id, so with
        // duplicate ids the later rows are never reached. It returns null when nothing matches.
        for (DeviceInformation device : getAll(context)) {
            if (device.id.equals(pkId)) {
                return device;
            }
        }
        return null;
    }

    public static List<DeviceInformation> getAllSelectedDevice(Context context) {
        List<DeviceInformation> selectedDevices = new ArrayList<>();
        for (DeviceInformation device : getAll(context)) {
            // Keeps the rows whose selected is true, in stored order.
            if (device.selected) {
                selectedDevices.add(device);
            }
        }
        return selectedDevices;
    }

    /** Devices connected to the server (isConnected 1). */
    public static List<DeviceInformation> getAllOnlineDevice(Context context) {
        List<DeviceInformation> onlineDevices = new ArrayList<>();
        for (DeviceInformation device : getAll(context)) {
            // Comparing the Integer with an int unboxes it. For example, 1 counts as online, while
            // 0 or 2 falls to getAllOfflineDevice.
            if (device.isConnected == 1) {
                onlineDevices.add(device);
            }
        }
        return onlineDevices;
    }

    public static List<DeviceInformation> getAllOfflineDevice(Context context) {
        List<DeviceInformation> offlineDevices = new ArrayList<>();
        for (DeviceInformation device : getAll(context)) {
            // The exact complement of the online test, so each row lands in one and only one of
            // the two lists.
            if (device.isConnected != 1) {
                offlineDevices.add(device);
            }
        }
        return offlineDevices;
    }

    /** Stores whether the device with this server id is selected. */
    public static void updateRow(Context context, boolean selected, Integer pkId) {
        List<DeviceInformation> rows = getAll(context);
        for (DeviceInformation device : rows) {
            // Changes every row with this id, not just the first, and then writes the whole table
            // even when no row matched.
            if (device.id.equals(pkId)) {
                device.selected = selected;
            }
        }
        LocalTable.write(context, TABLE, rows);
    }

    /** Stores the last alarm id seen for the device with this server id. */
    public static void updateAlarmId(Context context, Integer alarmId, Integer pkId) {
        List<DeviceInformation> rows = getAll(context);
        for (DeviceInformation device : rows) {
            if (device.id.equals(pkId)) {
                // A null alarmId is written as a missing field, which reads back as null, the same
                // as a row that was never updated.
                device.lastAlarmId = alarmId;
            }
        }
        LocalTable.write(context, TABLE, rows);
    }
}
