/*
 * Shares app-wide state through static nested classes whose public static fields are read and
 * written without any instance, so values last until overwritten or until the process ends.
 * MyStartServiceReceiver fills TransitInfo from server JSON on a worker thread and reads
 * Driver.isRequestActivityShowing before opening a request screen. TransitInfo alone offers a
 * reset.
 */
package com.zalbeza.driver;

import android.util.Log;

public class ProductProperty {

    public static class Passenger {
        public static String tel, fname, lname, email, avatar, credit, password;
    }


    /**
     * Every field here is a String, including ones named price, status or distance, so readers get
     * text, not numbers.
     */
    public static class travels {

        public static String id, driver_id, tel, fname, lname, src, dst, src_title, dst_title,
                avg_rate, distance, price, pause_minutes, start_time, end_time, car_mode, car_model,
                car_name, pelak, receive_alarm, returned, repealer, avatar, request_time,
                status, fname_driver, lname_driver, car_photo, even_and_odd_range, worker, vip,
                ladies, trafic_range, valuable, taxi_service_id, snap_shot, booking,
                fname_passenger, lname_passenger, payment_mode, p_price, distance1,
                distance2, two_dst, two_dst_title, service_status, in_order, passenger_id, repealer_reason, passenger_tel;
    }

    /**
     * Int fields start at 0 and string fields at null until something assigns them.
     */
    public static class TransitInfo {
        public static String src_coord, dst_coord, dst2_coord, src_title, dst_title, dst2_title, car_mode, distance, duration, passenger_tel, passenger_name, passenger_avg_rate, repealer;
        public static int price, p_price, id, pause_minutes, returned, status, payment_mode, activity_by_code, current_status, passenger_id, in_order, remainedInorderTime, subseed;

        /**
         * Puts every field back to its starting value, null for strings and 0 for ints, so readers
         * after a reset must expect null text; each call is logged.
         */
        public static void resetAllField(){
                Log.e("uuuuuuuuuuu","resetAllField");
                src_coord         = null;
                dst_coord         = null;
                dst2_coord        = null;
                src_title         = null;
                dst_title         = null;
                dst2_title        = null;
                car_mode          = null;
                distance          = null;
                duration          = null;
                passenger_tel     = null;
                passenger_name    = null;
                passenger_avg_rate = null;
                repealer          = null;
                price             = 0;
                p_price           = 0;
                id                = 0;
                pause_minutes     = 0;
                returned          = 0;
                status            = 0;
                payment_mode      = 0;
                activity_by_code  = 0;
                current_status    = 0;
                passenger_id      = 0;
                in_order          = 0;
                remainedInorderTime = 0;
                subseed           = 0;
        }
    }
    public static class Driver {
        /**
         * Starts false; MyStartServiceReceiver opens NewRequestActivity only while this is false.
         */
        public static boolean isRequestActivityShowing=false;
        public static String credit, tel, fname, lname, password, car_model, car_name, color, pelak, email, driver_code,
                sahebe_hesab, bank_name, bank_card, shomare_shaba, address, car_mode, bime_sales,
                bime_badane, hash, avatar, name, gender, avg_rate, driver_status;
        public static int total_vote, vip_is, car_type, traffic_tarh, service_status, id, taxi_service_id, transit_id, total_transit;
        public static float total_distance;
        public static double lat, lng;
    }
}
