/*
 * Holds one entry with body, time and date strings and an isSupport flag, all set once by the
 * constructor; unlike the other models here, the date and time are stored as given with no
 * conversion.
 */
package com.obnolix.driver.DataUtils;

public class ReportToSupportObject {
    String body,time,date;
    boolean isSupport;

    public String getBody() {
        return body;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public boolean isSupport() {
        return isSupport;
    }

    public ReportToSupportObject(String body, String time, String date, boolean isSupport) {
        this.body = body;
        this.time = time;
        this.date = date;
        this.isSupport = isSupport;
    }
}
