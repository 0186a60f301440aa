package com.project.xenotictracker.model;

/**
 * Answer of /api/rechargeDevice and /api/v2/transaction/renewDevice: the payment address,
 * e.g. {"url": "http://127.0.0.1:8080/pay/12"}.
 */
public class BuyModel {
    private String url;

    public String getUrl() {
        return url;
    }
}
