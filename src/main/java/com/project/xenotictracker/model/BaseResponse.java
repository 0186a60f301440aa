package com.project.xenotictracker.model;

/**
 * The reply of the device-command endpoints, read with Gson: {"message": "..."}. ControlFragment
 * shows the message text to the user.
 */
public class BaseResponse {
    private String message;

    public String getMessage() {
        return message;
    }
}
