/*
 * Holds an int id, a date, a price and a tracking code. The constructor replaces the raw "date
 * time" string with just its converted date from getPersianDate, discarding the time; price and
 * tracking code are stored as given.
 */
package com.obnolix.driver.DataUtils;

public class PonyObject {
    private int id;
    private String date,price,trackingCode;

    public PonyObject(int id, String date, String price, String trackingCode) {
        this.id = id;
        this.date = getPersianDate(date);
        this.price = price;
        this.trackingCode = trackingCode;
    }
    /**
     * Returns "" for null or space-free input; otherwise splits the part before the first space on
     * "-" into year, month and day and returns ChangeDate's toString(). A malformed date part
     * throws out of the constructor.
     */
    String getPersianDate(String _date)
    {
        if(_date!=null) {

            if (_date.contains(" ")) {
                String[] split = _date.split(" ");
                String date = split[0];
                split = date.split("-");
                String year = split[0], month = split[1], day = split[2];
                ChangeDate d = new ChangeDate();
                int yearDate = Integer.valueOf(year);
                int monthDate = Integer.valueOf(month);
                int dayDate = Integer.valueOf(day);
                d.GregorianToPersian(yearDate, monthDate, dayDate);
                return d.toString();
            }

        }
        return "";
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getPrice() {
        return price;
    }

    public String getTrackingCode() {
        return trackingCode;
    }
}
