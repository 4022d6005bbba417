/*
 * Broadcasts the count along with the package name and the launcher activity's class name. An app
 * with no launcher activity sends no broadcast.
 */
package com.zalvovan.push.impl;

import android.content.Context;
import android.content.Intent;

/**
 * The count on the app's launcher icon, for launchers that take the badge broadcast.
 */
public class BadgeManager {
    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void setBadge(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The component is checked as well, because the class name is read from it further down.
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        // The count is passed on as given; no range is checked here.
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
