package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Util;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IPlugin;
import com.zalvovan.profile.ProfileImpl;
import com.zalvovan.talk.TalkManager;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The platform session: the key/value settings table that the server gives for the zone and language
 * (getUrl), and the tokens and player ids of the signed-in player.
 */
public class SessionImpl {
    private static final String TAG = "com.zalvovan.core.SessionImpl";
    /** Path of the settings look-up under the server's base URL. */
    private static final String GET_KEY_PATH = "/v2/commonCs/getKey";

    private static final SessionImpl instance = new SessionImpl();

    /**
     * The table is replaced whole by initialize and never changed in place. Being volatile,
     * readers on other threads see the whole new table.
     */
    private volatile Map<String, String> urls = new HashMap<>();
    private String playerID;
    private String gameToken;
    private String communityPlayerID;
    private String communityToken;
    private String countryCode;
    private String joinedCountryCode;
    /**
     * This field is guarded by the lock of getPlugins.
     */
    private List<IPlugin> plugins;

    public interface InitializeListener {
        void onInit(Result result);
    }

    public static SessionImpl getInstance() {
        return instance;
    }

    /**
     * Loads the settings table of the current zone and language from the server. On failure, or when the
     * zone changed while it loaded (a later load asks for the new one), the table loaded before stays.
     */
    public void initialize(final InitializeListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String gameCode = Configuration.getGameCode();
        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", gameCode);
        params.put("gameCode", gameCode);
        params.put("localeCode", Configuration.getLanguage().getValue());
        // The zone is read before the request, so the answer can tell whether it changed since.
        final String zone = Configuration.getZone();
        params.put("zone", zone);
        params.put("version", "a" + Utils.getAppVersion(context));

        HttpAsyncTask task = new HttpAsyncTask(ConfigurationImpl.getInstance().getServerUrl() + GET_KEY_PATH, "GET");
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONArray entries = new JSONObject(response).getJSONArray("result");
                        // The table is built apart and swapped in whole; for a key given twice,
                        // the last value stays.
                        Map<String, String> table = new HashMap<>();
                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject entry = entries.getJSONObject(i);
                            // An entry without a key or value fails the whole load with
                            // PARSE_ERROR, and the old table stays.
                            table.put(entry.getString("key"), entry.getString("value"));
                        }
                        // When the zone has changed, the table is dropped, but the listener still
                        // gets the success result.
                        if (zone.equals(Configuration.getZone())) {
                            urls = table;
                        }
                    } catch (JSONException e) {
                        result = new Result(Result.PARSE_ERROR, e.toString());
                    }
                }
                Log.d(TAG, "initialize " + result);
                listener.onInit(result);
            }
        });
    }

    /**
     * Reloads the settings, then signs this device in: the server gives the player id and the game token
     * of the device key, the same ones again for a device it knows.
     */
    public void signIn(final Session.SignInListener listener) {
        initialize(new InitializeListener() {
            @Override
            public void onInit(Result result) {
                // A failed settings load ends the sign-in with that result, and no sign-in request
                // is sent.
                if (!result.isSuccess()) {
                    listener.onSignIn(result);
                    return;
                }
                Map<String, String> body = new HashMap<>();
                body.put("gameCode", Configuration.getGameCode());
                body.put("deviceKey", Util.getNMDeviceKey());
                // This sends the device's country; the server's answer gives the one that
                // getCountryCode returns.
                body.put("countryCode", Locale.getDefault().getCountry());

                HttpAsyncTask task = new HttpAsyncTask(getUrl("signInUrl"), "POST");
                task.addHeader("Accept", "application/json");
                task.addHeader("Content-Type", "application/json");
                task.execute(new JSONObject(body), new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {
                        if (result.isSuccess()) {
                            try {
                                JSONObject data = new JSONObject(response).getJSONObject("resultData");
                                // The fields are assigned one by one, so a missing field gives
                                // PARSE_ERROR but keeps the fields read before it.
                                playerID = data.getString("playerId");
                                gameToken = data.getString("gameToken");
                                countryCode = data.getString("countryCode");
                                joinedCountryCode = data.getString("joinedCountryCode");
                            } catch (JSONException e) {
                                result = new Result(Result.PARSE_ERROR, e.toString());
                            }
                        }
                        Log.d(TAG, "signIn " + result);
                        listener.onSignIn(result);
                    }
                });
            }
        });
    }

    /**
     * The SDK's plug-ins, made at the first call, one line each: Session hands them the session's
     * lifecycle, TCPSessionManager the packets of their service code.
     */
    public synchronized List<IPlugin> getPlugins() {
        if (plugins == null) {
            plugins = new ArrayList<>();
            plugins.add(TalkManager.getInstance());
            plugins.add(ProfileImpl.getInstance());
            plugins.add(CommonWebView.getInstance());
        }
        // This returns the list itself, not a copy.
        return plugins;
    }

    /**
     * The value of the settings table under the key, or null when the table has none.
     */
    public String getUrl(String key) {
        // This reads the table of the last load that kept its answer. Before any load the table is
        // empty, so every key gives null.
        return urls.get(key);
    }

    public String getPlayerID() {
        return playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }

    public String getGameToken() {
        return gameToken;
    }

    public void setGameToken(String gameToken) {
        this.gameToken = gameToken;
    }

    public void setCommunityPlayerID(String communityPlayerID) {
        this.communityPlayerID = communityPlayerID;
    }

    public void setCommunityToken(String communityToken) {
        this.communityToken = communityToken;
    }

    /**
     * The country the server saw at sign-in, else the device's.
     */
    public String getCountryCode() {
        return countryCode == null ? Locale.getDefault().getCountry() : countryCode;
    }

    /**
     * The country the player first signed in from.
     */
    public String getJoinedCountryCode() {
        // Both fallbacks end in the device country, so this is never null.
        return joinedCountryCode == null ? getCountryCode() : joinedCountryCode;
    }

    /**
     * The SDK's cookies for its web pages, in a new map that the caller may change.
     */
    public Map<String, String> getCommonCookies() {
        Map<String, String> cookies = new HashMap<>();
        // A null value leaves the cookie out rather than sending the text "null".
        putIfSet(cookies, "NMGameCode", Configuration.getGameCode());
        putIfSet(cookies, "NMLanguage", Configuration.getLanguage().getValue());
        putIfSet(cookies, "NMPlayerID", playerID);
        putIfSet(cookies, "NMGameToken", gameToken);
        putIfSet(cookies, "cPID", communityPlayerID);
        putIfSet(cookies, "cToken", communityToken);
        return cookies;
    }

    public Map<String, String> getCookieForPromotionView() {
        // These are the same cookies as getCommonCookies.
        return getCommonCookies();
    }

    /**
     * The device's values for the web pages, in a new map that the caller may change.
     */
    public Map<String, String> getZalvovanSDeviceInfo() {
        Map<String, String> info = new HashMap<>();
        putIfSet(info, "NMGameCode", Configuration.getGameCode());
        putIfSet(info, "NMDeviceKey", Util.getNMDeviceKey());
        putIfSet(info, "NMCountryCode", getCountryCode());
        return info;
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
