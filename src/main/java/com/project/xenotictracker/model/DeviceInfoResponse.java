/*
 * Holds one device record as Gson fills it by field name from the server's JSON. There is no
 * constructor or setter, so any field whose key is missing stays null, and the getters only hand
 * the values on. The nested LastLocation carries the position values that match the flat latitude,
 * longitude, speed and gpsInformation parameters of DeviceInformation's constructor. Callers must
 * check lastLocation before reading any position through it.
 */
package com.project.xenotictracker.model;

/**
 * One element of the /api/v2/userDevices answer (read with Gson), with the device's last
 * location.
 */
public class DeviceInfoResponse {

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
     * A number, not a boolean: DeviceInformation's queries count 1 as online and every other value
     * as offline.
     */
    private Integer isConnected;
    /**
     * Boxed, so it is null rather than false when the answer leaves the key out.
     */
    private Boolean expire;
    private String staticTime;
    private String inFreeSupport;
    private String modelName;
    private String hasDev;
    /**
     * Read from a nested JSON object; it is null when that key is absent or null in the answer.
     */
    private LastLocation lastLocation;

    public Integer getId() {
        return id;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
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

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getDevicePort() {
        return devicePort;
    }

    public Integer getIsConnected() {
        return isConnected;
    }

    public Boolean getExpire() {
        return expire;
    }

    public String getStaticTime() {
        return staticTime;
    }

    public String getInFreeSupport() {
        return inFreeSupport;
    }

    public String getModelName() {
        return modelName;
    }

    public String getHasDev() {
        return hasDev;
    }

    public LastLocation getLastLocation() {
        return lastLocation;
    }

    /**
     * The last reported position. course starts with two digits; "11" means the device is on.
     */
    public static class LastLocation {

        private Integer id;
        /**
         * Coordinates and speed come as text, so callers must parse them before using them as
         * numbers.
         */
        private String latitude;
        private String longitude;
        private String speed;
        /**
         * Kept as text, so a test for the on/off state has to look at its leading characters, for
         * example whether it starts with "11", and not at the whole value.
         */
        private String course;
        private String createdAt;
        private String updatedAt;
        private String gpsInformation;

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

        public String getCourse() {
            return course;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public String getGpsInformation() {
            return gpsInformation;
        }
    }
}
