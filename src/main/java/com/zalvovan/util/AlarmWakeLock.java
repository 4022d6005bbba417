package com.zalvovan.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on for a short while, so that a push's popup can be seen.
 */
public class AlarmWakeLock {
    private static final long WAKE_MILLIS = 10000;

    public static void wakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The timed acquire releases itself after WAKE_MILLIS (10 s), so no release call is
            // needed. ACQUIRE_CAUSES_WAKEUP turns the screen on.
            powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "zalvovan:push")
                    .acquire(WAKE_MILLIS);
        }
    }
}
