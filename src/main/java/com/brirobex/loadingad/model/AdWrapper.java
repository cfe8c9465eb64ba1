/*
 * The data object of the ad answer: Gson fills ads from the JSON array named ads.
 */
package com.brirobex.loadingad.model;

import java.util.List;

public class AdWrapper {
    private List<AdBean> ads;

    public List<AdBean> getAds() {
        return ads;
    }
}
