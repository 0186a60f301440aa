package com.project.xenotictracker.model;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The store behind the local tables (UserInfoModel, DeviceInformation, Alarm, SupportTicket,
 * NotificationModel): each table is one JSON array of its rows in a SharedPreferences file.
 */
final class LocalTable {

    private static final String PREFS = "local_tables";

    private LocalTable() {
    }

    /** All rows of the table, in stored order; an empty list when it has none. */
    static <T> List<T> read(Context context, String table, Class<T[]> rowArrayType) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(table, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(json, rowArrayType)));
    }

    static void write(Context context, String table, List<?> rows) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(table, new Gson().toJson(rows)).apply();
    }

    static void clear(Context context, String table) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(table).apply();
    }
}
