package com.gardarix.municipality.base;

import android.app.Application;

public class MunicipalityApplication extends Application {
    // The server's notification total, and the total the user last saw.
    public static final String PREF_NOTIFICATION_COUNT_SERVER = "notification_count_server";
    public static final String PREF_NOTIFICATION_COUNT_DEVICE = "notification_count_device";
}
