/*
 * Device helpers: a connectivity check that the endpoint's cache interceptor relies on, a test for
 * whether Play Services is installed, and reading and writing the accepted GCM registration id in
 * the default shared preferences.
 */
package com.gardarix.municipality.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

public class ApplicationUtils {

    private static final String PROPERTY_REG_ID = "registration_id";

    public static boolean isNetworkAvaliable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one that exists but is not connected, counts as offline.
        return info != null && info.isConnected();
    }

    // GCM needs the Play Services APK.
    public static boolean checkPlayServices(Activity activity) {
        try {
            // Only asks whether the package is installed; flags 0 request no extra info, and the
            // version and enabled state go unchecked.
            activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("ApplicationUtils", "Google Play Services is not installed.");
            return false;
        }
    }

    // The registration id the server accepted; "" when there is none.
    public static String getRegistrationId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void storeRegistrationId(Context context, String registrationId) {
        // commit() writes synchronously, so a getRegistrationId call right after returns the new
        // id.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }
}
