/*
 * Holds one reservation as seven strings given by position to the constructor, each with a getter
 * and a setter. No field is checked or converted, so date and time stay plain text in whatever
 * form the caller supplies, and nulls pass through unchanged.
 */
package com.zalbeza.driver;

public class ProductReservation {
    /**
     * Package-private, so same-package code may change these directly as well as through the
     * setters.
     */
    String reservation_passenger, reservation_origin, reservation_destination,
            reservation_going_round, reservation_secound_track, reservation_date,
            reservation_time;

    /**
     * Parameters map to fields strictly by position; swapping two arguments of the same String
     * type compiles and silently stores values in the wrong fields.
     */
    public ProductReservation(String pro_reservation_passenger, String pro_reservation_origin,
                              String pro_reservation_destination, String pro_reservation_going_round, String pro_reservation_secound_track,
                              String pro_reservation_date, String pro_reservation_time) {

        reservation_passenger = pro_reservation_passenger;
        reservation_origin = pro_reservation_origin;
        reservation_destination = pro_reservation_destination;
        reservation_going_round = pro_reservation_going_round;
        reservation_secound_track = pro_reservation_secound_track;
        reservation_date = pro_reservation_date;
        reservation_time = pro_reservation_time;

    }

    public String getReservation_passenger() {
        return reservation_passenger;
    }

    public void setReservation_passenger(String reservation_passenger) {
        this.reservation_passenger = reservation_passenger;
    }

    public String getReservation_origin() {
        return reservation_origin;
    }

    public void setReservation_origin(String reservation_origin) {
        this.reservation_origin = reservation_origin;
    }

    public String getReservation_destination() {
        return reservation_destination;
    }

    public void setReservation_destination(String reservation_destination) {
        this.reservation_destination = reservation_destination;
    }

    public String getReservation_going_round() {
        return reservation_going_round;
    }

    public void setReservation_going_round(String reservation_going_round) {
        this.reservation_going_round = reservation_going_round;
    }

    public String getReservation_secound_track() {
        return reservation_secound_track;
    }

    public void setReservation_secound_track(String reservation_secound_track) {
        this.reservation_secound_track = reservation_secound_track;
    }

    public String getReservation_date() {
        return reservation_date;
    }

    public void setReservation_date(String reservation_date) {
        this.reservation_date = reservation_date;
    }

    public String getReservation_time() {
        return reservation_time;
    }

    public void setReservation_time(String reservation_time) {
        this.reservation_time = reservation_time;
    }

}
