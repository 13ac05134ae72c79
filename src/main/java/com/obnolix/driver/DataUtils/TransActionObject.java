/*
 * Holds one transaction row for display. The constructor splits the timestamp into a converted
 * date and a time, and keeps the amount and trip code. It also turns the numeric payment mode into
 * a localized label, using the given context only to read string resources.
 */
package com.obnolix.driver.DataUtils;

import android.content.Context;

import com.obnolix.driver.R;

public class TransActionObject {

    private int id;
    /**
     * Starts as an empty string, and stays that way when the timestamp is null or has no space.
     */
    private String updatedDate = "";
    private String updatedTime = "";
    private String myPart;
    private String tripCode;
    private String paymentMode;


    public String getUpdatedDate() {
        return updatedDate;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public String getMyPart() {
        return myPart;
    }

    public String getTripCode() {
        return tripCode;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public int getId() { return id; }

    public TransActionObject(String updated_at, String myPart, String travel_id, int payment_mode, int id, Context context) {
        getPersianDate(updated_at);
        this.myPart = myPart;
        this.tripCode = travel_id;
        String paymentModeStr = null;

        // Codes 1 to 5 map to string resources; any other value leaves paymentMode null.
        switch (payment_mode) {
            case 1:
                paymentModeStr = context.getResources().getString(R.string.crediting_str);
                break;
            case 2:
                paymentModeStr = context.getResources().getString(R.string.cash_str);
                break;
            case 3:
                paymentModeStr = context.getResources().getString(R.string.gift_str);
                break;
            case 4:
                paymentModeStr = context.getResources().getString(R.string.Cooperation_str);
                break;
            case 5:
                paymentModeStr = context.getResources().getString(R.string.penalty_str);
                break;
        }

        this.paymentMode = paymentModeStr;
        this.id = id;
    }


    /**
     * Writes into the fields rather than returning a value. For "2023-03-21 14:30:00", updatedDate
     * gets ChangeDate's text for 2023, 3, 21 and updatedTime gets "14:30:00".
     */
    void getPersianDate(String str){
        if(str != null && str.contains(" ")){

            String[] split = str.split(" ");
            String[] split1 = split[0].split("-");

            ChangeDate chDate = new ChangeDate();
            chDate.GregorianToPersian(Integer.valueOf(split1[0]), Integer.valueOf(split1[1]), Integer.valueOf(split1[2]));
            updatedDate = chDate.toString();
            updatedTime = split[1];
        }
    }
}
