package com.project.xenotictracker.model;

/**
 * One bank of the /api/getRenewsBank array, e.g. {"id": 1}. Its shown name is the string
 * resource "b_" + id.
 */
public class BankListModel {
    private Integer id;

    public Integer getId() {
        return id;
    }
}
