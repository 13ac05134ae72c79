// Stands in for SunDatePicker's DateSetListener: told the picked Jalali date (month 1 to 12) and the
// same day as a Gregorian Calendar.
package com.alirezaafkar.sundatepicker.interfaces;

import java.util.Calendar;

public interface DateSetListener {
    void onDateSet(int id, Calendar calendar, int day, int month, int year);
}
