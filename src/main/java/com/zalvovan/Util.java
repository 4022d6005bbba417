package com.zalvovan;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.core.ActivityManager;

import java.util.UUID;

/**
 * Public helpers of the SDK.
 */
public class Util {
    private static final String PREFERENCES = "com.zalvovan.core";
    private static final String DEVICE_KEY = "NMDeviceKey";

    /**
     * The key that names this device to the servers: made once, then kept in the app's preferences.
     */
    public static synchronized String getNMDeviceKey() {
        // The static synchronized method locks Util.class, so two threads in this process cannot
        // both find no key and store different ones.
        Context context = ActivityManager.getInstance().getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceKey = preferences.getString(DEVICE_KEY, null);
        // The key is generated only when none is stored; after that the same value is returned
        // every time.
        if (deviceKey == null) {
            deviceKey = UUID.randomUUID().toString();
            // apply() writes to disk later, but the in-memory preferences hold the key at once for
            // the next call.
            preferences.edit().putString(DEVICE_KEY, deviceKey).apply();
        }
        return deviceKey;
    }
}
