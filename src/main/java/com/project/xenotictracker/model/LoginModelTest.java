package com.project.xenotictracker.model;

/**
 * The login answer read a second time (with Gson) for the user's language.
 */
public class LoginModelTest {

    private UserInfoModel userInfo;

    public UserInfoModel getUserInfo() {
        return userInfo;
    }
}
