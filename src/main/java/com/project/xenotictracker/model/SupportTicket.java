package com.project.xenotictracker.model;

import android.content.Context;

import java.io.Serializable;

/**
 * One support ticket of the /api/getTicketList answer (read with Gson). Its local table is
 * cleared when the user's data is wiped.
 */
public class SupportTicket implements Serializable {

    private static final String TABLE = "support_ticket";

    private Integer pkId;
    private String subject;
    private Integer statusId;

    public Integer getPkId() {
        return pkId;
    }

    public String getSubject() {
        return subject;
    }

    public Integer getStatusId() {
        return statusId;
    }

    public static void clear(Context context) {
        LocalTable.clear(context, TABLE);
    }
}
