/*
 * Plain holder for seven strings passed by position to the constructor, with a getter for each and
 * a setter for all but _id, which only the constructor sets.
 */
package com.zalbeza.driver;

public class ProductFirends {
    /**
     * Package-private, so code in the same package can also read and change these without the
     * accessors.
     */
    String name, final_travel, num_travel, final_comision, sum_comision, identify, _id;

    /**
     * Arguments map one-to-one by position with no checks, so nulls and empty strings are kept as
     * given.
     */
    public ProductFirends(String pro_name, String pro_final_travel, String pro_num_travel, String pro_final_comision,
                          String pro_sum_comision, String pro_identify, String pro__id) {
        name = pro_name;
        final_travel = pro_final_travel;
        num_travel = pro_num_travel;
        final_comision = pro_final_comision;
        sum_comision = pro_sum_comision;
        identify = pro_identify;
        _id = pro__id;

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFinal_travel() {
        return final_travel;
    }

    public void setFinal_travel(String final_travel) {
        this.final_travel = final_travel;
    }

    public String getNum_travel() {
        return num_travel;
    }

    public void setNum_travel(String num_travel) {
        this.num_travel = num_travel;
    }

    public String getFinal_comision() {
        return final_comision;
    }

    public void setFinal_comision(String final_comision) {
        this.final_comision = final_comision;
    }

    public String getSum_comision() {
        return sum_comision;
    }

    public void setSum_comision(String sum_comision) {
        this.sum_comision = sum_comision;
    }

    public String getIdentify() {
        return identify;
    }

    public void setIdentify(String identify) {
        this.identify = identify;
    }

    public String get_id() {
        return _id;
    }
}
