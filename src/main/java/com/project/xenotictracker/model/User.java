/*
 * The signed-in user as Gson reads it; a missing pkId reads 0.
 */
package com.project.xenotictracker.model;

public class User {

    private int pkId;

    public int getPkId() {
        return pkId;
    }
}
