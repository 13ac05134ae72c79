/*
 * Converts Gregorian dates to the solar calendar and checks date strings written in it.
 * calcSolarCalendar turns a Date into year, month and day by counting days from the start of the
 * Gregorian year. today() feeds it the current date and formats the result as "yyyy/MM/dd" with
 * zero padding, while is_true_date validates such a string with the private isleap check. timeNow
 * only formats the current clock time.
 */
package com.obnolix.driver.DataUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

//کلاس تاریخ شمسی
public class ShamsiCalender {


    public String strWeekDay ="";
    public String strMonth ="";


    /**
     * Reads the date through the deprecated Date getters, adding 1900 to the year and 1 to the
     * zero-based month. It counts the day of the year with row2 when the year is divisible by 4
     * and with row1 otherwise. Only indices 0 to 2 of the returned array are filled, with year,
     * month and day; the rest stay 0.
     */
    public int[] calcSolarCalendar(Date myDate) {



        int[] row1 = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
        int[] row2 = { 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335 };
        int jDate = 0;
        int jMonth = 0;
        int jYear = 0;
        int gDay_no = 0;

        int gDay = 0;
        int day = 0;
        int wd = 0;
        int gMonth = 0;
        int gYear = 0;

        gYear = myDate.getYear() + 1900;
        gMonth = myDate.getMonth() + 1;
        gDay = myDate.getDate();
        wd = myDate.getDay();

        int encStart = 79;

        if (gYear % 4 == 0) {
            gDay_no = row2[gMonth - 1] + gDay;

            if (gYear < 1996) {
                encStart++;
            }

            // Days past encStart fall in the new solar year: the first 186 are divided into 31-day
            // months and the rest into 30-day months, with the year set to gYear − 621.
            if (gDay_no > encStart) {
                day = gDay_no - encStart;

                // A remainder of 0 marks the last day of a month, so the month is not advanced and
                // the day is set to 31; for example day 31 gives month 1, day 31.
                if (day <= 186) {
                    jMonth = day % 31;
                    if (jMonth != 0) {
                        jMonth = day / 31 + 1;
                        jDate = day % 31;
                    } else {
                        jMonth = day / 31;
                        jDate = 31;
                    }
                    jYear = gYear - 621;
                } else {
                    day -= 186;
                    jMonth = day % 30;
                    if (jMonth != 0) {
                        jMonth = day / 30 + 7;
                        jDate = day % 30;
                    } else {
                        jMonth = day / 30 + 6;
                        jDate = 30;
                    }
                    jYear = gYear - 621;
                }
            } else {
                // Days up to encStart still belong to the previous solar year, so the shifted
                // count is divided into 30-day months starting after month 9 and the year is gYear
                // − 622.
                day = gDay_no + 10;
                jMonth = day % 30;
                if (jMonth != 0) {
                    jMonth = day / 30 + 10;
                    jDate = day % 30;
                } else {
                    jMonth = day / 30 + 9;
                    jDate = 30;
                }
                jYear = gYear - 622;
            }
        } else {

            gDay_no = row1[gMonth - 1] + gDay;

            // Example: for 21 March 2023, gDay_no is 59 + 21 = 80, above 79, so day is 1, giving
            // month 1, day 1 and year 2023 − 621 = 1402.
            if (gDay_no > encStart) {
                day = gDay_no - encStart;

                if (day <= 186) {
                    jMonth = day % 31;
                    if (jMonth != 0) {
                        jMonth = day / 31 + 1;
                        jDate = day % 31;
                    } else {
                        jMonth = day / 31;
                        jDate = 31;
                    }
                    jYear = gYear - 621;
                } else {
                    day -= 186;
                    jMonth = day % 30;
                    if (jMonth != 0) {
                        jMonth = day / 30 + 7;
                        jDate = day % 30;
                    } else {
                        jMonth = day / 30 + 6;
                        jDate = 30;
                    }
                    jYear = gYear - 621;
                }
            } else {
                // Example: 1 January 2023 gives gDay_no 1 and an offset of 10, since 2023 % 4 is
                // 3. That makes day 11, so the result is month 10, day 11 and year 1401.
                day = gDay_no + (gYear > 1996 && gYear % 4 == 1 ? 11 : 10);
                jMonth = day % 30;

                if (jMonth != 0) {
                    jMonth = day / 30 + 10;
                    jDate = day % 30;
                } else {
                    jMonth = day / 30 + 9;
                    jDate = 30;
                }
                jYear = gYear - 622;
            }
        }


        int returnDate [] = new int[12];
        returnDate[0] = jYear;
        returnDate[1] = jMonth;
        returnDate[2] = jDate;


        return returnDate;
    }

    /**
     * Expects exactly ten characters split by "/" into year, month and day, the layout today()
     * produces; the month must lie between 1 and 12.
     */
    public boolean is_true_date(String str) {

        if (str.length() != 10) {
            return false;
        } else {

            String[] split = str.split("/");
            int year = Integer.parseInt(split[0]);
            int month = Integer.parseInt(split[1]);
            int day = Integer.parseInt(split[2]);

            for(char ch : str.toCharArray()){
                if(!Character.isDigit(ch) && ch != '/')
                    return false;
            }


            if (month > 12 || month < 1)
                return false;

            // Day limits: months 1–6 allow up to 31 and months 7–11 up to 30. Month 12 allows up to
            // 30 in a leap year and 29 otherwise.
            if (isleap(year)) {

                if ((day < 1 || day > 31) && (month >= 1 && month <= 6))
                    return false;
                else {
                    if ((day < 1 || day > 30) && (month > 6 && month <= 12))
                        return false;
                }

            } else { // NOT LEAP

                if ((day < 1 || day > 31) && (month >= 1 && month <= 6))
                    return false;
                else {
                    if ((day < 1 || day > (month == 12 ? 29 : 30)) && (month > 6 && month <= 12))
                        return false;

                }

            }

            return true;
        }
    }

    /**
     * Decides leap status arithmetically from the year alone. For example, isleap(1399) gives mod
     * 925 and (925 + 474 + 38) × 682 = 980034. Its remainder by 2816 is 66, below 682, so the
     * result is true.
     */
    private boolean isleap(int idate) {

        int mod = 0;
        if(idate > 0){
            mod = (idate - 474);
        } else {
            mod = (idate - 473);
        }
        return (((((mod % 2820) + 474) + 38) * 682) % 2816) < 682;
    }

    public String timeNow() {

        // Uses the 24-hour HH pattern, so two in the afternoon comes out as "14:00:00".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Calendar c = Calendar.getInstance();

        return sdf.format(c.getTime());
    }

    /**
     * Formatting now as "yyyy/MM/dd" and parsing it back yields a Date at local midnight of the
     * current day, which is then converted. A month or day below 10 gets a leading zero, so 1402,
     * 1, 1 becomes "1402/01/01".
     */
    public String today() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String sd = sdf.format(new Date());

        sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date date = null;
        try {
            date = sdf.parse(sd);
        } catch (ParseException e) {
        }

        int[] shamsi = calcSolarCalendar(date);

        String ss = Integer.toString(shamsi[0]);

        String mm = Integer.toString(shamsi[1]);

        if(mm.length() == 1)
            mm = "0" +mm;

        String ee = Integer.toString(shamsi[2]);

        if(ee.length() == 1)
            ee = "0" +ee;

        return ss + "/" + mm + "/" + ee + "";
    }


}
