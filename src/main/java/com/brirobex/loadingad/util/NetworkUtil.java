/*
 * Answers connectivity questions: the carrier class from the SIM's operator code, whether and how
 * the device is online, and its public address from the ad server's /ip endpoint. An instance
 * wraps the connectivity service, while the static methods need none.
 */
package com.brirobex.loadingad.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.brirobex.loadingad.network.HttpClient;

import okhttp3.Response;

public class NetworkUtil {
    private final ConnectivityManager mConnectivityManager;

    private NetworkUtil(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkUtil getInstance(Context context) {
        return new NetworkUtil(context);
    }

    /** 0: unknown, 1: China Mobile, 2: China Unicom, 3: China Telecom. */
    public static int getMobileNetworkOperatorInt(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // String.valueOf turns a null operator into the text "null", which matches no pattern and
        // gives 0.
        String operator = String.valueOf(telephonyManager.getSimOperator());
        // Each regex must match the whole string: e.g. "46001" matches only the second and gives
        // 2, while "460011" matches none and gives 0.
        return operator.matches("4600[027]") ? 1 : operator.matches("4600[16]") ? 2 : operator.matches("460(03|05|11)") ? 3 : 0;
    }

    /** 0: no network, 1: Wi-Fi, 2: another network. */
    public int getNetworkState() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Mobile, Ethernet and any other connected type all count as 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public boolean isNetworkOK() {
        return getNetworkState() != 0;
    }

    /** The device's public address as the IP lookup sees it, "" when the lookup fails. */
    public static String getPublicIP() {
        // Blocking network call, so callers run it off the main thread; try-with-resources closes
        // the response on every path.
        try (Response response = HttpClient.execute(HttpClient.getServer() + "/ip")) {
            // Trimmed so a trailing newline does not end up in the address.
            return response.isSuccessful() ? response.body().string().trim() : "";
        } catch (Exception e) {
            LogUtils.e("NetworkUtil", "getPublicIP() " + e);
            return "";
        }
    }
}
