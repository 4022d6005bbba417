/*
 * Builds and sends HTTP requests for tags, character profiles, guilds and extra key values, each
 * through a single static method that takes a base URL, a details holder or arguments, and a
 * listener. Every method appends a fixed path to baseUrl, fills a JSON body (or, for getTag, a
 * parameter map), sets JSON Accept and Content-Type headers, and hands body and listener to
 * HttpAsyncTask.execute. Nothing is returned and no state is kept between calls, so results reach
 * callers only through the listener.
 */
package com.zalvovan.profile;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileNetwork {
    /**
     * The class's fully qualified name, used as the log tag by every method.
     */
    private static final String TAG = ProfileNetwork.class.getName();

    /**
     * Plain holder with package-private fields, so only code in this package can fill it; unset
     * fields stay null. setTag reads all six fields, but getTag reads only appCode, playerId and
     * characterId.
     */
    public static class TagDetails {
        String appCode;
        String tagCode;
        String gameToken;
        String playerId;
        String characterId;
        String joinedCountryCode;
    }

    /**
     * Input for requestCharacterDetails; worldId and characterId are optional and left out of the
     * body when null or empty.
     */
    public static class CharacterDetails {
        String gameCode;
        String playerId;
        String worldId;
        String characterId;
    }

    /**
     * Shared by requestGuildDetails and requestGuildMembersDetails, which build identical bodies
     * and differ only in URL path.
     */
    public static class GuildDetails {
        String gameCode;
        String guildId;
        String worldId;
    }

    /**
     * Input for requestExtraValue; only worldId is optional.
     */
    public static class ExtraValueDetails {
        String gameCode;
        String worldId;
        String extraKey;
    }

    /**
     * Sends a POST to baseUrl plus "/tag/client/set", so a baseUrl of "B" gives
     * "B/tag/client/set".
     */
    public static void setTag(String baseUrl, TagDetails details, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "setTag");

        String url = String.format("%s/tag/client/set", baseUrl);
        JSONObject jsonObject = new JSONObject();
        try {
            // Android's JSONObject.put removes the key when the value is null, so an unset
            // required field is silently missing from the body instead of being sent as null.
            jsonObject.put("appCode", details.appCode);
            jsonObject.put("tagCode", details.tagCode);
            jsonObject.put("gameToken", details.gameToken);
            jsonObject.put("playerId", details.playerId);
            // characterId is sent only when non-empty: "" or null omits the key, while "c1" adds
            // "characterId":"c1".
            if (!TextUtils.isEmpty(details.characterId)) {
                jsonObject.put("characterId", details.characterId);
            }
            jsonObject.put("joinedCountryCode", details.joinedCountryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(jsonObject, listener);
    }

    /**
     * Unlike the other methods, sends a GET and passes a parameter map rather than a JSONObject to
     * execute.
     */
    public static void getTag(String baseUrl, TagDetails details, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "getTag");

        String url = String.format("%s/tag/get", baseUrl);
        Map<String, String> params = new HashMap<>();
        // HashMap accepts null values, so unlike the JSON bodies, unset appCode or playerId
        // entries remain in the map.
        params.put("appCode", details.appCode);
        params.put("playerId", details.playerId);
        if (!TextUtils.isEmpty(details.characterId)) {
            params.put("characterId", details.characterId);
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(params, listener);
    }

    public static void requestCharacterDetails(String baseUrl, CharacterDetails details, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestCharacterDetails");

        // A POST with gameCode and playerId, plus worldId and characterId only when each is
        // non-empty.
        String url = String.format("%s/profile/v5/get", baseUrl);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gameCode", details.gameCode);
            jsonObject.put("playerId", details.playerId);
            if (!TextUtils.isEmpty(details.worldId)) {
                jsonObject.put("worldId", details.worldId);
            }
            if (!TextUtils.isEmpty(details.characterId)) {
                jsonObject.put("characterId", details.characterId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(jsonObject, listener);
    }

    /**
     * Places the caller's profiles array into the body unchanged, so the caller must build each
     * entry in the shape the endpoint expects.
     */
    public static void requestBulkGet(String baseUrl, String gameCode, JSONArray profiles, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestBulkGet");

        String url = String.format("%s/profile/v5/bulk-get", baseUrl);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gameCode", gameCode);
            jsonObject.put("profiles", profiles);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(jsonObject, listener);
    }

    public static void requestGuildDetails(String baseUrl, GuildDetails details, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestCharacterDetails");

        // Always a POST; worldId is added only when non-empty.
        String url = String.format("%s/guild/get", baseUrl);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gameCode", details.gameCode);
            jsonObject.put("guildId", details.guildId);
            if (!TextUtils.isEmpty(details.worldId)) {
                jsonObject.put("worldId", details.worldId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(jsonObject, listener);
    }

    public static void requestGuildMembersDetails(String baseUrl, GuildDetails details, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestCharacterDetails");

        // Same body as requestGuildDetails, sent to the members path instead.
        String url = String.format("%s/guild/members/get", baseUrl);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gameCode", details.gameCode);
            jsonObject.put("guildId", details.guildId);
            if (!TextUtils.isEmpty(details.worldId)) {
                jsonObject.put("worldId", details.worldId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(jsonObject, listener);
    }

    public static void requestExtraValue(String baseUrl, ExtraValueDetails details, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "requestExtraValue");

        // Body holds gameCode and extraKey, with worldId added only when non-empty.
        String url = String.format("%s/extrakv/get", baseUrl);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gameCode", details.gameCode);
            jsonObject.put("extraKey", details.extraKey);
            if (!TextUtils.isEmpty(details.worldId)) {
                jsonObject.put("worldId", details.worldId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.execute(jsonObject, listener);
    }
}
