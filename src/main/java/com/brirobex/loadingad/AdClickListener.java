/*
 * Handles a tap on the splash ad. An ad with no deep link goes through
 * LoadingActivity.handleClickUrl. Otherwise the timeout is cancelled and the deep link is opened
 * with ACTION_VIEW.
 */
package com.brirobex.loadingad;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.brirobex.loadingad.model.AdBean;

class AdClickListener implements View.OnClickListener {
    final AdCallback callback;
    final AdBean adBean;
    final AdEventHelper adEventHelper;

    AdClickListener(AdCallback callback, AdBean adBean, AdEventHelper adEventHelper) {
        this.callback = callback;
        this.adBean = adBean;
        this.adEventHelper = adEventHelper;
    }

    @Override
    public void onClick(View view) {
        if (TextUtils.isEmpty(adBean.getDeepLink())) {
            callback.activity.handleClickUrl(adBean, adEventHelper);
        } else {
            callback.activity.handler.removeMessages(0);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(adBean.getDeepLink()));

            try {
                callback.activity.startActivity(intent);
            } catch (Exception e) {
                callback.activity.handleClickUrl(adBean, adEventHelper);
            }
        }

    }
}
