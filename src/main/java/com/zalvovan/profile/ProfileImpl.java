/*
 * Answers profile queries (tags, character details, guild details, guild members, extra values and
 * bulk character lookups) either from a remote profile service or from a local SQLite store.
 * Callers use execute with an action number and a parameter map. Each request method checks the
 * map one field at a time and returns 1 or a negative ErrorCode at once. The real outcome comes
 * later through responseExecute, which posts to the main-thread handler and hands the action
 * number and a result map to the one registered ProfileListener. Successful network replies are
 * parsed into plain maps, sent to that listener and copied into SQLite, so a later request with
 * cache set to true can be answered locally. Session callbacks create the SQLite helper and clear
 * the stored character ID, and player and character IDs are RSA-encrypted and hex-encoded before
 * detail and bulk requests go out.
 */
package com.zalvovan.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.zalvovan.Configuration;
import com.zalvovan.Profile;
import com.zalvovan.Result;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IRequest;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton obtained through getInstance. Because the constructor is private, every caller shares
 * the same profileListener, characterID and profileDataHelper. The setTag and requestMyTag methods
 * take their own listener per call, while execute always replies through the shared
 * ProfileListener.
 */
public class ProfileImpl implements IRequest {

    private static final String TAG = ProfileImpl.class.getName();
    /**
     * Session key for the base URL of the tag endpoint. Detail, guild, extra-value and bulk
     * requests fall back to a fixed URL in getProfileUrl. Tag requests do not: they report a
     * failure result to their listener when this entry is empty.
     */
    private final String PROFILE_URL_KEY = "profilesUrl";
    /**
     * Value of the errorCode field in a server reply that means success. Any other value counts as
     * a failure, including the -1 that optInt returns when the field is missing.
     */
    private final int ERROR_CODE_SUCCESS = 0;

    /**
     * Keys under which the current character ID is copied into the network and log extension
     * caches. setCharacterID writes both keys and removeCharacterID deletes both, so the two
     * caches stay in step.
     */
    private final String NETWORK_CHARACTER_ID_KEY = "NMCharacterID";
    private final String LOG_CHARACTER_ID_KEY = "I_NMCharacterID";

    /**
     * The only receiver of execute replies. responseExecute reads it when its posted task runs,
     * not when the request is made.
     */
    private Profile.ProfileListener profileListener;

    /**
     * Bound to the main looper. Every ProfileListener callback runs through it, and so do the
     * queued network requests for profile details and bulk characters.
     */
    private Handler handler;

    /**
     * Last ID given to setCharacterID. Null or empty means no character is selected.
     * onInitializedSession clears it.
     */
    private String characterID;

    // SQLite
    private ProfileDataHelper profileDataHelper;

    /**
     * Synchronous return values of execute and the request methods. All are negative; 1 means the
     * request was accepted, and -999 marks an unknown action. For most parameters the codes form a
     * triple: the key is missing, the value has the wrong type, or the value is null or fails its
     * pattern. Values -21 to -23 are not defined here.
     */
    interface ErrorCode {

        /** session */
        int GAME_TOKEN_IS_NULL_OR_EMPTY = -1;

        /** map */
        int MAP_IS_NULL = -2;

        /**
         * Returned when the key is absent. When the key is present but maps to null, the _INVALID
         * code of the same group is returned instead. Required parameters elsewhere in the class
         * follow the same split.
         */
        int PLAYER_ID_IS_NULL = -3;
        int PLAYER_ID_IS_NOT_STRING = -4;
        int PLAYER_ID_IS_INVALID = -5;

        int GUILD_ID_IS_NULL = -6;
        int GUILD_ID_IS_NOT_STRING = -7;
        int GUILD_ID_IS_INVALID = -8;

        int EXTRA_KEY_IS_NULL = -9;
        int EXTRA_KEY_IS_NOT_STRING = -10;
        int EXTRA_KEY_IS_INVALID = -11;

        int GAME_CODE_IS_NULL = -12;
        int GAME_CODE_IS_NOT_STRING = -13;
        int GAME_CODE_IS_INVALID = -14;

        int CHARACTER_ID_IS_NULL = -15;
        int CHARACTER_ID_IS_NOT_STRING = -16;
        int CHARACTER_ID_IS_INVALID = -17;

        int WORLD_ID_IS_NULL = -18;
        int WORLD_ID_IS_NOT_STRING = -19;
        int WORLD_ID_IS_INVALID = -20;

        /** cache */
        int CACHE_IS_NULL = -24;
        /**
         * Returned when the cache value is not a Boolean, for example the String "true" or the
         * Integer 1. The unboxing cast accepts only a real Boolean.
         */
        int CACHE_IS_NOT_BOOLEAN = -25;
        int CACHE_IS_INVALID = -26;

        /** tag */
        int TAG_IS_NULL = -27;
        int TAG_IS_NOT_STRING = -28;
        int TAG_IS_INVALID = -29;

        /** bulk */
        int PROFILES_IS_NULL = -30;
        int PROFILES_IS_NOT_LIST = -31;
        /**
         * Returned when the profiles list has no entry left after per-entry validation, including
         * when the list is empty.
         */
        int PROFILES_IS_INVALID = -32;

        /** called by */
        int CALLED_BY_IS_NOT_STRING = -33;
        /**
         * Returned when calledBy is present but null. Any non-null String, even an empty one,
         * passes because calledBy has no pattern.
         */
        int CALLED_BY_IS_INVALID = -34;
    }

    /**
     * The instance is created the first time getInstance touches this holder class. The JVM's
     * class initialisation guarantees it is created once, even when several threads call
     * getInstance at the same moment.
     */
    private static class ProfileImplHolder {

        static final ProfileImpl instance = new ProfileImpl();
    }

    /**
     * Returns the shared instance. The constructor is private, so this is the only way to reach
     * the plug-in's state.
     */
    public static ProfileImpl getInstance() {
        return ProfileImpl.ProfileImplHolder.instance;
    }

    /**
     * The handler is bound to the main looper explicitly, so the singleton may be created on any
     * thread and still deliver listener callbacks on the main thread.
     */
    private ProfileImpl() {
        handler = new Handler(Looper.getMainLooper());
        Log.i(TAG, "[Plug-in Version] Profile : 2.1.0.4200.1");
    }

    /**
     * Clears both extension-cache entries together so neither cache keeps a stale character ID.
     * Callers reset the characterID field themselves.
     */
    private void removeCharacterID() {
        NetworkExtensionCache.getInstance().remove(NETWORK_CHARACTER_ID_KEY);
        LogExtensionCache.getInstance().remove(LOG_CHARACTER_ID_KEY);
    }

    /**
     * These patterns are public and not final, so they can be reassigned at runtime; isValid reads
     * the current value on every call. A character ID is 1 to 50 lowercase letters, digits,
     * hyphens or underscores. For example, "hero_01" passes, while "Hero" fails on the capital
     * letter and an empty string fails the minimum length.
     */
    public static String CHARACTER_ID_PATTERN = "^[0-9a-z-_]{1,50}$";
    /**
     * Exactly 32 characters, each a digit or a capital letter. A 31-character ID fails, and so
     * does any ID containing a lowercase letter.
     */
    public static String PLAYER_ID_PATTERN = "^[0-9A-Z]{32}$";
    /**
     * Guild IDs use the same character set as character IDs but may be up to 60 characters long.
     */
    public static String GUILD_ID_PATTERN = "^[0-9a-z-_]{1,60}$";
    /**
     * \W matches any non-word character, so extra keys may mix lowercase letters, digits,
     * underscore and punctuation. For example, "score-2" passes, while "Score" fails because
     * capital letters are word characters that the class does not list.
     */
    public static String EXTRA_KEY_PATTERN = "^[0-9a-z_\\W]{1,}$";
    /**
     * Between 3 and 20 ASCII letters or digits, in either case. For example, "ab" fails for being
     * too short, while "Game01" passes.
     */
    public static String GAME_CODE_PATTERN = "^[0-9a-zA-Z]{3,20}$";
    /**
     * Upper bound for a tag's length, used by the length overload of isValid in execute action 3.
     * Tags are limited by length only; their content is not checked.
     */
    public static int TAG_MAX_LENGTH = 60;
    /**
     * Between 1 and 10 lowercase letters or digits. For example, "w1" passes, while "W1" and
     * "world-1" fail.
     */
    public static String WORLD_ID_PATTERN = "^[0-9a-z]{1,10}$";

    /**
     * Matches the whole value against the pattern; Pattern.matches compiles the pattern again on
     * every call. An empty pattern, or one that fails to compile, counts as a pass and accepts any
     * value. That matters because the pattern fields can be reassigned. Every call site passes a
     * non-null value.
     */
    private boolean isValid(String value, String pattern) {
        com.zalvovan.Log.v(TAG, "pattern : " + pattern);

        if (TextUtils.isEmpty(pattern)) {
            com.zalvovan.Log.v(TAG, "pattern is null or empty");
            return true;
        }

        try {
            return Pattern.matches(pattern, value);

        } catch (PatternSyntaxException e) {
            com.zalvovan.Log.v(TAG, "pattern syntax error");
            return true;
        }
    }

    /**
     * Null or empty fails. Otherwise the value passes when its length is at most the limit. With
     * TAG_MAX_LENGTH at 60, a 60-character tag passes and a 61-character one fails.
     */
    private boolean isValid(String value, int length) {
        com.zalvovan.Log.v(TAG, "length : " + length);

        if (TextUtils.isEmpty(value)) {
            return false;
        }

        return value.length() <= length;
    }
    /**
     * Stores the ID and copies it into both extension caches, so later reads of those caches see
     * the same value. Null or empty clears the field and removes both cache entries. execute
     * action 1 calls this with a validated ID and action 2 calls it with null.
     */
    public void setCharacterID(String characterID) {
        com.zalvovan.Log.v(TAG, "(before) CharacterID : " + this.characterID);

        this.characterID = characterID;

        com.zalvovan.Log.v(TAG, "(after) CharacterID : " + this.characterID);

        if (TextUtils.isEmpty(characterID)) {
            removeCharacterID();

        } else {
            NetworkExtensionCache.getInstance().put(NETWORK_CHARACTER_ID_KEY, characterID);
            LogExtensionCache.getInstance().put(LOG_CHARACTER_ID_KEY, characterID);
        }
    }

