/*
 * Builds a parameter map for each push or promotion event and hands it to LogImpl's
 * sendPlatformLog along with the event's category and a number that tells the events of that
 * category apart. Push events use category 300 with numbers 1 and 2, and promotion events use
 * category 400 with numbers 1 to 4. segment supplies the csId, hId and sId keys that the push and
 * popup close or click events share, and popup adds location and seq to them. Each call builds a
 * fresh HashMap, so calls share no state.
 */
package com.zalvovan.log;

import android.content.Context;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's push and promotion metrics, sent as platform logs.
 */
public class ZalvovanLog {
    private static final int CATEGORY_PUSH = 300;
    private static final int CATEGORY_PROMOTION = 400;

    public static void receivePush(String pushId, int pushType, int csId, long hId, long sId) {
        Map<String, Object> params = segment(csId, hId, sId);
        params.put("pushId", pushId);
        params.put("pushType", pushType);
        // Event 1 of the push category; receivedPushExecute sends event 2 with the same segment
        // keys, but carries gameCode where this one carries pushType.
        LogImpl.getInstance().sendPlatformLog(CATEGORY_PUSH, 1, params);
    }

    public static void receivedPushExecute(Context context, String gameCode, String pushId, int csId, long hId, long sId) {
        Map<String, Object> params = segment(csId, hId, sId);
        params.put("gameCode", gameCode);
        params.put("pushId", pushId);
        LogImpl.getInstance().sendPlatformLog(CATEGORY_PUSH, 2, params);
    }

    public static void impression(Context context, int adKey, String targetGameCode, String playerID) {
        Map<String, Object> params = new HashMap<>();
        params.put("adKey", adKey);
        params.put("targetGameCode", targetGameCode);
        params.put("playerID", playerID);
        LogImpl.getInstance().sendPlatformLog(CATEGORY_PROMOTION, 1, params);
    }

    public static void showPopupView() {
        // An empty map rather than null, so this log carries only category 400 and event 2.
        LogImpl.getInstance().sendPlatformLog(CATEGORY_PROMOTION, 2, new HashMap<String, Object>());
    }

    public static void closePopupView(int location, int seq, int csId, long hId, long sId) {
        LogImpl.getInstance().sendPlatformLog(CATEGORY_PROMOTION, 3, popup(location, seq, csId, hId, sId));
    }

    public static void clickPopupView(int location, int seq, int csId, long hId, long sId) {
        LogImpl.getInstance().sendPlatformLog(CATEGORY_PROMOTION, 4, popup(location, seq, csId, hId, sId));
    }

    /**
     * Example: popup(1, 5, 7, 8L, 9L) gives csId 7, hId 8, sId 9, location 1 and seq 5; the long
     * ids are boxed as Long.
     */
    private static Map<String, Object> popup(int location, int seq, int csId, long hId, long sId) {
        Map<String, Object> params = segment(csId, hId, sId);
        params.put("location", location);
        params.put("seq", seq);
        return params;
    }

    private static Map<String, Object> segment(int csId, long hId, long sId) {
        Map<String, Object> params = new HashMap<>();
        params.put("csId", csId);
        params.put("hId", hId);
        params.put("sId", sId);
        return params;
    }
}
