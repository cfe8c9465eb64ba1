/*
 * Reads hardware, display and carrier values from Build, the display metrics and the telephony and
 * Wi-Fi services, afresh on each call. orEmpty turns a null into an empty string, and the calls
 * Android may refuse for a missing permission are wrapped so that a SecurityException also ends in
 * an empty string.
 */
package com.brirobex.loadingad.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/** The device's values that the ad request sends; "" where one is unknown or refused. */
public class DeviceUtil {
    public static String getManufacturer() {
        return orEmpty(Build.MANUFACTURER);
    }

    public static String getDeviceModel() {
        return orEmpty(Build.MODEL);
    }

    public static String getReleaseVersion() {
        return orEmpty(Build.VERSION.RELEASE);
    }

    public static String getSerialNo() {
        return orEmpty(Build.SERIAL);
    }

    /**
     * Pixels of the current display metrics, which follow the orientation at the time of the call.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Scale from dp to px, e.g. 2.0 makes 100 dp into 200 px.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getAndroidId(Context context) {
        return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * getDeviceId throws a SecurityException without the phone-state permission, and on newer
     * Android for ordinary apps; either case returns an empty string.
     */
    public static String getDeviceId(Context context) {
        try {
            return orEmpty(telephony(context).getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSubscriberId(Context context) {
        try {
            return orEmpty(telephony(context).getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reading the SIM country needs no permission, so only a null value is mapped here.
     */
    public static String getIso(Context context) {
        return orEmpty(telephony(context).getSimCountryIso());
    }

    public static String getMac(Context context) {
        try {
            // The application context is used because a Wi-Fi service taken from an activity
            // context can hold that activity on older Android.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Since Android 6 this gives a fixed value rather than the device's address, and that
            // value is passed on as it is.
            return orEmpty(wifiManager.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
