/*
 * Static entry point for profile operations, delegating to the ProfileImpl singleton.
 * setCharacterID, execute, getCharacterValue and the listener setters are synchronous
 * pass-throughs with logging. setTag and requestMyTag are asynchronous and first need an Activity
 * from ActivityManager. Without one, they report a fixed error Result to the listener at once, on
 * the calling thread. With one, they pass ProfileImpl a wrapper callback that logs the result and
 * re-posts the caller's listener onto that Activity's UI thread.
 */
package com.zalvovan;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.profile.ProfileImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Profile {
    private static final String TAG = Profile.class.getName();

    public static final String VERSION = "2.1.0.4200.1";

    /**
     * Codes for execute's action argument.
     */
    public interface Action {
        int SET_CHARACTER_ID = 1;
        int REMOVE_CHARACTER_ID = 2;
        int SET_TAG = 3;
        int GET_TAG = 4;
        int GET_CHARACTER = 5;
        int GET_GUILD = 6;
        int GET_GUILD_MEMBERS = 7;
        int GET_EXTRA = 8;
        int BULK_GET_CHARACTER = 9;
        int BULK_GET_CHARACTER_WITH_CID = 10;
    }

    /**
     * Shares numbers with Action for codes 3 to 10. SET_CHARACTER_ID (1) and REMOVE_CHARACTER_ID
     * (2) have no entry here.
     */
    public interface ProfileListener {
        int SET_TAG = 3;
        int GET_TAG = 4;
        int GET_CHARACTER = 5;
        int GET_GUILD = 6;
        int GET_GUILD_MEMBERS = 7;
        int GET_EXTRA = 8;
        int BULK_GET_CHARACTER = 9;
        int BULK_GET_CHARACTER_WITH_CID = 10;

        void onReceived(int action, Map<String, Object> params);
    }

    public interface SetTagListener {
        void onReceived(Result result);
    }

    public interface RequestMyTagListener {
        void onReceived(Result result, List<String> tagList);
    }

    /**
     * No Activity check and no callback. The ID is handed straight to ProfileImpl.
     */
    public static void setCharacterID(String characterID) {
        String logString = "Parameters\ncharacterID: " + characterID;
        Log.APICalled("void Profile.setCharacterID()", logString);
        Log.d(TAG, logString);

        ProfileImpl.getInstance().setCharacterID(characterID);
    }

    /**
     * The listener may be null, in which case results are only logged.
     */
    public static void setTag(final String tag, final SetTagListener listener) {
        String logString = "Parameters\ntag: " + tag + ",listener : " + listener;
        Log.APICalled("void Profile.setTag()", logString);
        Log.d(TAG, logString);

        // The Activity is captured here, so the callback posts to the Activity current at call
        // time even if ActivityManager later holds another.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Every asynchronous method in this class uses the same code and message when no
            // Activity is available.
            final Result result = new Result(196610, "Activity is null");
            final String resultString = result.toString();
            Log.d(TAG, "setTag_callback " + resultString);
            Log.APICallback("void Profile.setTag()", resultString);

            // Invoked directly on the caller's thread, since no Activity exists to post to the UI
            // thread.
            if (listener != null) {
                listener.onReceived(result);
            }
            return;
        }

        // The wrapper may be called on any thread by ProfileImpl. Logging happens on that thread,
        // before the hop to the UI thread.
        final SetTagListener callback = new SetTagListener() {
            @Override
            public void onReceived(final Result result) {
                String logString = result.toString();
                Log.d(TAG, "setTag_callback " + result);
                Log.APICallback("void Profile.setTag()", logString);

                if (listener != null) {
                    // runOnUiThread runs the task at once when already on the UI thread, otherwise
                    // it queues it. The listener therefore always sees the result on the UI
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result);
                        }
                    });
                }
            }
        };
        // Returns right after handing off, and the result arrives later through the wrapper.
        ProfileImpl.getInstance().setTag(tag, callback);
    }

    /**
     * Same flow as the single-argument setTag, but the tag applies to the given characterID rather
     * than the one set through setCharacterID.
     */
    public static void setTag(final String tag, final String characterID, final SetTagListener listener) {
        String logString = "Parameters\ntag : " + tag + ", characterID: " + characterID + ",listener : " + listener;
        Log.APICalled("void Profile.setTag()", logString);
        Log.d(TAG, logString);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            final String resultString = result.toString();
            Log.d(TAG, "setTag_callback " + resultString);
            Log.APICallback("void Profile.setTag()", resultString);

            if (listener != null) {
                listener.onReceived(result);
            }
            return;
        }

        final SetTagListener callback = new SetTagListener() {
            @Override
            public void onReceived(final Result result) {
                String logString = result.toString();
                Log.d(TAG, "setTag_callback " + result);
                Log.APICallback("void Profile.setTag()", logString);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result);
                        }
                    });
                }
            }
        };

        ProfileImpl.getInstance().setTag(tag, characterID, callback);
    }

    /**
     * Asynchronous like setTag, but the listener also receives the tag list.
     */
    public static void requestMyTag(final RequestMyTagListener listener) {
        String logString = "Parameters\nlistener : " + listener;
        Log.APICalled("void Profile.requestMyProfile()", logString);
        Log.d(TAG, logString);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            final String resultString = result.toString();
            Log.d(TAG, "requestMyTag_callback " + resultString);
            Log.APICallback("void Profile.requestMyProfile()", resultString);

            if (listener != null) {
                // An empty list rather than null is passed on the error path, so the listener can
                // iterate it without a null check.
                listener.onReceived(result, new ArrayList<String>());
            }
            return;
        }

        RequestMyTagListener callback = new RequestMyTagListener() {
            @Override
            public void onReceived(final Result result, final List<String> tagList) {
                // Both result and tagList are logged together before the UI-thread hop.
                String logString = result + "\ntagList : " + tagList;
                Log.d(TAG, "requestMyTag_callback " + logString);
                Log.APICallback("void Profile.requestMyProfile()", logString);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, tagList);
                        }
                    });
                }
            }
        };
        ProfileImpl.getInstance().requestMyTag(callback);
    }

    /**
     * Same flow as requestMyTag(listener), but it queries the given characterID.
     */
    public static void requestMyTag(final String characterID, final RequestMyTagListener listener) {
        String logString = "Parameters\ncharacterID : " + characterID + ",listener  : " + listener;
        Log.APICalled("void Profile.requestMyProfile()", logString);
        Log.d(TAG, logString);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            final String resultString = result.toString();
            Log.d(TAG, "requestMyTag_callback " + resultString);
            Log.APICallback("void Profile.requestMyProfile()", resultString);

            if (listener != null) {
                listener.onReceived(result, new ArrayList<String>());
            }
            return;
        }

        RequestMyTagListener callback = new RequestMyTagListener() {
            @Override
            public void onReceived(final Result result, final List<String> tagList) {
                String logString = result + "\ntagList : " + tagList;
                Log.d(TAG, "requestMyTag_callback " + logString);
                Log.APICallback("void Profile.requestMyProfile()", logString);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, tagList);
                        }
                    });
                }
            }
        };
        ProfileImpl.getInstance().requestMyTag(characterID, callback);
    }

    /**
     * Returns ProfileImpl's boolean. This listener receives the ProfileListener codes for actions
     * started through execute.
     */
    public static boolean setProfileListener(ProfileListener listener) {
        Log.APICalled("boolean Profile.setProfileListener()", "Parameters\nlistener : " + listener);

        boolean result = ProfileImpl.getInstance().setProfileListener(listener);

        String logString = "result : " + result;
        Log.d(TAG, logString);
        Log.APIReturn("boolean Profile.setProfileListener()", logString);

        return result;
    }

    public static boolean removeProfileListener() {
        Log.APICalled("boolean Profile.removeProfileListener()", null);

        boolean result = ProfileImpl.getInstance().removeProfileListener();

        String logString = "result : " + result;
        Log.d(TAG, logString);
        Log.APIReturn("boolean Profile.removeProfileListener()", logString);

        return result;
    }

    /**
     * The int result comes unchanged from ProfileImpl.execute. Any response arrives through the
     * listener set by setProfileListener.
     */
    public static int execute(int action, Map<String, Object> params) {
        String logString = "Parameters\naction : " + action + ", map : " + params;
        Log.APICalled("int Profile.execute", logString);
        Log.d(TAG, logString);

        int result = ProfileImpl.getInstance().execute(action, params);

        logString = "result : " + result;
        Log.d(TAG, logString);
        Log.APIReturn("int Profile.execute", logString);

        return result;
    }

    /**
     * Synchronous, and returns ProfileImpl's map as is, after logging it.
     */
    public static Map<String, Object> getCharacterValue(String playerID, String characterID) {
        String logString = "Parameters\nplayerID : " + playerID + ", characterID : " + characterID;
        Log.APICalled("int Profile.getCharacterValue", logString);
        Log.d(TAG, logString);

        Map<String, Object> result = ProfileImpl.getInstance().getCharacterValue(playerID, characterID);

        logString = "result : " + result;
        Log.d(TAG, logString);
        Log.APIReturn("int Profile.getCharacterValue", logString);

        return result;
    }
}
