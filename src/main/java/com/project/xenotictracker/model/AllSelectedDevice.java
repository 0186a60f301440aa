package com.project.xenotictracker.model;

/**
 * Selection counters kept in memory: DeviceAdapter sets them when a row's checkbox changes and
 * MainActivity's direction button reads them.
 */
public class AllSelectedDevice {

    private static int sizeAll;
    private static int sizeOnline;
    private static int sizeOffline;

    public static int getSizeAll() {
        return sizeAll;
    }

    public static void setSizeAll(int size) {
        sizeAll = size;
    }

    public static int getSizeOnline() {
        return sizeOnline;
    }

    public static void setSizeOnline(int size) {
        sizeOnline = size;
    }

    public static int getSizeOffline() {
        return sizeOffline;
    }

    public static void setSizeOffline(int size) {
        sizeOffline = size;
    }
}
