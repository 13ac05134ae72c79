/*
 * Holds a Jalali day, month and year that start as today's date, converted from the device
 * calendar. getDate shows the stored date in both calendars.
 */
package com.obnolix.driver.DataUtils;

import java.util.Calendar;

/**
 * A Jalali date picked in a date picker (month 1 to 12); it starts as today. getDate gives the
 * Jalali date, a space and the Gregorian date in brackets, e.g. "1399/01/01 (2020-03-20)".
 */
public class Date {

    private int day, month, year;

    public Date() {
        Calendar now = Calendar.getInstance();
        ChangeDate today = new ChangeDate();
        // Calendar.MONTH counts from 0, hence the + 1.
        today.GregorianToPersian(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        setDate(today.day, today.month, today.year);
    }

    public void setDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public String getDate() {
        ChangeDate gregorian = new ChangeDate();
        gregorian.PersianToGregorian(year, month, day);
        ChangeDate jalali = new ChangeDate();
        // The round trip through the Gregorian calendar rolls an out-of-range day over. Month 12
        // of 1398 has 29 days, so 1398/12/30 comes out as "1399/01/01 (2020-03-20)".
        jalali.GregorianToPersian(gregorian.year, gregorian.month, gregorian.day);
        return jalali + " (" + gregorian.toString().replace("/", "-") + ")";
    }
}
