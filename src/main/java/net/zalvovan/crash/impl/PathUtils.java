package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * The device facts that a crash report reads (CrashCompressionUtil's), with the app's permissions and the
 * device id.
 */
class PathUtils extends CrashCompressionUtil {
    static boolean hasPermission(Context context, String permission) {
        // Counts the permissions of the calling process during IPC, and the app's own otherwise.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The telephony device id; empty when the system keeps it from the app.
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    static String getDeviceId(Context context) {
        try {
            // Throws SecurityException without READ_PHONE_STATE, and on recent Android versions
            // even with it. Both cases give "".
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            // Null means there is no id, and it is reported as "" like a refusal.
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }
}
