/*
 * Converts through a shared day count: each calendar maps a date to a day number, and OFFSET lines
 * the two counts up. A conversion estimates the year from the number and corrects it by stepping.
 * It then finds the month by scanning forward and takes the remainder as the day.
 */
package com.obnolix.driver.DataUtils;

/**
 * Converts a date between the Jalali (solar) and Gregorian calendars and keeps the result, which
 * toString gives as "y/mm/dd", e.g. GregorianToPersian(2020, 3, 20) gives "1399/01/01". Jalali leap
 * years follow the 33-year arithmetic rule.
 */
public class ChangeDate {

    /**
     * Results of the last conversion, read directly by Date in the same package.
     */
    int year, month, day;

    // Day numbers of both calendars are counted from the same day: 1399/01/01 is 2020-03-20.
    private static final int OFFSET = gregorianDays(2020, 3, 20) - jalaliDays(1399, 1, 1);

    public void GregorianToPersian(int y, int m, int d) {
        int n = gregorianDays(y, m, d) - OFFSET;
        // 12053 is the days in 33 Jalali years (33 × 365 + 8 leap days). The loops then move the
        // estimate until the year's first day is at or before n and the next year's first day is
        // after it. For example, n = 510610 gives 1398 + 1 = 1399.
        year = n * 33 / 12053 + 1;
        while (jalaliDays(year + 1, 1, 1) <= n) year++;
        while (jalaliDays(year, 1, 1) > n) year--;
        month = 1;
        while (month < 12 && jalaliDays(year, month + 1, 1) <= n) month++;
        day = n - jalaliDays(year, month, 1) + 1;
    }

    public void PersianToGregorian(int y, int m, int d) {
        int n = jalaliDays(y, m, d) + OFFSET;
        // 146097 is the days in 400 Gregorian years (400 × 365 + 97), and the loops correct the
        // estimate the same way.
        year = n * 400 / 146097;
        while (gregorianDays(year + 1, 1, 1) <= n) year++;
        while (gregorianDays(year, 1, 1) > n) year--;
        month = 1;
        while (month < 12 && gregorianDays(year, month + 1, 1) <= n) month++;
        day = n - gregorianDays(year, month, 1) + 1;
    }

    /**
     * Days up to the date; months 1-6 have 31 days, 7-11 have 30, and 12 has 29, or 30 in a leap
     * year. (8 * (y - 1) + 29) / 33 counts the leap years before y.
     */
    static int jalaliDays(int y, int m, int d) {
        return 365 * (y - 1) + (8 * (y - 1) + 29) / 33 + (m <= 7 ? 31 * (m - 1) : 30 * (m - 1) + 6) + d;
    }

    /**
     * Days up to the date, counting years from March so that the leap day ends the year.
     */
    static int gregorianDays(int y, int m, int d) {
        if (m < 3) {
            y--;
            m += 12;
        }
        return 365 * y + y / 4 - y / 100 + y / 400 + (153 * (m - 3) + 2) / 5 + d;
    }

    @Override
    public String toString() {
        return year + "/" + (month < 10 ? "0" : "") + month + "/" + (day < 10 ? "0" : "") + day;
    }
}
