package com.project.xenotictracker.model;

import android.content.Context;

/**
 * One news item of the /api/getNewsDetail answer (read with Gson). Its local table is cleared
 * when the user's data is wiped.
 */
public class NotificationModel {

    private static final String TABLE = "notification";

    private Integer id;
    private String title;
    private String text;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public static void clear(Context context) {
        LocalTable.clear(context, TABLE);
    }
}
