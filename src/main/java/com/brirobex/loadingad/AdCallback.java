/*
 * Receives the ad request's result and decides whether the splash screen shows an ad image or goes
 * straight to the game. For a usable first ad it records the image URL on the activity and starts
 * Glide loading into an AdImageTarget. It also wires one AdEventHelper as the view's touch
 * listener and as the coordinate source for AdClickListener. Every other outcome cancels pending
 * message 0 and launches the game at once.
 */
package com.brirobex.loadingad;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brirobex.loadingad.model.AdBean;
import com.brirobex.loadingad.model.AdWrapper;
import com.brirobex.loadingad.network.NetworkCallback;

class AdCallback implements NetworkCallback<AdWrapper> {
    final LoadingActivity activity;

    AdCallback(LoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(AdWrapper result) {
        if (result != null && result.getAds() != null && result.getAds().size() != 0) {
            final AdBean adBean = result.getAds().get(0);
            // Only the first ad in the list is used, and an ad whose tpId is 4 is shown only when
            // its showType is "KP"; any other tpId-4 ad skips the splash.
            if (adBean.getTpId() != 4 || adBean.getShowType().equals("KP")) {
                // imageUrl is set before loading starts so the timeout in LoadingActivity can
                // prefetch the image if it has not been drawn by then.
                activity.imageUrl = adBean.getSrc();
                Glide.with(activity).load(adBean.getSrc()).diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(new AdImageTarget(this, activity.adImageView, adBean));
                final AdEventHelper adEventHelper = new AdEventHelper();
                activity.adImageView.setOnTouchListener(adEventHelper);
                activity.adImageView.setOnClickListener(new AdClickListener(this, adBean, adEventHelper));
            } else {
                // Removing message 0 keeps the pending timeout from launching the game a second
                // time.
                activity.handler.removeMessages(0);
                activity.launchGame();
            }
        } else {
            activity.handler.removeMessages(0);
            activity.launchGame();
        }

    }

    @Override
    public void onFail(String message) {
        activity.handler.removeMessages(0);
        activity.launchGame();
    }
}
