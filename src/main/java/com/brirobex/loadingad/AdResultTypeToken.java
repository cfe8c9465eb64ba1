/*
 * Captures the full generic type Result<AdWrapper> as a subclass so Gson can parse the ad response
 * with its type arguments intact.
 */
package com.brirobex.loadingad;

import com.brirobex.loadingad.model.AdWrapper;
import com.brirobex.loadingad.network.Result;
import com.google.gson.reflect.TypeToken;

class AdResultTypeToken extends TypeToken<Result<AdWrapper>> {
    final LoadingActivity activity;

    AdResultTypeToken(LoadingActivity activity) {
        this.activity = activity;
    }
}
