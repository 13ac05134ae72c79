/*
 * Keeps the driver profile and the current trip as static fields in two nested classes, so any
 * code in the process reads and writes one shared copy without passing objects around. DriverInfo
 * fields are assigned elsewhere and cleared by resetDriverInfo; TTransitInfo is filled from a JSON
 * response by setTransitInfo and cleared by resetTTransitInfo. Every write through these fields is
 * visible to all other callers at once.
 */
package com.obnolix.driver.DataUtils;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class Driver {
    public static class DriverInfo {
        /**
         * Kept as strings even for counts and figures such as total_transit, total_distance and
         * avg_rate.
         */
        public static String fname, driverId, lname, address, total_distance, car_mode, car_name, car_model,
                hash, email, avatar, pelak, transit_id, total_transit, total_vote, driver_code,
                taxi_service_id, driverstatus, avg_rate;
        public static int credit, gender, service_status;
        /**
         * These two hold whole JSON objects rather than single values.
         */
        public static JSONObject enConfig, notActiveMsg;

        /**
         * Sets every DriverInfo field back to its default: null for strings and JSON objects, 0
         * for the three ints. A field added to DriverInfo must also be added here, or its value
         * survives a reset.
         */
        public static void resetDriverInfo() {
            Driver.DriverInfo.fname = null;
            Driver.DriverInfo.driverId = null;
            Driver.DriverInfo.lname = null;
            Driver.DriverInfo.email = null;
            Driver.DriverInfo.gender = 0;
            Driver.DriverInfo.address = null;
            Driver.DriverInfo.car_mode = null;
            Driver.DriverInfo.car_name = null;
            Driver.DriverInfo.car_model = null;
            Driver.DriverInfo.credit = 0;
            Driver.DriverInfo.avatar = null;
            Driver.DriverInfo.pelak = null;
            Driver.DriverInfo.transit_id = null;
            Driver.DriverInfo.total_distance = null;
            Driver.DriverInfo.driverstatus = null;
            Driver.DriverInfo.total_transit = null;
            Driver.DriverInfo.total_vote=null;
            Driver.DriverInfo.hash=null;
            Driver.DriverInfo.taxi_service_id=null;
            Driver.DriverInfo.driver_code=null;
            Driver.DriverInfo.avg_rate=null;
            Driver.DriverInfo.service_status=0;
            Driver.DriverInfo.enConfig=null;
            Driver.DriverInfo.notActiveMsg=null;
        }
    }

    /**
     * State for the one trip being handled, plus two screen flags and a reference to the request
     * Activity.
     */
    public static class TTransitInfo {
        public static String dst_coord, src_coord, src_title, dst_title, dst2_coord,
                dst2_title, car_mode, distance, duration, passenger_tel, passenger_name,repealer;
        /**
         * remainedInorderTime comes from the JSON key "remaining_time" and subseed from
         * "sub_seed".
         */
        public static int price, p_price, id, pause_minutes, returned, status, payment_mode, in_order, subseed,remainedInorderTime;
        public static boolean rejectDialogIsOpen,isInNewRequestActivity;
        /**
         * A live Activity held in a static field; resetTTransitInfo sets it back to null.
         */
        public static Activity requestActivity;
        /**
         * Parses the response and copies 20 keys into the static fields. Key names differ from
         * field names for "dst", "src", "two_dst" and "two_dst_title" (stored as dst_coord,
         * src_coord, dst2_coord and dst2_title). car_mode, duration, the flags and requestActivity
         * are not touched here.
         */
        public static void setTransitInfo(String response) {
            try {
                JSONObject transitObject = new JSONObject(response);
                dst_coord = transitObject.getString("dst");
                src_coord = transitObject.getString("src");
                dst2_coord = transitObject.getString("two_dst");
                src_title = transitObject.getString("src_title");
                dst_title = transitObject.getString("dst_title");
                dst2_title = transitObject.getString("two_dst_title");
                status = transitObject.getInt("status");
                pause_minutes = transitObject.getInt("pause_minutes");
                payment_mode = transitObject.getInt("payment_mode");
                price = transitObject.getInt("price");
                p_price = transitObject.getInt("p_price");
                in_order = transitObject.getInt("in_order");
                distance = transitObject.getString("distance");
                returned = transitObject.getInt("returned");
                passenger_tel = transitObject.getString("passenger_tel");
                passenger_name = transitObject.getString("passenger_name");
                id = transitObject.getInt("id");
                subseed = transitObject.getInt("sub_seed");
                remainedInorderTime=transitObject.getInt("remaining_time");
                repealer=transitObject.getString("repealer");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Clears all 12 trip strings to null, all 10 ints to 0, both flags to false and
         * requestActivity to null.
         */
        public static void resetTTransitInfo() {
            Driver.TTransitInfo.src_coord = null;
            Driver.TTransitInfo.dst_coord = null;
            Driver.TTransitInfo.dst2_coord = null;
            Driver.TTransitInfo.src_title = null;
            Driver.TTransitInfo.dst_title = null;
            Driver.TTransitInfo.dst2_title = null;
            Driver.TTransitInfo.car_mode = null;
            Driver.TTransitInfo.distance = null;
            Driver.TTransitInfo.duration = null;
            Driver.TTransitInfo.passenger_tel = null;
            Driver.TTransitInfo.passenger_name = null;
            Driver.TTransitInfo.price = 0;
            Driver.TTransitInfo.p_price = 0;
            Driver.TTransitInfo.id = 0;
            Driver.TTransitInfo.pause_minutes = 0;
            Driver.TTransitInfo.returned = 0;
            Driver.TTransitInfo.status = 0;
            Driver.TTransitInfo.payment_mode = 0;
            Driver.TTransitInfo.in_order = 0;
            Driver.TTransitInfo.subseed=0;
            Driver.TTransitInfo.remainedInorderTime=0;
            Driver.TTransitInfo.repealer=null;
            Driver.TTransitInfo.isInNewRequestActivity=false;
            Driver.TTransitInfo.rejectDialogIsOpen=false;
            Driver.TTransitInfo.requestActivity=null;

        }
    }
}
