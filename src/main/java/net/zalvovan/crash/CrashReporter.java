package net.zalvovan.crash;

import android.content.Context;

import net.zalvovan.crash.impl.CrashReportManager;

/**
 * The app's crash reporter: keeps a report of each exception that nothing catches, and sends the reports
 * at the next start, once the user agreed.
 */
public class CrashReporter {
    /**
     * Told when an uncaught exception has been reported, before the process ends.
     */
    public interface OnCrashListener {
        void onCrash();
    }

    /**
     * Starts crash reporting for the app whose game code is appId. The context is the activity that
     * shows the agreement popup.
     */
    public static void initialize(Context context, String appId, CrashReportConfig config) {
        // All three calls go to the one CrashReportManager; before the components have started,
        // leaveBreadcrumb and logHandledException do nothing.
        CrashReportManager.getInstance().initialize(context, appId, config);
    }

    /**
     * Leaves a mark of this session that the next reports carry.
     */
    public static void leaveBreadcrumb(String breadcrumb) {
        CrashReportManager.getInstance().leaveBreadcrumb(breadcrumb);
    }

    /**
     * Reports an exception that the app caught.
     */
    public static void logHandledException(Throwable throwable) {
        CrashReportManager.getInstance().logHandledException(throwable);
    }
}
