package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Stands in for the profile servers (ProfileImpl, ProfileNetwork). The tag server ({base}/profiles) keeps
 * the tags of a player, or of one of its characters, per app code. The profile API ({base}/profile-api)
 * answers characters, guilds with their members and extra key/values per game code, from what was put here
 * by POST {base}/profile-data/character, /guild or /extrakv with one JSON object (plain ids; gameCode with
 * playerId and characterId, with guildId, or with extraKey; worldId where it applies). A character joins the
 * guild of its guildId in its world, with its guildAuth. The profile API gets player and character ids
 * RSA-encrypted (PKCS#1, hex) with the public key that the settings table gives; this server makes that key
 * pair when it starts. A bad request answers errorCode 400, a lookup that finds nothing 404. GET
 * {base}/meta/image-cdn/latest names the folder of the profile pictures (none are served).
 */
final class ProfileArea implements StubServer.Area {
    private static final String[] MEMBER_FIELDS = {"playerId", "profileId", "representative", "profileName",
            "characterId", "greeting", "extraInfo", "gameAccessUtcTimeStamp", "accessTime", "status", "lv", "worldId"};

    private final KeyPair keys;
    /** gameCode/playerId/characterId to the character. */
    private final Map<String, JSONObject> characters = new LinkedHashMap<>();
    /** gameCode/guildId/worldId to the guild. */
    private final Map<String, JSONObject> guilds = new LinkedHashMap<>();
    /** gameCode/extraKey/worldId to the extra value. */
    private final Map<String, JSONObject> extraValues = new LinkedHashMap<>();
    /** appCode/playerId/characterId to the tag codes. */
    private final Map<String, Set<String>> tags = new HashMap<>();

    ProfileArea() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void register(StubServer server) {
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
        server.setting("profile_public_modulus", publicKey.getModulus().toString(16));
        server.setting("profile_public_exponent", publicKey.getPublicExponent().toString(16));

        server.handle("/profiles/tag/", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) throws JSONException {
                synchronized (ProfileArea.this) {
                    return request.getPath().endsWith("/set") ? setTag(request.getJson()) : getTag(request.getQuery());
                }
            }
        });
        server.handle("/profile-api/", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) throws JSONException {
                JSONObject body = request.getJson();
                String gameCode = body.optString("gameCode");
                String worldId = body.optString("worldId");
                synchronized (ProfileArea.this) {
                    switch (request.getPath()) {
                        case "/profile-api/profile/v5/get":
                        case "/profile-api/profile/v5/bulk-get":
                            boolean bulk = request.getPath().endsWith("/bulk-get");
                            JSONArray found = findCharacters(gameCode, bulk ? body.getJSONArray("profiles") : new JSONArray().put(body));
                            if (found == null) {
                                return failure(400, "an id does not decrypt with the profile key");
                            }
                            return found.length() == 0 && !bulk && body.has("characterId") ? failure(404, "no such character") : success(found);
                        case "/profile-api/guild/get":
                            return guild(gameCode, body.optString("guildId"), worldId, false);
                        case "/profile-api/guild/members/get":
                            return guild(gameCode, body.optString("guildId"), worldId, true);
                        case "/profile-api/extrakv/get":
                            String extraKey = body.optString("extraKey");
                            JSONObject extra = extraKey.isEmpty() ? null : find(extraValues, "gameCode", gameCode, "extraKey", extraKey, "worldId", worldId);
                            return extra == null ? failure(404, "no such extra key")
                                    : success(new JSONObject(extra, new String[]{"extraKey", "worldId", "extraInfo"}).put("syncTime", now()));
                        default:
                            return Answer.error(404, "no " + request.getPath());
                    }
                }
            }
        });
        // Where the profile pictures are (UrlManager); the pictures themselves are not served.
        server.handle("/meta/image-cdn/latest", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) throws JSONException {
                return Answer.ok(new JSONObject().put("imagePath", request.getBaseUrl() + "/images/"));
            }
        });
        server.handle("/profile-data/", new StubServer.Handler() {
            @Override
            public Answer answer(Request request) throws JSONException {
                JSONObject object = request.getJson();
                synchronized (ProfileArea.this) {
                    switch (request.getPath()) {
                        case "/profile-data/character":
                            return put(characters, object, "playerId", "characterId", "TimeStamp");
                        case "/profile-data/guild":
                            return put(guilds, object, "guildId", "worldId", "Timestamp");
                        case "/profile-data/extrakv":
                            return put(extraValues, object, "extraKey", "worldId", "Timestamp");
                        default:
                            return Answer.error(404, "no " + request.getPath());
                    }
                }
            }
        });
    }

    /**
     * Stores the object under its game code and two ids (the first one needed), keeping its first
     * creation time; the times' names end in the suffix that the answers of that kind use.
     */
    private static Answer put(Map<String, JSONObject> store, JSONObject object, String id, String secondId, String timeSuffix)
            throws JSONException {
        if (object.optString("gameCode").isEmpty() || object.optString(id).isEmpty()) {
            return Answer.error(400, "gameCode and " + id + " are needed");
        }
        String key = object.getString("gameCode") + "/" + object.getString(id) + "/" + object.optString(secondId);
        JSONObject old = store.get(key);
        object.put("createUtc" + timeSuffix, old == null ? now() : old.getLong("createUtc" + timeSuffix));
        object.put("modifyUtc" + timeSuffix, now());
        store.put(key, object);
        return success(object);
    }

    /**
     * The characters of the requested profiles (encrypted playerId, optional encrypted characterId and
     * worldId), with their guild summaries; null when an id does not decrypt.
     */
    private JSONArray findCharacters(String gameCode, JSONArray profiles) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            String playerId = decrypt(profile.optString("playerId"));
            String characterId = profile.has("characterId") ? decrypt(profile.getString("characterId")) : "";
            if (playerId == null || characterId == null) {
                return null;
            }
            for (JSONObject character : characters.values()) {
                if (matches(character, "gameCode", gameCode, "playerId", playerId, "characterId", characterId,
                        "worldId", profile.optString("worldId"))) {
                    found.put(withGuildSummary(character));
                }
            }
        }
        return found;
    }

    private JSONObject withGuildSummary(JSONObject character) throws JSONException {
        JSONObject answer = new JSONObject(character.toString());
        answer.remove("guildId");
        answer.remove("guildAuth");
        answer.put("syncTime", now());
        JSONObject guild = guildOf(character);
        if (guild != null) {
            answer.put("guildSummary", new JSONObject().put("guildId", guild.getString("guildId"))
                    .put("guildName", guild.optString("name")).put("guildAuth", character.optString("guildAuth")));
        }
        return answer;
    }

    private JSONObject guildOf(JSONObject character) {
        String guildId = character.optString("guildId");
        return guildId.isEmpty() ? null : guilds.get(character.optString("gameCode") + "/" + guildId + "/" + character.optString("worldId"));
    }

    /**
     * The guild, with its member count and, when asked, its members (the characters that joined it).
     */
    private Answer guild(String gameCode, String guildId, String worldId, boolean withMembers) throws JSONException {
        JSONObject guild = guildId.isEmpty() ? null : find(guilds, "gameCode", gameCode, "guildId", guildId, "worldId", worldId);
        if (guild == null) {
            return failure(404, "no such guild");
        }
        JSONArray members = new JSONArray();
        for (JSONObject character : characters.values()) {
            if (guildOf(character) == guild) {
                members.put(new JSONObject(character, MEMBER_FIELDS).put("authority", character.optString("guildAuth"))
                        .put("createUtcTimestamp", character.getLong("createUtcTimeStamp"))
                        .put("modifyUtcTimestamp", character.getLong("modifyUtcTimeStamp"))
                        .put("syncTime", now()));
            }
        }
        JSONObject answer = new JSONObject(guild.toString()).put("count", members.length()).put("syncTime", now());
        return success(withMembers ? answer.put("members", members) : answer);
    }

    /**
     * The first stored object whose named fields equal the values; an empty value matches any.
     */
    private static JSONObject find(Map<String, JSONObject> store, String... fieldsAndValues) {
        for (JSONObject object : store.values()) {
            if (matches(object, fieldsAndValues)) {
                return object;
            }
        }
        return null;
    }

    private static boolean matches(JSONObject object, String... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            String value = fieldsAndValues[i + 1];
            if (!value.isEmpty() && !value.equals(object.optString(fieldsAndValues[i]))) {
                return false;
            }
        }
        return true;
    }

    private Answer setTag(JSONObject body) {
        for (String name : new String[]{"appCode", "tagCode", "gameToken", "playerId"}) {
            if (body.optString(name).isEmpty()) {
                return failure(400, name + " is needed");
            }
        }
        tags.computeIfAbsent(tagKey(body.optString("appCode"), body.optString("playerId"), body.optString("characterId")),
                k -> new LinkedHashSet<>()).add(body.optString("tagCode"));
        return success(new JSONObject());
    }

    private Answer getTag(Map<String, String> query) {
        String appCode = query.getOrDefault("appCode", "");
        String playerId = query.getOrDefault("playerId", "");
        if (appCode.isEmpty() || playerId.isEmpty()) {
            return failure(400, "appCode and playerId are needed");
        }
        JSONArray answer = new JSONArray();
        for (String tag : tags.getOrDefault(tagKey(appCode, playerId, query.getOrDefault("characterId", "")), Set.of())) {
            answer.put(new JSONObject(Map.of("tagCode", tag)));
        }
        return success(answer);
    }

    private static String tagKey(String appCode, String playerId, String characterId) {
        return appCode + "/" + playerId + "/" + characterId;
    }

    /**
     * The id that the app encrypted with this server's public key, or null when it does not decrypt.
     */
    private String decrypt(String hex) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static Answer success(Object resultData) {
        return Answer.ok(new JSONObject(Map.of("errorCode", 0, "resultData", resultData)));
    }

    private static Answer failure(int errorCode, String message) {
        return Answer.ok(new JSONObject(Map.of("errorCode", errorCode, "errorMessage", message)));
    }
}
