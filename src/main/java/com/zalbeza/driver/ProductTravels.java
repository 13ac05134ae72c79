/*
 * Holds one travel row as plain strings.
 */
package com.zalbeza.driver;

/**
 * One travel row as Travels builds it. Only the values AdapterTravels shows and the id used as
 * last_id are kept.
 */
public class ProductTravels {

    String origin, destination, stop, price, getting_over, two_destination, request_date, do_or_notdo, id, travel_code;

    /**
     * Takes seventeen values but keeps only ten. outbound, car_name, service_model, price_model,
     * start_time, end_time and avg_rate are accepted and then dropped, and no getter exposes them.
     */
    public ProductTravels(String origin, String destination, String stop, String price, String getting_over,
                          String two_destination, String request_date, String do_or_notdo, String outbound,
                          String car_name, String service_model, String price_model, String start_time,
                          String end_time, String id, String avg_rate, String travel_code) {
        this.origin = origin;
        this.destination = destination;
        this.stop = stop;
        this.price = price;
        this.getting_over = getting_over;
        this.two_destination = two_destination;
        this.request_date = request_date;
        this.do_or_notdo = do_or_notdo;
        this.id = id;
        this.travel_code = travel_code;
    }

    public String getId() {
        return id;
    }
}
