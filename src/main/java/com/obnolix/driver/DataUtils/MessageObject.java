/*
 * Message model whose constructor takes a raw "date time" string and stores it as a converted date
 * and a separate time, both produced by getPersianDate through ChangeDate.GregorianToPersian.
 */
package com.obnolix.driver.DataUtils;

public class MessageObject {
    String _id,updated_date,updated_time,body;

    public String getId() {
        return _id;
    }


    public String getBody() {
        return body;
    }


    public String getUpdated_date() {
        return updated_date;
    }


    public String getUpdated_time() {
        return updated_time;
    }


    public MessageObject(String id,String body,String setDate) {
        this._id=id;
        this.body=body;
        // getPersianDate writes updated_date and updated_time directly; for null input or a string
        // with no space both stay null.
        getPersianDate(setDate);
    }
    void getPersianDate(String _date)
    {

        if(_date!=null) {
            if (_date.contains(" ")) {
                String[] split = _date.split(" ");
                // Only the first two space-separated tokens are read; a malformed date part throws
                // out of the constructor.
                String date = split[0], time = split[1];
                split = date.split("-");
                String year = split[0], month = split[1], day = split[2];
                ChangeDate d = new ChangeDate();
                int yearDate = Integer.valueOf(year);
                int monthDate = Integer.valueOf(month);
                int dayDate = Integer.valueOf(day);
                d.GregorianToPersian(yearDate, monthDate, dayDate);
                updated_date=d.toString();
                updated_time=time;
            }
        }
    }
}
