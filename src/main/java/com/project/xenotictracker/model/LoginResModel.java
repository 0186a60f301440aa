package com.project.xenotictracker.model;

/**
 * The login answer (read with Gson): the session token, the user and the playback limits.
 */
public class LoginResModel {

    private String token;
    private UserInfoModel userInfo;
    private Integer playBackMonthCount;
    private Integer playBackMaxWeek;

    public String getToken() {
        return token;
    }

    public UserInfoModel getUserInfo() {
        return userInfo;
    }

    public Integer getPlayBackMonthCount() {
        return playBackMonthCount;
    }

    public Integer getPlayBackMaxWeek() {
        return playBackMaxWeek;
    }
}
