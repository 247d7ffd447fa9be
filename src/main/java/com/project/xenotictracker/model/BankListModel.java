/*
 * A Gson-filled bank row; only the id is taken from JSON.
 */
package com.project.xenotictracker.model;

public class BankListModel {

    private Integer id;

    public Integer getId() {
        return id;
    }
}
