/*
 * Carries two address strings and a coordinate string, all set once in the constructor and read
 * through getters.
 */
package com.obnolix.driver.DataUtils;

public class SearchAddressObject {

    String firstAddressStr;
    String secondAddressStr;
    String latLng;

    public SearchAddressObject(String firstAddressStr, String secondAddressStr, String latLng) {
        this.firstAddressStr = firstAddressStr;
        this.secondAddressStr = secondAddressStr;
        this.latLng = latLng;
    }

    public String getFirstAddressStr() {
        return firstAddressStr;
    }

    public String getSecondAddressStr() {
        return secondAddressStr;
    }

    public String getLatLng() {
        return latLng;
    }
}
