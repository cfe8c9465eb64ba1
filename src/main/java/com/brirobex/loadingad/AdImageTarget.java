/*
 * Glide target for the splash ad image that turns a finished load into the activity's "ready"
 * state. Once the image is drawn, it enables taps on the view. It restarts the timeout so the
 * image stays up for DELAY_TIME ms from that moment. While the activity is alive and the network
 * reports OK, it reports the ad's show URLs.
 */
package com.brirobex.loadingad;

import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.brirobex.loadingad.model.AdBean;
import com.brirobex.loadingad.util.NetworkUtil;

class AdImageTarget extends GlideDrawableImageViewTarget {
    final AdCallback callback;
    final AdBean adBean;

    AdImageTarget(AdCallback callback, ImageView imageView, final AdBean adBean) {
        super(imageView);
        this.callback = callback;
        this.adBean = adBean;
    }

    @Override
    public void onResourceReady(GlideDrawable drawable, GlideAnimation animation) {
        super.onResourceReady(drawable, animation);
        // isReady stops the timeout handler from prefetching an image that is already displayed.
        callback.activity.isReady = true;
        callback.activity.adImageView.setEnabled(true);
        // Removing before sending restarts the single timeout instead of queuing a second message
        // 0.
        callback.activity.handler.removeMessages(0);
        callback.activity.handler.sendMessageDelayed(callback.activity.handler.obtainMessage(0), LoadingActivity.DELAY_TIME);
        if (!callback.activity.isFinishing()) {
            if (NetworkUtil.getInstance(callback.activity).isNetworkOK()) {
                if (adBean.getAdStatisticEvent() != null) {
                    AdStatisticUtils.statisticEvent(callback.activity, adBean.getAdStatisticEvent().getShowUrls());
                }

            }
        }
    }
}
