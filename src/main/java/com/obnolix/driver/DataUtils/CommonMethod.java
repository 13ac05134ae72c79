/*
 * Static helpers that parse a "yyyy-MM-dd" string and return one part of it: the two-digit day,
 * the month number, or the four-digit year. Each catches any parse failure, prints the stack trace
 * and returns null, or -1 for the month helper.
 */
package com.obnolix.driver.DataUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CommonMethod {

    /**
     * Returns the day of month as two digits, so a string whose day field is 5 gives "05".
     */
    public static String convertWeekDays(String weekDays)
    {
        String convertedGregorianDateToDays=null;

        try {
            String gregorianDate = weekDays;
            SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over into the
            // next month or year instead of failing.
            java.util.Date d = dfDate.parse(gregorianDate);

            SimpleDateFormat dfdays = new SimpleDateFormat("dd");
            convertedGregorianDateToDays = dfdays.format(d);
        } catch (Exception e) {
            convertedGregorianDateToDays=null;
            e.printStackTrace();
        }

        return convertedGregorianDateToDays;
    }

    public static int convertWeekDaysMonth(String weekDays) {

        try {
            String gregorianDate = weekDays;
            SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            java.util.Date d = dfDate.parse(gregorianDate);

            // Date.getMonth() is zero-based (0 to 11), so adding 1 gives the calendar month, e.g.
            // a month field of 7 parses to 6 and returns 7.
            return d.getMonth() == 12 ? 1 : d.getMonth() + 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the year formatted as "yyyy", or null when parsing fails.
     */
    public static String convertWeekDaysYear(String weekDays) {
        String convertedGregorianDateToDays = null;
        try {
            String gregorianDate = weekDays;
            SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            java.util.Date d = dfDate.parse(gregorianDate);

            SimpleDateFormat dfdays = new SimpleDateFormat("yyyy");
            convertedGregorianDateToDays = dfdays.format(d);
        } catch (Exception e) {
            convertedGregorianDateToDays = null;
            e.printStackTrace();

        }

        return convertedGregorianDateToDays;
    }
}
