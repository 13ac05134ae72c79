/*
 * Holds one turnover record as five strings given by position to the constructor, each with a
 * getter and a setter, with no checks or conversion.
 */
package com.zalbeza.driver;

public class ProductTurnOver {

    /**
     * Package-private, so same-package code can also read and write these directly.
     */
    String turnover_date, turnover_time, turnover_pay, turnover_your_share, turnover_code_travels;

    /**
     * Arguments are stored by position; all are Strings, so a swapped pair still compiles and
     * lands in the wrong fields.
     */
    public ProductTurnOver(String pro_turnover_date, String pro_turnover_time, String pro_turnover_pay,
                           String pro_turnover_your_share, String pro_turnover_code_travels) {

        turnover_date = pro_turnover_date;
        turnover_time = pro_turnover_time;
        turnover_pay = pro_turnover_pay;
        turnover_your_share = pro_turnover_your_share;
        turnover_code_travels = pro_turnover_code_travels;

    }

    public String getTurnover_date() {
        return turnover_date;
    }

    public void setTurnover_date(String turnover_date) {
        this.turnover_date = turnover_date;
    }

    public String getTurnover_time() {
        return turnover_time;
    }

    public void setTurnover_time(String turnover_time) {
        this.turnover_time = turnover_time;
    }

    public String getTurnover_pay() {
        return turnover_pay;
    }

    public void setTurnover_pay(String turnover_pay) {
        this.turnover_pay = turnover_pay;
    }

    public String getTurnover_your_share() {
        return turnover_your_share;
    }

    public void setTurnover_your_share(String turnover_your_share) {
        this.turnover_your_share = turnover_your_share;
    }

    public String getTurnover_code_travels() {
        return turnover_code_travels;
    }

    public void setTurnover_code_travels(String turnover_code_travels) {
        this.turnover_code_travels = turnover_code_travels;
    }

}
