/*
 * One renewal option from the prices answer, filled by Gson; in the test data payPrice is price
 * plus tax, e.g. 150000 + 13500 = 163500.
 */
package com.project.xenotictracker.model;

public class RenewPrice {

    private Integer id;
    private String name;
    private String time;
    private Integer price;
    /**
     * Primitive: missing in JSON reads 0, not null.
     */
    private int tax;
    private Integer payPrice;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public Integer getPrice() {
        return price;
    }

    public int getTax() {
        return tax;
    }

    public Integer getPayPrice() {
        return payPrice;
    }
}
