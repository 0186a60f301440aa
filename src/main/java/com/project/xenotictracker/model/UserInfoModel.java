/*
 * Holds one user record and keeps the table of such records in LocalTable: insert reads every
 * stored row, appends one and writes the whole list back, getAll reads them, and clear empties the
 * table.
 */
package com.project.xenotictracker.model;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

/**
 * The logged-in user, as the login answer's "userInfo" object gives it, and the local table that
 * keeps it.
 */
public class UserInfoModel implements Serializable {

    private static final String TABLE = "user_info";

    private Integer pkId;
    private String firstName;
    private String lastName;
    private String email;
    private String cellPhone;
    /**
     * lang is not a constructor argument, so an object built with new has it null until filled
     * from JSON.
     */
    private String lang;

    public UserInfoModel(Integer pkId, String firstName, String lastName, String email, String cellPhone) {
        this.pkId = pkId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.cellPhone = cellPhone;
    }

    public Integer getPkId() {
        return pkId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getLang() {
        return lang;
    }

    /**
     * No check for an existing row, so inserting the same user twice leaves two rows; add is
     * called on getAll's list, which must therefore be growable.
     */
    public static void insert(Context context, UserInfoModel user) {
        List<UserInfoModel> rows = getAll(context);
        rows.add(user);
        LocalTable.write(context, TABLE, rows);
    }

    public static List<UserInfoModel> getAll(Context context) {
        return LocalTable.read(context, TABLE, UserInfoModel[].class);
    }

    public static void clear(Context context) {
        LocalTable.clear(context, TABLE);
    }
}
