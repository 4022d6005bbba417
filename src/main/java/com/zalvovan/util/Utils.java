package com.zalvovan.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.zalvovan.Log;

import java.io.File;

/**
 * Helpers of the SDK: app and resource look-ups by name, manifest meta-data, device values.
 */
public class Utils {
    private static final String TAG = "com.zalvovan.util.Utils";

    public interface AdvertisingIdCallback {
        void onReceived(String id);
    }

    public static String getAppVersion(Context context) {
        try {
            // A missing package gives "", and a null versionName stays null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersion " + e);
            return "";
        }
    }

    public static String getApplicationName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public static int getIconResourceID(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * Id of the app's resource of that type and name, or 0 when there is none.
     */
    public static int getResourceId(Context context, String type, String name) {
        // Looked up in the app's own package. 0 when no resource of that type and name exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return getResourceId(context, "id", name);
    }

    public static int getStringId(Context context, String name) {
        return getResourceId(context, "string", name);
    }

    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, "layout", name);
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, "drawable", name);
    }

    /**
     * A string of the application's manifest meta-data, or null when it has none under that key.
     */
    public static String getMetaDataString(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // Also null when the value under the key is not a string.
        return metaData == null ? null : metaData.getString(key);
    }

    public static boolean getMetaDataBoolean(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // A missing key, missing meta-data or lookup failure gives false.
        return metaData != null && metaData.getBoolean(key);
    }

    private static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMetaData " + e);
            return null;
        }
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static boolean checkPermission(Context context, String permission) {
        // Passes when either the app itself or the current IPC caller holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The advertising id known now. No advertising-id provider is in this build, so it is "", and the
     * callback, when given, is called with it on the main thread.
     */
    public static String getAdvertisingId(Context context, final AdvertisingIdCallback callback) {
        final String id = "";
        if (callback != null) {
            // Posted, so the callback always runs after this method returns, never inside it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceived(id);
                }
            });
        }
        return id;
    }

    /**
     * Text of the clipboard's first item, or "" when it holds none.
     */
    public static String getClipData(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Either the clipboard service or the primary clip may be null.
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // coerceToText also turns a URI or intent item into text.
        return clip.getItemAt(0).coerceToText(activity).toString();
    }

    public static int dpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Truncated toward zero: 10.3 dp at density 1.5 is 15.45, giving 15 px.
        return (int) (dp * metrics.density);
    }

    public static String getAndroidID(Context context) {
        // Null when the system holds no value.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Whether the app's files folder holds a file of that name.
     */
    public static boolean isExistFile(Context context, String fileName) {
        // Also true when the name is a directory.
        return new File(context.getFilesDir(), fileName).exists();
    }
}
