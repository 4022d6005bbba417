/*
 * Receives Firebase Cloud Messaging data messages and turns each one into a system notification,
 * an optional popup and an optional hand-off to a service the host app names in its manifest.
 * onMessageReceived creates the notification channel, checks the app-wide notification setting,
 * copies the data map into a Bundle and passes it to startGCMIntentService. That method filters
 * the push, decodes its text, resolves sound and notification id and logs the receipt, then calls
 * startUserPushService, sendNotification and, for popup pushes, startPushService. sendNotification
 * posts a text notification directly or downloads an image first, and both paths can attach custom
 * RemoteViews from the unfolded and folded view builders. onNewToken stores a refreshed token and
 * announces it with a local broadcast.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.push.impl.BadgeManager;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.push.impl.PushNetwork;
import com.zalvovan.util.AlarmWakeLock;
import com.zalvovan.util.Utils;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmListenerService extends FirebaseMessagingService {

    static public final String KEY_CUSTOM_LOCAL_PUSH_SERVICE = "net.zalvovan.local.push.custom";
    static public final String KEY_CUSTOM_LOCAL_PUSH_JOB_SERVICE = "net.zalvovan.local.push.custom.jobservice";
    static public final String KEY_CUSTOM_PUSH_SERVICE = "net.zalvovan.push.custom";
    static public final String KEY_CUSTOM_PUSH_NOTIFY = "net.zalvovan.push.custom.notify";

    static public final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    static public final int NOTICE_NOTIFICATION_ID = 0;
    /**
     * Base for fallback notification ids: when pushId is not numeric and no numeric notificationID
     * is given, the id is this value plus the worldId hash, so a push without worldId gets
     * 20140626.
     */
    static public final int NOTIFICATION_ID = 20140626;

    private static final String TAG = FcmListenerService.class.getName();

    /**
     * Assigned inside each notify path just before it is used, so it holds whichever manager the
     * most recent path fetched.
     */
    private NotificationManager mNotificationManager;

    /**
     * Shared by notificationChannelInit and every NotificationCompat.Builder here, so the
     * notifications land on the channel this class creates.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "default";


    /**
     * Starts GCMPopupService with the push extras and isShowPopup=true, but only while the screen
     * is off; with the screen on the user gets the notification alone. The pushImageFilePath
     * argument is not read here, because the popup service receives everything through the extras.
     */
    private void startGCMPopService(Bundle extras, String pushImageFilePath) {

        final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager is treated like a screen that is off, so the popup still starts.
        if (pm != null && pm.isScreenOn()) {
            Log.d("ZalvovanS.Push",
                    new StringBuffer().append("ScreenOn  : ").append(pm.isScreenOn()).append("\n").append("don't show popup")
                            .toString()
            );
            return;
        }

        // Called only on the screen-off path and before startService, so the wake lock is
        // requested before the popup service starts.
        AlarmWakeLock.wakeLock(getApplicationContext());

        final Intent newIntent = new Intent(getApplicationContext(), GCMPopupService.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        newIntent.putExtras(extras);
        newIntent.putExtra("isShowPopup", true);

        startService(newIntent);
    }

    /**
     * The downloaded bitmap is not forwarded: a resultCode of 0 only opens the gate to
     * startGCMPopService. If both attempts report a non-zero code, no popup is shown and nothing
     * else is done.
     */
    private void startImagePushService(final Bundle extras, final String pushImageFilePath) {

        PushNetwork.GetBitmapListener l1 = new PushNetwork.GetBitmapListener() {
            @Override
            public void onGet(int resultCode, Bitmap bitmap) {
                if (resultCode == 0) {
                    startGCMPopService(extras, pushImageFilePath);
                }
            }
        };

        // retries the download once with l1 if the first attempt fails
        PushNetwork.GetBitmapListener l2 = new PushNetwork.GetBitmapListener() {
            @Override
            public void onGet(int resultCode, Bitmap bitmap) {
                if (resultCode == 0) {
                    startGCMPopService(extras, pushImageFilePath);
                }
                else {
                    PushNetwork.getBitmap(getApplicationContext(), pushImageFilePath, l1);
                }
            }
        };

        // l2 handles the first attempt, and l1 only ever runs as the listener of the second
        // attempt.
        PushNetwork.getBitmap(getApplicationContext(), pushImageFilePath, l2);
    }

    /**
     * A null or empty popup image path starts the popup at once; otherwise the popup waits for the
     * image download in startImagePushService.
     */
    private void startPushService(Bundle extras, String pushImageFilePath) {

        if (!TextUtils.isEmpty(pushImageFilePath)) {
            startImagePushService(extras, pushImageFilePath);
        }
        else {
            startGCMPopService(extras, pushImageFilePath);
        }
    }

    /**
     * URL-decodes as UTF-8, so "Hello%20World+2" becomes "Hello World 2". Malformed input such as
     * "%zz" makes decode throw, and the catch returns the text unchanged. A null input also throws
     * inside decode and comes back as null.
     */
    private String decodeString(String titleText) {
        String result = new String();
        try {
            result = URLDecoder.decode(titleText, "UTF-8");
        }
        catch (Exception e) {
            result = titleText;
        }
        return result;
    }

    /**
     * Passes the raw push extras to an app-defined service, but only when the app holds its own
     * CUSTOM_PUSH_SERVICE permission and names the service class in the meta-data key read below.
     */
    private void startUserPushService(Bundle extras) {

        // The permission name is built from the running package, e.g. com.example.app gives
        // "com.example.app.permission.CUSTOM_PUSH_SERVICE".
        String permission = getPackageName() + ".permission.CUSTOM_PUSH_SERVICE";
        if (Utils.checkPermission(getApplicationContext(), permission)) {
            Log.d("ZalvovanS.Push", permission + " is granted");
            try {
                PackageManager pm = getApplicationContext().getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                // If the application has no meta-data bundle, metaData is null, and the resulting
                // exception is caught below, so no service is started.
                String className = info.metaData.getString("net.zalvovan.m.push.service");

                if (TextUtils.isEmpty(className)) {
                    Log.e("ZalvovanS.Push",
                            new StringBuffer()
                                    .append("You are not setting meta-data\n")
                                    .append("please check your AndroidManifest.xml\n")
                                    .append("<meta-data\n")
                                    .append("android:name=\"net.zalvovan.m.push.service\"\n")
                                    .append("android:value=\"Your class name\" />\n")
                                    .toString()
                    );
                    return;
                }

                Intent pushServiceIntent = new Intent();
                pushServiceIntent.putExtras(extras);
                // Explicit component in this app's own package, so className must be a fully
                // qualified service class declared by the app.
                Intent intent = pushServiceIntent.setComponent(
                        new ComponentName(getApplicationContext().getPackageName(), className));
                startService(intent);
            }
            catch (Exception e) {
                // Any failure, including an unknown package or class, is printed and the push
                // carries on to the notification.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false only inside the quiet-hours window from PushImpl; if either bound is 0 the
     * window is off and the push is always shown.
     */
    private boolean isShowPush() {
        PushImpl push = PushImpl.getInstance();
        int ignoreStartHour = push.getIgnoreStartHour();
        int ignoreEndHour = push.getIgnoreEndHour();

        if (ignoreStartHour != 0 && ignoreEndHour != 0) {
            // HOUR_OF_DAY is 0 to 23 in the device's default time zone, so the window follows the
            // device's local clock.
            int currentHour = Calendar.getInstance(Locale.getDefault()).get(Calendar.HOUR_OF_DAY);

            // The window check uses the start and end hours as they are, and an hour of 0 at
            // either end switches it off. For example, start 22 and end 7 suppress the popup when
            // the hour is 22 or later, or 7 or earlier; start 9 and end 17 from 9 to 17.
            if (ignoreStartHour <= ignoreEndHour
                    ? (ignoreStartHour <= currentHour && ignoreEndHour >= currentHour)
                    : (ignoreStartHour <= currentHour || ignoreEndHour >= currentHour)) {
                Log.d(
                        "ZalvovanS.Push",
                        new StringBuffer()
                                .append("Set ignore time")
                                .append("\n")
                                .append("ignoreStartHour : ").append(ignoreStartHour)
                                .append("\n")
                                .append("ignoreEndHour : ").append(ignoreEndHour)
                                .append("\n")
                                .append("currentHour : ").append(currentHour)
                                .append("\n")
                                .append("don't show popup")
                                .toString()
                );

                return false;
            }
        }

        return true;
    }

    /**
     * Logs the Bundle's own toString and then one "key : value" line for each key, so every field
     * of the push appears in the debug log.
     */
    private void printPushLog(Bundle extras) {
        StringBuffer sb = new StringBuffer();
        sb.append("Push data : ");
        sb.append(extras.toString());
        Set set = extras.keySet();
        for (Object anArray : set) {
            String key = (String) anArray;
            sb.append("\n");
            sb.append(key);
            sb.append(" : ");
            sb.append(extras.get(key));
        }
        Log.d("ZalvovanS.Push", sb.toString());
    }

    /**
     * Returns true when the push has no pushId or an empty one, and false when any pushId string
     * is present.
     */
    public boolean isInGamePush(Bundle extras) {
        boolean result;
        String gcmPushId = extras.getString("pushId");
        if (TextUtils.isEmpty(gcmPushId) == false) {
            result = false;
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Applies the filters in order, each calling stopSelf and returning on rejection: null extras,
     * a campaignData key, a disabled numeric notificationID, an empty alert and quiet hours. Only
     * a push that passes all of them is logged and shown.
     */
    private void startGCMIntentService(final Bundle extras) {
        if (extras == null) {
            Log.e(TAG, "Can not showing notification. extras is null");
            stopSelf();
            return;
        }

        printPushLog(extras);

        String campaignData = extras.getString("campaignData");
        // Any campaignData value, even an empty string, rejects the push, because only null lets
        // it through.
        if(campaignData != null) {
            Log.w(TAG, "Can not showing notification. cause of columbus push");
            stopSelf();
            return;
        }

        String notificationId = extras.getString("notificationID");
        // Only an all-digit notificationID is checked against the local notification setting; any
        // other value skips this check.
        if (!TextUtils.isEmpty(notificationId) && TextUtils.isDigitsOnly(notificationId)) {
            if (!PushImpl.isCanUseLocalNotification(getApplicationContext(), Integer.valueOf(notificationId))) {
                StringBuffer sb = new StringBuffer();
                sb.append("Can not showing notification. cause of setting.");
                sb.append("\n");
                sb.append("notificationId=").append(notificationId);
                sb.append(", ");
                sb.append("isUse=").append(false);

                Log.w(TAG, sb.toString());
                stopSelf();
                return;
            }
        }

        String message = extras.getString("alert");
        // The alert text is required; a missing title is filled in later from the application
        // name.
        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "alert is null or empty");
            stopSelf();
            return;
        }

        String idString = extras.getString("pushId");
        extras.getString("reserveType");
        extras.getString("reservedDate");

        String title = extras.getString("title");
        String url = extras.getString("url");
        int badgeCount = 0;
        String badgeCountString = extras.getString("badge");
        // The badge must be a decimal integer string when present, or parseInt throws a
        // NumberFormatException out of this method and the push stops here.
        if (badgeCountString != null) {
            badgeCount = Integer.parseInt(badgeCountString);
        }

        Log.d(TAG, "badgeCount : " + badgeCount);
        // The badge is applied before the quiet-hours check, so it is updated even when quiet
        // hours suppress the notification. A zero or negative count leaves the badge untouched.
        if (badgeCount > 0) {
            BadgeManager.setBadge(getApplicationContext(), badgeCount);
        }

        String segmentInfo = extras.getString("segmentInfo");
        int csId = -1;
        long hId = -1;
        long sId = -1;
        // Fills the three segment ids from JSON such as {"csId":3,"hId":10,"sId":7}. Missing keys
        // keep -1, and malformed JSON is printed and leaves all three at -1.
        if (TextUtils.isEmpty(segmentInfo) == false) {
            try {
                JSONObject jsonObject = new JSONObject(segmentInfo);
                csId = jsonObject.optInt("csId", -1);
                hId = jsonObject.optLong("hId", -1);
                sId = jsonObject.optLong("sId", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Decoding runs before the empty-title fallback, so a title that decodes to "" still gets
        // the application name.
        title = decodeString(title);
        message = decodeString(message);

        String sound = extras.getString("sound");
        String pushImageFilePath = extras.getString("pushImageFilePath");
        String popupType = extras.getString("popupType");
        String pushPopupImageFilePath = extras.getString("pushPopupImageFilePath");

        if(TextUtils.isEmpty(sound) == false) {
            final String soundPath = "android.resource://" + getApplicationContext().getPackageName() + "/raw/";
            final String[] soundArray = sound.split("\\.");
            sound = soundPath + soundArray[0];

            int soundId = Utils.getResourceId(getApplicationContext(), "raw", soundArray[0]);
            if (soundId == 0) {
                Log.w("ZalvovanS.Push", "Sound file not setting. set default.");
                sound = "default";
            }
        }

        if (TextUtils.isEmpty(title)) {
            title = Utils.getApplicationName(getApplicationContext());
        }

        if (message == null) {
            message = "";
        }

        // Quiet hours are checked only after the badge is set and the text is prepared, and they
        // stop the notification, the popup, the receipt log and the user service together.
        if (isShowPush() == false) {
            stopSelf();
            return;
        }

        String worldId = extras.getString("worldId");
        int ct = 0;
        if (!TextUtils.isEmpty(worldId)) {
            // String.hashCode can be negative or zero, so the derived notification id can be any
            // int.
            ct = worldId.hashCode();
        }

        int notificationID = ct;
        // With an all-digit pushId the id is just the worldId hash, or 0 without a worldId, and
        // the custom-service meta-data is never read.
        if (TextUtils.isEmpty(idString) == false && TextUtils.isDigitsOnly(idString)) {
            // a numeric pushId keeps the worldId-based id
        }
        else {
            String customPushService = Utils.getMetaDataString(getApplicationContext(), KEY_CUSTOM_PUSH_SERVICE);
            boolean useNotify = Utils.getMetaDataBoolean(getApplicationContext(), KEY_CUSTOM_PUSH_NOTIFY);

            // When the manifest names a custom push service but the notify flag is not true, the
            // method returns here, before the receipt log, the user service, the notification and
            // the popup, and without calling stopSelf.
            if (!TextUtils.isEmpty(customPushService)) {
                Log.v(TAG, "customPushService : " + customPushService);
                if (useNotify == true) {

                }
                else {
                    Log.v(TAG, "useNotify false. return");
                    return;
                }
            }

            // An all-digit notificationID is used as the id directly, so "15" gives 15. Otherwise
            // the id is NOTIFICATION_ID plus the worldId hash, in int arithmetic that wraps on
            // overflow.
            if (!TextUtils.isEmpty(notificationId) && TextUtils.isDigitsOnly(notificationId)) {
                notificationID = Integer.valueOf(notificationId);
            }
            else {
                notificationID = NOTIFICATION_ID + ct;
            }
        }

        int pushType = 0;
        // pushType comes from popupType first and the notification image second. For example,
        // popupType "none" with a pushImageFilePath gives 4, and popupType "dialog" with no popup
        // image gives 1.
        if (TextUtils.isEmpty(popupType) == false && popupType.equals("none") == false) {
            if (TextUtils.isEmpty(pushPopupImageFilePath) == false) {
                // 팝업은 이미지가 있는 팝업
                pushType = 2;
            }
            else {
                // 팝업만 있는경우
                pushType = 1;
            }
        }
        else {
            if (TextUtils.isEmpty(pushImageFilePath) == false) {
                // 이미지만 있는경우
                pushType = 4;
            }
            else {
                // 다 없는경우는 텍스트만
                pushType = 3;
            }
        }

        // 푸셋 수신성공 로그
        String gcmPushId = "0";
        // A push without pushId is logged under "0".
        if (!TextUtils.isEmpty(idString)) {
            gcmPushId = idString;
        }

        // Logged after all filters but before display, so a push whose notification is later
        // dropped still counts as received. Examples are a notification disabled in the meta-data
        // or two failed image downloads.
        ZalvovanLog.receivePush(gcmPushId, pushType, csId, hId, sId);

        // Runs whether or not a notification is later posted, and only in the app's own process.
        startUserPushService(extras);

        sendNotification(extras, title, message, pushImageFilePath, sound, url, notificationID);

        // The popup uses pushPopupImageFilePath, not the notification image, and is skipped for an
        // empty popupType or "none".
        if (TextUtils.isEmpty(popupType) == false) {
            if (popupType.equals("none") == false) {
                // 푸시 팝업을 띄워준다.
                startPushService(extras, pushPopupImageFilePath);
            }
        }
    }

    /**
     * Builds the expanded custom layout with the downloaded image. t chooses HTML parsing of the
     * message, while the title is always parsed as HTML. Layout and view ids are looked up by
     * resource name, so the app must ship these layouts and ids.
     */
    private RemoteViews unfoldedImageView(int smallIconResID, String title, String message, Bitmap bitmap, String backGround, boolean t) {

        int layoutID = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_unfolded_image_view");
        RemoteViews unfoldedRemoteViews = new RemoteViews(getPackageName(), layoutID);

        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a named color, and
        // throws IllegalArgumentException for anything else.
        if (TextUtils.isEmpty(backGround) == false) {
            int customNotification = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
            unfoldedRemoteViews.setInt(customNotification, "setBackgroundColor", Color.parseColor(backGround));
        }

        int notificationTimeLabel = Utils.getViewId(getApplicationContext(), "nm_push_time");
        // RemoteViews calls setTime(long) on the time view with the current millis.
        unfoldedRemoteViews.setLong(notificationTimeLabel, "setTime", Utils.getCurrentTimeMillis());

        int notificationSmallIcon = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        unfoldedRemoteViews.setImageViewResource(notificationSmallIcon, smallIconResID);

        int notificationTitle = Utils.getViewId(getApplicationContext(), "nm_push_title");
        unfoldedRemoteViews.setTextViewText(notificationTitle, Html.fromHtml(title));

        int notificationMessage = Utils.getViewId(getApplicationContext(), "nm_push_content");
        int notificationImage = Utils.getViewId(getApplicationContext(), "nm_push_content_image");
        unfoldedRemoteViews.setImageViewBitmap(notificationImage, bitmap);
        // Callers pass true when there is no roomTag, so plain chat text is shown literally and
        // other pushes may carry HTML markup.
        if (t) {
            unfoldedRemoteViews.setTextViewText(notificationMessage, Html.fromHtml(message));
        } else {
            unfoldedRemoteViews.setTextViewText(notificationMessage, message);
        }

        return unfoldedRemoteViews;
    }

    /**
     * Same as unfoldedImageView but with the text-only expanded layout and no image.
     */
    private RemoteViews unfoldedTextView(int smallIconResID, String title, String message, String backGround, boolean t) {

        int layoutID = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_unfolded_text_view");
        RemoteViews unfoldedRemoteViews = new RemoteViews(getPackageName(), layoutID);

        if (TextUtils.isEmpty(backGround) == false) {
            int customNotification = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
            unfoldedRemoteViews.setInt(customNotification, "setBackgroundColor", Color.parseColor(backGround));
        }

        int notificationTimeLabel = Utils.getViewId(getApplicationContext(), "nm_push_time");
        unfoldedRemoteViews.setLong(notificationTimeLabel, "setTime", Utils.getCurrentTimeMillis());

        int notificationSmallIcon = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        unfoldedRemoteViews.setImageViewResource(notificationSmallIcon, smallIconResID);

        int notificationTitle = Utils.getViewId(getApplicationContext(), "nm_push_title");
        unfoldedRemoteViews.setTextViewText(notificationTitle, Html.fromHtml(title));

        int notificationMessage = Utils.getViewId(getApplicationContext(), "nm_push_content");
        if (t) {
            unfoldedRemoteViews.setTextViewText(notificationMessage, Html.fromHtml(message));
        } else {
            unfoldedRemoteViews.setTextViewText(notificationMessage, message);
        }

        return unfoldedRemoteViews;
    }

    /**
     * Collapsed layout, also used as the heads-up view, with the same background, time, icon and
     * text handling as the expanded builders.
     */
    private RemoteViews foldedView(int smallIconResID, String title, String message, String backGround, boolean t) {
        int layoutID = Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_folded_view");
        RemoteViews foldedRemoteViews;
        foldedRemoteViews = new RemoteViews(getPackageName(), layoutID);

        if (TextUtils.isEmpty(backGround) == false) {
            int customNotification = Utils.getViewId(getApplicationContext(), "nm_push_custom_notification");
            foldedRemoteViews.setInt(customNotification, "setBackgroundColor", Color.parseColor(backGround));
        }

        int notificationTimeLabel = Utils.getViewId(getApplicationContext(), "nm_push_time");
        foldedRemoteViews.setLong(notificationTimeLabel, "setTime", Utils.getCurrentTimeMillis());

        int notificationSmallIcon = Utils.getViewId(getApplicationContext(), "nm_push_icon_image");
        foldedRemoteViews.setImageViewResource(notificationSmallIcon, smallIconResID);

        int notificationTitle = Utils.getViewId(getApplicationContext(), "nm_push_title");
        foldedRemoteViews.setTextViewText(notificationTitle, Html.fromHtml(title));

        int notificationMessage = Utils.getViewId(getApplicationContext(), "nm_push_content");
        if (t) {
            foldedRemoteViews.setTextViewText(notificationMessage, Html.fromHtml(message));
        } else {
            foldedRemoteViews.setTextViewText(notificationMessage, message);
        }

        return foldedRemoteViews;
    }

    /**
     * True only when the preference "customizedPush" in NM_PUSH_CUSTOM is exactly "true"; any
     * other or missing value turns the custom layouts off.
     */
    private boolean getCustomizedPush() {
        String customizedPush;
        SharedPreferences sp = getApplicationContext().getSharedPreferences("NM_PUSH_CUSTOM", Context.MODE_PRIVATE);
        customizedPush = sp.getString("customizedPush", "");

        return !TextUtils.isEmpty(customizedPush) && true == customizedPush.equals("true");
    }

    /**
     * Posts a BigPicture notification whose tap starts GCMPopupService with isShowPopup=false. It
     * runs from the image download callback in sendImageNotification.
     */
    private void notifiyImageNotification(Bundle extras, String title, String message, Bitmap bitmap, String sound, int notificationID) {
        String customParams = extras.getString("customParams");
        String roomTag = "";
        Log.d(TAG, "customParams : " + customParams);
        if(customParams != null)
        {
            try {
                JSONObject jsonObject = new JSONObject(customParams);
                // getString throws when roomTag is missing, and the catch leaves roomTag as "", so
                // such pushes are treated as HTML pushes.
                roomTag = jsonObject.getString("roomTag");
                Log.d(TAG, "roomTag : " + roomTag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RemoteViews notificationRemoteViews;

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent newIntent = new Intent(getApplicationContext(), GCMPopupService.class);
        newIntent.putExtras(extras);
        newIntent.putExtra("notificationID", notificationID);
        newIntent.putExtra("isShowPopup", false);
        // The request code is the notification id, and FLAG_CANCEL_CURRENT means a later push with
        // the same id replaces the earlier pending intent and its extras.
        PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), notificationID, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        int smallIconResID = Utils.getDrawableId(getApplicationContext(), "push_icon");
        // Falls back to the app icon when there is no drawable named push_icon.
        if (smallIconResID == 0) {
            smallIconResID = Utils.getIconResourceID(getApplicationContext());
        }

        // Pushes from onMessageReceived carry only String values, so getBoolean finds no boolean
        // here and returns the default true.
        boolean isCustomized = extras.getBoolean("isCustomized", true);
        String backGround = extras.getString("backgroundColor");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

        if(true == getCustomizedPush() && true == isCustomized){
            // Custom layouts are used only on API 16 through 23 and only when both the preference
            // and isCustomized allow it; other versions get the standard styled notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                if(TextUtils.isEmpty(roomTag))
                {
                    notificationRemoteViews = unfoldedImageView(smallIconResID, title, message, bitmap,backGround, true);
                    RemoteViews foldedView = foldedView(smallIconResID, title, message, backGround, true);

                    mBuilder.setCustomBigContentView(notificationRemoteViews)
                            .setCustomContentView(foldedView)
                            .setCustomHeadsUpContentView(foldedView);
                }
                else
                {
                    notificationRemoteViews = unfoldedImageView(smallIconResID, title, message, bitmap,backGround, false);
                    RemoteViews foldedView = foldedView(smallIconResID, title, message, backGround, false);

                    mBuilder.setCustomBigContentView(notificationRemoteViews)
                            .setCustomContentView(foldedView)
                            .setCustomHeadsUpContentView(foldedView);
                }
            }
        }

        // Later setDefaults calls in the sound block replace this mask rather than add to it.
        mBuilder
                .setSmallIcon(smallIconResID)
                .setContentTitle(Html.fromHtml(title))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        // A roomTag switches the text to literal display; without one, the message and summary go
        // through Html.fromHtml.
        if(TextUtils.isEmpty(roomTag))
        {
            mBuilder.setContentText(Html.fromHtml(message))
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(Html.fromHtml(message)));
        }
        else
        {
            mBuilder.setContentText(message)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(message));
        }

        // An empty sound or "default" switches to DEFAULT_ALL, "noSound" keeps the lights and
        // vibration mask, and any other value is parsed as a sound URI.
        if (TextUtils.isEmpty(sound)) {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        }
        else {
            if (sound.equals("default")) {
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
            }
            else if (sound.equals("noSound")) {
            }
            else {
                mBuilder.setSound(Uri.parse(sound));
            }
        }

        // Posting under an existing id updates that notification rather than adding another.
        mNotificationManager.notify(notificationID, mBuilder.build());
    }

    /**
     * Downloads the picture and posts only on a resultCode of 0. When both attempts fail, the push
     * gets no notification at all.
     */
    private void sendImageNotification(final Bundle extras, final String title, final String message, final String picture, final String sound, final int notificationID) {

        PushNetwork.GetBitmapListener l1 = new PushNetwork.GetBitmapListener() {
            @Override
            public void onGet(int resultCode, Bitmap bitmap) {
                if (resultCode == 0) {
                    notifiyImageNotification(extras, title, message, bitmap, sound, notificationID);
                }
            }
        };

        // retries the download once with l1 if the first attempt fails
        PushNetwork.GetBitmapListener l2 = new PushNetwork.GetBitmapListener() {
            @Override
            public void onGet(int resultCode, Bitmap bitmap) {
                if (resultCode == 0) {
                    notifiyImageNotification(extras, title, message, bitmap, sound, notificationID);
                }
                else {
                    PushNetwork.getBitmap(getApplicationContext(), picture, l1);
                }
            }
        };

        PushNetwork.getBitmap(getApplicationContext(), picture, l2);
    }

    /**
     * Notifications are on unless the meta-data value is exactly "false"; a missing bundle or key,
     * or any lookup error, leaves them on.
     */
    private boolean isSendNotification() {
        boolean sendNotification = true;
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            String value = info.metaData.getString("net.zalvovan.m.push.use.notificaiton");
            if(!TextUtils.isEmpty(value))
            {
                if(value.equals("false"))
                    sendNotification = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return sendNotification;
    }

    /**
     * Dispatches on picture: an empty path posts a BigText notification here, and anything else
     * goes through the image download path.
     */
    private void sendNotification(Bundle extras, String title, String message, String picture, String sound, String url,  int notificationID) {
        Log.d(TAG, "sendNotification. notificationID : " + notificationID);

        if(!isSendNotification())
        {
            Log.d(TAG, "Use Notification : false");
            return;
        }

        String customParams = extras.getString("customParams");
        String roomTag = "";
        Log.d(TAG, "customParams : " + customParams);
        if(customParams != null)
        {
            try {
                JSONObject jsonObject = new JSONObject(customParams);
                roomTag = jsonObject.getString("roomTag");
                Log.d(TAG, "roomTag : " + roomTag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        if (TextUtils.isEmpty(picture)) {
            RemoteViews notificationRemoteViews;

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent newIntent = new Intent(getApplicationContext(), GCMPopupService.class);
            newIntent.putExtras(extras);
            newIntent.putExtra("isShowPopup", false);
            newIntent.putExtra("notificationID", notificationID);

            // Only the text path adds roomTag to the tap intent, and only when it is non-empty.
            if(!TextUtils.isEmpty(roomTag))
                newIntent.putExtra("roomTag", roomTag);

            PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), notificationID, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            int smallIconResID = Utils.getDrawableId(getApplicationContext(), "push_icon");
            if (smallIconResID == 0) {
                smallIconResID = Utils.getIconResourceID(getApplicationContext());
            }

            boolean isCustomized = extras.getBoolean("isCustomized", true);
            String backGround = extras.getString("backgroundColor");
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

            if(true == getCustomizedPush() && true == isCustomized){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    if(TextUtils.isEmpty(roomTag))
                    {
                        notificationRemoteViews = unfoldedTextView(smallIconResID, title, message, backGround, true);
                        RemoteViews foldedView = foldedView(smallIconResID, title, message, backGround, true);

                        mBuilder.setCustomBigContentView(notificationRemoteViews)
                                .setCustomContentView(foldedView)
                                .setCustomHeadsUpContentView(foldedView);
                    }
                    else
                    {
                        notificationRemoteViews = unfoldedTextView(smallIconResID, title, message, backGround, false);
                        RemoteViews foldedView = foldedView(smallIconResID, title, message, backGround, false);

                        mBuilder.setCustomBigContentView(notificationRemoteViews)
                                .setCustomContentView(foldedView)
                                .setCustomHeadsUpContentView(foldedView);
                    }
                }
            }

            mBuilder.setSmallIcon(smallIconResID)
                    .setContentTitle(Html.fromHtml(title))
                    .setContentIntent(contentIntent)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true);

            if(TextUtils.isEmpty(roomTag))
            {
                mBuilder.setContentText(Html.fromHtml(message))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message)).setBigContentTitle(Html.fromHtml(title)));
            }
            else
            {
                mBuilder.setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(Html.fromHtml(title)));
            }

            // Each sound branch other than "noSound" applies defaults or the custom URI only when
            // the notification stream volume differs from AudioManager.RINGER_MODE_SILENT.
            // Otherwise the lights and vibration mask stays as the only defaults.
            if (TextUtils.isEmpty(sound)) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                if (currentVolume != AudioManager.RINGER_MODE_SILENT) {
                    mBuilder.setDefaults(Notification.DEFAULT_ALL);
                }
            } else {
                if (sound.equals("default")) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    if (currentVolume != AudioManager.RINGER_MODE_SILENT) {
                        mBuilder.setDefaults(Notification.DEFAULT_ALL);
                    }
                }
                else if (sound.equals("noSound")) {
                }
                else {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    if (currentVolume != AudioManager.RINGER_MODE_SILENT) {
                        mBuilder.setSound(Uri.parse(sound));
                    }
                }
            }
            mNotificationManager.notify(notificationID, mBuilder.build());
        }
        else {
            sendImageNotification(extras, title, message, picture, sound, notificationID);
        }
    }

    /**
     * Creates the high-importance channel shared by every builder here. It runs on each message,
     * and on API levels below O it does nothing.
     */
    private void notificationChannelInit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {

                String name = "default";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

                // Configure the notification channel.
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                mChannel.setLightColor(Color.GREEN);
                mChannel.enableLights(true);
                mChannel.enableVibration(true);

                notificationManager.createNotificationChannel(mChannel);
            } else {
                Log.e(TAG, "notificationManager is null");
            }
        }
    }

    /**
     * Entry point for each FCM message: it prepares shared state and the channel, applies the
     * global setting, then defers the real work to the advertising-id callback.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        final Map data = remoteMessage.getData();

        // Set before anything else so code reached through PushImpl and Utils has the application
        // context.
        ActivityManager.getInstance().setApplicationContext(getApplicationContext());

        Log.d("ZalvovanS.Push", "Push received from : " + from);

        notificationChannelInit();

        // When notifications are disabled globally the message is dropped before its data is even
        // copied.
        if (false == PushImpl.isCanUseNotification(getApplicationContext())) {
            Log.d("ZalvovanS.Push", "Can not excute setLocalNotification. cause of setting. notificationId=0, isUse=false");
            return;
        }

        // The push is processed only once the advertising-id callback fires, so any delay or
        // failure in that lookup delays or prevents the notification.
        Utils.getAdvertisingId(getApplicationContext(), new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String id) {
                final Bundle extras = new Bundle();
                Set set = data.entrySet();
                for (Object anArray : set) {
                    Map.Entry map = (Map.Entry) anArray;
                    // FCM data payloads map String keys to String values, which is why both casts
                    // hold and every extra is a String.
                    extras.putString((String) map.getKey(), (String) map.getValue());
                }

                startGCMIntentService(extras);
            }
        });
    }

    @Override
    public void onNewToken(String token) {

        Log.d(TAG, "Refreshed token: " + token);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("FcmRefreshedToken", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the token is stored before updatePush is called.
        sharedPreferences.edit().putString("fcmRegistrationId", token).commit();

        PushImpl.getInstance().updatePush(getApplicationContext(), "U");

        // The local broadcast on action "onNewToken" carries the token, reaches only receivers in
        // this process and is registered through LocalBroadcastManager.
        Intent intent = new Intent("onNewToken");
        intent.putExtra("message", "Registration token has been refreshed!");
        intent.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
