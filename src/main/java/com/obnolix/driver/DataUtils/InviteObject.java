/*
 * Row model for an invited user that stores commission texts, a name, a role label and an id. The
 * constructor turns the raw "date time" last-transit string into a converted date plus time
 * through getPersianDate, which hands year, month and day to ChangeDate.GregorianToPersian and
 * uses its toString().
 */
package com.obnolix.driver.DataUtils;

import android.content.Context;

import com.obnolix.driver.R;

public class InviteObject {
    String totalComisionTxt;

    public String getLastComisionTxt() {
        return lastComisionTxt;
    }

    public String getTotalComisionTxt() {
        return totalComisionTxt;
    }

    String lastComisionTxt;
    String lastTransitTxt;

    public String getLastTransitTxt() {
        // Returns only the text before the first space; when getPersianDate produced "", split
        // yields [""] so this returns "" rather than failing.
        return lastTransitTxt.split(" ")[0];
    }

    public String getNameTxt() {
        return nameTxt;
    }

    String nameTxt;

    public String getTypeTxt() {
        return typeTxt;
    }

    String typeTxt, _id;

    public InviteObject(Context context, String totalComisionTxt, String lastComisionTxt, String lastTransitTxt, String nameTxt, int typeTxt, String id) {
        this.totalComisionTxt = totalComisionTxt;
        this.lastComisionTxt = lastComisionTxt;
        this.lastTransitTxt = getPersianDate(lastTransitTxt);
        this.nameTxt = nameTxt;
        // A typeTxt of 1 maps to the passenger string resource; any other value, including 0, maps
        // to the driver string.
        this.typeTxt = typeTxt == 1 ? context.getString(R.string.passenger) : context.getString(R.string.driver_str);
        _id = id;
    }

    public String getId() {
        return _id;
    }

    /**
     * Null input or input without a space gives ""; otherwise only the first two space-separated
     * tokens are used. A date with fewer than three "-" parts throws
     * ArrayIndexOutOfBoundsException and a non-numeric part NumberFormatException, neither caught
     * here.
     */
    String getPersianDate(String _date) {
        String strDate = "";

        if (_date != null) {
            if (_date.contains(" ")) {
                String[] split = _date.split(" ");
                String date = split[0], time = split[1];
                split = date.split("-");
                String year = split[0], month = split[1], day = split[2];
                ChangeDate d = new ChangeDate();
                int yearDate = Integer.valueOf(year);
                int monthDate = Integer.valueOf(month);
                int dayDate = Integer.valueOf(day);
                d.GregorianToPersian(yearDate, monthDate, dayDate);
                strDate = d.toString() + " " + time;
            }
        }
        return strDate;
    }
}
