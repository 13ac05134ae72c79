/*
 * Holds seven strings passed by position; getters cover id, title, prize, logo and comment, while
 * active and tel are reachable only through the package-private fields.
 */
package com.zalbeza.driver;

public class ProductOff {
    String id, active, title, tel, comment, prize, logo;

    public ProductOff(String pro_id, String pro_active, String pro_title, String pro_tel, String pro_comment,
                      String pro_prize, String pro_logo) {
        id = pro_id;
        active = pro_active;
        title = pro_title;
        tel = pro_tel;
        comment = pro_comment;
        prize = pro_prize;
        logo = pro_logo;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPrize() {
        return prize;
    }

    public String getLogo() {
        return logo;
    }

    public String getComment() {
        return comment;
    }
}
