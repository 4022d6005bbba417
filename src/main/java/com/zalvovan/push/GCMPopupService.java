/*
 * onStartCommand chooses by the isShowPopup extra. The popup path builds an AlertDialog from the
 * title and alert extras, may download a picture, and shows the dialog as an overlay window. The
 * other path starts the launcher activity with the extras and stops at once. Each start is stopped
 * by its own startId, so an older start doesn't stop the service while a newer one is still
 * showing. START_NOT_STICKY keeps the system from restarting the service after it is killed.
 */
package com.zalvovan.push;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zalvovan.Log;
import com.zalvovan.push.impl.PushNetwork;
import com.zalvovan.util.Utils;

import java.net.URLDecoder;

/**
 * Started by FcmListenerService with a push's data: with isShowPopup it shows the push in a popup over
 * the screen (when the app may draw over other apps), else (a tap on the notification) it opens the app's
 * launcher activity with the push's data and roomTag.
 */
public class GCMPopupService extends Service {
    private static final String TAG = "com.zalvovan.push.GCMPopupService";

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without extras, takes the else branch and only stops this start.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && extras.getBoolean("isShowPopup")) {
            showPopup(extras, startId);
        } else {
            if (extras != null) {
                openApp(extras);
            }
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void openApp(Bundle extras) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) {
            Log.e(TAG, "the app has no launcher activity");
            return;
        }
        // The push data reaches the launcher activity as extras. NEW_TASK is required to start an
        // activity from a service, and SINGLE_TOP reuses the activity if it is already on top.
        launch.putExtras(extras);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launch);
    }

    private void showPopup(final Bundle extras, final int startId) {
        // From API 23 an overlay window needs the user's draw-over permission; without it this
        // start ends with no popup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Log.w(TAG, "the app may not draw over other apps: no popup");
            stopSelf(startId);
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(Html.fromHtml(decode(extras.getString("title", ""))))
                .setMessage(Html.fromHtml(decode(extras.getString("alert", ""))))
                .setPositiveButton(Utils.getStringId(this, "push_popup_open"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openApp(extras);
                    }
                })
                .setNegativeButton(Utils.getStringId(this, "push_popup_close"), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissal covers both buttons and cancelling, so the start is stopped
                        // however the dialog closes.
                        stopSelf(startId);
                    }
                });
        String picture = extras.getString("pushPopupImageFilePath");
        // With no picture path the dialog shows at once; otherwise it waits for the download.
        if (TextUtils.isEmpty(picture)) {
            show(builder);
            return;
        }
        PushNetwork.getBitmap(this, picture, new PushNetwork.GetBitmapListener() {
            @Override
            public void onGet(int resultCode, Bitmap bitmap) {
                // A failed download still shows the dialog, only without the picture.
                if (bitmap != null) {
                    ImageView image = new ImageView(GCMPopupService.this);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    builder.setView(image);
                }
                show(builder);
            }
        });
    }

    private static void show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // A service has no activity window, so the dialog needs an overlay window type:
        // TYPE_APPLICATION_OVERLAY from API 26, TYPE_PHONE before that.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        dialog.show();
    }

    private static String decode(String text) {
        try {
            // Title and alert arrive URL-encoded; for example, "Hi%20there" becomes "Hi there".
            // Text that fails to decode, such as text with a stray % sign, is shown as it came.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
