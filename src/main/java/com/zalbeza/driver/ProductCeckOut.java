/*
 * Holds one checkout row as four strings exactly as given. Only id has a getter; the other fields
 * are read through package access.
 */
package com.zalbeza.driver;

/**
 * One checkout row: persian date, tracking code, amount label and the row id used as last_id.
 */
public class ProductCeckOut {

    String date, num_tracking, price, id;

    public ProductCeckOut(String date, String num_tracking, String price, String id) {
        this.date = date;
        this.num_tracking = num_tracking;
        this.price = price;
        this.id = id;
    }

    public String get_id() {
        return id;
    }
}
