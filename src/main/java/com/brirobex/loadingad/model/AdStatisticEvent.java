/*
 * Report URL lists for an ad's show and its click, filled by Gson; either is null when absent from
 * the JSON.
 */
package com.brirobex.loadingad.model;

import java.io.Serializable;
import java.util.List;

public class AdStatisticEvent implements Serializable {
    private List<String> showUrls;
    private List<String> clickUrls;

    public List<String> getShowUrls() {
        return showUrls;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }
}
