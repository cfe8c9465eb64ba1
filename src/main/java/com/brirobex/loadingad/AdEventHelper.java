/*
 * Keeps the last press and release points of a touch on the ad view, truncated to int and in the
 * view's own pixels, for reading once the click comes.
 */
package com.brirobex.loadingad;

import android.view.MotionEvent;
import android.view.View;

/** Records where the ad was pressed and released; the touch goes on, so that the click still comes. */
class AdEventHelper implements View.OnTouchListener {
    /**
     * Each pair is overwritten by the next press or release, so after a tap the four hold that
     * tap's points.
     */
    int downX, downY, upX, upY;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) event.getX();
            downY = (int) event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            upX = (int) event.getX();
            upY = (int) event.getY();
        }
        return false;
    }
}
