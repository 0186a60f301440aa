package com.project.xenotictracker.model;

/**
 * Body of /api/update, read with Gson: status "100" means a newer version at url.
 */
public class UpdateModel {

    private String status;
    private String url;
    private Boolean force;
    private String whatsNew;

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getForce() {
        return force;
    }

    public String getWhatsNew() {
        return whatsNew;
    }
}
