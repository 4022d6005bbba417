/*
 * Static entry point for channel talk. Each method logs the call, delegates to the TalkManager
 * singleton, logs the result and returns it unchanged. ChannelTalkRoomID holds a world ID, room
 * tag and channel number. It converts to and from JSON with the keys WorldID, RoomTag and
 * ChannelNumber.
 */
package com.zalvovan;

import android.support.annotation.NonNull;

import com.zalvovan.talk.TalkManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelTalk {
    private static final String TAG = ChannelTalk.class.getName();

    /**
     * Codes for execute's action argument, forwarded unchanged to TalkManager.executeChannelTalk.
     */
    public interface Action {
        int JOIN = 1;
        int LEAVE = 3;
        int SEND_MESSAGE = 5;
        int REQUEST_JOINED_CHANNEL_TALK_ROOMS = 7;
    }

    /**
     * Codes for onReceived's action argument. Each Action code shares its number with one entry
     * here: JOIN and JOINED are 1, LEAVE and LEAVED 3, SEND_MESSAGE and SENT 5, and the room
     * request and response 7.
     */
    public interface ChannelTalkListener {
        int JOINED = 1;
        int RECEIVED_JOINED = 2;
        int LEAVED = 3;
        int RECEIVED_LEAVED = 4;
        int SENT = 5;
        int RECEIVED_CHANNEL_TALK_MESSAGE = 6;
        int RESPONSE_JOINED_CHANNEL_TALK_ROOMS = 7;

        void onReceived(int action, Map<String, Object> params);
    }

    public static class ChannelTalkRoomID {
        private String worldID;
        private String roomTag;
        private int channelNumber;

        /**
         * Defaults are empty strings and channel 0, so the getters marked NonNull never return
         * null unless a setter is given null.
         */
        public ChannelTalkRoomID() {
            this.worldID = "";
            this.roomTag = "";
            this.channelNumber = 0;
        }

        /**
         * Missing keys fall back to the org.json defaults of an empty string or 0. For example,
         * {"WorldID":"w"} gives worldID "w", roomTag "" and channelNumber 0. A null argument keeps
         * all three defaults.
         */
        public ChannelTalkRoomID(JSONObject roomIDJSON) {
            this.worldID = "";
            this.roomTag = "";
            this.channelNumber = 0;

            if (roomIDJSON != null) {
                this.worldID = roomIDJSON.optString("WorldID");
                this.roomTag = roomIDJSON.optString("RoomTag");
                this.channelNumber = roomIDJSON.optInt("ChannelNumber");
            }
        }

        @NonNull public String getWorldID() {
            return worldID;
        }

        public void setWorldID(@NonNull String worldID) {
            this.worldID = worldID;
        }

        @NonNull public String getRoomTag() {
            return roomTag;
        }

        public void setRoomTag(@NonNull String roomTag) {
            this.roomTag = roomTag;
        }

        public int getChannelNumber() {
            return channelNumber;
        }

        public void setChannelNumber(int channelNumber) {
            this.channelNumber = channelNumber;
        }

        @Override
        public String toString() {
            return "ChannelTalkRoomID{" +
                    "worldID='" + worldID + '\'' +
                    ", roomTag='" + roomTag + '\'' +
                    ", channelNumber=" + channelNumber +
                    '}';
        }

        /**
         * Uses the same keys the JSON constructor reads, so the result parses back to equal field
         * values. A JSONException is printed and the object built so far is returned.
         */
        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("WorldID", this.worldID);
                json.put("RoomTag", this.roomTag);
                json.put("ChannelNumber", this.channelNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }
    }

    /**
     * Returns TalkManager's boolean. Only a listener set through this call receives channel-talk
     * callbacks from TalkManager.
     */
    public static boolean setChannelTalkListener(ChannelTalkListener listener) {
        Log.APICalled("boolean ChannelTalk.setChannelTalkListener()", "Parameters\nlistener : " + listener);

        boolean result = TalkManager.getInstance().setChannelTalkListener(listener);

        String logString = "result : " + result;
        Log.d(TAG, logString);
        Log.APIReturn("boolean ChannelTalk.setChannelTalkListener()", logString);

        return result;
    }

    /**
     * Clears the listener in TalkManager and returns its boolean result.
     */
    public static boolean removeChannelTalkListener() {
        Log.APICalled("boolean ChannelTalk.removeChannelTalkListener()", null);

        boolean result = TalkManager.getInstance().removeChannelTalkListener();

        String logString = "result : " + result;
        Log.d(TAG, logString);
        Log.APIReturn("boolean ChannelTalk.removeChannelTalkListener()", logString);

        return result;
    }

    /**
     * Parameters and result are logged both to the debug log and to the API trace. The int result
     * comes straight from TalkManager.executeChannelTalk.
     */
    public static int execute(int action, Map<String, Object> params) {
        String logString = "Parameters\naction : " + action + ", map : " + params;
        Log.APICalled("int ChannelTalk.execute", logString);
        Log.d(TAG, logString);

        int result = TalkManager.getInstance().executeChannelTalk(action, params);

        logString = "result : " + result;
        Log.d(TAG, logString);
        Log.APIReturn("int ChannelTalk.execute", logString);

        return result;
    }
}
