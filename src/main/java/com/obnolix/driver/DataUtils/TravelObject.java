/*
 * Holds one trip for display, built from the values passed to its single constructor. The request
 * time is converted on the way in and stored as the converted date, a comma, then the time;
 * getRequestTime splits it back at that comma. A support dialog can be attached afterwards and
 * read back through its getter.
 */
package com.obnolix.driver.DataUtils;

import com.obnolix.driver.custom.ReportToSupportDialog;

public class TravelObject {

    /**
     * Kept as the string it was given, not parsed into a number.
     */
    String msgCount;

    String srcTitle, dstTitle, dst2Title;
    String request_time;
    String travelId, travelCode, price, dst2Coord;
    int hasReturn, pause, status, inOrder;

    ReportToSupportDialog reportToSupportDialog;

    public ReportToSupportDialog getReportToSupportDialog() {
        return reportToSupportDialog;
    }

    public void setReportToSupportDialog(ReportToSupportDialog reportToSupportDialog) {
        this.reportToSupportDialog = reportToSupportDialog;
    }

    String p_price;

    public String getMsgCount() {
        return msgCount;
    }

    public TravelObject(String travelId, String src_title, String dst_title, String dst2_title, String price,
                        String p_price, int hasReturn, int pause, int inOrder, String request_time, int status, String travelCode,
                        String dst2Coord, String numMsg) {
        this.msgCount = numMsg;
        this.srcTitle = src_title;
        this.dstTitle = dst_title;
        this.dst2Title = dst2_title;
        this.price = price;
        this.p_price = p_price;
        this.hasReturn = hasReturn;
        this.pause = pause;
        this.travelId = travelId;
        this.inOrder = inOrder;
        this.status = status;
        this.request_time = getPersianDate(request_time);
        this.travelCode = travelCode;
        this.dst2Coord = dst2Coord;
    }

    /**
     * Converts like the other date helpers but joins with a comma, so "2023-03-21 14:30:00"
     * becomes ChangeDate's text, then ",", then "14:30:00". Null or space-free input yields an
     * empty string.
     */
    String getPersianDate(String requestTime){
        String date = "";
        if(requestTime != null && requestTime.contains(" ")){

            String[] split = requestTime.split(" ");
            String[] split1 = split[0].split("-");

            ChangeDate chDate = new ChangeDate();
            chDate.GregorianToPersian(Integer.valueOf(split1[0]), Integer.valueOf(split1[1]), Integer.valueOf(split1[2]));
            date = chDate.toString() + "," + split[1];
        }
        return date;
    }

    public int getInOrder() {
        return inOrder;
    }

    public String getSrcTitle() {
        return srcTitle;
    }

    public String getDstTitle() {
        return dstTitle;
    }

    public String getDst2Title() {
        return dst2Title;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Returns the second destination's coordinate string, not its title.
     */
    public String getTwo_dst() {
        return dst2Coord;
    }

    public int getHasReturn() {
        return hasReturn;
    }

    public int getPause() {
        return pause;
    }

    public String getTravelId() {
        return travelId;
    }

    /**
     * Normally gives two elements, date then time; an empty stored value gives a one-element array
     * holding "", so there is no index 1.
     */
    public String[] getRequestTime() {
        return request_time.split(",");
    }

    public int getStatus() {
        return status;
    }

    public String getTravelCode() {
        return travelCode;
    }
}
