/*
 * Offer model built once from eight strings and read through getters; active is stored but has no
 * getter, so only code in this package can read it.
 */
package com.obnolix.driver.DataUtils;

public class OfferObject {
    String id, active, title, comment, url;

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

    public String getPrizeExtra() {
        return prizeExtra;
    }

    public String getUrl() {
        return url;
    }

    /**
     * prize, logo and prizeExtra are plain strings; nothing here loads the logo, checks the url or
     * parses the prize values.
     */
    String prize, logo, prizeExtra;

    public OfferObject(String id, String active, String title, String comment, String prize, String logo, String prizeExtra, String url) {
        this.id = id;
        this.active = active;
        this.title = title;
        this.comment = comment;
        this.prize = prize;
        this.logo = logo;
        this.prizeExtra = prizeExtra;
        this.url = url;
    }

}
