// Stands in for SunDatePicker's DatePicker: a dialog with year, month and day pickers over the
// Jalali calendar (years limited by minDate/maxDate); OK hands the date to the listener.
package com.alirezaafkar.sundatepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.icu.util.ULocale;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.alirezaafkar.sundatepicker.interfaces.DateSetListener;

import java.util.Calendar;

public class DatePicker extends DialogFragment {

    private int id, day, month, year;
    private Calendar minDate, maxDate;
    private DateSetListener listener;

    private static android.icu.util.Calendar jalali() {
        return android.icu.util.Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
    }

    private static int jalaliYear(Calendar date, int otherwise) {
        if (date == null) return otherwise;
        android.icu.util.Calendar c = jalali();
        c.setTimeInMillis(date.getTimeInMillis());
        return c.get(android.icu.util.Calendar.YEAR);
    }

    private static android.icu.util.Calendar jalali(int year, int month, int day) {
        android.icu.util.Calendar c = jalali();
        c.clear();
        c.set(year, month - 1, day);
        return c;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        if (year <= 0) {
            android.icu.util.Calendar today = jalali();
            year = today.get(android.icu.util.Calendar.YEAR);
            month = today.get(android.icu.util.Calendar.MONTH) + 1;
            day = today.get(android.icu.util.Calendar.DAY_OF_MONTH);
        }
        final NumberPicker yearPicker = picker(context, jalaliYear(minDate, year - 100), jalaliYear(maxDate, year + 100), year);
        final NumberPicker monthPicker = picker(context, 1, 12, month);
        final NumberPicker dayPicker = picker(context, 1, 31, day);
        NumberPicker.OnValueChangeListener monthLength = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldValue, int newValue) {
                dayPicker.setMaxValue(jalali(yearPicker.getValue(), monthPicker.getValue(), 1)
                        .getActualMaximum(android.icu.util.Calendar.DAY_OF_MONTH));
            }
        };
        yearPicker.setOnValueChangedListener(monthLength);
        monthPicker.setOnValueChangedListener(monthLength);
        monthLength.onValueChange(null, 0, 0);
        LinearLayout row = new LinearLayout(context);
        row.addView(yearPicker, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(monthPicker, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(dayPicker, new LinearLayout.LayoutParams(0, -2, 1));
        return new AlertDialog.Builder(context).setView(row)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        year = yearPicker.getValue();
                        month = monthPicker.getValue();
                        day = dayPicker.getValue();
                        Calendar gregorian = Calendar.getInstance();
                        gregorian.setTimeInMillis(jalali(year, month, day).getTimeInMillis());
                        if (listener != null) listener.onDateSet(id, gregorian, day, month, year);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private static NumberPicker picker(Context context, int min, int max, int value) {
        NumberPicker p = new NumberPicker(context);
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setValue(value);
        return p;
    }

    public static class Builder {
        private final DatePicker picker = new DatePicker();

        public Builder id(int id) {
            picker.id = id;
            return this;
        }

        public Builder minDate(Calendar minDate) {
            picker.minDate = minDate;
            return this;
        }

        public Builder maxDate(Calendar maxDate) {
            picker.maxDate = maxDate;
            return this;
        }

        public Builder setRetainInstance(boolean retain) {
            picker.setRetainInstance(retain);
            return this;
        }

        /** The date the picker opens on (Jalali, month 1 to 12); without one it opens on today. */
        public Builder date(int day, int month, int year) {
            picker.day = day;
            picker.month = month;
            picker.year = year;
            return this;
        }

        public DatePicker build(DateSetListener listener) {
            picker.listener = listener;
            return picker;
        }
    }
}
