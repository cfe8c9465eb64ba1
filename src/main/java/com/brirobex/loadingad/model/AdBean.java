/*
 * One ad as Gson parses it from the server's JSON, filling the private fields by name; it is
 * Serializable so it can travel in an Intent to the landing page.
 */
package com.brirobex.loadingad.model;

import java.io.Serializable;

public class AdBean implements Serializable {
    private int tpId;
    private String showType;
    private String src;
    private String deepLink;
    private String clickUrl;
    private int type;
    /**
     * Show and click report URL lists; null when the JSON has no such object.
     */
    private AdStatisticEvent adStatisticEvent;

    public int getTpId() {
        return tpId;
    }

    public String getShowType() {
        return showType;
    }

    public String getSrc() {
        return src;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public int getType() {
        return type;
    }

    public AdStatisticEvent getAdStatisticEvent() {
        return adStatisticEvent;
    }
}
