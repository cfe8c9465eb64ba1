/*
 * Sends an ad's report URLs, each with the user agent saved under webview_user_agent, without
 * waiting for their answers.
 */
package com.brirobex.loadingad;

import android.content.Context;

import com.brirobex.loadingad.network.HttpClient;
import com.brirobex.loadingad.util.SharedPreferencesUtil;

import java.util.List;

class AdStatisticUtils {
    /** Requests each report URL in the background. */
    static void statisticEvent(Context context, List<String> urls) {
        // A null list sends nothing; an agent never saved reads as an empty string.
        if (urls == null) {
            return;
        }
        String userAgent = SharedPreferencesUtil.getInstance(context).getStringParam("webview_user_agent");
        for (String url : urls) {
            HttpClient.report(url, userAgent);
        }
    }
}
