/*
 * Holds one reservation record as nineteen strings, set once by the constructor and read through
 * matching getters; no method changes them afterwards. Nothing is parsed or checked, so null or
 * malformed values pass through untouched, and any conversion to numbers falls to the caller.
 */
package com.zalbeza.driver;

public class ReserveMarkerObject {
    private String id;
    /**
     * Each of src, dst and two_dst has a matching title field kept separately; nothing here ties a
     * value to its title.
     */
    private String src;
    private String dst;
    private String two_dst;
    private String src_title;
    private String dst_title;
    private String two_dst_title;
    /**
     * Stored as text like every other field, so a bad value fails only where a caller parses it.
     */
    private String pause_minutes;
    private String payment_mode;
    private String price;
    private String p_price;
    private String distance;
    private String returned;
    private String trafic;
    private String in_order;
    private String even_or_odd;
    private String start_time;
    private String passenger_name;
    private String passenger_tel;

    /**
     * Getters hand back the stored reference exactly as given, null included.
     */
    public String getId() {
        return id;
    }

    public String getSrc() {
        return src;
    }

    public String getDst() {
        return dst;
    }

    public String getTwo_dst() {
        return two_dst;
    }

    public String getSrc_title() {
        return src_title;
    }

    public String getDst_title() {
        return dst_title;
    }

    public String getTwo_dst_title() {
        return two_dst_title;
    }

    public String getPause_minutes() {
        return pause_minutes;
    }

    public String getPayment_mode() {
        return payment_mode;
    }

    public String getPrice() {
        return price;
    }

    /**
     * p_price is kept apart from price; the object does no arithmetic between them.
     */
    public String getP_price() {
        return p_price;
    }

    public String getDistance() {
        return distance;
    }

    public String getReturned() {
        return returned;
    }

    public String getTrafic() {
        return trafic;
    }

    public String getIn_order() {
        return in_order;
    }

    public String getEven_or_odd() {
        return even_or_odd;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getPassenger_name() {
        return passenger_name;
    }

    public String getPassenger_tel() {
        return passenger_tel;
    }

    /**
     * All parameters are Strings, so swapping two in a call still compiles; callers must keep this
     * exact order, which matches the field order above.
     */
    public ReserveMarkerObject(String id, String src, String dst, String two_dst, String src_title, String dst_title, String two_dst_title, String pause_minutes, String payment_mode, String price, String p_price, String distance, String returned, String trafic, String in_order, String even_or_odd, String start_time, String passenger_name, String passenger_tel) {
        this.id = id;
        this.src = src;
        this.dst = dst;
        this.two_dst = two_dst;
        this.src_title = src_title;
        this.dst_title = dst_title;
        this.two_dst_title = two_dst_title;
        this.pause_minutes = pause_minutes;
        this.payment_mode = payment_mode;
        this.price = price;
        this.p_price = p_price;
        this.distance = distance;
        this.returned = returned;
        this.trafic = trafic;
        this.in_order = in_order;
        this.even_or_odd = even_or_odd;
        this.start_time = start_time;
        this.passenger_name = passenger_name;
        this.passenger_tel = passenger_tel;
    }
}