    /**
     * Shared by both setTag overloads and execute action 3. It expects the caller to have already
     * checked the tag and the game token. It reads the tag URL from the session, fills TagDetails
     * from configuration and session state, and sends the request. A null characterId tags the
     * player instead of a character. The listener is called on the calling thread when the URL is
     * missing; otherwise the network callback calls it.
     */
    private void requestSetTag(
            final String tagCode,
            final String characterId,
            final Profile.SetTagListener listener) {

        SessionImpl session = SessionImpl.getInstance();
        String url = session.getUrl(PROFILE_URL_KEY);

        if (TextUtils.isEmpty(url)) {
            String description = PROFILE_URL_KEY + " is null or empty. please contact ZalvovanS team";
            com.zalvovan.Log.e(TAG, description);
            // This failure is reported before any request is made, so it reaches the listener
            // synchronously, before setTag returns.
            listener.onReceived(new Result(65538, description));
            return;
        }

        // Game code, game token, joined country code and player ID are read at the moment the
        // request is built. A session change after this point does not affect the request.
        ProfileNetwork.TagDetails details = new ProfileNetwork.TagDetails();
        details.appCode = Configuration.getGameCode();
        details.gameToken = session.getGameToken();
        details.joinedCountryCode = session.getJoinedCountryCode();
        details.playerId = session.getPlayerID();
        details.tagCode = tagCode;
        details.characterId = characterId;

        ProfileNetwork.setTag(url, details, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                com.zalvovan.Log.v(TAG, "setTag response : " + data);

                // Only a transport-level success has its body examined. A failed Result from the
                // network layer goes to the listener unchanged.
                if (result.isSuccess()){
                    try {
                        JSONObject resultJSONObject = new JSONObject(data);
                        // A missing or non-numeric errorCode becomes -1 and counts as a failure.
                        // For example, a body of {} produces the error result with -1 in its
                        // description.
                        int errorCode = resultJSONObject.optInt("errorCode", -1);

                        if (errorCode != ERROR_CODE_SUCCESS) {
                            String description = "ZalvovanS.Tag Server error(" + errorCode + ") : " + resultJSONObject.optString("errorMessage");
                            com.zalvovan.Log.w(TAG, description);
                            // A server-side failure reuses the same Result code as the missing-URL
                            // case, with the server's errorMessage added to the description.
                            result = new Result(65538, description);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not a JSON object replaces the result with a
                        // parse-failure Result that carries the exception message.
                        result = new Result(196613, e.getMessage());
                    }
                }

                listener.onReceived(result);
            }
        });
    }

    /**
     * <p>
     * This API is used to add a Tag to the player's Character Profile.
     *
     * @param tag
     * Character's or player's tag
     * @param listener
     */
    public void setTag(String tag, Profile.SetTagListener listener) {
        // Checks run in order, first the tag and then the game token. The first failure calls the
        // listener synchronously and stops. TextUtils.isEmpty treats null and an empty string
        // alike.
        if (TextUtils.isEmpty(tag)) {
            com.zalvovan.Log.e(TAG, "'tag' is null or empty");
            listener.onReceived(new Result(196610, "'tag' is null or empty"));
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            com.zalvovan.Log.e(TAG, "'gameToken' is null or empty");
            listener.onReceived(new Result(196609, "'gameToken' is null or empty"));
            return;
        }

        // A null character ID makes requestSetTag attach the tag to the player rather than to a
        // particular character.
        requestSetTag(tag, null, listener);
    }

    /**
     * <p>
     * This API is used to set Tags to the particular Character Profile of the player.
     *
     * @param tag
     * Character's or player's tag
     * @param characterID
     * Character ID
     * @param listener
     */
    public void setTag(String tag, String characterID, Profile.SetTagListener listener) {
        // Same checks as the two-argument form, plus a non-empty characterID, which shares the
        // tag's error code. The ID is not matched against CHARACTER_ID_PATTERN and the tag length
        // is not limited here, unlike execute action 3.
        if (TextUtils.isEmpty(tag)) {
            com.zalvovan.Log.e(TAG, "'tag' is null or empty");
            listener.onReceived(new Result(196610, "'tag' is null or empty"));
            return;
        }

        if (TextUtils.isEmpty(characterID)) {
            com.zalvovan.Log.e(TAG, "'characterID' is null or empty");
            listener.onReceived(new Result(196610, "'characterID' is null or empty"));
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            com.zalvovan.Log.e(TAG, "'gameToken' is null or empty");
            listener.onReceived(new Result(196609, "'gameToken' is null or empty"));
            return;
        }

        requestSetTag(tag, characterID, listener);
    }

    /**
     * Fetches tag codes for the session player, limited to one character when characterId is not
     * null. The listener always receives a non-null list. The list is empty when the URL is
     * missing, the transport fails or the server reports a non-zero errorCode.
     */
    private void requestGetTag(final String characterId, final Profile.RequestMyTagListener listener) {
        SessionImpl session = SessionImpl.getInstance();
        String url = session.getUrl(PROFILE_URL_KEY);

        if (TextUtils.isEmpty(url)) {
            String description = PROFILE_URL_KEY + " is null or empty. please contact ZalvovanS team";

            com.zalvovan.Log.e(TAG, description);
            listener.onReceived(
                    new Result(65538, description),
                    new ArrayList<String>()
            );

            return;
        }

        // The request carries the game code, player ID and optional character ID, all read from
        // configuration and session state when it is built.
        ProfileNetwork.TagDetails details = new ProfileNetwork.TagDetails();
        details.appCode = Configuration.getGameCode();
        details.playerId = session.getPlayerID();
        details.characterId = characterId;

        ProfileNetwork.getTag(url, details, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                List<String> tagList = new ArrayList<>();

                if (result.isSuccess()) {
                    try {
                        JSONObject resultJSONObject = new JSONObject(data);

                        int errorCode = resultJSONObject.optInt("errorCode", -1);

                        if (errorCode != ERROR_CODE_SUCCESS) {
                            String description = "ZalvovanS.Tag Server error("+ errorCode + ") : " + resultJSONObject.optString("errorMessage");
                            com.zalvovan.Log.w(TAG, description);

                            result = new Result(65538, description);
                        } else {
                            // getJSONArray throws when resultData is missing or is not an array,
                            // which sends control to the JSONException branch. Entries whose
                            // tagCode is missing or empty are skipped, so [{tagCode:"a"},{}]
                            // yields ["a"].
                            JSONArray resultDataJSONArray = resultJSONObject.getJSONArray("resultData");

                            for (int i = 0; i < resultDataJSONArray.length(); i++) {
                                JSONObject tagJSONObject = resultDataJSONArray.getJSONObject(i);
                                String tagCode = tagJSONObject.optString("tagCode");

                                if (!TextUtils.isEmpty(tagCode)) {
                                    tagList.add(tagCode);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure replaces the Result, but the listener still receives the
                        // list built up to that point.
                        result = new Result(196613, e.getMessage());
                    }
                }

                listener.onReceived(result, tagList);
            }
        });
    }

    /**
     * <p>
     * This API is used to get player specific Tags.
     *
     * @param listener
     */
    public void requestMyTag(Profile.RequestMyTagListener listener) {
        // Only the game token is checked. When it is missing, the listener is called synchronously
        // with an empty list, before this method returns.
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            com.zalvovan.Log.e(TAG, "'gameToken' is null or empty");

            listener.onReceived(
                    new Result(196609, "'gameToken' is null or empty"),
                    new ArrayList<String>()
            );

            return;
        }

        // A null character ID asks for the tags attached to the player rather than to any one
        // character.
        requestGetTag(null, listener);
    }

    /**
     * <p>
     * This API is used to get Tags to the Character Profile.
     *
     * @param characterID
     * Character ID
     * @param listener
     */
    public void requestMyTag(String characterID, Profile.RequestMyTagListener listener) {
        // characterID is checked before the game token, so a call with both missing reports the
        // character error. Both errors come with an empty list.
        if (TextUtils.isEmpty(characterID)) {
            com.zalvovan.Log.e(TAG, "'characterID' is null or empty");

            listener.onReceived(
                    new Result(196610, "'characterID' is null or empty"),
                    new ArrayList<String>()
            );

            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            com.zalvovan.Log.e(TAG, "'gameToken' is null or empty");

            listener.onReceived(
                    new Result(196609, "'gameToken' is null or empty"),
                    new ArrayList<String>()
            );

            return;
        }

        requestGetTag(characterID, listener);
    }

    /**
     * <p>
     * Sets the <code>ProfileListener</code> object registered by the game.
     * After requesting character and guild information, <code>ProfileListener</code> receives the callback result.
     *
     * @param listener
     * @return whether the listener was set
     * */
    public boolean setProfileListener(Profile.ProfileListener listener) {
        // Replaces any earlier listener. A null argument is refused and leaves the current
        // listener in place, so removeProfileListener is the only way to clear it.
        if (listener == null) {
            return false;

        } else {
            profileListener = listener;
            com.zalvovan.Log.v(TAG, "ProfileListener was set : " + profileListener);
            return true;
        }
    }

    /**
     * <p>
     * Removes the <code>ProfileListener</code> object from a specified observer list.
     *
     * @return whether a listener was removed
     * */
    public boolean removeProfileListener() {
        // Returns false when no listener was set. Replies already posted by responseExecute but
        // not yet run are dropped, because the null check happens when each posted task runs.
        if (profileListener == null) {
            return false;

        } else {
            profileListener = null;
            com.zalvovan.Log.v(TAG, "ProfileListener removed");
            return true;
        }
    }

    /**
     * Returns an empty string when the key is missing, maps to null, or maps to a non-String
     * value. The SQLite lookups that use this helper therefore never receive null from it.
     */
    private String getStringFromMap(@NonNull Map<String, Object> map, @NonNull String key) {
        Object object = map.get(key);

        if (object == null) {
            return "";
        }

        try {
            return (String) object;
        } catch (ClassCastException e) {
            return "";
        }
    }

    /**
     * Upsert of one extra value. The row is looked up by extraKey and worldId, then updated when
     * the lookup's map contains a resultData key and inserted otherwise. Before onCreatedSession
     * has created the helper, nothing is stored. The outcomes are only logged.
     */
    private void saveExtraKV(@NonNull final Map<String, Object> extraKV) {
        if (profileDataHelper == null) {
            com.zalvovan.Log.w(TAG, "profileDataHelper is null");
            return;
        }

        String extraKey = getStringFromMap(extraKV, "extraKey");
        String worldId = getStringFromMap(extraKV, "worldId");

        profileDataHelper.getExtraKV(extraKey, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "getExtraKV : " + map);

                // Here the presence of the resultData key alone decides between update and insert.
                // saveCharacterDetails also checks whether that list is empty.
                if (map.containsKey("resultData")) {
                    profileDataHelper.updateExtraKV(extraKV, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            com.zalvovan.Log.v(TAG, "updateExtraKV : " + map);
                        }
                    });

                } else {
                    profileDataHelper.insertExtraKV(extraKV, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            com.zalvovan.Log.v(TAG, "insertExtraKV : " + map);
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores the guild row first and then replaces its member rows. The map comes from
     * parseGuildMembers, whose members value is a List of maps; the unchecked cast depends on
     * that. Without a members key, the stored members are left untouched.
     */
    private void saveGuildMembers(@NonNull Map<String, Object> map) {
        saveGuildDetails(map);

        if (map.containsKey("members")) {
            String guildId = getStringFromMap(map, "guildId");
            String worldId = getStringFromMap(map, "worldId");
            List<Map<String, Object>> members = (List<Map<String, Object>>) map.get("members");

            saveGuildMembersInternal(guildId, worldId, members);
        }
    }

    /**
     * Replace-all: the insert loop runs inside the delete callback, so new member rows are written
     * only after the old rows for this guild and world have been removed. If the loop ran outside
     * the callback, the delete could also remove rows that had just been inserted.
     */
    private void saveGuildMembersInternal(@NonNull final String guildId, @Nullable final String worldId, final List<Map<String, Object>> members) {
        if (profileDataHelper == null) {
            com.zalvovan.Log.w(TAG, "profileDataHelper is null");
            return;
        }

        profileDataHelper.deleteGuildMembers(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "deleteGuildMembers : " + map);

                // One insert per member, each with its own logged callback. An empty members list
                // leaves the guild with no stored members once the delete finishes.
                for (Map member : members) {
                    profileDataHelper.insertGuildMembers(guildId, worldId, member, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            com.zalvovan.Log.v(TAG, "insertGuildMembers : " + map);
                        }
                    });
                }
            }
        });
    }

    /**
     * Upsert of one guild row keyed by guildId and worldId. A lookup map that contains a
     * resultData key leads to an update; any other lookup result leads to an insert. Nothing
     * happens before the helper exists.
     */
    private void saveGuildDetails(@NonNull final Map<String, Object> guild) {
        if (profileDataHelper == null) {
            com.zalvovan.Log.w(TAG, "profileDataHelper is null");
            return;
        }

        String guildId = getStringFromMap(guild, "guildId");
        String worldId = getStringFromMap(guild, "worldId");

        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "getGuild : " + map);

                if (map.containsKey("resultData")) {
                    profileDataHelper.updateGuild(guild, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            com.zalvovan.Log.v(TAG, "updateGuild : " + map);
                        }
                    });
                } else {
                    profileDataHelper.insertGuild(guild, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            com.zalvovan.Log.v(TAG, "insertGuild : " + map);
                        }
                    });
                }
            }
        });
    }

    /**
     * Upserts each profile keyed by playerId and characterId. It changes the maps it receives by
     * replacing a guildSummary map with its JSON text. Callers therefore pass shallow copies,
     * which keeps the maps sent to the listener intact. An empty list returns before any lookup is
     * made.
     */
    private void saveCharacterDetails(@NonNull List<Map<String, Object>> profiles) {
        if (profileDataHelper == null) {
            com.zalvovan.Log.w(TAG, "profileDataHelper is null");
            return;
        }

        if (profiles.size() == 0) {
            return;
        }

        for (final Map profile : profiles) {
            if (profile.containsKey("guildSummary")) {
                // 전면교체
                Map guildSummary = (Map) profile.get("guildSummary");
                // The nested summary map is stored as JSON text. For example, {guildId:"g1",
                // guildName:"Blue"} becomes a JSON object string with those two entries under the
                // same key of the profile map.
                JSONObject guildSummaryJSONObject = new JSONObject();

                try {
                    Set<Map.Entry<String, String>> entries = guildSummary.entrySet();

                    for (Map.Entry<String, String> entry : entries) {
                        guildSummaryJSONObject.put(entry.getKey(), entry.getValue());
                    }

                    profile.put("guildSummary", guildSummaryJSONObject.toString());

                } catch (JSONException e) {
                    e.printStackTrace();

                    // If the JSON cannot be built, the summary is removed from the map instead of
                    // being stored as a map.
                    profile.remove("guildSummary");
                }
            }

            // Missing IDs become empty strings through getStringFromMap, so a profile without a
            // characterId is looked up with an empty string.
            String playerId = getStringFromMap(profile, "playerId");
            String characterId = getStringFromMap(profile, "characterId");

            profileDataHelper.getCharacter(playerId, characterId, new ProfileDataHelper.ProfileDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> map) {
                    com.zalvovan.Log.v(TAG, "get : " + map);

                    // resultData present and empty leads to an insert, present and non-empty leads
                    // to an update, and absent leads to an insert. For example, the first time a
                    // character is synced its lookup returns an empty list and it is inserted; the
                    // next sync finds the row and updates it.
                    if (map.containsKey("resultData")) {
                        if (((List) map.get("resultData")).size() == 0) {
                            profileDataHelper.insertCharacter(profile, new ProfileDataHelper.ProfileDataHelperListener() {
                                @Override
                                public void onResult(Map<String, Object> map) {
                                    com.zalvovan.Log.v(TAG, "insert : " + map);
                                }
                            });

                        } else {
                            profileDataHelper.updateCharacter(profile, new ProfileDataHelper.ProfileDataHelperListener() {
                                @Override
                                public void onResult(Map<String, Object> map) {
                                    com.zalvovan.Log.v(TAG, "update : " + map);
                                }
                            });
                        }

                    } else {
                        profileDataHelper.insertCharacter(profile, new ProfileDataHelper.ProfileDataHelperListener() {
                            @Override
                            public void onResult(Map<String, Object> map) {
                                com.zalvovan.Log.v(TAG, "insert : " + map);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Cache path of action 5. Without a helper, the listener gets an empty map with no result
     * entry. Otherwise the helper's lookup map is passed through unchanged. characterId is null
     * when execute was not given one.
     */
    private void getProfileDetailsFromSQLite(String playerId, String characterId) {
        if (profileDataHelper == null) {
            responseExecute(5, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getCharacter(playerId, characterId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "get : " + map);
                responseExecute(5, map);
            }
        });
    }

    /**
     * Cache path of action 7. It reads the guild row and, when the lookup includes resultData,
     * puts the member rows under members inside that resultData map before replying. The member
     * query runs inside the guild callback so both parts are in the same reply. A guild lookup
     * without resultData is forwarded unchanged.
     */
    private void getGuildMembersFromSQLite(final String guildId, final String worldId) {
        if (profileDataHelper == null) {
            responseExecute(7, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(final Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "getGuild : " + map);

                if (map.containsKey("resultData")) {
                    profileDataHelper.getGuildMembers(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> tempMap) {
                            com.zalvovan.Log.v(TAG, "getGuildMembers : " + tempMap);

                            // resultData is cast to a Map here, so this path expects getGuild to
                            // return a single guild map under that key, with the members added in
                            // place.
                            Map resultMap = (Map) map.get("resultData");
                            resultMap.put("members", tempMap.get("members"));

                            responseExecute(7, map);
                        }
                    });

                } else {
                    responseExecute(7, map);
                }
            }
        });
    }

    /**
     * Cache path of action 6. It forwards the helper's guild lookup map unchanged, or an empty map
     * when no helper exists yet.
     */
    private void getGuildDetailsFromSQLite(final String guildId, final String worldId) {
        if (profileDataHelper == null) {
            responseExecute(6, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "get : " + map);
                responseExecute(6, map);
            }
        });
    }

    /**
     * Cache path of action 9 when no calledBy was given. The profiles array holds validated
     * plain-text IDs, since encryption is applied only to network requests.
     */
    private void getBulkCharacterFromSQLite(JSONArray profiles) {
        if (profileDataHelper == null) {
            responseExecute(9, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getBulkCharacter(profiles, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                responseExecute(9, map);
            }
        });
    }

    /**
     * Same as the one-argument form, but the reply always carries calledBy, including the empty
     * reply sent when no helper exists. The calledBy given to execute therefore comes back in the
     * reply map.
     */
    private void getBulkCharacterFromSQLite(JSONArray profiles, final String calledBy) {
        if (profileDataHelper == null) {
            Map<String, Object> map = new HashMap<>();
            map.put("calledBy", calledBy);

            responseExecute(9, map);

            return;
        }

        profileDataHelper.getBulkCharacter(profiles, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                // calledBy is written into the helper's own result map before that map is posted.
                map.put("calledBy", calledBy);
                responseExecute(9, map);
            }
        });
    }

    /**
     * The only data path for action 10. Bulk lookup by character ID alone, answered from SQLite or
     * with an empty map before the helper exists.
     */
    private void getBulkCharacterWithCIDFromSQLite(JSONArray profiles) {
        if (profileDataHelper == null) {
            responseExecute(10, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getBulkCharacterWithCID(profiles, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                responseExecute(10, map);
            }
        });
    }

    /**
     * Cache path of action 8 when calledBy is absent or empty.
     */
    private void getExtraKVFromSQLite(String extraKey, String worldId) {
        if (profileDataHelper == null) {
            responseExecute(8, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getExtraKV(extraKey, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "get : " + map);
                responseExecute(8, map);
            }
        });
    }

    /**
     * Cache path of action 8 with a calledBy. The value is added both to the empty helper-less
     * reply and to the helper's result map.
     */
    private void getExtraKVFromSQLite(String extraKey, String worldId, final String calledBy) {
        if (profileDataHelper == null) {
            Map<String, Object> map = new HashMap<>();
            map.put("calledBy", calledBy);

            responseExecute(8, map);

            return;
        }

        profileDataHelper.getExtraKV(extraKey, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                com.zalvovan.Log.v(TAG, "get : " + map);
                map.put("calledBy", calledBy);
                responseExecute(8, map);
            }
        });
    }

    /**
     * Action 5. It checks the required playerId, then the optional characterId, cache, gameCode,
     * worldId and calledBy, in that order, and stops at the first failure with its ErrorCode. An
     * optional key may be absent, but when present it must be non-null and of the right type. With
     * cache true the reply comes from SQLite; otherwise a network request is queued on the main
     * handler. In both cases 1 is returned before any reply, which arrives later as action 5.
     */
    private int requestProfileDetails(Map<String, Object> map) {
        int result = 1;

        /** parameter */
        if (map == null) {
            result = ErrorCode.MAP_IS_NULL;
            return result;
        }

        /** playerId : nullable X, pattern O */
        String fPlayerId;

        // A missing key and a null value give different codes: a missing key returns
        // PLAYER_ID_IS_NULL, while a present key that maps to null returns PLAYER_ID_IS_INVALID.
        if (!map.containsKey("playerId")) {
            result = ErrorCode.PLAYER_ID_IS_NULL;
            return result;
        }

        Object obj = map.get("playerId");

        if (obj == null) {
            result = ErrorCode.PLAYER_ID_IS_INVALID;
            return result;

        } else {
            try {
                // A non-String value fails the cast and reaches the catch branch. A String that is
                // not exactly 32 capital letters or digits, such as a lowercase one, fails the
                // pattern instead.
                fPlayerId = (String) obj;

                if (!isValid(fPlayerId, PLAYER_ID_PATTERN)) {
                    result = ErrorCode.PLAYER_ID_IS_INVALID;
                    return result;
                }
            } catch (ClassCastException e) {
                result = ErrorCode.PLAYER_ID_IS_NOT_STRING;
                com.zalvovan.Log.w(TAG, "playerId is not String");
                return result;
            }
        }

        /** characterId : nullable O, pattern O */
        String fCharacterId = null;

        if (map.containsKey("characterId")) {
            /** 파라미터가 존재하는 경우(null이라면 파라미터 오류) */
            obj = map.get("characterId");

            if (obj == null) {
                result = ErrorCode.CHARACTER_ID_IS_INVALID;
                return result;

            } else {
                try {
                    fCharacterId = (String) obj;

                    if (!isValid(fCharacterId, CHARACTER_ID_PATTERN)) {
                        result = ErrorCode.CHARACTER_ID_IS_INVALID;
                        return result;
                    }
                } catch (ClassCastException e) {
                    result = ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "characterId is not String");
                    return result;
                }
            }
        }

        /** cache : nullable O, pattern X */
        boolean fCache = false;

        if (map.containsKey("cache")) {
            /** 파라미터가 존재하는 경우(null이라면 파라미터 오류) */
            obj = map.get("cache");

            if (obj == null) {
                result = ErrorCode.CACHE_IS_INVALID;
                return result;

            } else {
                try {
                    // The cast unboxes a Boolean. A value stored as the String "true" or the
                    // Integer 1 throws ClassCastException and returns CACHE_IS_NOT_BOOLEAN.
                    fCache = (boolean) obj;
                } catch (ClassCastException e) {
                    result = ErrorCode.CACHE_IS_NOT_BOOLEAN;
                    com.zalvovan.Log.w(TAG, "cache is not boolean");
                    return result;
                }
            }
        }

        /** gameCode : nullable O, pattern O */
        String fGameCode = null;

        if (map.containsKey("gameCode")) {
            obj = map.get("gameCode");

            if (obj == null) {
                result = ErrorCode.GAME_CODE_IS_INVALID;
                return result;

            } else {
                try {
                    fGameCode = (String) obj;

                    // gameCode only replaces the configured game code for this request. When it is
                    // absent, Configuration.getGameCode() is used later.
                    if (!isValid(fGameCode, GAME_CODE_PATTERN)) {
                        result = ErrorCode.GAME_CODE_IS_INVALID;
                        return result;
                    }
                } catch (ClassCastException e) {
                    result = ErrorCode.GAME_CODE_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "gameCode is not String");
                    return result;
                }
            }
        }

        /** worldId : nullable O, pattern O */
        String fWorldId = null;

        if (map.containsKey("worldId")) {
            obj = map.get("worldId");

            if (obj == null) {
                result = ErrorCode.WORLD_ID_IS_INVALID;
                return result;

            } else {
                try {
                    fWorldId = (String) obj;

                    if (!isValid(fWorldId, WORLD_ID_PATTERN)) {
                        result = ErrorCode.WORLD_ID_IS_INVALID;
                        return result;
                    }
                } catch (ClassCastException e) {
                    result = ErrorCode.WORLD_ID_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "worldId is not String");
                    return result;
                }
            }
        }

        /** calledBy : nullable O, pattern X */
        String fCalledBy = null;

        if (map.containsKey("calledBy")) {
            obj = map.get("calledBy");

            if (obj == null) {
                result = ErrorCode.CALLED_BY_IS_INVALID;
                return result;

            } else {
                try {
                    // calledBy has no pattern. Any String is accepted and echoed back in the
                    // success reply so the listener can see it.
                    fCalledBy = (String) obj;

                } catch (ClassCastException e) {
                    result = ErrorCode.CALLED_BY_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "calledBy is not String");
                    return result;
                }
            }
        }

        /** request */
        if (fCache) {
            // The SQLite path looks up by player and optional character only.
            getProfileDetailsFromSQLite(fPlayerId, fCharacterId);

        } else {
            final String finalGameCode = fGameCode;
            final String finalWorldId = fWorldId;
            final String finalCharacterId = fCharacterId;
            final String finalCalledBy = fCalledBy;

            // The request is built inside a Runnable posted to the main handler. URL lookup,
            // encryption and the call to ProfileNetwork therefore happen after execute has
            // returned 1, on the main thread.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    String url = getProfileUrl();

                    ProfileNetwork.CharacterDetails details = new ProfileNetwork.CharacterDetails();

                    if (finalGameCode != null) {
                        details.gameCode = finalGameCode;
                    } else {
                        details.gameCode = Configuration.getGameCode();
                    }

                    // encrypt returns null on any checked crypto failure, in which case this field
                    // is set to null. The value is hex text, so its length depends on the key
                    // size, not on the playerId.
                    details.playerId = encrypt(fPlayerId); // encrypt

                    // worldId is sent in plain text, and characterId is encrypted only when one
                    // was given.
                    if (finalWorldId != null) {
                        details.worldId = finalWorldId;
                    }

                    if (finalCharacterId != null) {
                        details.characterId = encrypt(finalCharacterId); // encrypt
                    }

                    ProfileNetwork.requestCharacterDetails(url, details, new HttpAsyncTask.HttpAsyncTaskListener() {
                        @Override
                        public void onReceive(Result result, String data) {
                            if (result.isSuccess()) {
                                try {
                                    JSONObject resultJSONObject = new JSONObject(data);
                                    int errorCode = resultJSONObject.optInt("errorCode", -1);

                                    if (errorCode != ERROR_CODE_SUCCESS) {
                                        // A server-side error replies with a new failure Result
                                        // plus the raw server errorCode as an Integer under
                                        // errorCode.
                                        Result errorResult = new Result(65538, "profile server error return");

                                        Map<String, Object> map = new HashMap<>();
                                        map.put("result", errorResult);
                                        map.put("errorCode", errorCode);

                                        responseExecute(5, map);

                                    } else {
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("result", result);
                                        map.put("calledBy", finalCalledBy);

                                        // optJSONArray returns null when resultData is missing or
                                        // not an array. In that case the reply has result and
                                        // calledBy but no resultData, and nothing is saved.
                                        JSONArray resultDataJSONArray = resultJSONObject.optJSONArray("resultData");

                                        if (resultDataJSONArray != null) {
                                            List<Map<String, Object>> resultData = new ArrayList<>();

                                            for (int i = 0; i < resultDataJSONArray.length(); i++) {
                                                Map<String, Object> resultDataMap = new HashMap<>();

                                                JSONObject characterJSONObject = resultDataJSONArray.getJSONObject(i);
                                                // A field of the wrong type makes parseCharacter
                                                // throw JSONException. Control then goes to the
                                                // catch below and the characters parsed so far are
                                                // discarded.
                                                parseCharacter(characterJSONObject, resultDataMap);

                                                resultData.add(resultDataMap);
                                            }

                                            map.put("resultData", resultData);

                                            // The copies go to saveCharacterDetails because it
                                            // rewrites guildSummary as a string. Without them, the
                                            // listener would receive that string instead of the
                                            // summary map.
                                            List<Map<String, Object>> profiles = new ArrayList<>();

                                            for (Map<String, Object> temp : resultData) {
                                                Map<String, Object> profile = new HashMap<>(temp);
                                                profiles.add(profile);
                                            }

                                            saveCharacterDetails(profiles);
                                        }

                                        responseExecute(5, map);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    // A reply body that cannot be parsed produces an empty map
                                    // with no result entry, so the listener must handle a missing
                                    // result.
                                    Map<String, Object> map = new HashMap<>();
                                    responseExecute(5, map);
                                }

                            } else {
                                // A transport failure forwards the network layer's Result as it
                                // is.
                                Map<String, Object> map = new HashMap<>();
                                map.put("result", result);

                                responseExecute(5, map);
                            }
                        }
                    });
                }
            };

            handler.post(task);
        }

        // 1 only means the request was accepted; success or failure comes later through the
        // listener.
        return result;
    }

    /**
     * Action 6. guildId is required and must match GUILD_ID_PATTERN; worldId, cache and gameCode
     * are optional under the same rule as action 5, where a present key must be valid.
     * ProfileNetwork is called directly from execute rather than from a posted task, and no
     * calledBy is read or returned.
     */
    private int requestGuildDetails(Map<String, Object> map) {
        int result = 1;

        /** parameter */
        if (map == null) {
            result = ErrorCode.MAP_IS_NULL;
            return result;
        }

        /** guildId : nullable X, pattern O */

        String fGuildID;

        // A missing guildId returns GUILD_ID_IS_NULL, and a null one returns GUILD_ID_IS_INVALID.
        // For example, "Guild-1" fails the pattern because of its capital letter.
        if (!map.containsKey("guildId")) {
            result = ErrorCode.GUILD_ID_IS_NULL;
            return result;
        }

        Object obj = map.get("guildId");

        if (obj == null) {
            result = ErrorCode.GUILD_ID_IS_INVALID;
            return result;

        } else {
            try {
                fGuildID = (String) obj;

                if (!isValid(fGuildID, GUILD_ID_PATTERN)) {
                    result = ErrorCode.GUILD_ID_IS_INVALID;
                    return result;
                }
            } catch (ClassCastException e) {
                result = ErrorCode.GUILD_ID_IS_NOT_STRING;
                com.zalvovan.Log.w(TAG, "guildId is not String");
                return result;
            }
        }

        /** worldId : nullable O, pattern O */
        String fWorldId = null;

        if (map.containsKey("worldId")) {
            obj = map.get("worldId");

            if (obj == null) {
                result = ErrorCode.WORLD_ID_IS_INVALID;
                return result;

            } else {
                try {
                    fWorldId = (String) obj;

                    if (!isValid(fWorldId, WORLD_ID_PATTERN)) {
                        result = ErrorCode.WORLD_ID_IS_INVALID;
                        return result;
                    }
                } catch (ClassCastException e) {
                    result = ErrorCode.WORLD_ID_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "worldId is not String");
                    return result;
                }
            }
        }

        /** cache : nullable O, pattern X */
        boolean fCache = false;

        if (map.containsKey("cache")) {
            /** 파라미터가 존재하는 경우(null이라면 파라미터 오류) */
            obj = map.get("cache");

            if (obj == null) {
                result = ErrorCode.CACHE_IS_INVALID;
                return result;

            } else {
                try {
                    fCache = (boolean) obj;
                } catch (ClassCastException e) {
                    result = ErrorCode.CACHE_IS_NOT_BOOLEAN;
                    com.zalvovan.Log.w(TAG, "cache is not boolean");
                    return result;
                }
            }
        }

        /** gameCode : nullable O, pattern O */
        String fGameCode = null;

        if (map.containsKey("gameCode")) {
            obj = map.get("gameCode");

            if (obj == null) {
                result = ErrorCode.GAME_CODE_IS_INVALID;
                return result;

            } else {
                try {
                    fGameCode = (String) obj;

                    if (!isValid(fGameCode, GAME_CODE_PATTERN)) {
                        result = ErrorCode.GAME_CODE_IS_INVALID;
                        return result;
                    }
                } catch (ClassCastException e) {
                    result = ErrorCode.GAME_CODE_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "gameCode is not String");
                    return result;
                }
            }
        }

        /** request */
        if (fCache) {
            // gameCode does not affect the cache lookup, which uses only the guild and world IDs.
            getGuildDetailsFromSQLite(fGuildID, fWorldId);

        } else {
            String url = getProfileUrl();

            ProfileNetwork.GuildDetails details = new ProfileNetwork.GuildDetails();

            if (fGameCode != null) {
                details.gameCode = fGameCode;
            } else {
                details.gameCode = Configuration.getGameCode();
            }

            details.guildId = fGuildID;

            // worldId is null here when none was given, because an empty string already fails
            // WORLD_ID_PATTERN. Only a real value is added to the request.
            if (!TextUtils.isEmpty(fWorldId)) {
                details.worldId = fWorldId;
            }

            ProfileNetwork.requestGuildDetails(url, details, new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(Result result, String data) {
                    if (result.isSuccess()) {
                        try {
                            JSONObject resultJSONObject = new JSONObject(data);
                            int errorCode = resultJSONObject.optInt("errorCode", -1);

                            if (errorCode != ERROR_CODE_SUCCESS) {
                                Result errorResult = new Result(65538, "profile server error return");

                                Map<String, Object> map = new HashMap<>();
                                map.put("result", errorResult);
                                map.put("errorCode", errorCode);

                                responseExecute(6, map);

                            } else {
                                Map<String, Object> map = new HashMap<>();
                                map.put("result", result);

                                // A guild's resultData is read as a single object. When it is
                                // missing or not an object, the reply has no resultData and
                                // nothing is cached.
                                JSONObject resultDataJSONObject = resultJSONObject.optJSONObject("resultData");

                                if (resultDataJSONObject != null) {
                                    Map<String, Object> resultDataMap = new HashMap<>();
                                    parseGuild(resultDataJSONObject, resultDataMap);

                                    map.put("resultData", resultDataMap);

                                    // A separate copy goes to SQLite, so the map in the reply and
                                    // the map handed to the store are different objects at the top
                                    // level.
                                    Map<String, Object> guild = new HashMap<>(resultDataMap);

                                    saveGuildDetails(guild);
                                }

                                responseExecute(6, map);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // A parse failure sends a failure Result that carries the exception
                            // message, unlike action 5, which sends an empty map in that case.
                            Result errorResult = new Result(196613, e.getMessage());

                            Map<String, Object> map = new HashMap<>();
                            map.put("result", errorResult);

                            responseExecute(6, map);
                        }

                    } else {
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);

                        responseExecute(6, map);
                    }
                }
            });
        }

        return result;
    }

    /**
     * Action 7 uses the same parameters and checks as action 6. On success, resultData holds the
     * guild fields plus a members list, and the stored copy replaces the guild's member rows in
     * SQLite.
     */
    private int requestGuildMembersDetails(Map<String, Object> map) {
        int result = 1;

        /** parameter */
        if (map == null) {
            result = ErrorCode.MAP_IS_NULL;
            return result;
        }

        /** guildId : nullable X, pattern O */
        String fGuildID;

        if (!map.containsKey("guildId")) {
            result = ErrorCode.GUILD_ID_IS_NULL;
            return result;
        }

        Object obj = map.get("guildId");

        if (obj == null) {
            result = ErrorCode.GUILD_ID_IS_INVALID;
            return result;

        } else {
            try {
                fGuildID = (String) obj;

                if (!isValid(fGuildID, GUILD_ID_PATTERN)) {
                    result = ErrorCode.GUILD_ID_IS_INVALID;
                    return result;
                }
            } catch (ClassCastException e) {
                result = ErrorCode.GUILD_ID_IS_NOT_STRING;
                com.zalvovan.Log.w(TAG, "guildId is not String");
                return result;
            }
        }

        /** worldId : nullable O, pattern O */
        String fWorldId = null;

        if (map.containsKey("worldId")) {
            obj = map.get("worldId");

            if (obj == null) {
                result = ErrorCode.WORLD_ID_IS_INVALID;
                return result;

            } else {
                try {
                    fWorldId = (String) obj;

                    if (!isValid(fWorldId, WORLD_ID_PATTERN)) {
                        result = ErrorCode.WORLD_ID_IS_INVALID;
                        return result;
                    }
                } catch (ClassCastException e) {
                    result = ErrorCode.WORLD_ID_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "worldId is not String");
                    return result;
                }
            }
        }

        /** cache : nullable O, pattern X */
        boolean fCache = false;

        if (map.containsKey("cache")) {
            /** 파라미터가 존재하는 경우(null이라면 파라미터 오류) */
            obj = map.get("cache");

            if (obj == null) {
                result = ErrorCode.CACHE_IS_INVALID;
                return result;

            } else {
                try {
                    fCache = (boolean) obj;
                } catch (ClassCastException e) {
                    result = ErrorCode.CACHE_IS_NOT_BOOLEAN;
                    com.zalvovan.Log.w(TAG, "cache is not boolean");
                    return result;
                }
            }
        }

        /** gameCode : nullable O, pattern O */
        String fGameCode = null;

        if (map.containsKey("gameCode")) {
            obj = map.get("gameCode");

            if (obj == null) {
                result = ErrorCode.GAME_CODE_IS_INVALID;
                return result;

            } else {
                try {
                    fGameCode = (String) obj;

                    if (!isValid(fGameCode, GAME_CODE_PATTERN)) {
                        result = ErrorCode.GAME_CODE_IS_INVALID;
                        return result;
                    }
                } catch (ClassCastException e) {
                    result = ErrorCode.GAME_CODE_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "gameCode is not String");
                    return result;
                }
            }
        }

        /** request */
        if (fCache) {
            // The cache path builds the same reply shape from two SQLite reads, guild first and
            // then its members.
            getGuildMembersFromSQLite(fGuildID, fWorldId);

        } else {
            String url = getProfileUrl();

            ProfileNetwork.GuildDetails details = new ProfileNetwork.GuildDetails();

            if (fGameCode != null) {
                details.gameCode = fGameCode;
            } else {
                details.gameCode = Configuration.getGameCode();
            }

            details.guildId = fGuildID;

            if (!TextUtils.isEmpty(fWorldId)) {
                details.worldId = fWorldId;
            }

            ProfileNetwork.requestGuildMembersDetails(url, details, new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(Result result, String data) {
                    if (result.isSuccess()) {
                        try {
                            JSONObject resultJSONObject = new JSONObject(data);
                            int errorCode = resultJSONObject.optInt("errorCode", -1);

                            if (errorCode != ERROR_CODE_SUCCESS) {
                                Result errorResult = new Result(65538, "profile server error return");

                                Map<String, Object> map = new HashMap<>();
                                map.put("result", errorResult);
                                map.put("errorCode", errorCode);

                                responseExecute(7, map);

                            } else {
                                Map<String, Object> map = new HashMap<>();
                                map.put("result", result);

                                JSONObject resultDataJSONObject = resultJSONObject.optJSONObject("resultData");

                                if (resultDataJSONObject != null) {
                                    Map<String, Object> resultDataMap = new HashMap<>();
                                    // parseGuildMembers fills the guild fields first and then
                                    // builds the members list.
                                    parseGuildMembers(resultDataJSONObject, resultDataMap);

                                    map.put("resultData", resultDataMap);

                                    Map<String, Object> guild = new HashMap<>(resultDataMap);

                                    // The copy still shares the members list with the reply map,
                                    // because HashMap's copy constructor is shallow.
                                    saveGuildMembers(guild);
                                }

                                responseExecute(7, map);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Result errorResult = new Result(196613, e.getMessage());

                            Map<String, Object> map = new HashMap<>();
                            map.put("result", errorResult);

                            responseExecute(7, map);
                        }

                    } else {
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);

                        responseExecute(7, map);
                    }
                }
            });
        }

        return result;
    }

    /**
     * Uses the session's profile_api_url entry when it is an http or https URL, and otherwise a
     * fixed fallback. A missing, empty or malformed entry therefore does not stop the detail,
     * guild, extra-value or bulk requests.
     */
    private String getProfileUrl() {
        SessionImpl session = SessionImpl.getInstance();
        String url = session.getUrl("profile_api_url");

        if (!URLUtil.isNetworkUrl(url)) {
            // Also used for a value with no scheme, such as a bare host name, since
            // URLUtil.isNetworkUrl accepts only http and https URLs.
            url = "https://profileapi.zalvovan.com";
        }

        return url;
    }

    /**
     * Copies only the keys present in the JSON, using typed getters: strings for IDs and text, int
     * for lv, and long for timestamps and syncTime. A lv or timestamp that cannot be read as a
     * number throws JSONException, and every caller treats that as a failure of the whole reply.
     * The key spelling must match the server exactly, because has() is case-sensitive.
     */
    private void parseCharacter(@NonNull JSONObject characterJSONObject, @NonNull Map<String, Object> resultData) throws JSONException {
        if (characterJSONObject.has("joinedCountryCode")) {
            resultData.put("joinedCountryCode", characterJSONObject.getString("joinedCountryCode"));
        }

        if (characterJSONObject.has("region")) {
            resultData.put("region", characterJSONObject.getString("region"));
        }

        if (characterJSONObject.has("playerId")) {
            resultData.put("playerId", characterJSONObject.getString("playerId"));
        }

        if (characterJSONObject.has("worldId")) {
            resultData.put("worldId", characterJSONObject.getString("worldId"));
        }

        if (characterJSONObject.has("representative")) {
            resultData.put("representative", characterJSONObject.getString("representative"));
        }

        if (characterJSONObject.has("profileName")) {
            resultData.put("profileName", characterJSONObject.getString("profileName"));
        }

        if (characterJSONObject.has("greeting")) {
            resultData.put("greeting", characterJSONObject.getString("greeting"));
        }

        if (characterJSONObject.has("lv")) {
            resultData.put("lv", characterJSONObject.getInt("lv"));
        }

        if (characterJSONObject.has("characterId")) {
            resultData.put("characterId", characterJSONObject.getString("characterId"));
        }

        if (characterJSONObject.has("profileSeq")) {
            resultData.put("profileSeq", characterJSONObject.getString("profileSeq"));
        }

        if (characterJSONObject.has("profileId")) {
            resultData.put("profileId", characterJSONObject.getString("profileId"));
        }

        if (characterJSONObject.has("extraInfo")) {
            resultData.put("extraInfo", characterJSONObject.getString("extraInfo"));
        }

        if (characterJSONObject.has("profileImgURL")) {
            resultData.put("profileImgURL", characterJSONObject.getString("profileImgURL"));
        }

        if (characterJSONObject.has("accessTime")) {
            resultData.put("accessTime", characterJSONObject.getLong("accessTime"));
        }

        if (characterJSONObject.has("gameAccessUtcTimeStamp")) {
            resultData.put("gameAccessUtcTimeStamp", characterJSONObject.getLong("gameAccessUtcTimeStamp"));
        }

        if (characterJSONObject.has("pCreateUtcTimeStamp")) {
            resultData.put("pCreateUtcTimeStamp", characterJSONObject.getLong("pCreateUtcTimeStamp"));
        }

        if (characterJSONObject.has("pModifyUtcTimeStamp")) {
            resultData.put("pModifyUtcTimeStamp", characterJSONObject.getLong("pModifyUtcTimeStamp"));
        }

        if (characterJSONObject.has("createUtcTimeStamp")) {
            resultData.put("createUtcTimeStamp", characterJSONObject.getLong("createUtcTimeStamp"));
        }

        if (characterJSONObject.has("modifyUtcTimeStamp")) {
            resultData.put("modifyUtcTimeStamp", characterJSONObject.getLong("modifyUtcTimeStamp"));
        }

        if (characterJSONObject.has("syncTime")) {
            resultData.put("syncTime", characterJSONObject.getLong("syncTime"));
        }

        // guildSummary becomes a Map<String,String> holding whichever of guildId, guildName and
        // guildAuth are present. saveCharacterDetails later turns this map into JSON text for
        // storage.
        if (characterJSONObject.has("guildSummary")) {
            JSONObject guildSummaryJSONObject = characterJSONObject.getJSONObject("guildSummary");
            Map<String, String> guildSummary = new HashMap<>();

            if (guildSummaryJSONObject.has("guildId")) {
                guildSummary.put("guildId", guildSummaryJSONObject.getString("guildId"));
            }

            if (guildSummaryJSONObject.has("guildName")) {
                guildSummary.put("guildName", guildSummaryJSONObject.getString("guildName"));
            }

            if (guildSummaryJSONObject.has("guildAuth")) {
                guildSummary.put("guildAuth", guildSummaryJSONObject.getString("guildAuth"));
            }

            resultData.put("guildSummary", guildSummary);
        }
    }

    /**
     * The guild timestamps are read as createUtcTimestamp and modifyUtcTimestamp, with a lowercase
     * s, while parseCharacter reads createUtcTimeStamp and modifyUtcTimeStamp. Each key must match
     * the reply exactly. lv, limit and count are ints; the timestamps and syncTime are longs.
     */
    private void parseGuild(@NonNull JSONObject guildJSONObject, @NonNull Map<String, Object> resultData) throws JSONException {
        if (guildJSONObject.has("worldId")) {
            resultData.put("worldId", guildJSONObject.getString("worldId"));
        }

        if (guildJSONObject.has("name")) {
            resultData.put("name", guildJSONObject.getString("name"));
        }

        if (guildJSONObject.has("guildId")) {
            resultData.put("guildId", guildJSONObject.getString("guildId"));
        }

        if (guildJSONObject.has("markUrl")) {
            resultData.put("markUrl", guildJSONObject.getString("markUrl"));
        }

        if (guildJSONObject.has("note")) {
            resultData.put("note", guildJSONObject.getString("note"));
        }

        if (guildJSONObject.has("lv")) {
            resultData.put("lv", guildJSONObject.getInt("lv"));
        }

        if (guildJSONObject.has("limit")) {
            resultData.put("limit", guildJSONObject.getInt("limit"));
        }

        if (guildJSONObject.has("count")) {
            resultData.put("count", guildJSONObject.getInt("count"));
        }

        if (guildJSONObject.has("createUtcTimestamp")) {
            resultData.put("createUtcTimestamp", guildJSONObject.getLong("createUtcTimestamp"));
        }

        if (guildJSONObject.has("modifyUtcTimestamp")) {
            resultData.put("modifyUtcTimestamp", guildJSONObject.getLong("modifyUtcTimestamp"));
        }

        if (guildJSONObject.has("region")) {
            resultData.put("region", guildJSONObject.getString("region"));
        }

        if (guildJSONObject.has("syncTime")) {
            resultData.put("syncTime", guildJSONObject.getLong("syncTime"));
        }

        if (guildJSONObject.has("extraInfo")) {
            resultData.put("extraInfo", guildJSONObject.getString("extraInfo"));
        }
    }

    /**
     * Adds a members list built by parseMember. A reply without members gets no members key, which
     * makes saveGuildMembers leave the stored member rows untouched.
     */
    private void parseGuildMembers(@NonNull JSONObject guildJSONObject, @NonNull Map<String, Object> resultData) throws JSONException {
        parseGuild(guildJSONObject, resultData);

        if (guildJSONObject.has("members")) {
            JSONArray membersJSONArray = guildJSONObject.getJSONArray("members");
            List<Map<String, Object>> members = new ArrayList<>();

            // One map per array element, in reply order. An element that is not an object throws
            // JSONException and fails the whole reply.
            for (int i = 0; i < membersJSONArray.length(); i++) {
                JSONObject memberJSONObject = membersJSONArray.getJSONObject(i);
                Map<String, Object> member = new HashMap<>();
                parseMember(memberJSONObject, member);

                members.add(member);
            }

            resultData.put("members", members);
        }
    }

    /**
     * Copies the member keys that are present. status and lv are read as ints and the timestamps
     * as longs. Unknown keys are ignored.
     */
    private void parseMember(@NonNull JSONObject memberJSONObject, @NonNull Map<String, Object> member) throws JSONException {
        if (memberJSONObject.has("playerId")) {
            member.put("playerId", memberJSONObject.getString("playerId"));
        }

        if (memberJSONObject.has("profileId")) {
            member.put("profileId", memberJSONObject.getString("profileId"));
        }

        if (memberJSONObject.has("representative")) {
            member.put("representative", memberJSONObject.getString("representative"));
        }

        if (memberJSONObject.has("profileName")) {
            member.put("profileName", memberJSONObject.getString("profileName"));
        }

        if (memberJSONObject.has("characterId")) {
            member.put("characterId", memberJSONObject.getString("characterId"));
        }

        if (memberJSONObject.has("authority")) {
            member.put("authority", memberJSONObject.getString("authority"));
        }

        if (memberJSONObject.has("greeting")) {
            member.put("greeting", memberJSONObject.getString("greeting"));
        }

        if (memberJSONObject.has("extraInfo")) {
            member.put("extraInfo", memberJSONObject.getString("extraInfo"));
        }

        if (memberJSONObject.has("createUtcTimestamp")) {
            member.put("createUtcTimestamp", memberJSONObject.getLong("createUtcTimestamp"));
        }

        if (memberJSONObject.has("modifyUtcTimestamp")) {
            member.put("modifyUtcTimestamp", memberJSONObject.getLong("modifyUtcTimestamp"));
        }

        if (memberJSONObject.has("gameAccessUtcTimeStamp")) {
            member.put("gameAccessUtcTimeStamp", memberJSONObject.getLong("gameAccessUtcTimeStamp"));
        }

        if (memberJSONObject.has("accessTime")) {
            member.put("accessTime", memberJSONObject.getLong("accessTime"));
        }

        if (memberJSONObject.has("syncTime")) {
            member.put("syncTime", memberJSONObject.getLong("syncTime"));
        }

        if (memberJSONObject.has("status")) {
            member.put("status", memberJSONObject.getInt("status"));
        }

        if (memberJSONObject.has("lv")) {
            member.put("lv", memberJSONObject.getInt("lv"));
        }
    }

    /**
     * Copies worldId, extraKey, extraInfo and syncTime when present. saveExtraKV later reads
     * extraKey and worldId from this map to find the row to update.
     */
    private void parseExtraKV(@NonNull JSONObject extraValueJSONObject, @NonNull Map<String, Object> resultData) throws JSONException {
        if (extraValueJSONObject.has("worldId")) {
            resultData.put("worldId", extraValueJSONObject.getString("worldId"));
        }

        if (extraValueJSONObject.has("extraKey")) {
            resultData.put("extraKey", extraValueJSONObject.getString("extraKey"));
        }

        if (extraValueJSONObject.has("extraInfo")) {
            resultData.put("extraInfo", extraValueJSONObject.getString("extraInfo"));
        }

        if (extraValueJSONObject.has("syncTime")) {
            resultData.put("syncTime", extraValueJSONObject.getLong("syncTime"));
        }
    }

    /**
     * Action 9. profiles is a required List of maps; gameCode, cache and calledBy are optional.
     * Entries are checked one by one. An entry with a missing or invalid playerId, or a worldId or
     * characterId that is present but invalid, is skipped without error. The call fails with
     * PROFILES_IS_INVALID only when no entry is left. For example, a list with one valid
     * 32-character playerId and one entry with playerId "abc" sends a single profile.
     */
    private int requestBulkGetCharacter(Map<String, Object> map) {
        int result = 1;

        /** parameter */
        if (map == null) {
            result = ErrorCode.MAP_IS_NULL;
            return result;
        }

        /** profiles : nullable X, pattern X */
        List fProfiles;

        if (!map.containsKey("profiles")) {
            result = ErrorCode.PROFILES_IS_NULL;
            return result;
        }

        Object obj = map.get("profiles");

        if (obj == null) {
            result = ErrorCode.EXTRA_KEY_IS_INVALID;
            return result;

        } else {
            try {
                // The list's element contents are checked in the loop below.
                fProfiles = (List) obj;

            } catch (ClassCastException e) {
                result = ErrorCode.PROFILES_IS_NOT_LIST;
                com.zalvovan.Log.w(TAG, "profiles is not List");
                return result;
            }
        }

        /** gameCode : nullable O, pattern O */
        String fGameCode = null;

        if (map.containsKey("gameCode")) {
            obj = map.get("gameCode");

            if (obj == null) {
                result = ErrorCode.GAME_CODE_IS_INVALID;
                return result;

            } else {
                try {
                    fGameCode = (String) obj;

                    if (!isValid(fGameCode, GAME_CODE_PATTERN)) {
                        result = ErrorCode.GAME_CODE_IS_INVALID;
                        return result;
                    }
                } catch (ClassCastException e) {
                    result = ErrorCode.GAME_CODE_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "gameCode is not String");
                    return result;
                }
            }
        }

        /** cache : nullable O, pattern X */
        boolean fCache = false;

        if (map.containsKey("cache")) {
            /** 파라미터가 존재하는 경우(null이라면 파라미터 오류) */
            obj = map.get("cache");

            if (obj == null) {
                result = ErrorCode.CACHE_IS_INVALID;
                return result;

            } else {
                try {
                    fCache = (boolean) obj;
                } catch (ClassCastException e) {
                    result = ErrorCode.CACHE_IS_NOT_BOOLEAN;
                    com.zalvovan.Log.w(TAG, "cache is not boolean");
                    return result;
                }
            }
        }

        /** calledBy : nullable O, pattern X */
        String fCalledBy = null;

        if (map.containsKey("calledBy")) {
            obj = map.get("calledBy");

            if (obj == null) {
                result = ErrorCode.CALLED_BY_IS_INVALID;
                return result;

            } else {
                try {
                    fCalledBy = (String) obj;

                } catch (ClassCastException e) {
                    result = ErrorCode.CALLED_BY_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "calledBy is not String");
                    return result;
                }
            }
        }

        /** profiles 파라미터 유효성 체크 및 JSONObject 데이터 변환 */

        final JSONArray profiles = new JSONArray();

        // Each accepted entry is rebuilt as a JSON object holding only playerId plus, when
        // present, characterId and worldId. Any other keys in the caller's maps are dropped.
        for (Object profileObject : fProfiles) {
            Map profileMap = (Map) profileObject;

            /** playerId : null X, pattern O */
            String tempPlayerId;

            // Unlike the top-level parameters, a bad entry does not produce an error code. It is
            // skipped silently, and the remaining entries are still used.
            if (!profileMap.containsKey("playerId")) {
                continue;

            } else {
                obj = profileMap.get("playerId");

                if (obj == null) {
                    continue;

                } else {
                    try {
                        tempPlayerId = (String) obj;

                        if (!isValid(tempPlayerId, PLAYER_ID_PATTERN)) {
                            continue;
                        }

                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "playerId is not String");
                        continue;
                    }
                }
            }

            /** worldId : nullable O, pattern O */
            String tempWorldId = null;

            if (profileMap.containsKey("worldId")) {
                obj = profileMap.get("worldId");

                if (obj == null) {
                    continue;

                } else {
                    try {
                        tempWorldId = (String) obj;

                        if (!isValid(tempWorldId, WORLD_ID_PATTERN)) {
                            continue;
                        }

                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "worldId is not String");
                        continue;
                    }
                }
            }

            /** characterId : nullable O, pattern O */
            String tempCharacterId = null;

            if (profileMap.containsKey("characterId")) {
                obj = profileMap.get("characterId");

                if (obj == null) {
                    continue;

                } else {
                    try {
                        tempCharacterId = (String) obj;

                        if (!isValid(tempCharacterId, CHARACTER_ID_PATTERN)) {
                            continue;
                        }

                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "characterId is not String");
                        continue;
                    }
                }
            }

            JSONObject profileJSONObject = new JSONObject();

            try {
                profileJSONObject.put("playerId", tempPlayerId);

                if (!TextUtils.isEmpty(tempCharacterId)) {
                    profileJSONObject.put("characterId", tempCharacterId);
                }

                if (!TextUtils.isEmpty(tempWorldId)) {
                    profileJSONObject.put("worldId", tempWorldId);
                }

                profiles.put(profileJSONObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // For example, if every entry was skipped, or the list was empty to begin with, nothing is
        // sent.
        if (profiles.length() == 0) {
            result = ErrorCode.PROFILES_IS_INVALID;
            return result;
        }

        /** request */
        if (fCache) {
            // An empty calledBy counts as absent here, so the reply map gets no calledBy entry.
            if (!TextUtils.isEmpty(fCalledBy)) {
                getBulkCharacterFromSQLite(profiles, fCalledBy);
            } else {
                getBulkCharacterFromSQLite(profiles);
            }

        } else {
            // The default game code is read now, before the task is posted, so the posted task
            // sends the value current at execute time.
            if (fGameCode == null) {
                fGameCode = Configuration.getGameCode();
            }

            final String fGameCode_ = fGameCode;
            final String finalCalledBy = fCalledBy;

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    String url = getProfileUrl();

                    JSONArray profileJSONArray = new JSONArray();

                    // Encrypted IDs go into a new array, so the validated profiles array keeps its
                    // plain-text values. An entry that hits a JSONException is left out of the
                    // request while the others are still sent.
                    for (int i = 0; i < profiles.length(); i++) {
                        try {
                            JSONObject profileJSONObject = new JSONObject();
                            JSONObject oldProfileObject = profiles.getJSONObject(i);

                            profileJSONObject.put("playerId", encrypt(oldProfileObject.getString("playerId"))); // encrypt

                            if (oldProfileObject.has("characterId")) {
                                profileJSONObject.put("characterId", encrypt(oldProfileObject.getString("characterId"))); // encrypt
                            }

                            if (oldProfileObject.has("worldId")) {
                                profileJSONObject.put("worldId", oldProfileObject.getString("worldId"));
                            }

                            profileJSONArray.put(profileJSONObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    ProfileNetwork.requestBulkGet(url, fGameCode_, profileJSONArray, new HttpAsyncTask.HttpAsyncTaskListener() {
                        @Override
                        public void onReceive(Result result, String data) {
                            if (result.isSuccess()) {
                                try {
                                    JSONObject resultJSONObject = new JSONObject(data);
                                    int errorCode = resultJSONObject.optInt("errorCode", -1);

                                    if (errorCode != ERROR_CODE_SUCCESS) {
                                        Result errorResult = new Result(65538, "profile server error return");

                                        Map<String, Object> map = new HashMap<>();
                                        map.put("result", errorResult);
                                        map.put("errorCode", errorCode);

                                        // On all four reply paths, calledBy is added only when it
                                        // is non-empty, so listeners should treat the key as
                                        // optional.
                                        if (!TextUtils.isEmpty(finalCalledBy)) {
                                            map.put("calledBy", finalCalledBy);
                                        }

                                        responseExecute(9, map);

                                    } else {
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("result", result);

                                        JSONArray resultDataJSONArray = resultJSONObject.optJSONArray("resultData");

                                        if (resultDataJSONArray != null) {
                                            List<Map<String, Object>> resultData = new ArrayList<>();

                                            for (int i = 0; i < resultDataJSONArray.length(); i++) {
                                                Map<String, Object> resultDataMap = new HashMap<>();
                                                JSONObject characterJSONObject = resultDataJSONArray.getJSONObject(i);
                                                parseCharacter(characterJSONObject, resultDataMap);

                                                resultData.add(resultDataMap);
                                            }

                                            map.put("resultData", resultData);

                                            List<Map<String, Object>> profiles = new ArrayList<>();

                                            // The stored copies keep the reply maps' guildSummary
                                            // as a map, because saveCharacterDetails changes only
                                            // the copies.
                                            for (Map<String, Object> temp : resultData) {
                                                Map<String, Object> profile = new HashMap<>(temp);

                                                profiles.add(profile);
                                            }

                                            saveCharacterDetails(profiles);
                                        }

                                        if (!TextUtils.isEmpty(finalCalledBy)) {
                                            map.put("calledBy", finalCalledBy);
                                        }

                                        responseExecute(9, map);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    Result errorResult = new Result(196613, e.getMessage());

                                    Map<String, Object> map = new HashMap<>();
                                    map.put("result", errorResult);

                                    if (!TextUtils.isEmpty(finalCalledBy)) {
                                        map.put("calledBy", finalCalledBy);
                                    }

                                    responseExecute(9, map);
                                }

                            } else {
                                Map<String, Object> map = new HashMap<>();
                                map.put("result", result);

                                if (!TextUtils.isEmpty(finalCalledBy)) {
                                    map.put("calledBy", finalCalledBy);
                                }

                                responseExecute(9, map);
                            }
                        }
                    });
                }
            };

            handler.post(task);
        }

        return result;
    }

    /**
     * Action 10, answered only from SQLite. profiles is required, and each entry's characterId,
     * when present, must match CHARACTER_ID_PATTERN; otherwise the entry is skipped. gameCode,
     * when present, is checked for type and pattern. Cache and calledBy are not read.
     */
    private int requestBulkGetCharacterWithCID(Map<String, Object> map) {
        int result = 1;

        /** parameter */
        if (map == null) {
            result = ErrorCode.MAP_IS_NULL;
            return result;
        }

        /** profiles : nullable X, pattern X */
        List fProfiles;

        if (!map.containsKey("profiles")) {
            result = ErrorCode.PROFILES_IS_NULL;
            return result;
        }

        Object obj = map.get("profiles");

        if (obj == null) {
            result = ErrorCode.EXTRA_KEY_IS_INVALID;
            return result;

        } else {
            try {
                fProfiles = (List) obj;

            } catch (ClassCastException e) {
                result = ErrorCode.PROFILES_IS_NOT_LIST;
                com.zalvovan.Log.w(TAG, "profiles is not List");
                return result;
            }
        }

        /** gameCode : nullable O, pattern O */

        if (map.containsKey("gameCode")) {
            obj = map.get("gameCode");

            if (obj == null) {
                result = ErrorCode.GAME_CODE_IS_INVALID;
                return result;

            } else {
                try {
                    String fGameCode = (String) obj;

                    if (!isValid(fGameCode, GAME_CODE_PATTERN)) {
                        result = ErrorCode.GAME_CODE_IS_INVALID;
                        return result;
                    }
                } catch (ClassCastException e) {
                    result = ErrorCode.GAME_CODE_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "gameCode is not String");
                    return result;
                }
            }
        }

        /** profiles 파라미터 유효성 체크 및 JSONObject 데이터 변환 */

        final JSONArray profiles = new JSONArray();

        for (Object profileObject : fProfiles) {
            Map profileMap = (Map) profileObject;

            /** characterId : nullable O, pattern O */
            String tempCharacterId = null;

            if (profileMap.containsKey("characterId")) {
                obj = profileMap.get("characterId");

                if (obj == null) {
                    continue;

                } else {
                    try {
                        tempCharacterId = (String) obj;

                        if (!isValid(tempCharacterId, CHARACTER_ID_PATTERN)) {
                            continue;
                        }

                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "characterId is not String");
                        continue;
                    }
                }
            }

            // The lookup object holds only the validated characterId.
            JSONObject profileJSONObject = new JSONObject();

            try {
                if (!TextUtils.isEmpty(tempCharacterId)) {
                    profileJSONObject.put("characterId", tempCharacterId);
                }

                profiles.put(profileJSONObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // When every entry was skipped, PROFILES_IS_INVALID is returned and no lookup is made.
        if (profiles.length() == 0) {
            result = ErrorCode.PROFILES_IS_INVALID;
            return result;
        }

        /** request */
        getBulkCharacterWithCIDFromSQLite(profiles);

        return result;
    }

    /**
     * Action 8. extraKey is required and must match EXTRA_KEY_PATTERN; worldId, cache, calledBy
     * and gameCode are optional. With cache true the reply comes from SQLite. Otherwise the
     * request is sent directly, and a single-object resultData is both returned and upserted
     * through saveExtraKV.
     */
    private int requestExtraValue(Map<String, Object> map) {
        int result = 1;

        /** parameter */
        if (map == null) {
            result = ErrorCode.MAP_IS_NULL;
            return result;
        }

        /** extraKey : nullable X, pattern O */
        String fExtraKey;

        if (!map.containsKey("extraKey")) {
            result = ErrorCode.EXTRA_KEY_IS_NULL;
            return result;
        }

        Object obj = map.get("extraKey");

        if (obj == null) {
            result = ErrorCode.EXTRA_KEY_IS_INVALID;
            return result;

        } else {
            try {
                fExtraKey = (String) obj;

                // For example, "best_score" passes the pattern, while "BestScore" fails with
                // EXTRA_KEY_IS_INVALID.
                if (!isValid(fExtraKey, EXTRA_KEY_PATTERN)) {
                    result = ErrorCode.EXTRA_KEY_IS_INVALID;
                    return result;
                }
            } catch (ClassCastException e) {
                result = ErrorCode.EXTRA_KEY_IS_NOT_STRING;
                com.zalvovan.Log.w(TAG, "extraKey is not String");
                return result;
            }
        }

        /** worldId : nullable O, pattern O */
        String fWorldId = null;

        if (map.containsKey("worldId")) {
            obj = map.get("worldId");

            if (obj == null) {
                result = ErrorCode.WORLD_ID_IS_INVALID;
                return result;

            } else {
                try {
                    fWorldId = (String) obj;

                    if (!isValid(fWorldId, WORLD_ID_PATTERN)) {
                        result = ErrorCode.WORLD_ID_IS_INVALID;
                        return result;
                    }
                } catch (ClassCastException e) {
                    result = ErrorCode.WORLD_ID_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "worldId is not String");
                    return result;
                }
            }
        }

        /** cache : nullable O, pattern X */
        boolean fCache = false;

        if (map.containsKey("cache")) {
            /** 파라미터가 존재하는 경우(null이라면 파라미터 오류) */
            obj = map.get("cache");

            if (obj == null) {
                result = ErrorCode.CACHE_IS_INVALID;
                return result;

            } else {
                try {
                    fCache = (boolean) obj;
                } catch (ClassCastException e) {
                    result = ErrorCode.CACHE_IS_NOT_BOOLEAN;
                    com.zalvovan.Log.w(TAG, "cache is not boolean");
                    return result;
                }
            }
        }

        /** calledBy : nullable O, pattern X */
        String fCalledBy = null;

        if (map.containsKey("calledBy")) {
            obj = map.get("calledBy");

            if (obj == null) {
                result = ErrorCode.CALLED_BY_IS_INVALID;
                return result;

            } else {
                try {
                    fCalledBy = (String) obj;

                } catch (ClassCastException e) {
                    result = ErrorCode.CALLED_BY_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "calledBy is not String");
                    return result;
                }
            }
        }

        /** gameCode : nullable O, pattern O */
        String fGameCode = null;

        if (map.containsKey("gameCode")) {
            obj = map.get("gameCode");

            if (obj == null) {
                result = ErrorCode.GAME_CODE_IS_INVALID;
                return result;

            } else {
                try {
                    fGameCode = (String) obj;

                    if (!isValid(fGameCode, GAME_CODE_PATTERN)) {
                        result = ErrorCode.GAME_CODE_IS_INVALID;
                        return result;
                    }
                } catch (ClassCastException e) {
                    result = ErrorCode.GAME_CODE_IS_NOT_STRING;
                    com.zalvovan.Log.w(TAG, "gameCode is not String");
                    return result;
                }
            }
        }

        /** request */
        if (fCache) {
            // An empty calledBy uses the overload that leaves calledBy out of the reply
            // altogether.
            if (!TextUtils.isEmpty(fCalledBy)) {
                getExtraKVFromSQLite(fExtraKey, fWorldId, fCalledBy);
            } else {
                getExtraKVFromSQLite(fExtraKey, fWorldId);
            }

        } else {
            // Unlike actions 5 and 9, no IDs are encrypted here. The extra key and world ID are
            // sent as given.
            String url = getProfileUrl();

            ProfileNetwork.ExtraValueDetails details = new ProfileNetwork.ExtraValueDetails();

            if (fGameCode != null) {
                details.gameCode = fGameCode;
            } else {
                details.gameCode = Configuration.getGameCode();
            }

            details.extraKey = fExtraKey;

            if (!TextUtils.isEmpty(fWorldId)) {
                details.worldId = fWorldId;
            }

            // Copied into a final local so the anonymous callback can read it when the reply
            // arrives.
            final String finalCalledBy1 = fCalledBy;

            ProfileNetwork.requestExtraValue(url, details, new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(Result result, String data) {
                    if (result.isSuccess()) {
                        try {
                            JSONObject resultJSONObject = new JSONObject(data);
                            int errorCode = resultJSONObject.optInt("errorCode", -1);

                            if (errorCode != ERROR_CODE_SUCCESS) {
                                Result errorResult = new Result(65538, "profile server error return");

                                Map<String, Object> map = new HashMap<>();
                                map.put("result", errorResult);
                                map.put("errorCode", errorCode);

                                if (!TextUtils.isEmpty(finalCalledBy1)) {
                                    map.put("calledBy", finalCalledBy1);
                                }

                                responseExecute(8, map);

                            } else {
                                Map<String, Object> map = new HashMap<>();
                                map.put("result", result);

                                JSONObject resultDataJSONObject = resultJSONObject.optJSONObject("resultData");

                                // A resultData that is missing or not an object leaves the reply
                                // without resultData and skips the SQLite upsert.
                                if (resultDataJSONObject != null) {
                                    Map<String, Object> resultDataMap = new HashMap<>();
                                    parseExtraKV(resultDataJSONObject, resultDataMap);

                                    map.put("resultData", resultDataMap);

                                    // saveExtraKV gets its own top-level copy, so SQLite work does
                                    // not share the map object placed in the reply.
                                    Map<String, Object> extraKV = new HashMap<>(resultDataMap);

                                    saveExtraKV(extraKV);
                                }

                                if (!TextUtils.isEmpty(finalCalledBy1)) {
                                    map.put("calledBy", finalCalledBy1);
                                }

                                responseExecute(8, map);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Result errorResult = new Result(196613, e.getMessage());

                            Map<String, Object> map = new HashMap<>();
                            map.put("result", errorResult);

                            if (!TextUtils.isEmpty(finalCalledBy1)) {
                                map.put("calledBy", finalCalledBy1);
                            }

                            responseExecute(8, map);
                        }

                    } else {
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);

                        if (!TextUtils.isEmpty(finalCalledBy1)) {
                            map.put("calledBy", finalCalledBy1);
                        }

                        responseExecute(8, map);
                    }
                }
            });
        }

        return result;
    }

    /**
     * The single exit for execute replies. It posts to the main handler so the listener always
     * runs on the main thread, even when called from network or SQLite callbacks. profileListener
     * is read when the task runs: a reply for a listener removed in the meantime is dropped, and a
     * newly set listener receives it. The same map object is handed over, so callers must not
     * change it after this call.
     */
    private void responseExecute(final int action, final Map<String, Object> map) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (profileListener == null) {
                    com.zalvovan.Log.v(TAG, "'profileListener' is null");
                    return;
                }

                // String.valueOf prints "null" for a null map instead of throwing, so logging
                // cannot stop delivery.
                String log = "action : " + action + ", map " + String.valueOf(map);

                com.zalvovan.Log.d(TAG, "onReceived_callback " + log);
                com.zalvovan.Log.APICallback("void Profile.ProfileListener.onReceived()", log);

                profileListener.onReceived(action, map);
            }
        });
    }

    /**
     * <p>
     * This API is used to execute profile related APIs.
     *
     * @param action
     * action number (1 to 10)
     *
     * @param map
     * parameters of the action
     *
     * @return result
     */
    public int execute(int action, Map<String, Object> map) {
        // init character id
        if (action == 1) {
            /** map */
            if (map == null) {
                return ErrorCode.MAP_IS_NULL; // error
            }

            /** characterId : nullable X, pattern O */
            String fCharacterId;

            // Action 1 requires a characterId that matches CHARACTER_ID_PATTERN. A valid ID is
            // stored immediately and copied into both caches. No listener reply is posted; the
            // final return of 1 is the only signal.
            if (!map.containsKey("characterId")) {
                return ErrorCode.CHARACTER_ID_IS_NULL; // error
            }

            Object obj = map.get("characterId");

            if (obj == null) {
                return ErrorCode.CHARACTER_ID_IS_INVALID; // error

            } else {
                try {
                    fCharacterId = (String) obj;

                    if (!isValid(fCharacterId, CHARACTER_ID_PATTERN)) {
                        return ErrorCode.CHARACTER_ID_IS_INVALID; // error
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "characterId is not String");
                    return ErrorCode.CHARACTER_ID_IS_NOT_STRING; // error
                }
            }

            /** processing */
            setCharacterID(fCharacterId);

        // reset character id
        } else if (action == 2) {
            // Action 2 ignores the map completely and clears the stored character ID along with
            // both cache entries.
            setCharacterID(null);

        // set tag
        } else if (action == 3) {
            /** session */
            if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                // Action 3 checks the session token before the map, so a missing token reports
                // GAME_TOKEN_IS_NULL_OR_EMPTY even when the map is null.
                com.zalvovan.Log.e(TAG, "'gameToken' is null or empty");
                return ErrorCode.GAME_TOKEN_IS_NULL_OR_EMPTY; // error
            }

            /** map */
            if (map == null) {
                return ErrorCode.MAP_IS_NULL; // error
            }

            /** tag : nullable X, pattern O */
            String fTag;

            if (!map.containsKey("tag")) {
                return ErrorCode.TAG_IS_NULL; // error
            }

            Object obj = map.get("tag");

            if (obj == null) {
                return ErrorCode.TAG_IS_INVALID; // error

            } else {
                try {
                    fTag = (String) obj;

                    // Tags are limited by length only: from 1 to 60 characters of any kind.
                    if (!isValid(fTag, TAG_MAX_LENGTH)) {
                        return ErrorCode.TAG_IS_INVALID; // error
                    }
                } catch (ClassCastException e) {
                    com.zalvovan.Log.w(TAG, "tag is not String");
                    return ErrorCode.TAG_IS_NOT_STRING; // error
                }
            }

            /** characterId : nullable O, pattern O */
            String fCharacterId = null;

            if (map.containsKey("characterId")) {
                obj = map.get("characterId");

                if (obj == null) {
                    return ErrorCode.CHARACTER_ID_IS_INVALID; // error

                } else {
                    try {
                        fCharacterId = (String) obj;

                        if (!isValid(fCharacterId, CHARACTER_ID_PATTERN)) {
                            return ErrorCode.CHARACTER_ID_IS_INVALID; // error
                        }
                    } catch (ClassCastException e) {
                        com.zalvovan.Log.w(TAG, "characterId is not String");
                        return ErrorCode.CHARACTER_ID_IS_NOT_STRING; // error
                    }
                }
            }

            /** processing */
            requestSetTag(fTag, fCharacterId, new Profile.SetTagListener() {
                @Override
                public void onReceived(Result result) {
                    // The per-call listener forwards the tag Result to ProfileListener as action
                    // 3, in a map whose only entry is result.
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);

                    responseExecute(3, map);
                }
            });

        // get tag
        } else if (action == 4) {
            /** map */
            String characterId = null;

            // Action 4 accepts a null map, and then fetches the player's tags with no character
            // filter. Unlike action 3, it does not check the game token first.
            if (map != null) {
                /** characterId : nullable O, pattern O */
                if (map.containsKey("characterId")) {
                    /** 파라미터가 존재하는 경우(null이라면 파라미터 오류) */
                    Object obj = map.get("characterId");

                    if (obj == null) {
                        return ErrorCode.CHARACTER_ID_IS_INVALID; // error

                    } else {
                        try {
                            characterId = (String) obj;

                            if (!isValid(characterId, CHARACTER_ID_PATTERN)) {
                                return ErrorCode.CHARACTER_ID_IS_INVALID; // error
                            }
                        } catch (ClassCastException e) {
                            com.zalvovan.Log.w(TAG, "characterId is not String");
                            return ErrorCode.CHARACTER_ID_IS_NOT_STRING; // error
                        }
                    }
                }
            }

            /** processing */
            final String fCharacterId = characterId;

            requestGetTag(fCharacterId, new Profile.RequestMyTagListener() {
                @Override
                public void onReceived(Result result, List<String> tagList) {
                    // The reply for action 4 always includes tagList, which is an empty list when
                    // the request failed.
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    map.put("tagList", tagList);

                    responseExecute(4, map);
                }
            });

        // profile details
        } else if (action == 5) {
            // Actions 5 to 10 delegate and return the request method's own code, either 1 or a
            // negative ErrorCode.
            return requestProfileDetails(map);

        // guild details
        } else if (action == 6) {
            return requestGuildDetails(map);

        // guild members details
        } else if (action == 7) {
            return requestGuildMembersDetails(map);

        } else if (action == 8) {
            return requestExtraValue(map);

        } else if (action == 9) {
            return requestBulkGetCharacter(map);

        } else if (action == 10) {
            return requestBulkGetCharacterWithCID(map);

        }else {
            // Any other action number, including 0 and negative numbers, returns -999 without
            // changing state or posting a reply.
            int errorCode = -999;
            return errorCode;
        }

        // Reached only by actions 1 to 4 once their checks have passed. Actions 3 and 4 reply
        // later through responseExecute.
        return 1;
    }

    /**
     * Compares the stored version with the built-in one and records the new one when they differ.
     * It returns true once after a change and false on every later call until the stored value
     * changes again.
     */
    boolean isNewVersion(Context context) {
        String oldVersion = ProfileDataManager.getVersion(context);
        String newVersion = "2.1.0.4200.1";

        if (!oldVersion.equals(newVersion)) {
            ProfileDataManager.setVersion(context, newVersion);
            return true;
        }

        return false;
    }

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        // The new-version log is sent at most once per version change, because isNewVersion
        // records the new value before returning true.
        if (isNewVersion(context)) {
            ProfileLog.sendNewVersion("Profile", "2.1.0.4200.1", ConfigurationImpl.getInstance().getGameCode());
        }

        // Creating the helper here enables the cache paths and the SQLite saves. Before this runs,
        // cache reads reply with empty maps and saves do nothing.
        profileDataHelper = new ProfileDataHelper(context);
    }

    /**
     * Nothing happens on sign-in. The character ID changes only through setCharacterID or
     * onInitializedSession.
     */
    @Override
    public void onSignedSession() {

    }

    @Override
    public void onUpdatedSession(int expire) {

    }

    @Override
    public void onInitializedSession() {
        // Clears the field and both cache entries only when an ID is set, so repeated
        // initialisation does no extra cache work.
        if (!TextUtils.isEmpty(characterID)) {
            characterID = null;
            removeCharacterID();
        }
    }

    /**
     * The remaining lifecycle and activity callbacks of IRequest do nothing in this plug-in.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Builds an RSA public key from a modulus and an exponent read through session entries, each
     * replaced by a built-in default when the entry is empty. A new key is built on every call, so
     * changed session values take effect on the next encryption.
     */
    private PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        SessionImpl session = SessionImpl.getInstance();

        String profilePublicModulus = session.getUrl("profile_public_modulus");
        if (TextUtils.isEmpty(profilePublicModulus)) {
            profilePublicModulus = "87ff041ff99b508f1c8ee5248c7350f632073eca7ad30e15711a9db87c7746a3d9e57d13e65f0befeb7d1babe1e99a33c1a35bea084281475576124806389c9f";
        }

        String profilePublicExponent = session.getUrl("profile_public_exponent");
        if (TextUtils.isEmpty(profilePublicExponent)) {
            profilePublicExponent = "10001";
        }

        // Both values are parsed as base-16 strings, as are the built-in defaults.
        BigInteger modulus = new BigInteger(profilePublicModulus, 16);
        BigInteger exponent = new BigInteger(profilePublicExponent, 16);

        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = factory.generatePublic(
                new RSAPublicKeySpec(modulus, exponent)
        );

        return publicKey;
    }

    /**
     * Returns null or empty input unchanged, and returns null on any checked crypto failure. It
     * encrypts the String's bytes in the platform default charset, which is UTF-8 on Android, with
     * PKCS#1 v1.5 padding, and returns upper-case hex. That padding is randomised, so the same ID
     * gives different output on each call. Input longer than the modulus size minus 11 bytes fails
     * with IllegalBlockSizeException and yields null.
     */
    public String encrypt(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }

        PublicKey publicKey;

        try {
            publicKey = getPublicKey();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;

        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }

        Cipher cipher;

        try {
            cipher = Cipher.getInstance("RSA/None/PKCS1Padding");

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;

        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // The hex text is twice as long as the ciphertext, which is as long as the modulus in
            // bytes.
            return bytes2Hex(cipher.doFinal(value.getBytes()));

        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;

        } catch (BadPaddingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Two upper-case hex digits per byte, high nibble first. For example, the byte -1 becomes
     * "FF": the byte is promoted to int, the masks give 0xF0 and 0x0F, and those map to indices 15
     * and 15. The masks keep sign extension out of the index.
     */
    private String bytes2Hex(byte[] bytes) {
        if (bytes == null) return null;
        final String HEX_CODE = "0123456789ABCDEF";

        StringBuilder builder = new StringBuilder(2 * bytes.length);
        for (byte aByte : bytes) {
            builder.append(HEX_CODE.charAt((aByte & 0xF0) >> 4)).append(HEX_CODE.charAt((aByte & 0x0F)));
        }

        return builder.toString();
    }

    /**
     * Synchronous passthrough to the SQLite helper. profileDataHelper is assigned only in
     * onCreatedSession, so that callback must have run before this method is used.
     */
    public Map<String, Object> getCharacterValue(String worldId, String playerId) {
        return profileDataHelper.getCharacterValue(worldId, playerId);
    }
}
