/*
 * Exercises the profile API's actions end to end against the local server that StubServerRule
 * starts. Each test signs a session in, seeds one guild and two of its characters through the
 * server's profile-data endpoint, then calls Profile.execute and waits for the listener's reply.
 * The listener set in setUp writes the action and the reply map into two fields. The execute
 * helper clears the reply, makes the call and polls the main looper until a reply arrives, so
 * calls are answered strictly one after another.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The two players that own the seeded characters; lookups name a character by this player id
     * and its character id together.
     */
    private static final String PLAYER = "0123456789ABCDEF0123456789ABCDEF";
    private static final String OTHER_PLAYER = "FEDCBA9876543210FEDCBA9876543210";

    @Rule
    public final StubServerRule server = new StubServerRule();

    private int action;
    private Map<String, Object> reply;

    @Before
    public void setUp() throws Exception {
        // The zone whose settings the server serves; SessionTest shows that an unknown zone fails
        // to initialize with a 404.
        Configuration.setZone("real");
        assertTrue(Session.createSession(Robolectric.buildActivity(Activity.class).setup().get()));
        // The sign-in result arrives later on the main looper, so the lambda writes it into a
        // one-element array and await idles the looper until it is set.
        Result[] signedIn = {null};
        Session.getInstance().signIn(result -> signedIn[0] = result);
        StubServerRule.await(() -> signedIn[0] != null);
        assertTrue(signedIn[0].isSuccess());
        // Keeps only the latest reply; execute clears it before each call so that an older reply
        // is never taken for the new one.
        Profile.setProfileListener((action, map) -> {
            this.action = action;
            reply = map;
        });

        // Both characters below point at this guild through guildId moon and worldId w1, and its
        // name Moon is what the guild summary and the members reply read back.
        put("guild", "{gameCode:'bnsmw', guildId:'moon', worldId:'w1', name:'Moon'}");
        put("character", "{gameCode:'bnsmw', playerId:'" + PLAYER + "', characterId:'c1', worldId:'w1', profileName:'Ari',"
                + " lv:45, guildId:'moon', guildAuth:'master'}");
        put("character", "{gameCode:'bnsmw', playerId:'" + OTHER_PLAYER + "', characterId:'c2', worldId:'w1', profileName:'Bo',"
                + " lv:30, guildId:'moon', guildAuth:'member'}");
    }

    /** Puts a character, guild or extra value on the stand-in profile server. */
    private void put(String kind, String json) throws Exception {
        // Writing to the output stream turns the connection's default GET into a POST that carries
        // the JSON as its body.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "/profile-data/" + kind).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A seed the server does not accept with 200 fails setUp before any test runs.
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Clears the last reply, checks that Profile.execute accepts the call by returning 1, waits up
     * to 10 s for the listener, then checks the reply is for this same action.
     */
    private Map<String, Object> execute(int action, Map<String, Object> params) throws InterruptedException {
        reply = null;
        assertEquals(1, Profile.execute(action, params));
        StubServerRule.await(() -> reply != null);
        assertEquals(action, this.action);
        return reply;
    }

    /**
     * Unchecked cast: a list of characters arrives as a list of maps, and this keeps their order.
     */
    private static List<Object> characterIds(Object characters) {
        return ((List<Map<String, Object>>) characters).stream().map(c -> c.get("characterId")).collect(Collectors.toList());
    }

    @Test
    public void aFetchedCharacterIsStoredForGetCharacterValue() throws Exception {
        Map<String, Object> reply = execute(Profile.Action.GET_CHARACTER, Map.of("playerId", PLAYER, "characterId", "c1"));
        assertTrue(((Result) reply.get("result")).isSuccess());

        // The stored value is polled rather than read at once, and the assertions below run only
        // once it is no longer empty.
        StubServerRule.await(() -> !Profile.getCharacterValue(PLAYER, "c1").isEmpty());
        Map<String, Object> character = Profile.getCharacterValue(PLAYER, "c1");
        assertEquals("Ari", character.get("profileName"));
        assertEquals(45, character.get("lv"));
        assertEquals("w1", character.get("worldId"));
        // The summary joins the guild record's name, Moon, with the character's own guildId and
        // guildAuth.
        assertEquals(Map.of("guildId", "moon", "guildName", "Moon", "guildAuth", "master"), character.get("guildSummary"));
    }

    @Test
    public void aBulkGetReturnsSeveralCharacters() throws Exception {
        Map<String, Object> reply = execute(Profile.Action.BULK_GET_CHARACTER, Map.of("profiles", List.of(
                Map.of("playerId", PLAYER, "characterId", "c1"), Map.of("playerId", OTHER_PLAYER, "characterId", "c2"))));
        assertTrue(((Result) reply.get("result")).isSuccess());
        // The reply keeps the order of the request: c1 first, then c2.
        assertEquals(List.of("c1", "c2"), characterIds(reply.get("resultData")));
    }

    @Test
    public void guildMembersComeBackWithTheirGuild() throws Exception {
        Map<String, Object> guild = (Map<String, Object>) execute(Profile.Action.GET_GUILD_MEMBERS,
                Map.of("guildId", "moon", "worldId", "w1")).get("resultData");
        assertEquals("Moon", guild.get("name"));
        // Two, because both seeded characters carry guildId moon in world w1.
        assertEquals(2, guild.get("count"));
        assertEquals(List.of("c1", "c2"), characterIds(guild.get("members")));
        // The first member is Ari, whose guildAuth master comes back under the key authority.
        assertEquals("master", ((List<Map<String, Object>>) guild.get("members")).get(0).get("authority"));
    }

    @Test
    public void anUnknownCharacterReportsTheServersErrorCode() throws Exception {
        Map<String, Object> reply = execute(Profile.Action.GET_CHARACTER, Map.of("playerId", PLAYER, "characterId", "nobody"));
        // A character the server does not have comes back as a SERVER_ERROR result, with the HTTP
        // status 404 in errorCode.
        assertEquals(Result.SERVER_ERROR, ((Result) reply.get("result")).getCode());
        assertEquals(404, reply.get("errorCode"));
    }

    @Test
    public void aTagSetIsReadBack() throws Exception {
        // Each execute waits for its own reply, so the tag is stored before GET_TAG reads it.
        assertTrue(((Result) execute(Profile.Action.SET_TAG, Map.of("tag", "raider", "characterId", "c1")).get("result")).isSuccess());
        assertEquals(List.of("raider"), execute(Profile.Action.GET_TAG, Map.of("characterId", "c1")).get("tagList"));
    }
}
