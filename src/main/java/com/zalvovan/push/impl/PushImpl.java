package com.zalvovan.push.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Util;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The device's push registration: the push token that the messaging service got (FcmListenerService,
 * kept in the preferences "FcmRefreshedToken") is registered at the push server for a player. Also the
 * checks that the messaging service asks before it shows a push.
 */
public class PushImpl {
    private static final String TAG = "com.zalvovan.push.impl.PushImpl";
    /**
     * The messaging service's preferences file; this class only reads the token from it.
     */
    private static final String TOKEN_PREFERENCES = "FcmRefreshedToken";
    private static final String TOKEN_KEY = "fcmRegistrationId";
    private static final String DEVICE_PATH = "/device";

    private static final PushImpl instance = new PushImpl();

    private InitializeListener initializeListener;

    public interface InitializeListener {
        void onInitialized(Result result);
    }

    public static PushImpl getInstance() {
        return instance;
    }

    public void setInitializeListener(InitializeListener listener) {
        initializeListener = listener;
    }

    /**
     * Registers this device for the signed-in player (SessionImpl's player id and game token), then calls
     * the initialize listener. Before the device has a token, the registration waits for it (updatePush).
     * The session is read on the main thread after the caller's current work, so a caller may set the
     * player just after this call (the host's sign-in answers do).
     */
    public void initialize(final Context context) {
        // The listener is taken now, so one set after this call is not the one answered.
        final InitializeListener listener = initializeListener;
        final InitializeListener done = new InitializeListener() {
            @Override
            public void onInitialized(Result result) {
                Log.d(TAG, "initialize " + result);
                if (listener != null) {
                    listener.onInitialized(result);
                }
            }
        };
        // Posted even from the main thread, so the session is read only after the caller's current
        // work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SessionImpl session = SessionImpl.getInstance();
                if (TextUtils.isEmpty(session.getPlayerID())) {
                    // Without a player nothing is saved, so the player of the last registration
                    // stays the one a new token is registered for.
                    answer(done, new Result(Result.NOT_SIGNED_IN, "no signed-in player"));
                    return;
                }
                register(context, "U", session.getPlayerID(), session.getGameToken(), done);
            }
        });
    }

    /**
     * Registers this device's token for the player from now on.
     */
    public void updatePush(Context context, String type, String playerId, String token) {
        register(context, type, playerId, token, null);
    }

    /**
     * Registers this device's token (after a new one came) for the player it was last registered for.
     */
    public void updatePush(Context context, String type) {
        // With no saved player the registration is skipped; a later initialize or updatePush with
        // a player makes it.
        String pushInfo = new PushDataManager(context).loadPushInfo();
        if (TextUtils.isEmpty(pushInfo)) {
            Log.d(TAG, "updatePush: no player yet");
            return;
        }
        try {
            JSONObject player = new JSONObject(pushInfo);
            // optString gives "" when no authToken was saved, so the token is sent empty rather
            // than left out.
            register(context, type, player.getString("playerId"), player.optString("authToken"), null);
        } catch (JSONException e) {
            // Saved info that isn't valid JSON is only logged and stays as it is.
            Log.e(TAG, "updatePush " + e);
        }
    }

    private void register(Context context, String type, String playerId, String token, final InitializeListener listener) {
        ActivityManager.getInstance().setApplicationContext(context);
        Map<String, String> params = PushNetwork.playerParams(playerId, token);
        // The player is saved before the token check, so a token that comes later is registered
        // for it by updatePush(context, type).
        new PushDataManager(context).savePushInfo(new JSONObject(params).toString());
        String deviceToken = context.getSharedPreferences(TOKEN_PREFERENCES, Context.MODE_PRIVATE).getString(TOKEN_KEY, "");
        if (deviceToken.isEmpty()) {
            // No token yet counts as success; the registration is made once the token comes.
            answer(listener, new Result(Result.SUCCESS, "no push token yet"));
            return;
        }
        // Put after the save, so type, deviceKey and deviceToken go to the server only, not into
        // the saved player info.
        params.put("type", type);
        params.put("deviceKey", Util.getNMDeviceKey());
        params.put("deviceToken", deviceToken);
        // updatePush passes no listener, so a failed update is only logged.
        PushNetwork.request("POST", DEVICE_PATH, params, new PushNetwork.RequestListener() {
            @Override
            public void onReceive(Result result, JSONObject resultData) {
                Log.d(TAG, "register " + result);
                if (listener != null) {
                    listener.onInitialized(result);
                }
            }
        });
    }

    /**
     * Always posted, so the listener is called on the main thread after the current work, like the
     * network answers.
     */
    private static void answer(final InitializeListener listener, final Result result) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitialized(result);
            }
        });
    }

    /** Quiet hours (settings keys pushIgnoreStartHour, pushIgnoreEndHour); 0 is none. */
    public int getIgnoreStartHour() {
        return getHour("pushIgnoreStartHour");
    }

    public int getIgnoreEndHour() {
        return getHour("pushIgnoreEndHour");
    }

    /**
     * A missing or non-numeric setting gives 0: null or "22h" gives 0, "22" gives 22.
     */
    private static int getHour(String key) {
        try {
            return Integer.parseInt(SessionImpl.getInstance().getUrl(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Whether the app may show notifications (the user's system setting for the app).
     */
    public static boolean isCanUseNotification(Context context) {
        // Reads the system setting on each call; nothing is kept.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Whether the notification of that id may be shown. No switch per id is kept on this device, so it
     * is the app's.
     */
    public static boolean isCanUseLocalNotification(Context context, int notificationId) {
        return isCanUseNotification(context);
    }
}
