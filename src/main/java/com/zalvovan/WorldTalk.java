package com.zalvovan;

import com.zalvovan.talk.TalkManager;

import java.util.Map;

/**
 * Static facade for world talk, the messages to every session of the game; each call logs its
 * arguments and result and passes on to TalkManager.
 */
public class WorldTalk {
    private static final String TAG = WorldTalk.class.getName();

    /**
     * Codes passed to execute(); they match the listener code reporting the same step.
     */
    public interface Action {
        /**
         * execute(SEND_MESSAGE) is answered through onReceived with SENT; both are 1.
         */
        int SEND_MESSAGE = 1;
    }

    /**
     * Codes delivered to onReceived.
     */
    public interface WorldTalkListener {
        int SENT = 1;
        /**
         * Has no matching Action; it arrives without any execute call, whenever a world message
         * comes in.
         */
        int RECEIVED_WORLD_TALK_MESSAGE = 2;

        void onReceived(int action, Map<String, Object> params);
    }

    public static boolean setWorldTalkListener(WorldTalkListener listener) {
        // The listener is concatenated into the log, so a null one prints as "null" and is still
        // passed on.
        Log.APICalled("boolean WorldTalk.setWorldTalkListener()", "Parameters\nlistener : " + listener);

        boolean result = TalkManager.getInstance().setWorldTalkListener(listener);

        String logString = "result : " + result;
        Log.d(TAG, logString);
        Log.APIReturn("boolean WorldTalk.setWorldTalkListener()", logString);

        return result;
    }

    public static boolean removeWorldTalkListener() {
        Log.APICalled("boolean WorldTalk.removeWorldTalkListener()", null);

        // Takes no argument; the manager removes whichever listener it holds.
        boolean result = TalkManager.getInstance().removeWorldTalkListener();

        String logString = "result : " + result;
        Log.d(TAG, logString);
        Log.APIReturn("boolean WorldTalk.removeWorldTalkListener()", logString);

        return result;
    }

    /**
     * Returns TalkManager's result code unchanged; meaning of action and params is decided there.
     */
    public static int execute(int action, Map<String, Object> params) {
        String logString = "Parameters\naction : " + action + ", map : " + params;
        Log.APICalled("int WorldTalk.execute", logString);
        Log.d(TAG, logString);

        // action and params are not checked here; an unknown action gets whatever code TalkManager
        // returns.
        int result = TalkManager.getInstance().executeWorldTalk(action, params);

        logString = "result : " + result;
        Log.d(TAG, logString);
        Log.APIReturn("int WorldTalk.execute", logString);

        return result;
    }
}
