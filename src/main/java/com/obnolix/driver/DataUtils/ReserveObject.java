/*
 * Holds one reservation, keeping route points, titles, prices, timing, payment and passenger
 * details behind getters. The full constructor copies every value except the start time. That
 * value first goes through getPersianDate, so the stored string is already converted and
 * getStart_time never returns the raw input. The object is Serializable so it can be passed whole,
 * with the dialog reference left out of serialization. The message count is the only value that
 * can change after construction, through its setter.
 */
package com.obnolix.driver.DataUtils;

import com.obnolix.driver.custom.MessageToPassengerDialogFromReserveList;

import java.io.Serializable;

public class ReserveObject implements Serializable {

    private int reserveId;
    private String src;
    private String dst;
    private String two_dst;
    private String src_title;
    private String dst_title;
    private String two_dst_title;
    private String price;
    private String p_price;
    private int trafic_range;
    private int even_and_odd_range;
    private int returned;
    private String start_time;
    private int pause_minutes;
    private String payment_mode;
    private String passenger_name;
    private String passenger_tel;
    private int in_order;
    /**
     * Package-private and the only data field with a setter, so the count can be updated in place
     * after the object is built.
     */
    int msg_count;

    /**
     * Transient: a dialog cannot be serialized, and the object travels as an Intent extra to the
     * map screen.
     */
    transient MessageToPassengerDialogFromReserveList messageToPassengerDialogFromReserveList;

    public MessageToPassengerDialogFromReserveList getMessageToPassengerDialogFromReserveList() {
        return messageToPassengerDialogFromReserveList;
    }

    public void setMessageToPassengerDialogFromReserveList(MessageToPassengerDialogFromReserveList messageToPassengerDialogFromReserveList) {
        this.messageToPassengerDialogFromReserveList = messageToPassengerDialogFromReserveList;
    }

    public int getReserveId() { return reserveId; }

    public String getSrc() { return src; }

    public String getDst() { return dst; }

    public String getTwo_dst() {
        return two_dst;
    }

    public String getSrc_title() { return src_title; }

    public String getDst_title() { return dst_title; }

    public String getTwo_dst_title() {
        return two_dst_title;
    }

    public String getPrice() {
        return price;
    }

    public String getP_price() {
        return p_price;
    }

    public int getEven_and_odd_range() {
        return even_and_odd_range;
    }

    public int getReturned() {
        return returned;
    }

    public String getStart_time() {
        return start_time;
    }

    public int getPause_minutes() {
        return pause_minutes;
    }

    public int getIn_order() {
        return in_order;
    }

    /**
     * Splits the input at spaces and splits the first piece at hyphens into year, month and day.
     * It converts those with ChangeDate and appends a space and the second piece, so "2023-03-21
     * 14:30:00" gives ChangeDate's text followed by " 14:30:00". A null input, or one without a
     * space, yields an empty string instead.
     */
    String getPersianDate(String start_time) {
        String date = "";
        if(start_time != null && start_time.contains(" ")){

            String[] split = start_time.split(" ");
            String[] split1 = split[0].split("-");

            ChangeDate chDate = new ChangeDate();
            chDate.GregorianToPersian(Integer.valueOf(split1[0]), Integer.valueOf(split1[1]), Integer.valueOf(split1[2]));
            date = chDate.toString() + " " + split[1];
        }
        return date;
    }

    public int getTrafic_range() {
        return trafic_range;
    }

    public String getPayment_mode() { return payment_mode; }

    public String getPassenger_name() { return passenger_name; }

    public String getPassenger_tel() { return passenger_tel; }

    public ReserveObject(int reserveId, String src, String dst, String two_dst, String src_title, String dst_title,
                         String two_dst_title, String price, String p_price, int trafic_range, int even_and_odd_range,
                         int returned, String start_time, int pause_minutes, String payment_mode, String passenger_name,
                         String passenger_tel, int in_order, int msg_count) {

        this.reserveId = reserveId;
        this.src = src;
        this.dst = dst;
        this.two_dst = two_dst;
        this.src_title = src_title;
        this.dst_title = dst_title;
        this.two_dst_title = two_dst_title;
        this.price = price;
        this.p_price = p_price;
        this.trafic_range = trafic_range;
        this.even_and_odd_range = even_and_odd_range;
        this.returned = returned;
        // Stores the converted text rather than the argument, so a start time without a space ends
        // up as an empty string here.
        this.start_time = getPersianDate(start_time);
        this.pause_minutes = pause_minutes;
        this.payment_mode = payment_mode;
        this.passenger_name = passenger_name;
        this.passenger_tel = passenger_tel;
        this.in_order = in_order;
        this.msg_count = msg_count;


    }

    /**
     * Sets only the three route points; every other field keeps its Java default of 0 or null, so
     * getStart_time returns null here rather than an empty string.
     */
    public ReserveObject(String src, String dst, String two_dst) {
        this.src = src;
        this.dst = dst;
        this.two_dst = two_dst;
    }

    public void setMsg_count(int msg_count) {
        this.msg_count = msg_count;
    }

    public int getMsg_count() {
        return msg_count;
    }
}
