/*
 * Reads and writes strings in the private preferences file loading_ad; each getInstance opens it
 * afresh, and Android keeps one SharedPreferences object per file name, so all instances see each
 * other's writes.
 */
package com.brirobex.loadingad.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private final SharedPreferences mPreferences;

    private SharedPreferencesUtil(Context context) {
        mPreferences = context.getSharedPreferences("loading_ad", Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil getInstance(Context context) {
        return new SharedPreferencesUtil(context);
    }

    public String getStringParam(String key) {
        // A key never saved reads as an empty string.
        return mPreferences.getString(key, "");
    }

    public void saveStringParam(String key, String value) {
        // apply updates memory at once and disk later, so a read right after already sees the
        // value.
        mPreferences.edit().putString(key, value).apply();
    }
}
