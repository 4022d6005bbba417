/*
 * Static entry point for talk app support features. Listener registration and execute delegate to
 * the TalkManager singleton with call and result logging. Lookups of saved message indexes, single
 * messages and clearing go through TalkManager without logging. Rooms are addressed either by a
 * string tag or by an int room ID. SimpleTalkRoom pairs an optional room ID with an update time,
 * with JSON conversion.
 */
package com.zalvovan;

import com.zalvovan.talk.TalkManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkAppSupport {
    private final static String TAG = TalkAppSupport.class.getName();

    /**
     * Codes for execute's action argument, forwarded unchanged to
     * TalkManager.executeTalkAppSupport.
     */
    public interface Action {
        int REGISTER_DEVICE = 1;
        int REQUEST_SIMPLE_TALK_ROOMS = 4;
        int REQUEST_NOTICE_ROOM_INFO = 5;
        int REQUEST_NOTICE_MESSAGES = 6;
        int READ_NOTICE_MESSAGE = 7;
        int GET_CHATTING_PUSH_ON_OFF = 8;
        int SET_CHATTING_PUSH_ON_OFF = 9;
        int REQUEST_ONLINE_USERS = 10;
        int SEARCH_NOTICE_MESSAGES = 11;
    }

    /**
     * Codes 4 to 11 share their numbers with Action, and REGISTERD_DEVICE shares 1 with
     * REGISTER_DEVICE. RECEIVED_REGISTER_DEVICE (2) and RECEIVED_USER_ONLINE (3) have no Action
     * counterpart.
     */
    public interface TalkAppSupportListener {
        int REGISTERD_DEVICE = 1;
        int RECEIVED_REGISTER_DEVICE = 2;
        int RECEIVED_USER_ONLINE = 3;
        int RESPONSE_SIMPLE_TALK_ROOMS = 4;
        int RESPONSE_NOTICE_ROOM_INFO = 5;
        int RESPONSE_NOTICE_MESSAGES = 6;
        int READ_NOTICE_MESSAGE = 7;
        int GET_CHATTING_PUSH_ON_OFF = 8;
        int SET_CHATTING_PUSH_ON_OFF = 9;
        int RESPONSE_ONLINE_USERS = 10;
        int SEARCHED_NOTICE_MESSAGES = 11;

        void onReceived(int action, Map<String, Object> params);
    }

    /**
     * talkRoomID may be null, unlike the non-null strings in ChannelTalkRoomID. Callers of
     * getTalkRoomID must handle that.
     */
    public static class SimpleTalkRoom {
        private Talk.TalkRoomID talkRoomID;
        private long latestUpdateTime;

        public SimpleTalkRoom() {
            talkRoomID = null;
            latestUpdateTime = 0;
        }

        /**
         * optJSONObject yields null when TalkRoomID is absent or not an object, leaving talkRoomID
         * null. A missing LatestUpdateTime gives 0. For example, {"LatestUpdateTime":5} gives a
         * null room ID and 5.
         */
        public SimpleTalkRoom(JSONObject simpleTalkRoomJSON) {
            talkRoomID = null;
            latestUpdateTime = 0;

            if (simpleTalkRoomJSON != null) {
                JSONObject talkRoomIDJSON = simpleTalkRoomJSON.optJSONObject("TalkRoomID");
                if (talkRoomIDJSON != null) {
                    talkRoomID = new Talk.TalkRoomID(talkRoomIDJSON);
                }
                latestUpdateTime = simpleTalkRoomJSON.optLong("LatestUpdateTime");
            }
        }

        public Talk.TalkRoomID getTalkRoomID() {
            return talkRoomID;
        }

        public void setTalkRoomID(Talk.TalkRoomID talkRoomID) {
            this.talkRoomID = talkRoomID;
        }

        public long getLatestUpdateTime() {
            return latestUpdateTime;
        }

        public void setLatestUpdateTime(long latestUpdateTime) {
            this.latestUpdateTime = latestUpdateTime;
        }

        /**
         * TalkRoomID is written only when set, so a null room ID stays null after a round trip
         * through the JSON constructor. LatestUpdateTime is always written, even when it is 0.
         */
        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            try {
                if (talkRoomID != null) {
                    json.put("TalkRoomID", talkRoomID.toJSONObject());
                }
                json.put("LatestUpdateTime", latestUpdateTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        public String toString() {
            return "SimpleTalkRoom{" +
                    "talkRoomID=" + talkRoomID +
                    ", latestUpdateTime=" + latestUpdateTime +
                    '}';
        }
    }

    /**
     * Returns TalkManager's boolean. Only a listener set here receives TalkAppSupportListener
     * codes.
     */
    public static boolean setTalkAppSupportListener(TalkAppSupportListener listener) {
        Log.APICalled("boolean TalkAppSupport.setTalkAppSupportListener()", "Parameters\nlistener : " + listener);

        boolean result = TalkManager.getInstance().setTalkAppSupportListener(listener);

        String logString = "result : " + result;
        Log.d(TAG, logString);
        Log.APIReturn("boolean TalkAppSupport.setTalkAppSupportListener()", logString);

        return result;
    }

    /**
     * Clears the listener in TalkManager and returns its boolean result.
     */
    public static boolean removeTalkAppSupportListener() {
        Log.APICalled("boolean TalkAppSupport.removeTalkAppSupportListener()", null);

        boolean result = TalkManager.getInstance().removeTalkAppSupportListener();

        String logString = "result : " + result;
        Log.d(TAG, logString);
        Log.APIReturn("boolean TalkAppSupport.removeTalkAppSupportListener()", logString);

        return result;
    }

    /**
     * The int result comes unchanged from TalkManager.executeTalkAppSupport.
     */
    public static int execute(int action, Map<String, Object> params) {
        String logString = "Parameters\naction : " + action + ", map : " + params;
        Log.APICalled("int TalkAppSupport.execute", logString);
        Log.d(TAG, logString);

        int result = TalkManager.getInstance().executeTalkAppSupport(action, params);

        logString = "result : " + result;
        Log.d(TAG, logString);
        Log.APIReturn("int TalkAppSupport.execute", logString);

        return result;
    }

    /**
     * The tag and int room ID overloads below read the same kind of saved range through separate
     * TalkManager lookups. The value is returned unchanged.
     */
    public static long getFirstSavedMessageIndex(String talkRoomTag) {
        return TalkManager.getInstance().getFirstSavedMessageIndex(talkRoomTag);
    }

    public static long getLastSavedMessageIndex(String talkRoomTag) {
        return TalkManager.getInstance().getLastSavedMessageIndex(talkRoomTag);
    }

    /**
     * Overload keyed by int room ID instead of a room tag.
     */
    public static long getFirstSavedMessageIndex(int roomID) {
        return TalkManager.getInstance().getFirstSavedMessageIndex(roomID);
    }

    public static long getLastSavedMessageIndex(int roomID) {
        return TalkManager.getInstance().getLastSavedMessageIndex(roomID);
    }

    /**
     * The index is looked up per tag in TalkManager. Talk messages are read by tag here, while
     * notice messages below are read by int room ID.
     */
    public static Talk.TalkMessage getTalkMessage(String talkRoomTag, long index) {
        return TalkManager.getInstance().getTalkMessage(talkRoomTag, index);
    }

    /**
     * Notice messages are addressed by int room ID and index, and the result comes straight from
     * TalkManager.
     */
    public static Talk.TalkMessage getNoticeMessage(int roomID, long index) {
        return TalkManager.getInstance().getNoticeMessage(roomID, index);
    }

    /**
     * Delegates to TalkManager for the tag's saved messages, with no result or logging.
     */
    public static void clearMessage(String talkRoomTag) {
        TalkManager.getInstance().clearMessage(talkRoomTag);
    }
}
